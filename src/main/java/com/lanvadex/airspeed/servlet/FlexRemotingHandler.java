/*
 * Serves Flex remoting calls: it takes one action name or an array of them, a ticket and AMF
 * parameters, runs the actions through ActionDispatcher and returns a status-and-result map.
 * remoting checks the ticket and action, flattens the parameters into connectParams, builds a
 * Context from the HTTP request, then builds a single ActionRequest that every action shares. When
 * the flexRemotingKey setting is on, each action must pass actionHasAccess before anything is
 * dispatched. The Context is closed in a finally block after its database counters are read, and
 * the access log and debug output follow.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;

import flex.messaging.FlexContext;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexRemotingHandler {

    /**
     * Server port taken to mean HTTPS when building the protocol prefix.
     */
    private static final int SSL_PORT = 443;
    private static final Logger logger = LogManager.getLogger(FlexRemotingHandler.class);

    /**
     * Divisor turning elapsed milliseconds into whole seconds for the access log.
     */
    private static final long MILLIS = 1000;


    public Map remoting(Object actionParam, String ticket, ASObject remotingParams)
            throws Exception {
        return remoting(actionParam, ticket, remotingParams, "");
    }

    public Map remoting(Object actionParam, String ticket, ASObject remotingParams, String overrideKey)
            throws Exception {
        long startTime = System.currentTimeMillis();
        RemotingHandler.ActionReturn result;
        // A missing ticket or action returns a status map at once, with no Context, dispatch or
        // access log.
        if (ticket == null) {
            logger.info("Missing ticket for flex remoting call - action: " + actionParam +
                     " from " + FlexContext.getHttpRequest().getHeader("host"));
            result = new RemotingHandler.ActionReturn();
            result.setStatus("missing", "missing-ticket");
            return result.getMap();
        }
        if (actionParam == null) {
            logger.info("Missing action for flex remoting call from " + FlexContext.getHttpRequest().getHeader("host"));
            result = new RemotingHandler.ActionReturn();
            result.setStatus("missing", "missing-action");
            return result.getMap();
        }
        ActionResponse aresp = new ActionResponse();
        Context ticketCtx = null;

        Map<String, String[]> connectParams  = new HashMap<String, String[]>();
        // connectParams, filled here from the AMF parameters, is the map the ActionRequest, the
        // session lookup and the request string all read.
        RemotingHandler.processArgs(connectParams, remotingParams);

        String requestStr = null;
        String userStr = null;
        String dbLogicalIO = null;
        String dbTransUpdateCount = null;
        result = new RemotingHandler.ActionReturn();
        // Parsed before the try so logAction and debugOutput can use it even after a failure.
        List<String> actions = getActions(actionParam);
        try {
            HttpServletRequest request = FlexContext.getHttpRequest();
            // Only port 443 counts as HTTPS; the Host header value is then appended to the scheme.
            String proto = (SSL_PORT == request.getServerPort()) ? "https://" : "http://";
            proto += request.getHeader("host");

            String cookie = getCookie(ticket, connectParams, request);
            String remoteAddr = request.getRemoteAddr();
            logger.info("[" + TextUtil.obfuscateSensitiveData(cookie) + ":" + TextUtil.obfuscateSensitiveData(ticket) +
                            ":" + remoteAddr + "] " + request.getMethod() + " " + URLHelper.getFullRequestURL(request, true));

            // The host ticket gets a plain labelled Context; any other ticket gets one carrying
            // the request URI, cookie, ticket, host and protocol.
            ticketCtx = getContext(ticket, request, proto, cookie);

            ActionRequest rq = new ActionRequest(connectParams, ticketCtx);
            // A ticket already present in the call parameters is kept; the call's ticket is only a
            // fallback.
            if (!rq.contains("ticket")) {
                rq.set("ticket", ticket);
            }

            List<ActionRequest> reqs = new LinkedList<ActionRequest>();

            // Adds the same ActionRequest once per action, so reqs lines up index by index with
            // actions and every action sees one shared parameter set.
            for (int i = 0; i < actions.size(); i++) {
                if (ConfigProperty.flexRemotingKey && !actionHasAccess(actions.get(i), ticket, overrideKey)) {
                    // One denied action rejects the whole call before any dispatch; the return
                    // still runs the finally block but skips the access log and debug output
                    // below.
                    result.setStatus("no-access", "denied");
                    return result.getMap();
                }
                reqs.add(rq);
            }
            // Built before dispatch while the Context is open, since it looks up meeting info
            // through that Context.
            requestStr = getRequestString(ticket, rq, ticketCtx, connectParams);
            userStr = ticketCtx.getUserDesc();

            ActionDispatcher.dispatch(actions, ticketCtx, reqs, aresp);
            setStatusForResult(aresp, result);
            result.getMap().putAll(aresp.getResultMap());
        } catch (Exception e) {
            // Any failure, including one from dispatch, is reported as the status of a NotAllowed
            // entry for "flex-remoting", not as the original error.
            logger.error("Caught exception - " + e.getMessage(), e);
            List<StatusException> list = new ArrayList<StatusException>();
            list.add(new StatusException.Invalid.NotAllowed("flex-remoting", 0));
            StatusException.Invalid e1 = new StatusException.Invalid(list);
            ActionResponse.Status status = (ActionResponse.Status) e1.getList().get(0);
            result.setStatus(status.getCode(), status.getSubcode());
        } finally {
            try {
                if (ticketCtx != null) {
                    // Database counters are read before close so logAction can still report them;
                    // they stay null if no Context was built.
                    dbLogicalIO = ticketCtx.getDBLogicalIO();
                    dbTransUpdateCount = String.valueOf(ticketCtx.getDBRowUpdateCount());
                    ticketCtx.close();
                    ticketCtx = null;
                }
            } catch (Exception e1) {
                logger.error("Exception thrown", e1);
            }
        }

        // Runs even after a failure, with whatever request string and user were captured, which
        // are null if the failure came first.
        logAction(startTime, aresp, requestStr, userStr, dbLogicalIO, dbTransUpdateCount, actions);

        RemotingHandler.debugOutput(ticket, actions.toString(), remotingParams, result, startTime);

        return result.getMap();
    }

    private boolean actionHasAccess(String action, String ticket, String overrideKey)
            throws Exception {

        // Example: bitAccess(5) is 32. With restricted levels on, an action at level 5 passes only
        // if apiAccessLevel is also 5, and the override key is never consulted.
        long accessLevel = ActionDispatcher.getAccess(action);
        if (ConfigProperty.enableRestrictedAccessLevel &&
                Handler.bitAccess(accessLevel) == Handler.bitAccess(5L)) {
            return Handler.bitAccess(ConfigProperty.apiAccessLevel) == Handler.bitAccess(5L);
        }
        // The expected override is a SHA-256 digest of the shared secret, a space and the ticket;
        // the supplied key is upper-cased before comparing.
        String ovKey = TextUtil.generateMessageDigest(ConfigProperty.connectSharedSecret+" "+ticket, "SHA-256");
        if (ovKey.equals(overrideKey.toUpperCase())) {
            return true;
        }
        // Otherwise powers of two are compared: action level 2 (4) against API level 3 (8) gives 4
        // <= 8, so access is granted.
        return (Handler.bitAccess(accessLevel) <= Handler.bitAccess(ConfigProperty.apiAccessLevel));
    }

    private void logAction(long startTime, ActionResponse aresp, String requestStr, String userStr,
            String dbLogicalIO, String dbTransUpdateCount, List<String> actions) {
        for (String action : actions) {
            // "log-" actions are skipped only when the call succeeded; on any other status they
            // are logged too.
            if (action.startsWith("log-") && ActionResponse.OK == aresp.getStatus()) {
                continue;
            }
            // Every logged action gets the same status, request string and timing; elapsed time is
            // whole seconds, so 2500 ms logs "2".
            Log.access.log(aresp.getStatus().getModuleId(), aresp.getStatus().getLogCode(), userStr, requestStr,
                String.valueOf((System.currentTimeMillis() - startTime) / MILLIS), aresp.getStatus().getCommentParams(),
                dbLogicalIO, dbTransUpdateCount);
        }
    }

    private String getCookie(String ticket, Map<String, String[]> connectParams, HttpServletRequest request) {
        String cookie = null;
        // A session value in the call parameters wins, and only its first value is used.
        if (connectParams.containsKey("session")){
            cookie = connectParams.get("session")[0];
        }
        // Within remoting a null ticket has already returned, so a session is looked up or created
        // only for the "no-ticket" ticket when no session was passed.
        if (cookie == null && (ticket == null || "no-ticket".equals(ticket))) {
            cookie = BaseServlet.getOrCreateSession(request, true);
        }
        return cookie;
    }

    private void setStatusForResult(ActionResponse aresp, RemotingHandler.ActionReturn result) {
        // For an Invalid status holding a list, the first entry's code and subcode are reported
        // instead of the wrapper's.
        if (aresp.getStatus() instanceof StatusException.Invalid && ((StatusException.Invalid)aresp.getStatus()).getList() != null) {
            StatusException.Invalid statusEx = (StatusException.Invalid) aresp.getStatus();
            ActionResponse.Status status = (ActionResponse.Status) statusEx.getList().get(0);
            result.setStatus(status.getCode(), status.getSubcode());
        } else {
            result.setStatus(aresp.getStatus().getCode(), aresp.getStatus().getSubcode());
        }
    }

    private String getRequestString(String ticket, ActionRequest rq, Context ticketCtx,
            Map<String, String[]> connectParams) throws Exception {
        // No ticket lookup is made for the host ticket, "no-ticket" or an empty ticket; a sco-id
        // parameter is tried next, and a failure there is only logged at info.
        Row scoInfo = (ticket == null || ticket.equals(ConfigProperty.hostTicket) ||  ticket.equals("no-ticket") ||
               ticket.equals("")) ? null: CoreDAL.getScoInfoByTicket(ticketCtx, ticket);
        if (scoInfo == null && rq.contains("sco-id")) {
            try {
                scoInfo = CoreDAL.getScoInfoById(ticketCtx, String.valueOf(rq.getId("sco-id").getDatabaseId()));
            } catch (Throwable t) {
                logger.info("sco-id" + " " +  rq.getId("sco-id") + " is not a meeting sco.");
            }
        }
        // Example: account 7 and sco 42 give "FLEX REMOTING meetingas3app/7/42: " followed by the
        // parameter map; with no info the path part is left out.
        return "FLEX REMOTING " + ((scoInfo == null) ? "" : ("meetingas3app/" + scoInfo.getString("account-id")
                    + "/" + scoInfo.getString("sco-id") + ": ")) + TextUtil.mapToString(connectParams);
    }

    private Context getContext(String ticket, HttpServletRequest request, String proto, String cookie) {
        Context ticketCtx;
        if (ticket.equals(ConfigProperty.hostTicket)) {
            ticketCtx = new Context("FlexRemotingHandler w/ Host Ticket");
        }
        else {
            ticketCtx = new Context(request.getRequestURI(), cookie, ticket, request.getHeader("host"), proto,
                request.getMethod(), request.getHeader("host"), request.getHeader("X-HttpCache-Host"), true, false);
        }
        return ticketCtx;
    }

    private List<String> getActions(Object actionParam) {
        List<String> actions = new LinkedList<String>();
        try {
            // Each element is cast to String; a non-String element stops the loop, keeps the
            // actions cast so far and is only logged, and a non-String single value yields an
            // empty list.
            if (actionParam instanceof Object[]) {
                Object[] objList = (Object[])actionParam;
                for (int i=0; i < objList.length; i++) {
                    actions.add((String)objList[i]);
                }
            } else {
                String action  = (String)actionParam;
                actions.add(action);
            }
        } catch (Exception e) {
            logger.error("Missing or invalid action(s) - " + e.getMessage());
        }
        return actions;
    }
}
