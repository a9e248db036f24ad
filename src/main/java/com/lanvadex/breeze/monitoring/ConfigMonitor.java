/*
 * Exposes cluster and server settings, product notifications, media host registration, server and
 * account data over JMX, mostly as XML strings built with JDOM. Most operations open their own
 * Context, which is a database read through a DAL class or a named action dispatched with an
 * ActionRequest/ActionResponse pair. Each such method closes that Context in a finally block
 * before returning. Settings reads decrypt stored values marked with "#V1#", and
 * updateConfigurations writes two password settings back in that encrypted form. The class keeps
 * no instance state, so the methods can be called in any order; static data comes only from
 * ConfigProperty and the local cache.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ClusterDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;
import com.lanvadex.breeze.monitoring.mbean.ConfigMonitorMBean;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ConfigMonitor extends StandardMBean implements ConfigMonitorMBean,ConnectMonitor
{
	
	private static final Logger logger = LogManager.getLogger(ConfigMonitor.class);
		
	private static final String NAME ="ConfigMonitor";
	/**
	 * Bit-like values summed into the default-time-values attribute: a defaulted start adds 1 and
	 * a defaulted end adds 2, so both defaulted gives 3.
	 */
	private static final int DEFAULT_TIME_VALUES_START_NULL = 1;
	private static final int DEFAULT_TIME_VALUES_END_NULL = 2;
	private static final long serialVersionUID = 2L;	 
	/**
	 * Logs and swallows any close failure so that an exception already leaving a try block in the
	 * host-registration methods is not replaced by a close error.
	 */
	private void closeContext(Context ctx)
	{		
		try
		{
			if (ctx != null)
			{
				ctx.close();
			}
		}
		catch(Exception e)
		{
			logger.error("Couldn't close context for ConfigMonitor: " + e.getMessage());
		}		
	}
	
	public ConfigMonitor() 
	{
		// Passing false makes the StandardMBean treat ConfigMonitorMBean as a plain MBean
		// interface rather than an MXBean.
		super(ConfigMonitorMBean.class, false);
	}
	
	@Override
	public String getClusterConfigurations() throws Exception 
	{
		String xmlConfig = null;
		try
		{
			Context ctx = null;
			try
			{
				ctx = new Context("getAllConfigurations");
				Rows results = CoreDAL.listConfigs(ctx);				
				Element rootElement = new Element("configs");
				Document configDoc = new Document(rootElement);
				
				Iterator<Row> iter = results.iterator();
				while (iter.hasNext())
				{
					Row nextRow = iter.next();
					Element config = new Element("config");
					config.setAttribute("section", nextRow.getString("section"));
					config.setAttribute("name", nextRow.getString("name"));
					// A null value is written as an empty attribute, so the value attribute is
					// always present.
					String value = (nextRow.getString("value") == null) ? "" : nextRow.getString("value");
					// Stored values carrying the "#V1#" marker are decrypted with that row's own
					// init vector, so callers receive plaintext in the XML.
					if(value.startsWith("#V1#"))
					{
						String initVector = nextRow.getString(Config.INIT_VECTOR);
						value = CryptoUtil.decryptAESStringByInitVectorOrDefault(value, initVector);
	                }
					config.setAttribute("value", value);
					
					rootElement.addContent(config);					
				}					
				
				XMLOutputter outputter = new XMLOutputter();	
				// Serializing the root element instead of the Document leaves the XML declaration
				// out of the returned string.
				xmlConfig = outputter.outputString(configDoc.getRootElement());
			
			} 
			finally
			{	
				if(ctx != null)
				{
					ctx.close();
				}
			}
			
		}
		catch (Exception e)
		{
			// Logged and rethrown, so a database or decryption failure still reaches the JMX
			// caller after the Context has been closed.
			logger.error("Error getting cluster Configurations: " + e.getMessage());
			throw e;
		}

		return xmlConfig;
	}
	
	@Override
	public String getServerConfigurations() throws Exception 
	{

		String xmlConfig = null;
		try
		{
				Element rootElement = new Element("configs");
				Document configDoc = new Document(rootElement);				
				Iterator<String> iter = ConfigProperty.propertyMap.keySet().iterator();
				while (iter.hasNext()) 
				{
					String key = iter.next();
					Element config = new Element("config");
					config.setAttribute("name", key);
					config.setAttribute("value", ConfigProperty.propertyMap.get(key));					
					rootElement.addContent(config);
				}				
				XMLOutputter outputter = new XMLOutputter();
				xmlConfig = outputter.outputString(configDoc.getRootElement());			
		}
		catch (Exception e) 
		{
			logger.error("Error getting server Configurations: "+ e.getMessage());
			throw e;
		}
		return xmlConfig;
	}

	
	@Override
	public void updateConfigurations(String xmlConfigs) throws Exception{
		
		// update configuration values
		try
		{			
			Context ctx = new Context("updateConfigurations");
		
			StringReader reader = new StringReader(xmlConfigs);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
			Element root = configDoc.getRootElement();
			
			List<Element> configs = root.getChildren("config");
			List paramList = new ArrayList();
			for (Object child : configs)
			{
				Element config = (Element) child;
				// One fresh Row per <config> element; missing attributes come through as null
				// values.
				Row row = Row.emptyRow();
				row.set("section", config.getAttributeValue("section"));
				
				String name = config.getAttributeValue("name");
                String val = config.getAttributeValue("value");
                row.set("name", name);
                // These two settings are stored encrypted: a new random init vector is drawn per
                // update, saved next to the value, and the ciphertext gets the "#V1#" marker that
                // getClusterConfigurations looks for. Empty or absent values skip encryption and
                // are stored as given.
                if("config-monitorservlet-http-password".equals(name) && val != null && val.length() > 0)
                {                	
                	String nextInitVector = CryptoUtil.getRandomInitVector();
                	row.set("value", "#V1#"+CryptoUtil.encryptAESString(val, nextInitVector));
                	row.set(Config.INIT_VECTOR, nextInitVector);                	
                } else if("config-encoder-service-proxy-participant-password".equals(name) && val != null && val.length() > 0)
                {
                	String nextInitVector = CryptoUtil.getRandomInitVector();
                	row.set("value", "#V1#"+CryptoUtil.encryptAESString(val, nextInitVector));
                	row.set(Config.INIT_VECTOR, nextInitVector);
                }
                else
                {
                	row.set("value", val);
                }
               
                
				
				// Each row is wrapped as its own request, and Rows.getRows then combines all of
				// them so that a single dispatch applies the whole batch.
				paramList.add(new ActionRequest(row, ctx));
			}
			
			try
			{
				ActionRequest rq = new ActionRequest(Rows.getRows(paramList),ctx);
				ActionResponse aResp = new ActionResponse();
				ctx.dispatch("update-config-settings", rq, aResp, false);
				
				ActionResponse.Status status = aResp.getStatus();
				
				// A non-OK status becomes an exception carrying the status code, which the outer
				// catch logs and rethrows.
				if (status != ActionResponse.OK)
				{
					String warnMsg = "Update Configurations failed with status code: "+status.getCode();
					throw (new Exception (warnMsg));
				}				
			}
			finally
			{
				if(ctx != null)
				{
					ctx.close();
				}	
			}			
		}
		catch(Exception e)
		{
			logger.error("Error updating Configurations: "+e.getMessage());
			throw e;
		}			
	}

	
	@Override
	public void reloadConfigurations() throws Exception{
		
		// reload configuration values
		try
		{
			Context ctx = null;
			try
			{
				ctx = new Context("reloadConfigurations");			
				ActionRequest rq = new ActionRequest(new HashMap(),ctx);
				ActionResponse aResp = new ActionResponse();
				ctx.dispatch("config-settings-reload", rq, aResp, false);
				
				ActionResponse.Status status = aResp.getStatus();
				
				if (status != ActionResponse.OK)
				{
					String warnMsg = "Reload Configurations failed with status code: "+status.getCode();
					throw (new Exception (warnMsg));
				}
				
				return;
				
			}
			finally
			{
				if(ctx != null)
				{
					ctx.close();
				}
			}
			
		}
		catch(Exception e)
		{
			logger.error("Error reloading Configurations: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * returns xml formatted string with that look like this:
	 * 
	 * <product-notifications>
	 * 		<product-notification 
	 * 						account-id="1" 
	 * 	  					account-name="default"
	 * 						id="1"
	 * 						start-date=
	 * 						end-date=
	 * 						message=
	 * 	 					default-time-values="1" or "2" or "3"
	 *		</product-notification>
	 * 		<product-notification 
	 * 						account-id="0" 
	 * 	  					account-name="default"
	 * 						id="1"
	 * 						start-date=
	 * 						end-date=
	 * 						message=
	 * 	 					default-time-values="1" or "2" or "3"
	 *		</product-notification> 
	 * ...
	 *  </product-notifications>
	 * 
	 * default-time-values: 1 means start date is default
	 * 						2 means end date is default
	 * 						3 means both are default
	 * if the attribute is missing, that means the 2 date are not default
	 */
	@Override
	public String getProductNotificationMessages() throws Exception
	{
		// Result stays null only if an exception is thrown; on success it holds the serialized
		// <product-notifications> element.
		String xmlConfig = null;
		try
		{
			Context ctx = null;
			try
			{
				ctx = new Context("getProductNotificationMessages");
				Rows results = AccountDAL.getAllProductNotifications(ctx);				
				Element rootElement = new Element("product-notifications");
				Document notifDoc = new Document(rootElement);
				
				Iterator<Row> iter = results.iterator();
				while (iter.hasNext())
				{
					Row nextRow = iter.next();
					Element config = new Element("product-notification");
					config.setAttribute("account-name", nextRow.getString("account-name"));
					config.setAttribute(ProductNotification.ACCOUNT_ID, nextRow.getString("account-id"));
					config.setAttribute(ProductNotification.ID, nextRow.getString("notification-id"));
					config.setAttribute(ProductNotification.TYPE, nextRow.getString("notification-type"));
					config.setAttribute(ProductNotification.VERSION, nextRow.getString("notification-version"));
					
					// A null message becomes an empty attribute so the message attribute is always
					// present.
					String value = (nextRow.getString("notification-message") == null) ? "" : nextRow.getString("notification-message");
					config.setAttribute(ProductNotification.MESSAGE, value);
					
					String startDateStr = nextRow.getString(ProductNotification.START_DATE);
					String endDateStr = nextRow.getString(ProductNotification.END_DATE);
					
					// Starts at 0 and gains DEFAULT_TIME_VALUES_END_NULL and/or
					// DEFAULT_TIME_VALUES_START_NULL as dates are filled in; 0 means neither was
					// defaulted, so the attribute is omitted.
					int defaultTimeValues = 0;
					Date endDate = null;
					// A missing end date falls back to ConfigProperty.nextProductDeployDate read
					// in GMT and reformatted as ISO 8601. If that value cannot be parsed, the end
					// becomes "", endDate stays null, and the start cannot be derived below.
					if(endDateStr == null) {
						try
						{
							endDate = Row.toDate(ConfigProperty.nextProductDeployDate, TimeZone.getTimeZone("GMT"));
							endDateStr = Row.toISO8601(endDate.getTime(),TimeZone.getTimeZone("GMT"),true) ;
							defaultTimeValues = defaultTimeValues + DEFAULT_TIME_VALUES_END_NULL;

						}catch(ParseException e)
						{							
							logger.error("product-notification-message-update - invalid next product deoploy date: "+ConfigProperty.nextProductDeployDate);
							endDateStr ="";
						}
					}else {
						// An explicit end date is parsed only to derive a missing start; a
						// ParseException here is not caught locally, so it aborts the whole
						// listing through the outer catch.
						endDate = Row.toDate(endDateStr, TimeZone.getTimeZone("GMT"));
					}
					if(startDateStr == null) {
						// The period is in days and is converted to milliseconds; the cast to long
						// comes before the multiplications so large periods do not overflow int.
						// Example: 14 days gives 14*24*60*60*1000 = 1,209,600,000 ms, so the start
						// lands 14 days before the end.
						long notifPeriodInMinSec = (long)ConfigProperty.nextProductNotificationPeriod*24*60*60*1000;
						if(endDate != null) {
							startDateStr = Row.toISO8601(new Date(endDate.getTime() - notifPeriodInMinSec).getTime(),TimeZone.getTimeZone("GMT"), true);
							defaultTimeValues = defaultTimeValues + DEFAULT_TIME_VALUES_START_NULL;
						}else {
							startDateStr = "";
						}
					}
					
					// Example: a row with no start and no end gets 2 then 1, so the attribute is
					// written as "3".
					if(defaultTimeValues != 0) {
						config.setAttribute("default-time-values", Integer.toString(defaultTimeValues));
					}
					config.setAttribute(ProductNotification.START_DATE, startDateStr);
					config.setAttribute(ProductNotification.END_DATE, endDateStr);
					
					rootElement.addContent(config);					
				}		
				
				XMLOutputter outputter = new XMLOutputter();	
				xmlConfig = outputter.outputString(notifDoc.getRootElement());
				
			} 
			finally
			{	
				if(ctx != null)
				{
					ctx.close();
				}
			}				
		}
		catch (Exception e)
		{
			logger.error("Error getting Product Notification Messages: " + e.getMessage());
			throw e;
		}

		return xmlConfig;		
	}
	
	
	/** start date, end date and message can be empty strings or null, in that case they are not passed on in the request
	 */
	public void updateProductNotificationMessage(String notificationId, String message, String startDate, String endDate)throws Exception
	{
		try
		{
			Context ctx = null;
			try
			{
				// Long.parseLong throws NumberFormatException for a non-numeric id, which the
				// outer catch logs and rethrows; negative ids are rejected, while 0 is accepted.
				if((notificationId == null) || (notificationId.length() == 0) || (Long.parseLong(notificationId)<0))
				{
					logger.debug("ConfigMonitor#updateProductNotificationMessage - invalid notificationId!");
					throw new Exception("Invalid notificationId!");
				}
								
				// Only the all-null case is rejected here; empty strings pass this check and are
				// dropped below. With all three fields empty, the request carries just the id.
				if(message == null && startDate == null && endDate == null)
				{
					logger.warn("ConfigMonitor#updateProductNotificationMessage - no notification message!");
					throw new Exception("Invalid notification message update, no message, start date and end date!");
				}
				
				ctx = new Context("updateProductNotificationMessage");
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set(ProductNotification.ID, notificationId);
				
				if(startDate != null && startDate.length() > 0)
				{	
					req.set(ProductNotification.START_DATE, startDate);
				}
				
				if(endDate != null && endDate.length() > 0)
				{	
					req.set(ProductNotification.END_DATE, endDate);
				}
				
				if(message != null && message.length() > 0)
				{	
					req.set(ProductNotification.MESSAGE, message);
				}
				
				ActionResponse aResp = new ActionResponse();
				ctx.dispatch("product-notification-message-update", req, aResp, false);
				
				ActionResponse.Status status = aResp.getStatus();
				if(status != ActionResponse.OK)
				{
					String warnMsg = "Update Product Notificaton Message failed - notification id: "+notificationId+", notification message: "+message+" with status: "+status.getCode();
					throw (new Exception (warnMsg));
				}
				
				return;
			}
			finally
			{
				if(ctx != null)
				{
					ctx.close();
				}
			}
		}
		catch(Exception e)
		{
			logger.error("Error in updating Product Notificaton Message - notification id: "+notificationId+", notification message: "+message+", exception: "+e.getMessage());
			throw e;
		}
	}
	
	
	/**
	 * Unlike the update, all four arguments must be non-null; empty strings still pass and are
	 * then left out of the request.
	 */
	public void createProductNotificationMessage(String message, String type, String startDate, String endDate)throws Exception
	{
		try
		{
			Context ctx = null;
			try
			{								
				if(message == null || startDate == null || endDate == null || type == null)
				{
					logger.warn("ConfigMonitor#createProductNotificationMessage - no notification message!");
					throw new Exception("Invalid notification message update, no message, start date and end date!");
				}
				
				ctx = new Context("createProductNotificationMessage");
				ActionRequest req = new ActionRequest(new HashMap(), ctx);			
				if(startDate != null && startDate.length() > 0)
				{	
					req.set(ProductNotification.START_DATE, startDate);
				}
				
				if(endDate != null && endDate.length() > 0)
				{	
					req.set(ProductNotification.END_DATE, endDate);
				}
				
				if(message != null && message.length() > 0)
				{	
					req.set(ProductNotification.MESSAGE, message);
				}
				
				if(type != null && type.length() > 0)
				{	
					req.set(ProductNotification.TYPE, type);
				}
				
				// New notifications are always created under account id 1.
				req.set(ProductNotification.ACCOUNT_ID, 1L);
				
				ActionResponse aResp = new ActionResponse();
				ctx.dispatch("product-notification-message-create", req, aResp, false);
				
				ActionResponse.Status status = aResp.getStatus();
				if(status != ActionResponse.OK)
				{
					String warnMsg = "Create Product Notificaton Message failed - notification message: "+message+" with status: "+status.getCode();
					throw (new Exception (warnMsg));
				}
				
				return;
			}
			finally
			{
				if(ctx != null)
				{
					ctx.close();
				}
			}
		}
		catch(Exception e)
		{
			logger.error("Error in creating new Product Notificaton Message - notification message: "+message+", exception: "+e.getMessage());
			throw e;
		}		
	}
	
	/**
	 * Dispatches "fms-host-register" with the host name and external name, streaming the parsed
	 * response into an XML output buffer.
	 */
	public void registerFMSSHost(String servername, String externalname) throws Exception
	{
		Context context = null;
		ActionRequest req = null;  
		ActionResponse response = new ActionResponse();
		String result = null; 
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XMLOutputHandler dh = new XMLOutputHandler(outputStream);
		context = new Context("fms-host-register");

		try  
		{
			req = new ActionRequest(new HashMap(), context);		
			req.set("fms-host-name", servername);
			req.set("external-name", externalname);
			try  
			{
				context.dispatch("fms-host-register", req, response);
				response.parse(dh, true,true);
			} catch (StatusException.InternalError inte)
			{
				logger.debug("ConfigMonitor:registerFMSSHost: Failed with reason " + inte.getMessage());
				throw new StatusException.NoAccess.NotAvailable();
			} 
		} catch( StatusException.NoAccess.NotAvailable noa)
		{
			response.setStatus(noa);
		} catch (Exception e)
		{
			logger.debug("ConfigMonitor:registerFMSSHost: Failed with reason " + e.getMessage());
			throw e;
		}
		finally
		{
			closeContext(context);
		}
		// Keeps only the <results>...</results> fragment of the rendered output, from the opening
		// tag through the end of the closing tag.
		result = outputStream.toString();
		int pos = result.indexOf("<results>");
		int pos1 = result.indexOf("</results>");
		result = result.substring(pos, pos1+"</results>".length());
	}
	
	/**
	 * Uses the same "fms-host-register" action as registration; the remove-host flag set to "true"
	 * makes it a removal.
	 */
	public void deregisterFMSSHost(String servername)  throws Exception
	{
		Context context = null;
		ActionRequest req = null;  
		ActionResponse response = new ActionResponse();
		String result = null; 
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XMLOutputHandler dh = new XMLOutputHandler(outputStream);
		context = new Context("fms-host-register");

		try  
		{
			req = new ActionRequest(new HashMap(), context);		
			req.set("fms-host-name", servername);
			req.set("remove-host", "true");
			try  {
				context.dispatch("fms-host-register", req, response);
				response.parse(dh, true, true);
			} catch (StatusException.InternalError inte)
			{
				logger.debug("ConfigMonitor:deregisterFMSSHost: failed due to " + inte.getMessage());
				throw new StatusException.NoAccess.NotAvailable();
			} 
		} catch( StatusException.NoAccess.NotAvailable noa)
		{
			response.setStatus(noa);
		} catch (Exception e)
		{
			logger.debug("ConfigMonitor:deregisterFMSSHost: failed with message " + e.getMessage());
			throw e;
		}
		finally
		{
			closeContext(context);
		}
		result = outputStream.toString();
		int pos = result.indexOf("<results>");
		int pos1 = result.indexOf("</results>");
		result = result.substring(pos, pos1+"</results>".length());
	}
	
	/**
	 * Lists registered media hosts by dispatching "fms-host-list" and returns the <results>
	 * fragment of the rendered response; it handles InternalError the same way as
	 * registerFMSSHost.
	 */
	public String getFMSSHostList() throws Exception
	{
		String ret = null;
		Context context = null;
		ActionRequest req = null;  
		ActionResponse response = new ActionResponse();
		String result = null; 
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XMLOutputHandler dh = new XMLOutputHandler(outputStream);
		context = new Context("fms-host-list");

		try  
		{
			req = new ActionRequest(new HashMap(), context);
			try  
			{
				context.dispatch("fms-host-list", req, response);
				response.parse(dh, true, true);
			} catch (StatusException.InternalError inte)
			{
				logger.debug("ConfigMonitor:getFMSSHostList: failed due to " + inte.getMessage());
				throw new StatusException.NoAccess.NotAvailable();
			} 
		} catch( StatusException.NoAccess.NotAvailable noa)
		{
			response.setStatus(noa);
		} catch (Exception e)
		{
			logger.debug("ConfigMonitor:getFMSSHostList: failed due to " + e.getMessage());
			throw e;
		}
		finally
		{
			closeContext(context);
		}
		result = outputStream.toString();
		int pos = result.indexOf("<results>");
		int pos1 = result.indexOf("</results>");
		// Example: for output "<r><results><h/></results></r>", pos points at "<results>" and the
		// end index is pos1 plus 10, so the returned string is "<results><h/></results>".
		ret = result.substring(pos, pos1+"</results>".length());
		return ret;
	}

	@Override
	public String getServers() throws Exception {
		Context ctx = null;
		String servers = null;
		try
		{					
			ctx = new Context("RC-getServers");
			Rows rows = ClusterDAL.getInfoAllServers(ctx);				
			Element rootElement = new Element("servers");
			Document configDoc = new Document(rootElement);							
			Iterator<Row> iter = rows.iterator();
			
			while (iter.hasNext()) {	
				Row row = iter.next();
				Element srv = new Element("server");
				srv.setAttribute("id", row.getString(Host.ID));				
				if(row.getString(Host.NAME) != null)
					srv.setAttribute("name", row.getString(Host.NAME));
				if(row.getString(Host.EXTERNAL_NAME) != null)
					srv.setAttribute("external-name", row.getString(Host.EXTERNAL_NAME));
				if(row.getString(Host.RTMP_SEQUENCE) != null)
					srv.setAttribute("rtmp-sequence", row.getString(Host.RTMP_SEQUENCE));				
				if(row.getString(Host.ZONE_ID) != null)
					srv.setAttribute("zone-id", String.valueOf(row.getLong(Host.ZONE_ID)));
				if(row.getString(Host.POOL_ID) != null)
					srv.setAttribute("pool-id", row.getString(Host.POOL_ID));
				if(row.getString(Host.TYPE) != null)
					srv.setAttribute("type", row.getString(Host.TYPE));				
				if(row.getString(Host.STATUS) != null)
					srv.setAttribute("status", row.getString(Host.STATUS));				
				rootElement.addContent(srv);													
			}
			XMLOutputter outputter = new XMLOutputter();	
			servers = outputter.outputString(configDoc.getRootElement());			
		} 
		catch(final Throwable t)
		{
			logger.error("Failed to retrieve ConfigMonitor::getServers. Reason = "+t.getMessage());
			if(logger.isDebugEnabled())
			{ 
				logger.debug(t);
			}				
		}
		finally
		{		
			try {					
				ctx.close();					
			} catch (final Throwable tt)
			{
				logger.error("Error trying to close context: "+tt.getMessage());
				if(logger.isDebugEnabled())
				{ 
					logger.debug(tt);
				}
			}
		}
		return servers;							
	}
	
	/**
	 * Takes XML whose root lists <account> elements and returns matching account details as
	 * <accounts>; null or empty input, or input with no <account> children, returns the empty
	 * <accounts/> element.
	 */
	public String getAccountInfo(String acctids)
	{	
		final String NONE = "<accounts/>";
		Context ctx = null;
		String accounts = null;		
		if((acctids == null) || (acctids.length()==0))
		{
			return NONE;
		}
		try
		{
			StringReader reader = new StringReader(acctids);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
			Element root = configDoc.getRootElement();
			List<Element> ids = root.getChildren("account");
			if(ids != null && ids.size() > 0)
			{						
				// Builds one JDBC placeholder per account element for the DAL's IN-style list. For
				// example, three accounts give "?, ?, ?".
				int i = 0;
				StringBuilder listParams = new StringBuilder();
				for(Element id : ids) 
				{ 
					if (i>0) 
					{ 
						listParams.append(", ?"); 
					} 
					else 
					{ 
						listParams.append("?"); 
					} 
					i++;					
				}
				ctx = new Context("RC-getAccountInfo");
				Rows rows = AccountDAL.getAccountInfo(ctx, ids, listParams);					
				Element rootElement = new Element("accounts");	
				Document cfgDoc = new Document(rootElement);				
				Iterator<Row> iter = rows.iterator();
				
				while (iter.hasNext()) {	
					Row row = iter.next();
					Element a = new Element("account");
					a.setAttribute("id", row.getString(Account.ID));				
					if(row.getString(Account.NAME) != null)
					{
						a.setAttribute("name", row.getString(Account.NAME));
					}					
					if(row.getString(Account.DOMAIN_NAME) != null)
					{
						a.setAttribute("domainname", row.getString(Account.DOMAIN_NAME));
					}					
					if(row.getString(Account.STATUS) != null)
					{
						a.setAttribute("status", row.getString(Account.STATUS));	
					}					
					if(row.getString(Account.DATE_CREATED) != null)
					{
						a.setAttribute("datecreated", row.getString(Account.DATE_CREATED));	
					}					
					if(row.getString(Account.DATE_EXPIRED) != null)
					{
						a.setAttribute("dateexpired", row.getString(Account.DATE_EXPIRED));
					}										
					if(row.getString(Account.DATE_MODIFIED) != null)
					{
						a.setAttribute("datemodified", row.getString(Account.DATE_MODIFIED));
					}					
					if(row.getString(Account.DISABLED) != null)
					{
						a.setAttribute("disabled", row.getString(Account.DISABLED));
					}					
					rootElement.addContent(a);													
				}
				XMLOutputter outputter = new XMLOutputter();
				accounts = outputter.outputString(cfgDoc.getRootElement());						
			}
			else
			{
				return NONE;
			}
		} 
		catch(final Throwable t)
		{
			logger.error("Failed to retrieve ConfigMonitor::getServers. Reason = "+t.getMessage());
			if(logger.isDebugEnabled())
			{ 
				logger.debug(t);
			}				
		}
		finally
		{		
			try {					
				ctx.close();					
			} catch (final Throwable tt)
			{
				logger.error("Error trying to close context: "+tt.getMessage());
				if(logger.isDebugEnabled())
				{ 
					logger.debug(tt);
				}
			}
		}	
		return accounts;							
	}
	
	/**
	 * Updates the URLs of the accounts listed as <account> children of the given XML inside one
	 * transaction; exceptions are not caught and reach the caller.
	 */
	public void updateAccountUrl(String acctids) throws Exception
	{
		if((acctids == null) || (acctids.length()==0))
		{
			throw new Exception("Account list must be specified");
		}
		
		Context ctx = null;
		try
		{
			ctx = new Context("RC-updateAccountUrl");
			// The transaction is opened before parsing, and commitTrans is reached only after
			// updateAccountURLs succeeds, so a parse error, an empty list or a DAL failure never
			// commits.
			ctx.beginTrans();
			StringReader reader = new StringReader(acctids);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
			Element root = configDoc.getRootElement();
			List<Element> acctList = root.getChildren("account");
			if(acctList == null || acctList.size() == 0)
			{
				throw new Exception("At least one account id must be specified");
			}
			else
			{			
				AccountDAL.updateAccountURLs(ctx, acctList);
				ctx.commitTrans();
			}			
		} 
		finally
		{		
			try {					
				ctx.close();					
			} catch (final Throwable tt)
			{
				logger.error("Error trying to close context: "+tt.getMessage());
				if(logger.isDebugEnabled())
				{ 
					logger.debug(tt);
				}
			}
		}		
	}
	/**
	 * Returns a one-element list holding this host's five fast-fail health-check flags, taken from
	 * the local SERVERSTATS cache entry keyed by "serverconfig" and the host's database id.
	 */
	public List<Map<String, String>> getMap()
	{

		// get cached server config for "this" host
		
		List<Map<String, String>> ret = new ArrayList();
		
		try
		{			
			Map<String, String> map = new HashMap<String, String>();
			Cache cache = LocalCacheManager.getCache("SERVERSTATS");
			ServerConfigKey sck = new ServerConfigKey("serverconfig", (ConfigProperty.hostId).getDatabaseId());
			// If no entry is cached, the calls below raise an exception that is logged, and an
			// empty list is returned.
			ServerConfig sc = (ServerConfig)cache.get(sck);
			
			map.put("config-health-check-disable-fastfail", String.valueOf(sc.isFastFailDisabled()));
			map.put("config-health-check-sqlexception-disable-fastfail", String.valueOf(sc.isSqlFastFailDisabled()));
			map.put("config-health-check-fms-disable-fastfail", String.valueOf(sc.isFmsFastFailDisabled()));
			map.put("config-health-check-scheduler-disable-fastfail", String.valueOf(sc.isSchedulerFastFailDisabled()));
			map.put("config-health-check-other-disable-fastfail", String.valueOf(sc.isOtherFastFailDisabled()));

			ret.add(map);
				
						
		}
		catch(Exception e)
		{
			logger.error("ConfigMonitor Couldn't retrieve config object from cache for monitor: "+e.getMessage());
		}
		
		return ret;
	}

	/**
	 * Always returns null; no aggregate data is produced here.
	 */
	public Map<String, String> getAggregateMap()
	{
		return null;
	}

}
