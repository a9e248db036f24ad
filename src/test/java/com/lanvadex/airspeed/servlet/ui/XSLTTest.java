package com.lanvadex.airspeed.servlet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.breeze.model.Sco;
import com.jclark.xsl.sax.ResultTreeFragment;

/** An action response rendered through a stylesheet that calls XSLTExtensions. */
class XSLTTest {

	@Test
	void rendersResponseWithExtensionFunction(@TempDir Path dir) throws Exception {
		Path xsl = dir.resolve("sco.xsl");
		Files.writeString(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:ext=\"xalan://com.lanvadex.airspeed.servlet.ui.XSLTExtensions\" exclude-result-prefixes=\"ext\">"
				+ "<xsl:output method=\"html\"/><xsl:template match=\"/\">"
				+ "<a href=\"{ext:addParam('/admin','sco-id',string(/results/sco/@sco-id))}\"><xsl:value-of select=\"/results/sco/name\"/></a>"
				+ "</xsl:template></xsl:stylesheet>");
		Sco sco = new Sco();
		sco.set(Sco.ID, "7");
		// The angle brackets must come out escaped as &lt; and &gt; in the HTML.
		sco.set(Sco.NAME, "Quarterly <report>");
		ActionResponse resp = new ActionResponse();
		resp.add("sco", sco);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] contentType = new String[1];
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		HttpServletResponse http = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "setContentType": contentType[0] = (String) a[0]; return null;
					case "getOutputStream": return out;
					// The body is decoded as UTF-8 below, matching this encoding.
					case "getCharacterEncoding": return "UTF-8";
					default: return null;
					}
				});

		XSLT.transform(resp, new ActionRequest(new HashMap<String, String[]>(), null), null, xsl.toAbsolutePath().toString(), http);

		String html = body.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains("<a href=\"/admin?sco-id=7\">Quarterly &lt;report&gt;</a>"), html);
		// A charset may follow the media type, so only the start is checked.
		assertTrue(contentType[0].startsWith("text/html"), contentType[0]);
	}

	@Test
	void messageWithMarkupTakesEachCallsParameters(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("de.xml");
		Files.writeString(file, "<messages lang=\"de\"><m id=\"open-report\"><a href=\"/admin/report?sco-id={1}\">Report of {2}</a></m></messages>");
		LocalizedMessages.addLanguage(file.toString());

		// The first call's 7 and Ann must not show up in the second fragment.
		XSLTExtensions.getMessage("de", "open-report", true, "7", "Ann", "", "");
		ResultTreeFragment second = (ResultTreeFragment) XSLTExtensions.getMessage("de", "open-report", true, "8", "Bob", "", "");
		StringBuilder emitted = new StringBuilder();
		// Only start tags and text are collected, so the expected string has no closing tags.
		second.emit(new HandlerBase() {
			public void startElement(String name, AttributeList atts) {
				emitted.append('<').append(name);
				for (int i = 0; i < atts.getLength(); i++) {
					emitted.append(' ').append(atts.getName(i)).append("=\"").append(atts.getValue(i)).append('"');
				}
				emitted.append('>');
			}
			public void characters(char[] ch, int start, int length) {
				emitted.append(ch, start, length);
			}
		});
		assertEquals("<m id=\"open-report\"><a href=\"/admin/report?sco-id=8\">Report of Bob", emitted.toString());
	}
}
