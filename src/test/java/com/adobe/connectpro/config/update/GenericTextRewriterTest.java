package com.adobe.connectpro.config.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connectpro.config.update.writer.GenericTextRewriter;
import com.adobe.connectpro.config.utils.DOMUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class GenericTextRewriterTest {

	@TempDir
	Path dir;

	@Test
	void findsChangedLinesBetweenFiles() throws Exception {
		File old = Files.writeString(dir.resolve("old.ini"), "A=1\nB=2\nC=3\n").toFile();
		File cur = Files.writeString(dir.resolve("new.ini"), "A=1\nB=5\nC=3\n").toFile();

		List<PropertyValue> diffs = new GenericTextRewriter().getDiffs(null, old, cur, new ParamCollection());

		assertEquals(1, diffs.size());
		assertEquals("B=2", diffs.get(0).oldValue);
		assertEquals("B=5", diffs.get(0).newValue);
	}

	@Test
	void langFileMergerCarriesEditedMessagesIntoNewFile() throws Exception {
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<messages lang=\"en\">\n";
		String installed = head + "  <m id=\"save\">save</m>\n  <m id=\"terms\">Terms &amp; conditions</m>\n"
				+ "  <m id=\"mail\">From: {user}\nTo: {email-to}</m>\n  <m id=\"greet\">Hello</m>\n"
				+ "  <m id=\"note\"><![CDATA[a & b]]></m>\n</messages>\n";
		File newFile = Files.writeString(dir.resolve("new.xml"), installed.replace("</messages>", "  <m id=\"added\">Added</m>\n</messages>")).toFile();
		File install = Files.writeString(dir.resolve("install.xml"), installed).toFile();
		File custom = Files.writeString(dir.resolve("custom.xml"), head + "  <m id=\"save\">Store</m>\n"
				+ "  <m id=\"terms\">Terms &amp; rules</m>\n  <m id=\"mail\">From: {user}\nTo: {email-to}\nCc: {user}</m>\n"
				+ "  <m id=\"greet\">Hello &amp; welcome</m>\n  <m id=\"note\"><![CDATA[a & c]]></m>\n</messages>\n").toFile();
		File saved = dir.resolve("saved.xml").toFile();

		new LangFileMerger().updateLangFile(newFile, custom, install, saved);

		Map<String, String> texts = new HashMap<String, String>();
		for (Element m : DOMUtil.getChildElements(DOMUtil.parseDocumentFromFile(saved).getDocumentElement(), "m")) {
			texts.put(m.getAttribute("id"), m.getTextContent());
		}
		assertEquals("Store", texts.get("save"));
		assertEquals("Terms & rules", texts.get("terms"));
		assertEquals("From: {user}\nTo: {email-to}\nCc: {user}", texts.get("mail"));
		assertEquals("Hello & welcome", texts.get("greet"));
		assertEquals("a & c", texts.get("note"));
		assertEquals("Added", texts.get("added"));
	}
}
