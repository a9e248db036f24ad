/*
 * Defines a set of checked status exceptions, each reporting a client-facing code, an optional
 * subcode, a log code and optional comment parameters, and writing itself as a SAX "status"
 * element through parse. The base parse writes code and subcode, plus stack traces when debug is
 * on; many subclasses override it to attach prepared attribute lists, nested no-access or invalid
 * elements, or a list of Invalid entries. getMessage reuses parse to turn an exception into XML
 * text, setting a per-instance flag while it runs so that no trace or cause text gets into the
 * message. getStatusException works in the other direction: it turns a row's code and subcode into
 * an exception class through a map that initExceptionMap fills once from sample instances, then
 * creates that class by reflection.
 */
package com.lanvadex.airspeed;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

/**
 * Subclasses supply getCode and getLogCode; getSubcode and getCommentParams return null here and
 * are overridden only where a case carries extra detail.
 */
public abstract class StatusException extends Exception implements ActionResponse.Status {
    private static final Logger logger = LogManager.getLogger(StatusException.class);
    /**
     * Maps "code#subcode" keys, or "code#" for cases registered without a subcode, to exception
     * classes; it stays null until the first getStatusException call builds it under the class
     * lock.
     */
    private static Map m_exceptionMap;
    /**
     * Null until a subclass calls setModuleId; getModuleId returns it unchanged.
     */
    private String m_moduleId = null;

    @Override
    public abstract String getLogCode();

    @Override
    public String getModuleId() {
        return m_moduleId;
    }

    protected void setModuleId(String moduleId) {
        m_moduleId = moduleId;
    }

    @Override
    public String[] getCommentParams() {
        return null;
    }


    /**
     * It is used as main exception to indicate to client that
     * some errors occurred and operation was terminated or continued.
     */
    public static class SomeErrors extends StatusException {
        static final long serialVersionUID = 1;
        String subcode;

        /**
         * The flag only picks the subcode: true gives "terminated" and false gives "continued",
         * while getCode stays "some-errors"; initExceptionMap registers the true form under
         * "some-errors#terminated".
         */
        public SomeErrors(boolean terminateOnError) {
            subcode = terminateOnError ? "terminated" : "continued";
        }

        public String getCode() {
            return "some-errors";
        }

        public String getSubcode() {
            return subcode;
        }

        @Override
        public String getLogCode() {
            return "EA_SOME_ERRORS_TERMINATED";
        }
    }

    public static class DNSException extends StatusException {
        private String m_subcode;

        private Exception m_exception;

        /**
         * Keeps the exception itself rather than its message, so getCommentParams reads
         * e.getMessage() on each call and e must be non-null by then.
         */
        public DNSException(String subcode,Exception e) {
            m_subcode = subcode;
            m_exception=e;
        }

        @Override
        public String getLogCode() {
            return "WA_DNS_EXCEPTION";
        }

        public String getCode() {
            return "dns-exception";
        }

        @Override
        public String[] getCommentParams() {
            return new String[]{
                getCode(),
                m_subcode,
                m_exception.getMessage(),
            };
        }

        public String getSubcode() {
            return m_subcode;
        }
    }
    public static class IDPException extends StatusException {
        private String m_subcode;

        private Exception m_exception;
        private String m_idpcode;
        private String m_idperrdesc;

        /**
         * Unlike DNSException, this reads the message of e at construction and stores it as the
         * IDP description, so e must be non-null here; getIDPDesc returns that stored text, while
         * getCommentParams reads the message again.
         */
        public IDPException(String subcode,String idpcode,Exception e) {
            m_subcode = subcode;
            m_exception=e;
            m_idpcode=idpcode;
            m_idperrdesc=e.getMessage();
        }

        @Override
        public String getLogCode() {
            return "WA_IDP_EXCEPTION";
        }

        /**
         * parse is inherited, so the status element carries only code="idp-auth-error" and the
         * subcode; the IDP code and description are reachable only through the getters.
         */
        public String getCode() {
            return "idp-auth-error";
        }

        public String getIDPCode() {
            return m_idpcode;
        }

        public String getIDPDesc() {
            return m_idperrdesc;
        }

        @Override
        public String[] getCommentParams() {
            return new String[]{
                getCode(),
                m_subcode,
                m_exception.getMessage(),
            };
        }
    }

    /**
     * Carries no detail: getSubcode stays null, so the inherited parse writes only
     * code="no-dorrivan-account"; NoData and TooMuchData below work the same way.
     */
    public static class NoDorrivanAccount extends StatusException {
        static final long serialVersionUID = 1L;

        public String getCode() {
            return "no-dorrivan-account";
        }

        public NoDorrivanAccount() {
        }

        @Override
        public String getLogCode() {
            return "WA_NO_DORRIVAN_ACCOUNT";
        }
    }


    public static class NoData extends StatusException {
        static final long serialVersionUID = 1L;
        public String getCode() {
            return "no-data";
        }

        public NoData() {
        }

        @Override
        public String getLogCode() {
            return "WA_NO_DATA";
        }
    }

    public static class TooMuchData extends StatusException {
        static final long serialVersionUID = 1L;
        public String getCode() {
            return "too-much-data";
        }

        public TooMuchData() {
        }

        @Override
        public String getLogCode() {
            return "WA_TOO_MUCH_DATA";
        }
    }

    /**
     * Builds its attribute list once in a constructor and writes it verbatim in parse, so its
     * status element never carries a stack trace, even in debug mode.
     */
    public static class OperationSizeError extends StatusException {
        static final long serialVersionUID = 1L;
        String memberCount;
        protected AttributeList m_atts;

        /**
         * The no-argument form leaves memberCount null, so the element has only a code attribute
         * and getCommentParams returns a one-element array holding null.
         */
        public OperationSizeError() {
            m_atts = new ActionResponse.Atts(new String[]{"code"},
                new String[]{"operation-size-error"});
        }

        /**
         * memberCount must be set before the attribute list is built, because getSubcode reads it;
         * a count of 250 gives code="operation-size-error" and subcode="250".
         */
        public OperationSizeError(int count) {
            memberCount = String.valueOf(count);
            m_atts = new ActionResponse.Atts(new String[]{"code", "subcode"},
                    new String[]{"operation-size-error", getSubcode()});
        }

        public String getCode() {
            return "operation-size-error";
        }

        public String getSubcode() {
            return memberCount;
        }

        @Override
        public String getLogCode() {
            return "EA_OPERATION_SIZE_ERROR";
        }

        @Override
        public String[] getCommentParams() {
            return new String[]{
                memberCount,
            };
        }

        /**
         * The debug flag is ignored; the output is a single empty status element carrying the
         * prepared attributes.
         */
        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception{
            dh.startElement("status", m_atts);
            dh.endElement("status");
        }
    }

