package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.training.VirtualClassroomManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AICCHandler extends Handler
{
    private static final Logger logger = LogManager.getLogger(AICCHandler.class);


    public static final String VERIFY_PATH = "/servlet/verify";

    private static final String AICC_CMD_PUT_INTERACTION = "PutInteractions";
    private static final String AICC_CMD_EXIT_AU = "ExitAU";
    private static final String AICC_CMD_PUT_PARAM = "PutParam";
    private static final String AICC_CMD_GET_PARAM = "GetParam";

    private static final String AICC_SLIDE_HIT = "aicc-slide-hit";
    private static final String AICC_PUT_INTERACTION = "aicc-put-interaction";
    private static final String AICC_EXIT_AU = "aicc-exit-au";
    private static final String AICC_PUT_PARAM = "aicc-put-param";
    private static final String AICC_GET_PARAM = "aicc-get-param";

    private static final String TICKET_MARKER_LINK = "l-";
    private static final String TICKET_MARKER_VC_COURSE = "*";

    public static synchronized void initialize() throws Exception
    {
        BaseServlet.registerHandler(VERIFY_PATH, new AICCHandler());
    }


    @Override
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception
    {
        // Always returns null; this handler builds its ActionRequest inside service() from the
        // lower-cased parameter map instead.
        return null;
    }

    @Override
    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception
    {
        // Always returns null; dispatching happens inside service(), so this path is never used to
        // run an action.
        return null;
    }

    @Override
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        long startTime = System.currentTimeMillis();
        ActionResponse aresp = new ActionResponse();
        ActionRequest rq = null;

        try
        {
            // Parameter values are String arrays, so sco-id takes only the first value if it is
            // repeated.
            Map reqMap = req.getParameterMap();
            Map lowerCaseReqMap = new HashMap();

            // pull sco-id out of request and force all other params lower case
            String scoId = "";
            // Keys are lower-cased so later lookups such as "command" and "session_id" match
            // whatever case the content sent, except sco-id, which is handled separately.
            Iterator<String> iter = reqMap.keySet().iterator();
            while(iter.hasNext())
            {
                String key = iter.next();
                if(key.equalsIgnoreCase("sco-id"))
                {
                    // get the scoId
                    scoId = ((String[])reqMap.get(key))[0];
                } else {
                    lowerCaseReqMap.put(key.toLowerCase(), reqMap.get(key));
                }
            }

            // The request is built before sco-id is set, so sco-id in the map always comes from
            // the split below and never from the raw parameter.
            rq = new ActionRequest(lowerCaseReqMap, ctx);

            // scoId may include its transcript id so it needs to be chopped off
            int chop = scoId.indexOf(";");
            // A sco-id of "123;456" becomes sco-id "123" and link-transcript-id "456"; with no ';'
            // the whole value stays the sco-id.
            if(chop != -1)
            {
                // move the transcript id back into the request
                rq.set("link-transcript-id", scoId.substring(chop+1));

                // chop the transcript id off
                scoId = scoId.substring(0, chop);
            }
            rq.set("sco-id", scoId);

            // the session_id may refer to a course link rather than a plain transcript
            String status = "not-attempted";
            try
            {
                // A NoData exception here means the ticket is not a course link, and the outer
                // catch falls back to the plain transcript.
                Row courseLinkInfo = CoreDAL.getCourseLinkByTicketAndSourceScoId(ctx, rq.getString("session_id"), scoId);

                // now check if this course link has a transcript for this user

                // get the row for the link from the course-link table
                String scoLinkId = courseLinkInfo.getString("sco-id");
                // check if the user has a transcript for this
                Row vcTr = null;
                try
                {
                    // Course-link transcripts are stored under the ticket prefixed with "l-*", so
                    // for ticket "abc" the lookup key is "l-*abc".
                    vcTr = CoreDAL.getTranscriptByTicketAndScoId(ctx, TICKET_MARKER_LINK + TICKET_MARKER_VC_COURSE + rq.getString("session_id"), scoLinkId);
                }
                catch (StatusException.NoData e)
                {
                    // if there is no transcript create the complete tree (there could be children after all)
                    VirtualClassroomManager.createVirtualClassroomCourseTranscripts(ctx, rq.getString("session_id"), scoId, scoLinkId);

                    // now force get the transcript
                    vcTr = CoreDAL.getTranscriptByTicketAndScoId(ctx, TICKET_MARKER_LINK + TICKET_MARKER_VC_COURSE + rq.getString("session_id"), scoLinkId);
                }

                // This overrides any link-transcript-id taken from the sco-id suffix above.
                rq.set("link-transcript-id", vcTr.getString("transcript-id"));
                // replace the ticket with the course-link marked one
                rq.set("session_id", TICKET_MARKER_VC_COURSE + rq.getString("session_id"));

                // this course had a transcript for the link
                status = vcTr.getString("status");
            }
            catch (StatusException.NoData e)
            {
                // this was not a link, so use the transcript of the session_id directly
                status = CoreDAL.getTranscriptByTicket(ctx, rq.getString("session_id")).getString("status");
            }

            // if the course is in review then do not record any results
            if(status.equals("review"))
            {
                // Review mode still sends a normal AICC reply so the content does not treat the
                // missing write as an error, but no action is dispatched.
                parseResponse(ctx, rq, aresp, req, resp);
                return;
            }

            String action = null;
            if (rq.contains("slide-hit"))
            {
                action = AICC_SLIDE_HIT;
            }
            else
            {
                String aiccCommand = rq.getString("command");

                if (aiccCommand == null)
                {
                    // An unknown or missing command still gets a reply carrying the session error
                    // code, because parseResponse runs with action left null.
                    logger.info("Unspecified AICC command for sco: " + req.getParameter("sco-id"));
                }
                else if (aiccCommand.equalsIgnoreCase(AICC_CMD_PUT_INTERACTION))
                {
                    action = AICC_PUT_INTERACTION;
                }
                else if (aiccCommand.equalsIgnoreCase(AICC_CMD_EXIT_AU))
                {
                    action = AICC_EXIT_AU;
                }
                else if (aiccCommand.equalsIgnoreCase(AICC_CMD_PUT_PARAM))
                {
                    action = AICC_PUT_PARAM;
                }
                else if (aiccCommand.equalsIgnoreCase(AICC_CMD_GET_PARAM))
                {
                    action = AICC_GET_PARAM;
                }
                else
                {
                    logger.info("Unknown AICC command: " + aiccCommand);
                }
            }

            if (action != null)
            {
                // The reply below reads the result map this dispatch fills, so dispatch must come
                // before parseResponse.
                ctx.dispatch(action, rq, aresp);
            }

            parseResponse(ctx, rq, aresp, req, resp);
        }
        catch (Exception e)
        {
            // The full parameter map is logged before rethrowing; logRequest in finally runs
            // whether or not this happens.
            logger.info("AICCHandler input caused error: " + TextUtil.mapToString(req.getParameterMap()));
            throw e;
        }
        finally
        {
            logRequest(ctx, req, rq, aresp, startTime);
        }
    }


    @Override
    protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception
    {
        // With no session cookie the client is logged off, but a reply body is still written
        // below.
        if (null == ctx.getCookie())
        {
            BaseServlet.logoff(ctx, resp);
        }

        StringBuffer responseText = new StringBuffer();

        // scos append the isfdf flag onto their url if they want
        // the response wrapped in FDF
        boolean isFDF = req.contains("isfdf");

        if (isFDF)
        {
            resp.setContentType("application/vnd.fdf");

            // The FDF header and trailer wrap the AICC text as the value of the "connectresponse"
            // field, so the text built between them must not contain an unescaped ')'.
            responseText.append("%FDF-1.2\r");
            responseText.append("%\u00e2\u00e3\u00cf\u00d3\r");
            responseText.append("1 0 obj\r");
            responseText.append("<<\r");
            responseText.append("    /FDF\r");
            responseText.append("    <<\r");
            responseText.append("        /Fields\r");
            responseText.append("        [\r");
            responseText.append("            << /T(connectresponse)");
            responseText.append(" /V(");
        }
        else
        {
            resp.setContentType("text/plain");
        }

        /*
        * Error 3: Invalid Session ID
        */

        boolean isValidSession = true;

        // check if the session id is valid
        try
        {
            ctx.getUser();
        }
        catch (Exception e)
        {
            // A failed getUser() alone does not reject the session: a user with permission on the
            // sco, or one in a meeting that is the parent of the sco's ACL, still counts as valid.
            if (req.contains(Sco.ID))
            {
                Sco sco = null;
                try
                {
                    // check if they are already in this course by using the sco-id
                    sco = new Sco(req.getId(Sco.ID));
                    ctx.checkPermissions(Context.Perm.VIEW, sco);
                }
                catch (Exception ee)
                {
                    // check if they are in a meeting so we know it's legal to create a transcript for them in this sco
                    try
                    {
                        // get sco permissions for the session id
                        Row aclSco = null;
                        // If the Sco constructor above threw, sco is null here and this fetch is
                        // attempted with a null id.
                        aclSco =  ctx.fetch(new Acl((Id) sco));

                        // get the parent sco
                        Row parentSco = null;
                        parentSco =  ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));

                        // check if the icon of the source-sco is meeting
                        isValidSession = Sco.ICON_MEETING.equals(parentSco.getString(Sco.ICON));

                    }
                    catch (StatusException.NoData ep)
                    {
                        isValidSession = false;
                    }
                }
            }
            else
            {
                isValidSession = false;
            }
        }

        // send an error code if the session id is invalid
        if (isValidSession)
        {
            // AICC replies use CRLF line endings; error=0 and error=3 are the only codes this
            // handler sends.
            responseText.append("error=0\r\n");
            responseText.append("error_text=none\r\n");
        }
        else
        {
            responseText.append("error=3\r\n");
            responseText.append("error_text=Invalid Session ID\r\n");
        }

        // get_param command
        if (req.contains("command") && req.getString("command").equalsIgnoreCase("GetParam"))
        {
            Map data = aresp.getResultMap();
            Map principal = (Map)data.get("principal");
            Map location = (Map)data.get("lesson-location");
            Map core = (Map)data.get("core");

            responseText.append("aicc_data=\r\n");
            responseText.append("[CORE]\r\n");

            // STUDENT_ID is always sent, even when the session was judged invalid above.
            responseText.append("STUDENT_ID=" + String.valueOf(ctx.getSession().getDatabaseId()) + "\r\n");

            if (principal != null)
            {
                responseText.append("STUDENT_NAME=" + (String) principal.get("name") + "\r\n");
            }

            if (location != null)
            {
                // The null check inside the expression can never fire, because the enclosing if
                // already excludes a null location.
                responseText.append("LESSON_LOCATION=" + (location == null? "" : (String)location.get("response")) + "\r\n");
            }

            responseText.append("CREDIT=\r\n");
            responseText.append("LESSON_MODE=\r\n");

            if (data.containsKey("lesson-status"))
            {
                Map status = (Map)data.get("lesson-status");
                responseText.append("LESSON_STATUS=" + (String)status.get("status") + "\r\n");
            }
            else
            {
                responseText.append("LESSON_STATUS=\r\n");
            }

            responseText.append("SCORE=\r\n");

            responseText.append("[Core_Lesson]\r\n");
            if (core != null)
            {
                responseText.append((String)core.get("response") + "\r\n");
            }

            responseText.append("[CORE_VENDOR]\r\n");
        }

        if (isFDF)
        {
            responseText.append(") >>\r");
            responseText.append("        ]\r");
            responseText.append("    >>\r");
            responseText.append(">>\r");
            responseText.append("endobj\r");
            responseText.append("trailer\r");
            responseText.append("<< /Root 1 0 R >>\r");
            responseText.append("%%EOF");
        }

        // The content length is counted in chars, so it matches the byte count only while the
        // writer encodes each char as a single byte.
        resp.setContentLength(responseText.length());
        resp.getWriter().print(responseText);

        logger.debug("Returning AICC request:\n");
        logger.debug(responseText);
    }
}
