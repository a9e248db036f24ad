// Stand-in for the Flash Remoting gateway that sits in front of the server's remoting servlet (a host
// no Maven Central package serves). For each body of the AMF message a Flash client posts, it puts
// the body's arguments in the request attribute FLASH.PARAMS, has the servlet behind it serve the
// request, and answers the body with the FLASH.RESULT the servlet leaves. Reading and writing AMF is
// BlazeDS's (flex-messaging-core).
package flashremoting;

import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class GatewayFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		SerializationContext context = SerializationContext.getSerializationContext();
		AmfMessageDeserializer in = new AmfMessageDeserializer();
		in.initialize(context, req.getInputStream(), null);
		ActionMessage call = new ActionMessage();
		try {
			in.readMessage(call, new ActionContext());
		} catch (ClassNotFoundException e) {
			throw new ServletException(e);
		}
		ActionMessage answer = new ActionMessage(call.getVersion());
		for (int i = 0; i < call.getBodyCount(); i++) {
			MessageBody body = call.getBody(i);
			Object args = body.getData();
			req.setAttribute("FLASH.PARAMS", args instanceof Object[] ? Arrays.asList((Object[]) args) : args);
			req.removeAttribute("FLASH.RESULT");
			req.getRequestDispatcher(((HttpServletRequest) req).getServletPath()).include(req, resp);
			answer.addBody(new MessageBody(body.getResponseURI() + MessageIOConstants.RESULT_METHOD, "null", req.getAttribute("FLASH.RESULT")));
		}
		resp.setContentType(MessageIOConstants.AMF_CONTENT_TYPE);
		AmfMessageSerializer out = new AmfMessageSerializer();
		out.initialize(context, resp.getOutputStream(), null);
		out.writeMessage(answer);
	}

	public void destroy() {
	}
}