    public static class RecordingTooOld extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * A field initializer builds this before the constructor body runs; parse writes it
         * unchanged and ignores debug, and the same pattern repeats in RecordingDurationZero,
         * OperationCanceled and the NotSupported classes below.
         */
        protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"},
                new String[]{"recording-too-old"});

        public RecordingTooOld() {
        }

        public String getCode() {
            return "recording-too-old";
        }

        @Override
        public String getLogCode() {
            return "EA_RECORDING_TOO_OLD";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception{
            dh.startElement("status", m_atts);
            dh.endElement("status");
        }
    }

    public static class RecordingDurationZero extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"},
                new String[]{"recording-duration-zero"});

        public RecordingDurationZero() {
        }

        public String getCode() {
            return "recording-duration-zero";
        }

        @Override
        public String getLogCode() {
            return "EA_RECORDING_DURATION_ZERO";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception{
            dh.startElement("status", m_atts);
            dh.endElement("status");
        }
        }

    public static class OperationCanceled extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"},
                new String[]{"operation-canceled"});

        public String getCode() {
            return "operation-canceled";
        }

        public OperationCanceled() {
        }

        @Override
        public String getLogCode() {
            return "EA_OPERATION_CANCELED_ERROR";
        }

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception{
            dh.startElement("status", m_atts);
            dh.endElement("status");
        }
    }


    /**
     * This class and the four NotSupported variants that follow share the log code
     * EA_NOT_SUPPORTED_ERROR; only the code attribute that parse writes tells them apart.
     */
    public static class NotSupported extends StatusException {
        static final long serialVersionUID = 1L;
        protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"},
                new String[]{"not-supported"});

        public NotSupported() {
        }
        public String getCode() {
            return "not-supported";
        }
        @Override
        public String getLogCode() {
            return "EA_NOT_SUPPORTED_ERROR";
        }
        
        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception{
        dh.startElement("status", m_atts);
            dh.endElement("status");
        }
    }
    
    
    public static class NotSupportedCaptivateSwf extends StatusException {
		static final long serialVersionUID = 1L;
		protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"}, 
		new String[]{"not-supported-captivate-swf"});
        	
        public NotSupportedCaptivateSwf() {
        }
		public String getCode() {
			return "not-supported-captivate-swf";
		}
		@Override
		public String getLogCode() {
			return "EA_NOT_SUPPORTED_ERROR";
		}
		@Override
		public void parse(DocumentHandler dh, boolean debug) throws Exception{
			dh.startElement("status", m_atts);
			dh.endElement("status");
		}
    }
    
    public static class NotSupportedSwfOnlyCaptivate extends StatusException {
		static final long serialVersionUID = 1L;
		protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"}, 
		new String[]{"not-supported-swf-only-captivate"});
        	
		
        public NotSupportedSwfOnlyCaptivate() {
        }
		public String getCode() {
			return "not-supported-swf-only-captivate";
		}
		@Override
		public String getLogCode() {
			return "EA_NOT_SUPPORTED_ERROR";
		}
		@Override
		public void parse(DocumentHandler dh, boolean debug) throws Exception{
			dh.startElement("status", m_atts);
			dh.endElement("status");
		}
    }
    
    public static class NotSupportedSwfOnlyPresenter extends StatusException {
		static final long serialVersionUID = 1L;
		protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"}, 
		new String[]{"not-supported-swf-only-presenter"});
        	
		
        public NotSupportedSwfOnlyPresenter() {
        }
		public String getCode() {
			return "not-supported-swf-only-presenter";
		}
		@Override
		public String getLogCode() {
			return "EA_NOT_SUPPORTED_ERROR";
		}
		@Override
		public void parse(DocumentHandler dh, boolean debug) throws Exception{
			dh.startElement("status", m_atts);
			dh.endElement("status");
		}
    }
    
    public static class NotSupportedPresenterVersion extends StatusException {
		static final long serialVersionUID = 1L;
		protected AttributeList m_atts = new ActionResponse.Atts(new String[]{"code"}, 
		new String[]{"not-supported-presenter-version"});
        	
		
        public NotSupportedPresenterVersion() {
        }
		public String getCode() {
			return "not-supported-presenter-version";
		}
		@Override
		public String getLogCode() {
			return "EA_NOT_SUPPORTED_ERROR";
		}
		@Override
		public void parse(DocumentHandler dh, boolean debug) throws Exception{
			dh.startElement("status", m_atts);
			dh.endElement("status");
		}
    }


    /**
     * It is used as main exception to indicate to client that
     * internal error occurred.
     */
    public static class InternalError extends StatusException {
        static final long serialVersionUID = 1L;
        private Throwable m_e = null;
        /**
         * The implicit no-argument super constructor leaves the cause unset, which lets initCause
         * succeed here; getCause then returns e, so the base parse can report it.
         */
        public InternalError(Throwable e) {
            m_e = e;
            initCause(e);
        }

        public String getCode() {
            return "internal-error";
        }

        /**
         * Passes debug as true with level 0 whatever the caller asked for, so the cause's toString
         * text goes inside the status element unless getMessage is running; this path never adds
         * stack traces.
         */
        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            super.parse(dh, true, 0);
        }

        @Override
        public String getLogCode() {
            return "EA_INTERNAL_ERROR";
        }

        @Override
        public String[] getCommentParams() {
            return (m_e.getMessage()==null)?
            new String[] {""} : new String[] {m_e.getMessage()};
        }
    }

    public static class RequestRetry extends StatusException {
        static final long serialVersionUID = 1L;
        Throwable m_e;
        /**
         * Does not register e as the cause, so getCause stays unset; the overridden parse writes
         * the stored throwable's trace directly.
         */
        public RequestRetry(Throwable e) {
            m_e = e;
        }

        public String getCode() {
            return "request-retry";
        }

        /**
         * Writes only a code attribute; in debug mode the stored throwable's full stack trace is
         * nested inside the status element before it closes.
         */
        public void parse(DocumentHandler dh, boolean debug) throws Exception{
            dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code"},
                    new String[]{getCode()}));

            if (debug) {
                addTrace(dh, m_e);
            }
            dh.endElement("status");
        }

        @Override
        public String getLogCode() {
            return "EA_REQUEST_RETRY";
        }
    }


    public static class CQRedirect extends StatusException {
        static final long serialVersionUID = 1L;

        /**
         * The field is declared below with an empty-string initializer, but initializers run
         * before this body, so the value passed here always replaces it, null included.
         */
        public CQRedirect(String cqServerURL) {
            this.cqServerURL = cqServerURL;
        }

        private String cqServerURL = "";
        public String getCqServerURL() {
             return cqServerURL;
       }

        public String getSubcode() {
            return "redirect";
        }

        @Override
        public String getLogCode() {
            return "CQ_CONTENT";
        }

        public String getCode() {
            return "cqRedirect";
        }

    }

    public static class CQServerError extends StatusException {
        static final long serialVersionUID = 1L;
        /**
         * Nested cases inherit code "cq-server-error" and differ only in subcode, so parse writes,
         * for example, code="cq-server-error" with subcode="no-connection".
         */
        public  static class ConnectionError extends  CQServerError {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-connection";}
            @Override
            public String getLogCode() {
                return "CQ_CONTENT";
            }
        }
        public  static class RequestError extends  CQServerError {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "request-error";}
            @Override
            public String getLogCode() {return "CQ_CONTENT";}
        }

        public  static class ConfigurationError extends  CQServerError {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "configuration-error";}
            @Override
            public String getLogCode() {return "CQ_CONTENT";}
        }

        public  static class RepositoryError extends  CQServerError {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "repository-error";}
            @Override
            public String getLogCode() {return "CQ_CONTENT";}
        }

       public CQServerError() {
        }

        @Override
        public String getLogCode() {
            return "CQ_CONTENT";
        }

        public String getCode() {
            return "cq-server-error";
        }
    }


    /**
     * Every nested case reports code "no-access" from the getCode below, together with its own
     * subcode; TOSException, NoQuota, AccountSuspended and PasswordExpired override parse and
     * build their own element layout instead.
     */
    public static class NoAccess extends StatusException {
        static final long serialVersionUID = 1L;

        public static class Denied extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "denied";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_DENIED";}
        }

        public static class MaxExtensionReached extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "max-extension";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_MAXEXTENSION";}
        }

        public static class NoLearnerAccess extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() { return "learner"; }
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_LEARNER";}
        }

        public static class NoConsent extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-consent";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_NO_CONSENT";}
        }

        public static class NoPasscode extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-passcode";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_NO_PASSCODE";}
        }

        public static class TermsRejected extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "terms-rejected";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_TERMS_REJECTED";}
        }

        public static class TOSException extends NoAccess {
            static final long serialVersionUID = 1L;
            private TOSAcceptanceStatus status = null;
            protected AttributeList m_atts;
            /**
             * The status element gets code="invalid" rather than getCode, then a nested no-access
             * element holding the constructor's attributes; in debug mode this exception's own
             * trace comes before that element.
             */
            public void parse(DocumentHandler dh, boolean debug)
            throws Exception {
                dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code"}, new String[]{"invalid"}));
                if (debug) {
                    addTrace(dh, this);
                }
                dh.startElement("no-access", m_atts);
                dh.endElement("no-access");
                dh.endElement("status");
            }
            /**
             * status must be non-null, because its status code is read here and again by
             * getSubcode; the attributes are account-id, principal-id and subcode, in that order.
             */
            public TOSException(
                    TOSAcceptanceStatus status,
                    String principalId,
                    String accountId) {
                this.status = status;
                m_atts = new ActionResponse.Atts(
                        new String[]{"account-id", "principal-id", "subcode"},
                        new String[]{accountId, principalId ,status.getStatusCode()});
            }

            /**
             * The same as the constructor above, without the account-id attribute.
             */
            public TOSException(
                    TOSAcceptanceStatus status,
                    String principalId) {
                this.status = status;
                m_atts = new ActionResponse.Atts(
                        new String[]{"principal-id", "subcode"},
                        new String[]{principalId , status.getStatusCode()});
            }
            public String getSubcode() {return status.getStatusCode();}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_TOS_EXCEPTION";}
        }
        public static class NoLogin extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-login";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_NO_LOGIN";}
        }

        public static class InvalidDomain extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "invalid-domain";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_INVALID_DOMAIN";}
        }

        public static class SessionExpired extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "session-expired";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_SESSION_EXPIRED";}
        }

        public static class TicketExpired extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "ticket-expired";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_TICKET_EXPIRED";}
        }

        public static class QuotaExpired extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "quota-expired";}

            @Override
            public String getLogCode() {
                return "WA_QUOTA_EXPIRED";
            }
        }
        
        /**
         * Shares NoLogin's log code WA_NO_ACCESS_NO_LOGIN; only the subcode tells the two apart.
         */
        public static class VirtualClassroomFeatureDisabled extends NoAccess {
        	static final long serialVersionUID = 1L;
            public String getSubcode() {return "virtual-classroom-feature-disabled";}
			@Override
			public String getLogCode() {
				return "WA_NO_ACCESS_NO_LOGIN";
			}
        } 

        public static class NoQuota extends NoAccess {
            /**
             * getSubcode returns a constant, so it can be called while constructing; the status
             * element gets code="no-access", subcode="no-quota" and the type, with no nested
             * element.
             */
            public NoQuota (String type) {
                m_type = type;
                m_atts = new ActionResponse.Atts(
                        new String[]{"code", "subcode", "type"},
                        new String[]{"no-access", getSubcode(), type});
            }
            /**
             * Adds an acl-type attribute; with the one-argument constructor m_aclType stays null,
             * and getCommentParams then returns that null as its second entry.
             */
            public NoQuota (String type, String aclType) {
                m_type = type;
                m_aclType = aclType;
                m_atts = new ActionResponse.Atts(
                        new String[]{"code", "subcode", "type", "acl-type"},
                        new String[]{"no-access", getSubcode(), type, aclType});
            }
            private  String m_type;
            private String m_aclType;
            protected AttributeList m_atts;
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-quota";}
            public String getType() { return m_type;}
            /**
             * Ignores debug and writes only the prepared attributes on the status element itself.
             */
            public void parse(DocumentHandler dh, boolean debug)
                    throws Exception {
                dh.startElement("status", m_atts);
                dh.endElement("status");
            }

            public String getLogCode() {return "EA_NO_ACCESS_NO_QUOTA";}
            public String[] getCommentParams() {
                return new String[]{
                        m_type,
                    m_aclType,
                };
            }
        }

        public static class NotAvailable  extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "not-available";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_NOT_AVAILABLE";}
        }

        /**
        * No Connection to DB
        */
        public static class NoConnection  extends NoAccess {
        public String getSubcode() {return "no-connection";}
        @Override
        public String getLogCode() {return "ES_DB_CONNECTION_TIME_OUT";}
        }

        public static class NoServer  extends NoAccess {
            public NoServer (String lang) {
                m_atts = new ActionResponse.Atts(
                        new String[]{"lang"}, new String[]{lang});
            }

            static final long serialVersionUID = 1L;
            protected AttributeList m_atts;
            public String getSubcode() {return "no-server";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_NO_SERVER";}
        }

        public static class NoRetry  extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-retry";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_NO_RETRY";}
        }

        public static class NotSecure  extends NoAccess {
            /**
             * The path is kept only for getSecurePath; the inherited parse writes just
             * code="no-access" and subcode="not-secure".
             */
            public NotSecure (String securePath) {
                m_securePath = securePath;
            }

            static final long serialVersionUID = 1L;
            private String m_securePath=null;
            public String getSubcode() {return "not-secure";}
            public String getSecurePath(){return m_securePath;}

            @Override
            public String getLogCode() {return "EA_NO_ACCESS_NOT_SECURE";}
        }

        public static class NoExternalUserModification  extends NoAccess {
          static final long serialVersionUID = 1L;
          public String getSubcode() {return "no-external-user-modification";}
          @Override
          public String getLogCode() {return "EA_NO_ACCESS_NO_EXTERNAL_USER_MODIFICATION";}
        }

        public static class AccountExpired extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "account-expired";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_ACCOUNT_EXPIRED";}
        }

        public static class PendingLicenseAgreement extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "pending-license";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_PENDING_LICENSE";}
        }

        public static class PendingActivation extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "pending-activation";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_PENDING_ACTIVATION";}
        }

        public static class NoLicenseFile extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "no-license-file";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_NO_LICENSE_FILE";}
        }

        public static class AccountSuspendedByHosted extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "account-suspended-by-hosted";}
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_ACCOUNT_SUSPENDED_BY_HOSTED";}
        }

        public static class AccountSuspended extends NoAccess {
            /**
             * The attributes are redirect-url then account-id; either may be null, as in the
             * sample that initExceptionMap builds.
             */
            public AccountSuspended(String redirectURL, String accountId) {
                m_atts = new ActionResponse.Atts(
                        new String[]{"redirect-url", "account-id"},
                        new String[]{ redirectURL, accountId});
            }
            static final long serialVersionUID = 1L;
            String redirectURL = "/";
            protected AttributeList m_atts;

            public String getSubcode() {return "account-suspended";}
            /**
             * Same layout as TOSException: the status has code="invalid" and the prepared
             * attributes sit on a nested no-access element, so the "account-suspended" subcode
             * appears in neither.
             */
            public void parse(DocumentHandler dh, boolean debug) throws Exception {
                dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code"}, new String[]{"invalid"}));
                if (debug) {
                    addTrace(dh, this);
                }
                dh.startElement("no-access", m_atts);
                dh.endElement("no-access");
                dh.endElement("status");
            }
            @Override
            public String getLogCode() {return "EA_NO_ACCESS_ACCOUNT_SUSPENDED";}
        }

        public static class PasswordExpired extends NoAccess {
            public PasswordExpired(String accountId, String userId) {
                m_atts = new ActionResponse.Atts(
                        new String[]{"account-id", "user-id"},
                        new String[]{accountId, userId});
            }
            static final long serialVersionUID = 1L;
            protected AttributeList m_atts;
            public String getSubcode() {
                return "password-expired";
            }
            public void parse(DocumentHandler dh, boolean debug)
            throws Exception {
                // Unlike AccountSuspended, the status element also carries
                // subcode="password-expired", and the nested no-access element carries account-id
                // and user-id.
                dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code", "subcode"},
                    new String[]{"invalid", getSubcode()}));
                if (debug) {
                    addTrace(dh, this);
                }
                dh.startElement("no-access", m_atts);
                dh.endElement("no-access");
                dh.endElement("status");
            }
            public String getLogCode() {return "EA_NO_ACCESS_PASSWORD_EXPIRED";}
        }

        public static class ScoNotStarted extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "sco-not-started";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_SCO_NOT_STARTED";}
        }

        public static class DeniedOnSourceSco extends NoAccess {
          static final long serialVersionUID = 1L;
          public String getSubcode() {return "no-access-source-sco";}
          @Override
          public String getLogCode() {return "NO_ACCESS_SOURCE_SCO";}
        }

        public static class ScoExpired extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "sco-expired";}
            @Override
            public String getLogCode() {return "WA_NO_ACCESS_SCO_EXPIRED";}
        }

        public static class WrongZone extends NoAccess {
            static final long serialVersionUID = 1L;
            /**
             * rightZone is public and final, so callers read it directly; initExceptionMap
             * registers the class using a zone of 0.
             */
            public WrongZone(long zone) {
                rightZone = zone;
            }
            public final long rightZone;
            public String getSubcode() {return "wrong-zone";}
            public String getLogCode() {return "EA_NO_ACCESS_WRONG_ZONE";}
        }

        /**
         * Does not override getLogCode, so it reports the NoAccess default,
         * EA_NO_ACCESS_LEARNING_PATH_BLOCKED.
         */
        public static class LearningPathBlocked extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "learning-path-blocked";}
        }

        public static class LimitReached extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "limit-reached";}
            public String getLogCode() {return "LIMIT_REACHED";}
        }

        public static class Cancelled extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "cancelled";}
            public String getLogCode() {return "CANCELLED";}
        }

        public static class NamedHostMeetingLimit extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "named-host-meeting-limit";}
            public String getLogCode() {return "NAMED_HOST_MEETING_LIMIT";}
        }

        public static class NamedHostVirtualClassroomLimit extends NoAccess {
            static final long serialVersionUID = 1L;
            public String getSubcode() {return "named-host-virtualclassroom-limit";}
            public String getLogCode() {return "NAMED_HOST_VIRTUALCLASSROOM_LIMIT";}
        }

        public String getCode() {return "no-access";}
        @Override
        public String getLogCode() {return "EA_NO_ACCESS_LEARNING_PATH_BLOCKED";}
    }

    public static class ExtError extends StatusException {
        static final long serialVersionUID = 1L;
        private List m_list;
        protected AttributeList m_atts;
        private String m_subcode;

        public List getList() {return m_list;}
        public AttributeList getAttributeList() {return m_atts;}

        /**
         * Leaves the list null, so parse writes only the status element, plus a child named after
         * the code when m_atts is set.
         */
        public ExtError(String subcode) {
            super();
            m_subcode = subcode;
        }

        public ExtError(String subcode, List list) {
            super();
            m_subcode = subcode;
            m_list = list;
        }

        public String getCode() {return "ext-error";}
        public String getSubcode() {return m_subcode;}

        /**
         * Mirrors Invalid.parse, but puts the subcode on the status element and names child
         * elements after the code, "ext-error". Each list entry must be an Invalid or the cast
         * throws ClassCastException, and in debug mode each entry's trace comes before its
         * element.
         */
        @Override
        public void parse(DocumentHandler dh, boolean debug)
        throws Exception {
            String code = getCode();
            dh.startElement("status", new ActionResponse.Atts(
                new String[]{"code", "subcode"},
                new String[]{code, getSubcode()}));

            if (null != m_atts) {
                if (debug) {
                    addTrace(dh, this);
                }
                dh.startElement(code, m_atts);
                dh.endElement(code);
            }
            if (null != m_list) {
                for (Iterator iterator = m_list.iterator();
                                    iterator.hasNext();) {
                    Invalid invalid = (Invalid) iterator.next();
                    if (debug) {
                        addTrace(dh, invalid);
                    }
                    dh.startElement(code, invalid.m_atts);
                    dh.endElement(code);
                }
            }
            dh.endElement("status");
        }

        public String getLogCode() {return "EA_EXT_ERROR";}
    }

    /**
     * Validation failures share code "invalid"; each nested case fills m_atts in its constructor,
     * usually with field, type and subcode, and parse writes that as an invalid child element. An
     * Invalid built from a list writes one child for each listed failure instead.
     */
    public static class Invalid extends StatusException {
        static final long serialVersionUID = 1L;
        private List m_list;
        protected AttributeList m_atts;

        public List getList() {return m_list;}
        public AttributeList getAttributeList() {return m_atts;}

        /** Expecting value within range */
        public static class Range  extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Both bounds become decimal strings, so neither is null and the element always gets
             * both min and max, e.g. 1 and 10 give min="1" max="10".
             */
            public Range (String field, int type, int min, int max) {
                this (field, type,String.valueOf(min), String.valueOf(max));
            }

            /**
             * A null bound is left out: Range("age", t, null, "99") writes field, type,
             * subcode="range" and max="99" only; when both are null the last branch still emits
             * min and max with null values.
             */
            public Range (String field, int type, String min, String max) {
                m_min = min;
                m_max = max;
                if ((min == null) && (max != null)) {
                    m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "max"},
                            new String[]{field, Row.typeName(type), "range", max});
                } else if ((min != null) && (max == null)) {
                    m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "min"},
                            new String[]{field, Row.typeName(type), "range", min});
                } else {
                    m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "min", "max"},
                            new String[]{field, Row.typeName(type), "range", min, max});
                }
            }
            private String m_min;
            private String m_max;
            public String getSubcode() {return "range";}

            @Override
            public String getLogCode() {return "WA_INVALID_RANGE";}

            /**
             * Returns min then max exactly as given to the String constructor; either may be null.
             */
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_min,
                    m_max,
                };
            }
        }

        public static class SessionScheduleConflict  extends Invalid {
           static final long serialVersionUID = 1L;
           /**
            * Session and seminar names are reported under the min and max attribute names, in that
            * order, with subcode "session-schedule-conflict".
            */
           public SessionScheduleConflict (String field, int type, String sessionname, String seminarname) {
                 m_sessionname = sessionname;
                 m_seminarname=seminarname;
                 m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "min", "max"},
                            new String[]{field, Row.typeName(type), "session-schedule-conflict", sessionname,seminarname});

           }
           private String m_sessionname;
           private String m_seminarname;
           public String getSubcode() {return "session-schedule-conflict";}

           @Override
           public String getLogCode() {return "WA_SESSION_SCHEDULE_CONFLICT";}

           @Override
           public String[] getCommentParams() {
               return new String[]{
                   m_sessionname,
                   m_seminarname,
               };
           }
       }

        /** Handle LargrSessionScheduleError */
        public static class LargrSessionScheduleError extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * The quota threshold and schedule buffer are reported under the min and max attribute
             * names, in that order.
             */
            public LargrSessionScheduleError (String field,int type,String quotaTreshold,String scheduleBuffer){
                m_quotaTreshold = quotaTreshold;
                m_scheduleBuffer = scheduleBuffer;
                m_atts = new ActionResponse.Atts(
                             new String[]{"field", "type", "subcode", "min", "max"},
                             new String[]{field, Row.typeName(type),"large-session-schedule-error", quotaTreshold, scheduleBuffer});
             }
            private String m_quotaTreshold;
            private String m_scheduleBuffer;
            public String getSubcode() {return "large-session-schedule-error";}

            @Override
            public String getLogCode() {return "WA_LARGE_SESSION_SCHEDULE_ERROR";}

            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_quotaTreshold,
                    m_scheduleBuffer
                };
            }
        }

        /** Expecting Value Greater Than or Equal To the given value */
        public static class ValueGreaterThanOrEqual  extends Invalid {
            static final long serialVersionUID = 1L;
            public ValueGreaterThanOrEqual
            (String field, int type, long min) {
                // The long is converted to decimal text, so a min of 10 ends up as min="10" with
                // subcode "value-gte".
                this (field, type,String.valueOf(min));
            }

            public ValueGreaterThanOrEqual
            (String field, int type, String min) {
                m_min = min;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "min"},
                            new String[]{ field, Row.typeName(type), "value-gte", min});
            }
            private String m_min;
            public String getSubcode() {return "value-gte";}
            @Override
            public String getLogCode() {return "WA_INVALID_VALUE_GTE";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_min,
                };
            }
        }

        /** Expecting Value Less Than or Equal To the given value */
        public static class ValueLessThanOrEqual  extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * The long argument, though named min, is the upper bound: it is passed on and becomes
             * the max attribute, e.g. 5 gives max="5".
             */
            public ValueLessThanOrEqual
            (String field, int type, long min) {
                this (field, type,String.valueOf(min));
            }

            public ValueLessThanOrEqual
            (String field, int type, String max) {
                m_max = max;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "max"},
                            new String[]{field, Row.typeName(type), "value-lte", max});
            }

            String m_max;
            public String getSubcode() {return "value-lte";}
            @Override
            public String getLogCode() {return "WA_INVALID_VALUE_LTE";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_max,
                };
            }
        }

        public static class Duplicate  extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Same three attributes as most Invalid cases: the field, the result of Row.typeName
             * for the numeric type, and a fixed subcode.
             */
            public Duplicate (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "duplicate"});
            }
            private String m_field;
            public String getSubcode() {return "duplicate";}

            @Override
            public String getLogCode() {return "WA_INVALID_DUPLICATE";}

            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }

        public static class Missing  extends Invalid {
            static final long serialVersionUID = 1L;
            public Missing (String field, int type) {
                m_field = field;
                m_type = type;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "missing"});
            }

            private String m_field = null;
            private int  m_type = 0;
            public String getSubcode() {return "missing";}

            @Override
            public String getLogCode() {return "WA_INVALID_MISSING";}

            /**
             * Reports the field and the numeric type code as text, e.g. ["name", "1"] for the code
             * that typeToInt gives "long".
             */
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                    String.valueOf(m_type),
                };
            }
        }
        
        public static class MissingIntercation  extends Invalid {
          static final long serialVersionUID = 1L;
          
          private String m_field = null;
          private int m_type = 0;
          private long m_interactionId;

          /**
           * Same "missing" subcode as Missing, plus an interaction-id attribute holding the id as
           * decimal text; initExceptionMap registers only Missing under "invalid#missing".
           */
          public MissingIntercation(String field, int type, long interactionId) {
            super();
            m_field=field;
            m_type = type;
            m_interactionId=interactionId;
            m_atts = new ActionResponse.Atts(
                new String[]{"field","type","subcode","interaction-id"}, 
                new String[]{field,Row.typeName(type),"missing",Long.toString(m_interactionId)});
          }
          @Override
          public String getSubcode(){
            return "missing";
          }
          public long getIntercation(){
            return m_interactionId;
          }
          @Override
          public String getLogCode() {return "WA_INVALID_MISSING";}
          @Override
          public String[] getCommentParams() {
              return new String[]{
                  m_field,
                  String.valueOf(m_type),
              };
          }
        }

        public static class Format  extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * m_subcode is declared below with the initializer "format", and field initializers
             * run before this body, so the attribute list gets subcode="format".
             */
            public Format (String field, int type) {
                m_field = field;
                m_type = type;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), m_subcode});
                }

            /**
             * The rule replaces the default subcode and the constraint goes into the min
             * attribute, e.g. rule "length" and constraint "20" give subcode="length" min="20".
             */
            public Format (String field, int type, String rule, String ruleConstraint) {
                m_field = field;
                m_type = type;
                m_subcode = rule;
                m_atts = new ActionResponse.Atts(
                                new String[]{"field", "type", "subcode", "min"},
                                new String[]{field, Row.typeName(type), m_subcode, ruleConstraint});
            }

            private String m_field = null;
            private int  m_type = 0;
            private String m_subcode = "format";

            public String getSubcode() { return m_subcode; }

            @Override
            public String getLogCode() {return "WA_INVALID_FORMAT";}

            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                    String.valueOf(m_type),
                };
            }
        }

        public static class TelephonyField extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Leaves the adaptor at its empty-string default and writes no telephony-adaptor
             * attribute.
             */
            public TelephonyField (String field, int type) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), getSubcode()});
            }
            /**
             * The adaptor is stored before the attribute list is built, because
             * getTelephonyAdaptor reads the field.
             */
            public TelephonyField (String field, int type, String telephonyAdaptor ) {
                m_telephonyAdaptor = telephonyAdaptor;

                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode", "telephony-adaptor"},
                            new String[]{field, Row.typeName(type), getSubcode(), getTelephonyAdaptor()});
            }
            private String m_telephonyAdaptor = "";

            public String getSubcode() { return "telephony-field"; }
            @Override
            public String getLogCode() {return "WA_INVALID_TELEPHONY_FIELD";}
            public String getTelephonyAdaptor() {
                return m_telephonyAdaptor;
            }

        }

        public static class Passcode extends Invalid {
            static final long serialVersionUID = 1L;
            public Passcode (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), getSubcode()});
            }
            private String m_field;
            public String getSubcode() { return "invalid-passcode"; }
            @Override
            public String getLogCode() {return "WA_INVALID_PASSCODE";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }
        
        public static class RecordingPasscode extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Shares Passcode's log code WA_INVALID_PASSCODE; only the subcode tells them apart.
             */
            public RecordingPasscode (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), getSubcode()});
            }
            private String m_field;
            public String getSubcode() { return "invalid-recording-passcode"; }
            @Override
            public String getLogCode() {return "WA_INVALID_PASSCODE";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }

        public static class RecordingJobInProgress extends Invalid {
            static final long serialVersionUID = 1L;
            public RecordingJobInProgress (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), getSubcode()});
            }
            private String m_field;
            public String getSubcode() { return "invalid-recording-job-in-progress"; }
            @Override
            public String getLogCode() {return "WA_INVALID_RECORDING_JOB_IN_PROGRESS";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }

        public static class NoSuchItem  extends Invalid {
            static final long serialVersionUID = 1L;
            public NoSuchItem (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "no-such-item"});
            }
            private String m_field;
            public String getSubcode() {return "no-such-item";}
            @Override
            public String getLogCode() {return "WA_INVALID_NO_SUCH_ITEM";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }

        public static class NotAllowed  extends Invalid {
            static final long serialVersionUID = 1L;
            public NotAllowed (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "not-allowed"});
            }
            private  String m_field;
            public String getSubcode() {return "not-allowed";}
            public String getField() {return m_field;}
            @Override
            public String getLogCode() {return "WA_INVALID_NOT_ALLOWED";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }

        /**
         * For an unknown or invalid command.
         */
        public static class InvalidCommand extends Invalid {
            /**
             * Puts the command under a command attribute instead of field, with type code 0, the
             * same code typeToInt returns for "string".
             */
            public InvalidCommand(String command) {
                this.command = command;
                m_atts = new ActionResponse.Atts(
                      new String[]{"command", "type", "subcode"},
                      new String[]{command, Row.typeName(0), "invalid-command"});
            }
            private static final long serialVersionUID = -3160289643775164182L;
            private final static String SUBCODE = "invalid-command";
            private String command;
            @Override
            public String getSubcode() { return SUBCODE; }
            public String getCommand() {return command;}
            @Override
            public String getLogCode() {return "WA_INVALID_COMMAND";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    command,
                };
            }
        }

        /**
         * It is used to notify invalid parameters
         * that do not fit to any catigory e.g.
         * duration of zero is not allowed.
         */
        public static class IllegalValue  extends Invalid {
            static final long serialVersionUID = 1L;
            public IllegalValue (String field, int type) {
                m_field = field;
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "illegal-value"});
            }
            private String m_field;
            public String getSubcode() {return "illegal-value";}
            public String getField() {return m_field;}
            @Override
            public String getLogCode() {return "WA_INVALID_ILLEGAL_VALUE";}
            @Override
            public String[] getCommentParams() {
                return new String[]{
                    m_field,
                };
            }
        }

        public static class IllegalOperation  extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Keeps no copy of the field, so getCommentParams stays the base null; the same holds
             * for the next four cases.
             */
            public IllegalOperation (String field, int type) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "illegal-operation"});
            }
            public String getSubcode() {return "illegal-operation";}
            @Override
            public String getLogCode() {return "WA_INVALID_ILLEGAL_OPERATION";}
        }

        public static class IllegalParent  extends Invalid {
            static final long serialVersionUID = 1L;
            public IllegalParent (String field, int type) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "illegal-parent"});
            }
            public String getSubcode() {return "illegal-parent";}
            @Override
            public String getLogCode() {return "WA_INVALID_ILLEGAL_PARENT";}
        }

        public static class ClusterCapacityOverload  extends Invalid {
            static final long serialVersionUID = 1L;
            public ClusterCapacityOverload (String field, int type) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "cluster-capacity-overload"});
            }

            public String getSubcode() {return "cluster-capacity-overload";}
            @Override
            public String getLogCode() {return "WA_CLUSTER_CAPACITY_OVERLOAD";}
        }

        public static class RecDwnldInProgress  extends Invalid {
            static final long serialVersionUID = 1L;
            public RecDwnldInProgress (String field, int type) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "recording-download-in-progress"});
            }

            public String getSubcode() {return "recording-download-in-progress";}
            @Override
            public String getLogCode() {return "WA_RECORDING_DOWNLOAD_IN_PROGRESS";}
        }

        public static class RecIsInProgress  extends Invalid {
            static final long serialVersionUID = 1L;
            public RecIsInProgress (String field, int type) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "type", "subcode"},
                            new String[]{field, Row.typeName(type), "recording-is-in-progress"});
            }

            public String getSubcode() {return "recording-is-in-progress";}
            @Override
            public String getLogCode() {return "WA_RECORDING_IS_IN_PROGRESS";}
        }

        public static class NoUserFound  extends Invalid {
            static final long serialVersionUID = 1L;
            /**
             * Carries only a subcode attribute, so the invalid child has no field or type.
             */
            public NoUserFound () {
                m_atts = new ActionResponse.Atts(
                            new String[]{"subcode"},
                            new String[]{"no-user-found"});
            }

            public String getSubcode() {return "no-user-found";}
            @Override
            public String getLogCode() {return "WA_NO_USER_FOUND";}
        }
        public static class InvalidMP4CreditRefund  extends Invalid {
            static final long serialVersionUID = 1L;
            Boolean m_refund;

            /**
             * refund must be non-null, because the conditional unboxes it; true gives
             * type="refund" and false gives type="revoke".
             */
            public InvalidMP4CreditRefund(Boolean refund) {
                m_refund = refund;
                m_atts = new ActionResponse.Atts(
                            new String[]{"type", "subcode"},
                            new String[]{(m_refund)?"refund":"revoke",
                            "invalid-mp4-credit-refund"});
            }
            public String getSubcode() {return "invalid-mp4-credit-refund";}
            @Override
            public String getLogCode() {return "WA_INVALID_MP4_CREDIT_REFUND";}
        }

        public static class InvalidType extends Invalid {
            static final long serialVersionUID = 1L;

            public InvalidType(String field) {
                m_atts = new ActionResponse.Atts(
                            new String[]{"field", "subcode"},
                            new String[]{field, "invalid-type"});
            }
            public String getSubcode() {
                return "invalid-type";
            }
            @Override
            public String getLogCode() {
                return "WA_INVALID_TYPE";
            }
        }

        public static class UserSuspended extends Invalid {
            static final long serialVersionUID = 1L;
            private String lockOut;

            /**
             * Sets no m_atts; its own parse writes the lock-out value instead.
             */
            public UserSuspended(String lockOut) {
                this.lockOut = lockOut;
            }
             @Override
            public void parse(DocumentHandler dh, boolean debug) throws Exception{
                dh.startElement("status", new ActionResponse.Atts(
                        new String[]{"code", "subcode"},
                        new String[]{getCode(), getSubcode()}));
                if (debug){
                    addTrace(dh, this);
                }
                dh.startElement("param",
                        new ActionResponse.Atts(new String[]{"value"},
                                new String[]{lockOut}));
                dh.endElement("param");
                dh.endElement("status");
            }
            @Override
            public String getSubcode() {
                return "user-suspended";
            }
            @Override
            public String getLogCode() {
                return "WA_NO_ACCESS_USER_SUSPENDED";
            }
        }

        public static class MovingCourseToCurrNotAllowed extends Invalid {
            /**
             * Registered in initExceptionMap, as is MovingLinkedCourseNotAllowed, so rows with
             * these subcodes find these classes.
             */
            public MovingCourseToCurrNotAllowed (String field, int type) {
                m_atts = new ActionResponse.Atts(
                    new String[]{"field", "type", "subcode"},
                    new String[]{field, Row.typeName(type), "moving-course-to-curr-resource-folder-not-allowed"});
            }

            static final long serialVersionUID = 1L;

            @Override
            public String getSubcode() {
                return "moving-course-to-curr-resource-folder-not-allowed";
            }
            @Override
            public String getLogCode() {
                return "WA_ILLEGAL_CURR_RESOURCE_FOLDER";
            }
        }
        
        public static class MovingLinkedCourseNotAllowed extends Invalid {
          public MovingLinkedCourseNotAllowed (String field, int type) {
              m_atts = new ActionResponse.Atts(
                  new String[]{"field", "type", "subcode"},
                  new String[]{field, Row.typeName(type), "moving-linked-course-not-allowed"});
          }
          static final long serialVersionUID = 1L;
          @Override
          public String getSubcode() {
            return "moving-linked-course-not-allowed";
          }
          @Override
          public String getLogCode() {
            return "WA_MOVING_LINKED_COURSE_NOT_ALLOWED";
          }
        }

        public static class EmailActionInProgress extends Invalid {
          static final long serialVersionUID = 1L;
          private String m_field;
          public EmailActionInProgress (String field, int type) {
              m_field = field;
              m_atts = new ActionResponse.Atts(
                          new String[]{"field", "type", "subcode"},
                          new String[]{field, Row.typeName(type), getSubcode()});
          }
          public String getSubcode() { return "invalid-email-action-in-progress"; }
          @Override
          public String getLogCode() {return "WA_INVALID_EMAIL_ACTION_IN_PROGRESS";}
          @Override
          public String[] getCommentParams() {
              return new String[]{
                  m_field,
              };
          }
        }

    public static class AddingGroupToNamedGroupNotAllowed  extends Invalid {
      static final long serialVersionUID = 1L;
      /**
       * Nested in Invalid; it carries only a subcode attribute, so its invalid child has no field
       * or type, and SeminarSessionIsRunning works the same way.
       */
      public AddingGroupToNamedGroupNotAllowed() {
          super();
          m_atts = new ActionResponse.Atts(new String[]{"subcode"},
              new String[]{getSubcode()});
      }
      public String getSubcode() { return "adding-group-not-allowed"; }
      @Override
      public String getLogCode() {return "WA_ADDING_GROUP_TO_NAMED_GROUP_NOT_ALLOWED";}
    }

    public static class SeminarSessionIsRunning  extends Invalid {
      static final long serialVersionUID = 1L;
      public SeminarSessionIsRunning() {
          super();
          m_atts = new ActionResponse.Atts(new String[]{"subcode"},
              new String[]{getSubcode()});
      }
      public String getSubcode() { return "seminar-session-is-running"; }
      @Override
      public String getLogCode() {return "SEMINAR_SESSION_IS_RUNNING";}
    }

    public static class SeminarMoveLargeSessionConflict  extends Invalid {
        private static final long serialVersionUID = 207175691824829008L;
        /**
         * Does not override getLogCode, so it logs as WA_INVALID; its comment parameters hold only
         * the schedule buffer.
         */
        public SeminarMoveLargeSessionConflict(String scheduleBuffer) {
            m_scheduleBuffer = scheduleBuffer;
            m_atts = new ActionResponse.Atts(new String[]{"subcode","schedule-buffer"},
                    new String[]{getSubcode(),scheduleBuffer});
        }

        private String m_scheduleBuffer;
        public String getSubcode() { return "seminar-move-large-session-conflict"; }
        @Override
        public String[] getCommentParams() {
            return new String[]{
                m_scheduleBuffer,
            };
        }
    }
        /**
         * Private, so only classes declared inside StatusException can call it; nested cases call
         * it implicitly and then fill m_atts themselves.
         */
        private Invalid() {}

        /**
         * For reporting several failures at once; m_atts stays null, so parse writes only the
         * listed entries.
         */
        public Invalid(List list) {
            m_list = list;
        }

        public String getCode() {return "invalid";}

        @Override
        public void parse(DocumentHandler dh, boolean debug) throws Exception {
            dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code"}, new String[]{"invalid"}));

            if (null != m_atts) {
                if (debug) {
                    addTrace(dh, this);
                }
                dh.startElement("invalid", m_atts);
                dh.endElement("invalid");
            }
            if (null != m_list) {
                for (Iterator iterator = m_list.iterator();
                                    iterator.hasNext();) {
                    Invalid invalid = (Invalid) iterator.next();
                    if (debug) {
                        addTrace(dh, invalid);
                    }
                    dh.startElement("invalid", invalid.m_atts);
                    dh.endElement("invalid");
                }
            }
            dh.endElement("status");
        }

        @Override
        public String getLogCode() {
            return "WA_INVALID";
        }
    }
    
    

    
    public static class NamedWebinarGroupException extends StatusException {
      static final long serialVersionUID = 1L;
      public NamedWebinarGroupException() {
      }
      public String getCode() {
        return "named-webinar-license-error";
      }

      @Override
      public String getLogCode() {
        return "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
      }
      
      /**
       * The subcode is the group name given here, not a fixed string.
       */
      public static class DuplicatedNamedWebinarGroupEntry extends NamedWebinarGroupException {
          static final long serialVersionUID = 1L;
          protected String namedWebinarGroup;

          public DuplicatedNamedWebinarGroupEntry(String groupName) {
              namedWebinarGroup = groupName;
          }

          public String getSubcode() {
              return namedWebinarGroup;
          }

          @Override
          public String getLogCode() {
              return "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
          }
      }
      
      public static class RemovingNamedWebinarGroupEntry extends NamedWebinarGroupException {
          static final long serialVersionUID = 1L;
          protected String namedWebinarGroup;

          /**
           * Fixed subcode; the inherited parse writes it with the parent's code
           * "named-webinar-license-error".
           */
          public String getSubcode() {
              return "removing-named-webinar-group";
          }

          @Override
          public String getLogCode() {
              return "NAMED_WEBINAR_GROUP_OPERATION_ERROR";
          }
      }
    }
    
    public static class OktaAuthenticationError extends StatusException {
        /**
         * Private, so only classes declared inside StatusException can extend it; each nested case
         * inherits code "okta-auth-error" and this log code and adds only a subcode.
         */
        private OktaAuthenticationError() {

        }

        @Override
        public String getLogCode() {
            return "OKTA_AUTHENTICATION_SERVICE_ERROR";
        }

        @Override
        public String getCode() {
            return "okta-auth-error";
        }

        private static final long serialVersionUID = 1L;

        public static class InvalidRequest extends OktaAuthenticationError {
            public InvalidRequest() {
            }

            @Override
            public String getSubcode() {
                return "invalid-request";
            }
            static final long serialVersionUID = 1L;
        }

        public static class IdpMetadataNotFound extends OktaAuthenticationError {

            public IdpMetadataNotFound() {
            }

            @Override
            public String getSubcode() {
                return "idp-metadata-not-found";
            }

            static final long serialVersionUID = 1L;
        }

        public static class SpMetadataNotFound extends OktaAuthenticationError {
            public SpMetadataNotFound() {
            }

            @Override
            public String getSubcode() {
                return "sp-metadata-not-found";
            }
            static final long serialVersionUID = 1L;
        }

        public static class DomainNotFound extends OktaAuthenticationError {
            public DomainNotFound() {
            }

            @Override
            public String getSubcode() {
                return "domain-not-found";
            }

            static final long serialVersionUID = 1L;
        }

        public static class UserNotFound extends OktaAuthenticationError {
            public UserNotFound() {
            }

            @Override
            public String getSubcode() {
                return "user-not-found";
            }

            static final long serialVersionUID = 1L;
        }

        public static class UnknownError extends OktaAuthenticationError {
            public UnknownError() {
            }

            @Override
            public String getSubcode() {
                return "unknown-error";
            }

            static final long serialVersionUID = 1L;
        }
    }

    public static class CloudStorServiceError extends StatusException {
        /**
         * Each nested case inherits code "cloud-stor-error" and log code CLOUD_STOR_SERVICE_ERROR
         * from the bottom of this class and supplies only a subcode; the private constructor keeps
         * subclasses inside StatusException.
         */
        public static class UnknownError extends CloudStorServiceError {
            public UnknownError() {
            }

            @Override
            public String getSubcode() {
                return "unknown-error";
            }

            static final long serialVersionUID = 1L;
        }

        public static class ServiceError extends CloudStorServiceError {
            public ServiceError() {
            }

            @Override
            public String getSubcode() {
                return "service-error";
            }

            static final long serialVersionUID = 1L;
        }

        public static class NotReady extends CloudStorServiceError {
            public NotReady() {
            }

            @Override
            public String getSubcode() {
                return "not-ready";
            }

            static final long serialVersionUID = 1L;
        }

        public static class ProviderNotSupported extends CloudStorServiceError {
            public ProviderNotSupported() {
            }

            @Override
            public String getSubcode() {
                return "provider-not-supported";
            }

            static final long serialVersionUID = 1L;
        }

        public static class NotApproved extends CloudStorServiceError {
            public NotApproved() {
            }

            @Override
            public String getSubcode() {
                return "not-approved";
            }

            static final long serialVersionUID = 1L;
        }

        public static class InvalidPath extends CloudStorServiceError {
            public InvalidPath() {
            }

            @Override
            public String getSubcode() {
                return "invalid-path";
            }

            static final long serialVersionUID = 1L;
        }

        public static class FileTooLarge extends CloudStorServiceError {
            public FileTooLarge() {
            }

            @Override
            public String getSubcode() {
                return "file-too-large";
            }

            static final long serialVersionUID = 1L;
        }

        public static class AccessTokenInvalid extends CloudStorServiceError {
            public AccessTokenInvalid() {
            }

            @Override
            public String getSubcode() {
                return "access-token-invalid";
            }

            static final long serialVersionUID = 1L;
        }

        public static class AccessDenied extends CloudStorServiceError {
            public AccessDenied() {
            }

            @Override
            public String getSubcode() {
                return "access-denied";
            }

            static final long serialVersionUID = 1L;
        }

        private CloudStorServiceError() {
        }

        @Override
        public String getLogCode() {
            return "CLOUD_STOR_SERVICE_ERROR";
        }

        @Override
        public String getCode() {
            return "cloud-stor-error";
        }

        static final long serialVersionUID = 1L;
    }

    public static class VerifyMeetingUsersSeminarMove extends StatusException {
    	/**
    	 * Carries only code and log code, so the inherited parse writes
    	 * code="verify-meeting-user-seminar-move" with no subcode.
    	 */
    	public VerifyMeetingUsersSeminarMove() {
    	}

    	@Override
    	public String getCode() {
    		return "verify-meeting-user-seminar-move";
    	}

    	@Override
    	public String getLogCode() {
    		return "VERIFY_MEETING_USERS_SEMINAR_MOVE";
    	}

    	private static final long serialVersionUID = -1076455471074203994L;
    }

    public static class MeetingUsersSeminarMove extends StatusException {
    	public MeetingUsersSeminarMove() {
    	}

    	@Override
    	public String getCode() {
    		return "meeting-user-seminar-move-error";
    	}

    	@Override
    	public String getLogCode() {
    		return "MEETING_USERS_SEMINAR_MOVE_ERROR";
    	}

    	private static final long serialVersionUID = -1076455471074203994L;

    	/**
    	 * Inherits code "meeting-user-seminar-move-error"; the subcode "not-allowed" is the same
    	 * as SeminarMove.NotAllowed's, so only the code tells the two apart.
    	 */
    	public static class NotAllowed extends MeetingUsersSeminarMove {
    		@Override
    		public String getSubcode() {
    			return "not-allowed";
    		}

    		private static final long serialVersionUID = 207175691824829008L;
    	}

    	public static class DestUserFolder extends MeetingUsersSeminarMove {
    		@Override
    		public String getSubcode() {
    			return "dest-user-folder";
    		}

    		private static final long serialVersionUID = 207175691824829008L;
    	}
    }

    public static class SeminarMove extends StatusException {
        public SeminarMove() {
        }

        @Override
        public String getCode() {
            return "seminar-move-error";
        }

        @Override
        public String getLogCode() {
            return "SEMINAR_MOVE_ERROR";
        }

        private static final long serialVersionUID = 1094173344863123655L;

        /**
         * Nested cases inherit code "seminar-move-error" and log code SEMINAR_MOVE_ERROR and add a
         * subcode; SeminarMove itself has none.
         */
        public static class InvalidItem extends SeminarMove {
            @Override
            public String getSubcode() {
                return "invalid-item";
            }

            private static final long serialVersionUID = 207175691824829008L;
        }

        public static class RoomActive extends SeminarMove {
            @Override
            public String getSubcode() {
                return "room-active";
            }

            private static final long serialVersionUID = 207175691824829008L;
        }

        public static class NotAllowed extends SeminarMove {
            @Override
            public String getSubcode() {
                return "not-allowed";
            }

            private static final long serialVersionUID = 207175691824829008L;
        }

        public static class DestFolder extends SeminarMove {
            @Override
            public String getSubcode() {
                return "dest-folder";
            }

            private static final long serialVersionUID = 207175691824829008L;
        }
    }

	public static class ECommerceException extends StatusException {
		public String getCode() {
			return "ecommerce-error";
		}
		@Override
		public String getLogCode() {
			return "ECOMMERCE_ERROR";
		}
		static final long serialVersionUID = 1L;
		public ECommerceException(){}
		public static class InvalidOperation extends ECommerceException {
			private static final long serialVersionUID = 1L;
			public String getSubcode() {
				return "invalid-operation";
			}
		}
	}

	public static class AccountFeatureDependencyException extends StatusException {
		static final long serialVersionUID = 1L;
		public AccountFeatureDependencyException() {
		}
		/**
		 * The subcode is whatever feature-list string was passed in, and the inherited parse
		 * writes it as is.
		 */
		public static class DependantAccountFeaturesExists extends AccountFeatureDependencyException {
			static final long serialVersionUID = 1L;
			protected String dependantFeatures;
			public DependantAccountFeaturesExists(String featuresList) {
				dependantFeatures = featuresList;
			}
			public String getSubcode() {
				return dependantFeatures;
			}
			@Override
			public String getLogCode() {
				return "LICENSE_MODEL_FEATURE_OPERATION_ERROR";
			}
		}
		@Override
		public String getCode() {
			return "license-model-feature-dependency-error";
		}
		@Override
		public String getLogCode() {
			return "LICENSE_MODEL_FEATURE_OPERATION_ERROR";
		}
	}

	public static class AccountMeetingFeatureDependencyException extends StatusException {
		private static final long serialVersionUID = 1L;

    public AccountMeetingFeatureDependencyException() {
    }

		/**
		 * Same pattern as the class above: the feature-list string becomes the subcode, under the
		 * meeting-feature code and log code.
		 */
		public static class DependantAccountFeaturesExists extends AccountMeetingFeatureDependencyException {
			private static final long serialVersionUID = 1L;
			protected String dependantFeatures;
			public DependantAccountFeaturesExists(String featuresList) {
				dependantFeatures = featuresList;
			}
			public String getSubcode() {
				return dependantFeatures;
			}
			@Override
			public String getLogCode() {
				return "LICENSE_MODEL_MEETING_FEATURE_OPERATION_ERROR";
			}
		}
		@Override
		public String getCode() {
			return "license-model-meeting-feature-dependency-error";
		}
		@Override
		public String getLogCode() {
			return "LICENSE_MODEL_MEETING_FEATURE_OPERATION_ERROR";
		}
	}

    /**
     * Audio Download Aborted
     */
    public static class AudioDownloadAborted extends StatusException {
        public String getCode() {
            return "audio-download-aborted";
        }

        @Override
        public String getLogCode() {
            return "ES_AUDIO_DOWNLOAD_ABORTED";
        }
        static final long serialVersionUID = 1L;
        public AudioDownloadAborted() {}
    }

    /**
     * Private, so every subclass must be declared inside this class.
     */
    private StatusException() {}

    /**
     * Null means parse writes no subcode attribute.
     */
    public String getSubcode()
    {
        return null;
    }


    /**
     * Writes code, and subcode when getSubcode is non-null, on the status element; with debug on,
     * the cause's stack trace and then this exception's are nested inside it before the element
     * closes.
     */
    public void parse(DocumentHandler dh, boolean debug) throws Exception {
        if (getSubcode() == null) {
            dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code"}, new String[]{getCode()}));
        } else {
            dh.startElement("status", new ActionResponse.Atts(
                new String[]{"code", "subcode"},
            new String[]{getCode(), getSubcode()}));
        }

        // m_inGetMessage is true only while getMessage runs; parse methods that force debug on,
        // such as InternalError's, rely on this check to keep trace and cause text out of the
        // message string.
        if (debug && !m_inGetMessage) {
            if(getCause() != null){
                addTrace(dh, getCause());
            }
            addTrace(dh, this);
        }
        dh.endElement("status");
    }

    /*
     * debugLevel = 0: only the message of the cause is added
     * debugLevel != 0: the stack traces of the cause and of this exception are added
     */
    public void parse(DocumentHandler dh, boolean debug, int debugLevel) throws Exception {
        if (getSubcode() == null) {
            dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code"}, new String[]{getCode()}));
        } else {
            dh.startElement("status", new ActionResponse.Atts(
                    new String[]{"code", "subcode"},
                new String[]{getCode(), getSubcode()}));
        }

        if (debug && !m_inGetMessage) {
            if (debugLevel == 0)
            {
                if (getCause() != null) {
                    addExceptionCause(dh, getCause());
                }
            } else {
                if(getCause() != null){
                    addTrace(dh, getCause());
                }
                addTrace(dh, this);
            }
        }
        dh.endElement("status");
    }


    private boolean m_inGetMessage = false;

    /**
     * Renders this exception through parse with debug off into an in-memory buffer and returns the
     * text decoded with the platform default charset; any Throwable while building yields the
     * fixed fallback string instead.
     */
    public String getMessage() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream(256);
        DocumentHandler dh = new XMLOutputHandler(bs);
        try {
            // Set before parse so that overrides which force debug on still write no trace or
            // cause into the message.
            m_inGetMessage = true;
            parse(dh, false);
            dh.endDocument();
        } catch(Throwable e) {
            return "Could not build XML.";
        } finally {
            // Reset in finally, so a failed render does not leave later parse calls on this
            // instance unable to write traces.
            m_inGetMessage = false;
        }
        return bs.toString();
    }

    /**
     * Captures the full text printStackTrace produces, including any cause chain it prints, and
     * writes it as the character data of an exception element with no attributes.
     */
    private static void addTrace(DocumentHandler dh, Throwable me) throws Exception {
        StringWriter sw = new StringWriter();
        me.printStackTrace(new PrintWriter(sw));
        dh.startElement("exception", ActionResponse.Atts.NONE);
        char[] c = sw.getBuffer().toString().toCharArray();
        dh.characters(c, 0, c.length);
        dh.endElement("exception");
    }

    /**
     * Writes only the throwable's toString, not its trace; for any SQLException that text is
     * replaced by a fixed retry message, so database error text never goes into the element.
     */
    private static void addExceptionCause(DocumentHandler dh, Throwable me) throws Exception {
        dh.startElement("exception", ActionResponse.Atts.NONE);
        String msg = me.toString();

        if (msg!= null) {
            if (me instanceof SQLException) {
                msg = "Incorrect input value or type. Please retry with correct input.";
            }
            char[] c = msg.toCharArray();
            dh.characters(c, 0, c.length);
        }
        dh.endElement("exception");
    }

    /**
     * Reverse lookup used by getStatusException for a row's type name: string 0, long 1, date 2,
     * char 3, id 4, unknown 5, boolean 6; any other name, null included, throws.
     */
    private static int typeToInt(String type) throws Exception {
       if("string".equals(type)) {
           return 0;
       }
       else if("long".equals(type)) {
           return 1;
       }
       else if("date".equals(type)) {
           return 2;
       }
       else if("id".equals(type)) {
           return 4;
       }
       else if("boolean".equals(type)) {
           return 6;
       }
       else if("char".equals(type)) {
           return 3;
       }
       else if("unknown".equals(type)) {
           return 5;
       }
       else {
          throw new Exception("type " +type + "is invalid");
       }
    }

    /**
     * Rebuilds an exception from a row's code and subcode, looked up as "code#subcode" (an
     * ext-error as "ext-error#", whatever its subcode) in the lazily built map. A no-argument
     * constructor is tried first. Classes that have only argument
     * constructors end up in the NoSuchMethodException branch, which handles just the ext-error,
     * invalid and operation-size-error codes; anything else throws "Unsupported exception".
     */
    public static StatusException getStatusException(Row row) throws Exception {
        // The first caller builds the map while holding the class lock; later calls find it
        // non-null and skip the build.
        synchronized (StatusException.class) {
            if(m_exceptionMap == null)
                initExceptionMap();
        }
        String code = row.getString("code");
        String subcode = row.getString("subcode");
        // ext-error rows ignore the subcode in the lookup because ExtError keeps any subcode; code
        // "no-access" with subcode "denied" looks up "no-access#denied" and finds NoAccess.Denied.
        Class exception = (Class)m_exceptionMap.get(
                "ext-error".equals(code) ? code+"#" : code+"#"+subcode);
        try {
            // A class with a public no-argument constructor, such as NoAccess.Denied, is created
            // directly and takes no other data from the row.
            Constructor c = exception.getConstructor();
            return (StatusException)c.newInstance();
        }
        catch(NoSuchMethodException e) {
            if ("ext-error".equals(code)) {
                // ExtError has no no-argument constructor, so it is rebuilt here with the row's
                // subcode.
                return new ExtError(subcode);
            }
            if ("invalid".equals(code)) {
               try {
                   // Example: code "invalid", subcode "missing", field "name", type "long" finds
                   // Invalid.Missing and calls Missing("name", 1), with reflection unboxing the
                   // Integer for the int parameter; a class without a (String, int) constructor
                   // falls through to the exception below.
                   Constructor c = exception.getConstructor(String.class, int.class);
                   return (StatusException) c.newInstance(row.getString("field"),
                      new Integer(typeToInt(row.getString("type"))));
               }
               catch(NoSuchMethodException ex) {
               }
            }
            else if ("operation-size-error".equals(code)) {
                try {
                    // memberCount is read from the row as a string and passed to a one-String
                    // constructor.
                    Constructor c = exception.getConstructor(String.class);
                    return (StatusException) c.newInstance(row.getString("memberCount"));
                }
                catch(NoSuchMethodException ex) {
                }
             }
             throw new Exception("Unsupported exception");
        }
    }


    /**
     * Builds each key from a sample instance, so keys use exactly the code and subcode strings the
     * class writes; cases without a subcode are stored as code plus "#". The null and zero
     * arguments do not affect the keys, which come only from getCode and getSubcode.
     */
    private static void initExceptionMap() throws Exception {
        m_exceptionMap = new HashMap();
        SomeErrors someErrors = new SomeErrors(true);
        m_exceptionMap.put(someErrors.getCode()+"#"+someErrors.getSubcode(),
                  SomeErrors.class);
        StatusException noData = new NoData();
        m_exceptionMap.put(noData.getCode()+"#",
                  NoData.class);
        // InternalError needs a Throwable to be built; its code gives the key "internal-error#".
        StatusException internalError = new InternalError(new Exception());
        m_exceptionMap.put(internalError.getCode()+"#",
                  InternalError.class);
        NoAccess.Denied denied = new NoAccess.Denied();
        m_exceptionMap.put(denied.getCode()+"#"+denied.getSubcode(),
                  NoAccess.Denied.class);
        StatusException noLearnerAccess = new NoAccess.NoLearnerAccess();
        m_exceptionMap.put(noLearnerAccess.getCode()+"#"+noLearnerAccess.getSubcode(),
                  NoAccess.NoLearnerAccess.class);
        StatusException noLogin = new NoAccess.NoLogin();
        m_exceptionMap.put(noLogin.getCode()+"#"+noLogin.getSubcode(),
                  NoAccess.NoLogin.class);
        // The null type ends up only in the sample's attribute list; the key is
        // "no-access#no-quota".
        StatusException noQuota = new NoAccess.NoQuota(null);
        m_exceptionMap.put(noQuota.getCode()+"#"+noQuota.getSubcode(),
                  NoAccess.NoQuota.class);
        StatusException notAvailable = new NoAccess.NotAvailable();
        m_exceptionMap.put(notAvailable.getCode()+"#"+notAvailable.getSubcode(),
                  NoAccess.NotAvailable.class);
        StatusException noServer = new NoAccess.NoServer(null);
        m_exceptionMap.put(noServer.getCode()+"#"+noServer.getSubcode(),
                  NoAccess.NoServer.class);
        StatusException noRetry = new NoAccess.NoRetry();
        m_exceptionMap.put(noRetry.getCode()+"#"+noRetry.getSubcode(),
                  NoAccess.NoRetry.class);
        StatusException notSecure = new NoAccess.NotSecure(null);
        m_exceptionMap.put(notSecure.getCode()+"#"+notSecure.getSubcode(),
                  NoAccess.NotSecure.class);
        StatusException accountExpired = new NoAccess.AccountExpired();
        m_exceptionMap.put(accountExpired.getCode()+"#"+accountExpired.getSubcode(),
                  NoAccess.AccountExpired.class);
        StatusException pendingLicenseAgreement = new NoAccess.PendingLicenseAgreement();
        m_exceptionMap.put(pendingLicenseAgreement.getCode()+"#"+pendingLicenseAgreement.getSubcode(),
                  NoAccess.PendingLicenseAgreement.class);
        StatusException pendingActivation = new NoAccess.PendingActivation();
        m_exceptionMap.put(pendingActivation.getCode()+"#"+pendingActivation.getSubcode(),
                  NoAccess.PendingActivation.class);
        StatusException noLicenseFile = new NoAccess.NoLicenseFile();
        m_exceptionMap.put(noLicenseFile.getCode()+"#"+noLicenseFile.getSubcode(),
                  NoAccess.NoLicenseFile.class);
        StatusException accountSuspendedByHosted = new NoAccess.AccountSuspendedByHosted();
        m_exceptionMap.put(accountSuspendedByHosted.getCode()+"#"+accountSuspendedByHosted.getSubcode(),
                  NoAccess.AccountSuspendedByHosted.class);
        StatusException accountSuspended = new NoAccess.AccountSuspended(null, null);
        m_exceptionMap.put(accountSuspended.getCode()+"#"+accountSuspended.getSubcode(),
                NoAccess.AccountSuspended.class);
        StatusException passwordExpired = new NoAccess.PasswordExpired(null, null);
        m_exceptionMap.put(passwordExpired.getCode()+"#"+passwordExpired.getSubcode(),
                NoAccess.PasswordExpired.class);
        StatusException scoNotStarted = new NoAccess.ScoNotStarted();
        m_exceptionMap.put(scoNotStarted.getCode()+"#"+scoNotStarted.getSubcode(),
                  NoAccess.ScoNotStarted.class);
        StatusException scoExpired = new NoAccess.ScoExpired();
        m_exceptionMap.put(scoExpired.getCode()+"#"+scoExpired.getSubcode(),
                  NoAccess.ScoExpired.class);
        StatusException wrongZone = new NoAccess.WrongZone(0);
        m_exceptionMap.put(wrongZone.getCode()+"#"+wrongZone.getSubcode(),
                  NoAccess.WrongZone.class);
        StatusException learningPathBlocked = new NoAccess.LearningPathBlocked();
        m_exceptionMap.put(learningPathBlocked.getCode()+"#"+learningPathBlocked.getSubcode(),
        		NoAccess.LearningPathBlocked.class);
        // ExtError is keyed without a subcode, matching the "ext-error#" lookup that
        // getStatusException uses for every ext-error row.
        StatusException extError = new ExtError(null);
        m_exceptionMap.put(extError.getCode()+"#",
                ExtError.class);
        // With both bounds null, Range's constructor takes its last branch; the key is
        // "invalid#range".
        StatusException range = new Invalid.Range(null,0, (String)null, null);
        m_exceptionMap.put(range.getCode()+"#"+range.getSubcode(),
                Invalid.Range.class);
        // A null third argument can only match the String constructor, since a long cannot be
        // null; the key is "invalid#value-gte".
        StatusException valueGreaterThanOrEqual = new Invalid.ValueGreaterThanOrEqual(null, 0, null);
        m_exceptionMap.put(valueGreaterThanOrEqual.getCode()+"#"+valueGreaterThanOrEqual.getSubcode(),
                Invalid.ValueGreaterThanOrEqual.class);
        StatusException valueLessThanOrEqual = new Invalid.ValueLessThanOrEqual(null, 0, null);
        m_exceptionMap.put(valueLessThanOrEqual.getCode()+"#"+valueLessThanOrEqual.getSubcode(),
                Invalid.ValueLessThanOrEqual.class);
        StatusException duplicate = new Invalid.Duplicate(null,0);
        m_exceptionMap.put(duplicate.getCode()+"#"+duplicate.getSubcode(),
              Invalid.Duplicate.class);
        StatusException missing= new Invalid.Missing(null,0);
        m_exceptionMap.put(missing.getCode()+"#"+missing.getSubcode(),
              Invalid.Missing.class);
        // Built with the two-argument constructor, so only the default "invalid#format" key is
        // registered.
        StatusException format= new Invalid.Format(null,0);
        m_exceptionMap.put(format.getCode()+"#"+format.getSubcode(),
              Invalid.Format.class);
        StatusException telephonyField= new Invalid.TelephonyField(null,0);
        m_exceptionMap.put(telephonyField.getCode()+"#"+telephonyField.getSubcode(),
                    Invalid.TelephonyField.class);
        StatusException noSuchItem= new Invalid.NoSuchItem(null,0);
        m_exceptionMap.put(noSuchItem.getCode()+"#"+noSuchItem.getSubcode(),
              Invalid.NoSuchItem.class);
        StatusException illegalOperation= new Invalid.IllegalOperation(null,0);
        m_exceptionMap.put(illegalOperation.getCode()+"#"+illegalOperation.getSubcode(),
              Invalid.IllegalOperation.class);
        StatusException illegalParent= new Invalid.IllegalParent(null,0);
        m_exceptionMap.put(illegalParent.getCode()+"#"+illegalParent.getSubcode(),
              Invalid.IllegalParent.class);
         StatusException recDwnldInProgress = new Invalid.RecDwnldInProgress(null, 0);
         m_exceptionMap.put(recDwnldInProgress.getCode()+"#"+recDwnldInProgress.getSubcode(),
                         Invalid.RecDwnldInProgress.class);
         StatusException recIsInProgress = new Invalid.RecIsInProgress(null, 0);
         m_exceptionMap.put(recIsInProgress.getCode()+"#"+recIsInProgress.getSubcode(),
                         Invalid.RecIsInProgress.class);

        StatusException movingCourseToCurrNotAllowed = new Invalid.MovingCourseToCurrNotAllowed(null, 0);
        m_exceptionMap.put(movingCourseToCurrNotAllowed.getCode()+"#"+movingCourseToCurrNotAllowed.getSubcode(),
        		Invalid.MovingCourseToCurrNotAllowed.class);
        StatusException movingLinkedCourseNotAllowed = new Invalid.MovingLinkedCourseNotAllowed(null, 0);
        m_exceptionMap.put(movingLinkedCourseNotAllowed.getCode()+"#"+movingLinkedCourseNotAllowed.getSubcode(),
       		    Invalid.MovingLinkedCourseNotAllowed.class);
     }
}
