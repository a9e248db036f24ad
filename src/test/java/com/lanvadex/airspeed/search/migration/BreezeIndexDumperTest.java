package com.lanvadex.airspeed.search.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A presentation's index dumped to its document-metadata file. */
class BreezeIndexDumperTest {

	private static Document slide(String no, String title, String contents) {
		return slide("1234", no, title, contents);
	}

	private static Document slide(String id, String no, String title, String contents) {
		Document d = new Document();
		d.add(new StringField("doc_id", id, Field.Store.YES));
		d.add(new StringField("slide_number", no, Field.Store.YES));
		d.add(new TextField("title", title, Field.Store.YES));
		d.add(new TextField("contents", contents, Field.Store.YES));
		return d;
	}

	@Test
	void dumpsPresentation(@TempDir Path dir) throws Exception {
		Path index = dir.resolve("index");
		try (IndexWriter w = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(new StandardAnalyzer()))) {
			Document info = slide("0", "Deck", "x");
			info.add(new TextField("author", "Ann", Field.Store.YES));
			w.addDocument(info);
			w.addDocument(slide("1", "Intro", "Q&A Intro"));
		}

		BreezeIndexDumper.main(new String[] { index.toString(), dir.resolve("out").toString() });

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<document-metadata version=\"1.0\" type=\"presentation\" sco-id=\"1234\">\r\n"
				+ "<document-info>\r\n<title>\r\nDeck</title>\r\n<author>\r\nAnn</author>\r\n"
				+ "<view-link param=\"start={position}\"/>\r\n</document-info>\r\n"
				+ "<section type=\"slide\" position=\"1\">\r\n<title>\r\nIntro</title>\r\n<content>\r\nQ&amp;A</content>\r\n"
				+ "</section>\r\n</document-metadata>\r\n",
				Files.readString(dir.resolve("out/1234/metadata/document-metadata.xml")));
	}

	@Test
	void dumpsEachDocumentsOwnInfo(@TempDir Path dir) throws Exception {
		Path index = dir.resolve("index");
		try (IndexWriter w = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(new StandardAnalyzer()))) {
			w.addDocument(slide("1234", "0", "Deck", "x"));
			w.commit();
			w.addDocument(slide("5678", "0", "Roadmap", "y"));
		}

		BreezeIndexDumper.main(new String[] { index.toString(), dir.resolve("out").toString() });

		assertTrue(Files.readString(dir.resolve("out/1234/metadata/document-metadata.xml")).contains("<document-info>\r\n<title>\r\nDeck</title>"));
		assertTrue(Files.readString(dir.resolve("out/5678/metadata/document-metadata.xml")).contains("<document-info>\r\n<title>\r\nRoadmap</title>"));
	}

	@Test
	void dumpsACharacterOutsideTheBmpAsOneReference(@TempDir Path dir) throws Exception {
		Path index = dir.resolve("index");
		try (IndexWriter w = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(new StandardAnalyzer()))) {
			w.addDocument(slide("0", "Deck", "x"));
			w.addDocument(slide("1", "Intro", "Smile \uD83D\uDE00"));
		}

		BreezeIndexDumper.main(new String[] { index.toString(), dir.resolve("out").toString() });

		String xml = Files.readString(dir.resolve("out/1234/metadata/document-metadata.xml"));
		assertTrue(xml.contains("<content>\r\nSmile &#128512;</content>"), xml);
	}

	@Test
	void dumpsTheFieldsAfterAnEmptyOne(@TempDir Path dir) throws Exception {
		Path index = dir.resolve("index");
		try (IndexWriter w = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(new StandardAnalyzer()))) {
			Document info = slide("0", "", "x");
			info.add(new TextField("author", "Ann", Field.Store.YES));
			w.addDocument(info);
		}

		BreezeIndexDumper.main(new String[] { index.toString(), dir.resolve("out").toString() });

		String xml = Files.readString(dir.resolve("out/1234/metadata/document-metadata.xml"));
		assertTrue(xml.contains("<document-info>\r\n<author>\r\nAnn</author>"), xml);
	}
}
