package com.lanvadex.airspeed.search.migration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

public class BreezeIndexDumper {
	private static final Logger logger = LogManager.getLogger(BreezeIndexDumper.class);
	
	/**
	 * Joined to the sco id, giving one file per source document, e.g.
	 * "1234/metadata/document-metadata.xml" under the output folder.
	 */
	private static final String OUTPUT_FILE = "/metadata/document-metadata.xml";
	
	// open tag flag: plain open tag, no attributes
	private static final int E_OPEN = 1;
	// open tag flag, ready to receive attribute
	private static final int E_ATTR = 2;
	// close tag
	private static final int E_CLOSE = 4;
	// open tag, ready to receive contents
	private static final int E_NL = 8;
	// open tag, ready to receive contents
	private static final int E_CONT = 16;
	
	private static final int T_NONE = 0;
	private static final int T_PRES = 1;
	private static final int T_ARCH = 2;
	
	// input lucene fields
	private static final String F_DOC_ID = "doc_id";
	private static final String F_SLIDE_NO = "slide_number";
	private static final String F_ARCH_TIME = "archive_time";
	private static final String F_CONTENT = "contents";
	private static final String F_ALL_CONTENT = "all_contents";
	private static final String F_TITLE = "title";
	private static final String F_AUTHOR = "author";
	private static final String F_DESCRIPTION = "description";
	private static final String F_DURATION = "duration";
	private static final String F_SLIDE_COUNT = "slide_count";
	
	// output xml elements and attributes
	private static final String M_ROOT = "documents";
	private static final String M_DOCUMENT_META = "document-metadata";
	private static final String M_DOCUMENT_INFO = "document-info";
	private static final String M_SCO = "sco-id";
	private static final String M_TYPE = "type";
	private static final String M_SECTION = "section";
	private static final String M_POSITION = "position";
	private static final String M_TITLE = "title";
	private static final String M_SUMMARY = "summary";
	private static final String M_AUTHOR = "author";
	private static final String M_DURATION = "duration";
	private static final String M_CONTENT = "content";
	private static final String M_VIEW_LINK = "view-link";
	private static final String M_PARAM = "param";
	private static final String M_FIELD = "field";
	private static final String M_NAME = "name";
	
	// document type values for document-metadata elements
	private static final String M_TYPE_PRES = "presentation";
	private static final String M_TYPE_ARCH = "archive";
	
	private static final String M_TYPE_SLIDE = "slide";
	private static final String M_TYPE_METADATA = "metadata";
	private static final String M_TYPE_ARCH_DATA = "archive-data";


	/*
	 * helper routines for dumping elements and attributes to the file system
	 */
	private static void openEle(FileOutputStream outputStream, String ele, int flags)
				throws Exception
	{
		// With E_ATTR the tag is left open, and the caller must finish it with closeTag after
		// writing attributes; every other flag writes a complete open tag.
		if (flags == E_ATTR) {
			// attributes follow, tag is left open
			outputStream.write(new String("<" + ele).getBytes());
		} else if (flags == E_CONT) {
			// element content follows
			outputStream.write(new String("<" + ele + ">\r\n").getBytes());
		} else {
			// normal mode, close tag
			outputStream.write(new String("<" + ele + ">\r\n").getBytes());
		}
	}

	private static void closeEle(FileOutputStream outputStream, String ele)
				throws Exception
	{
		outputStream.write(new String("</" + ele + ">\r\n").getBytes());
	}

	private static void closeTag(FileOutputStream outputStream, int flags)
				throws Exception
	{
		// E_CLOSE makes the element self-closing, so no closeEle may follow; any other flag leaves
		// it open for content.
		if (flags == E_CLOSE) {
			// close tag following attribute (no element content)
			outputStream.write("/>\r\n".getBytes());
		} else if (flags == E_NL) {
			outputStream.write(">\r\n".getBytes());
		} else {
			outputStream.write(">\r\n".getBytes());
		}
	}

	private static void dumpAttr(FileOutputStream outputStream, String name, String value)
				throws Exception
	{
		// The value is written raw, without the escaping done by dumpString.
		outputStream.write(new String(" " + name + "=\"" + value + "\"").getBytes());
	}

	/*
	 * transform string into XML-friendly format
	 */
	private static void dumpString(FileOutputStream outputStream, String s)
				throws Exception
	{
		if (null == s) {
			outputStream.write(
					"<!-- NULL VALUE -->".getBytes());
			logger.info("BreezeIndexDumper: got null string!");
			return;
		}
		// Leading and trailing whitespace is dropped before escaping, so an all-blank value writes
		// nothing.
		s = s.trim();

		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			
			switch (c) {
				case '\r': // 13
				case '\n': // 10
				case '\t': // 9
					// pass through control characters
					outputStream.write(c);
					break;
				case '"': // 34
					outputStream.write("&quot;".getBytes());
					break;
				case '\'': // 39
					outputStream.write("&apos;".getBytes());
					break;
				case '&': // 38
					outputStream.write("&amp;".getBytes());
					break;
				case '<': // 60
					outputStream.write("&lt;".getBytes());
					break;
				case '>': // 62
					outputStream.write("&gt;".getBytes());
					break;
				default:
					// Characters outside printable ASCII become numeric references, e.g. 'é' is
					// written as "&#233;", so the output bytes stay ASCII whatever the platform
					// encoding.
					if (c < 0x20 || c > 0x7e) {
						int cp = s.codePointAt(i);
						outputStream.write(new String("&#" + cp + ";").getBytes());
						i += Character.charCount(cp) - 1;
					} else {
						outputStream.write(c);
					}
			}
		}
	}

	/*
	 * open, dump contents, close element
	 */
	private static void dumpEle(FileOutputStream outputStream, String name, String value)
				throws Exception
	{
		openEle(outputStream, name, E_CONT);
		dumpString(outputStream, value);
		closeEle(outputStream, name);
	}

	/*
	 * dump the document fields, either remapped to elements or as generic field elements;
	 * empty fields are skipped
	 */
	private static void dumpFields(FileOutputStream outputStream, Document doc,
								Map<String, String> remap)
				throws Exception
	{
		for ( IndexableField f:  doc.getFields() ) {
			String name = f.name();
			String value = f.stringValue();
    		
			// An empty or non-string field is skipped; the fields after it are still written.
			if (value == null || value.trim().length() == 0) {
				continue;
			}
			// With a remap table, only mapped fields with a non-null element name are written, and
			// unlisted fields are skipped; without one, every field becomes a generic named field
			// element.
			if (null != remap) {
				if (remap.containsKey(name)) {
					String ele = remap.get(name);
					if (null != ele) {
						// remap name directly to XML element
						dumpEle(outputStream, ele, value);
					}
				}
				continue;
			}
			openEle(outputStream, M_FIELD, E_ATTR);
			dumpAttr(outputStream, M_NAME, name);
			closeTag(outputStream, E_CONT);
			dumpString(outputStream, value);
			closeEle(outputStream, M_FIELD);
		}
	}
	
	
	// document field names that are used as document/section elements (null == drop)
	private static Map<String, String> remap = new HashMap<String, String>();
	static {
		remap.put(F_DOC_ID, null);
		remap.put(F_SLIDE_NO, null);
		remap.put(F_ARCH_TIME, null);
		remap.put(F_ALL_CONTENT, null);
		remap.put(F_AUTHOR, null);
		remap.put(F_DESCRIPTION, null);
		remap.put(F_DURATION, null);
		remap.put(F_CONTENT, M_CONTENT);
		remap.put(F_TITLE, M_TITLE);
	}

	/**
	 * Built by copying remap, so it must follow the static block that fills remap; the info block
	 * keeps author and description but drops content.
	 */
	private static Map<String, String> infoRemap = new HashMap<String, String>(remap);
	static {
		infoRemap.put(F_AUTHOR, M_AUTHOR);
		infoRemap.put(F_DESCRIPTION, M_SUMMARY);
		infoRemap.put(F_CONTENT, null);
	}

	/**
	 * Slides write title and content themselves in dumpPresentationSection, so both are dropped
	 * here to avoid writing them twice.
	 */
	private static Map<String, String> slideRemap = new HashMap<String, String>(remap);
	static {
		slideRemap.put(F_TITLE, null);
		slideRemap.put(F_CONTENT, null);
	}

	/*
	 * dump info for all elements of a single slide
	 */
	private static void dumpPresentationSection(FileOutputStream outputStream, Document doc)
				throws Exception
	{
		String slide = doc.get(F_SLIDE_NO);
		// Slide 0 holds the document info written under document-info, so it gets no section; this
		// also means the metadata branch below is never taken.
		if ("0".equals(slide))
			 return;

		openEle(outputStream, M_SECTION, E_ATTR);
		dumpAttr(outputStream, M_TYPE, "0".equals(slide) ? M_TYPE_METADATA : M_TYPE_SLIDE);
		dumpAttr(outputStream, M_POSITION, slide);
		closeTag(outputStream, E_NL);

		// get title
		String title = "" + doc.get(F_TITLE);
		String content = "" + doc.get(F_CONTENT);

		if (title.length() > 0) {
			dumpEle(outputStream, M_TITLE, title);
			// A trailing copy of the title is cut from the content, e.g. content "Intro text
			// Intro" with title "Intro" becomes "Intro text ".
			if (content.endsWith(title))
				content = content.substring(0, content.length() - title.length());
		}

		// dump content with title stripped
		if (content.length() > 0) {
			dumpEle(outputStream, M_CONTENT, content);
		}

		dumpFields(outputStream, doc, slideRemap);
		
		// close section
		closeEle(outputStream, M_SECTION);
	}

	private static void dumpArchiveSection(FileOutputStream outputStream, Document doc)
				throws Exception
	{
		String pos = doc.get(F_ARCH_TIME);
		// Archive time 0 is the info document and is skipped for the same reason as slide 0.
		if ("0".equals(pos))
			 return;

		openEle(outputStream, M_SECTION, E_ATTR);
		dumpAttr(outputStream, M_TYPE, "archive-data");
		dumpAttr(outputStream, M_POSITION, pos);
		closeTag(outputStream, E_NL);

		dumpFields(outputStream, doc, remap);

		// close section
		closeEle(outputStream, M_SECTION);
	}

	private static void dumpSection(FileOutputStream outputStream, Document doc)
				throws Exception
	{
		openEle(outputStream, M_SECTION, E_OPEN);
		dumpFields(outputStream, doc, null);
		closeEle(outputStream, M_SECTION);
	}


	private static int openDocument(FileOutputStream outputStream, Document doc)
				throws Exception
	{
		int docType = T_NONE;
		outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		// open document
		openEle(outputStream, M_DOCUMENT_META, E_ATTR);
		dumpAttr(outputStream, "version", "1.0");
		// The type is decided from the first document seen for an sco id and applies to all of its
		// later documents.
		if (null != doc.getField(F_SLIDE_NO)) {
			docType = T_PRES;
			dumpAttr(outputStream, M_TYPE, M_TYPE_PRES);
		} else if (null != doc.getField(F_ARCH_TIME)) {
			docType = T_ARCH;
			dumpAttr(outputStream, M_TYPE, M_TYPE_ARCH);
		}
		dumpAttr(outputStream, M_SCO, doc.get(F_DOC_ID));
		closeTag(outputStream, E_NL);
		return docType;
	}

	/*
	 * migrate Breeze-format lucene index into a new, XML-based format
	 */
	public static void migrateIndex(File indexFolder, File outputFolder) throws Exception
	{
		IndexReader ir;
		
		try {
			Directory indexDirectory = FSDirectory.open(Paths.get(indexFolder.getPath()));
			ir = DirectoryReader.open(indexDirectory);
		} catch (IOException e) {
			logger.error("WARNING:  Search indexes could not be found at " + indexFolder + "!!!");
			return;
		}

		int maxDoc = ir.maxDoc();
		String docId = "";
		int docType = T_NONE;
		FileOutputStream outputStream = null;
		// A null value means the index has no deletions, hence the null checks before each
		// liveDocs lookup.
		Bits liveDocs = MultiBits.getLiveDocs(ir);
		
		// for each lucene document (slide, etc...)
		for ( int i = 0; i < maxDoc; i++ ) {
			if (liveDocs != null && !liveDocs.get(i)) {
				// Document at index i is deleted.
				continue;
		    }
			
			Document doc = ir.document( i );

			// if the doc id (i.e. sco id) changed,
			// start a new document and write to a different file
			String id = doc.get(F_DOC_ID);
			if (id == null || id.length() == 0) {
				logger.info("BreezeIndexDumper: null ' + F_DOC_ID + ' for document " + i);
				continue;
			}
			// Documents of one sco id must sit next to each other in the index; if they are split,
			// the later run reopens the same file and overwrites the earlier output.
			if (!id.equals(docId)) {
				docId = id;
				if (null != outputStream) {
					closeEle(outputStream, M_DOCUMENT_META);
					outputStream.close();
				}
				File outputFile = new File(outputFolder, docId + OUTPUT_FILE);
				outputFile.getParentFile().mkdirs();
				outputStream = new FileOutputStream(outputFile);
				docType = openDocument(outputStream, doc);

				// dump the metadata info from either archive_time or slide_number == 0
				//
				if (docType != T_NONE) {
					Term term = new Term(((docType == T_PRES) ? F_SLIDE_NO : F_ARCH_TIME), "0");
					// the live info document of this sco id, in any segment
					Document infoDoc = null;
					for (LeafReaderContext ctx : ir.leaves()) {
						PostingsEnum dpe = ctx.reader().postings(term, PostingsEnum.NONE);
						while (infoDoc == null && dpe != null && dpe.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
							int documentId = ctx.docBase + dpe.docID();
							Document candidate = ir.document(documentId);
							if ((liveDocs == null || liveDocs.get(documentId)) && docId.equals(candidate.get(F_DOC_ID))) {
								infoDoc = candidate;
							}
						}
					}
					if (infoDoc != null) {
						openEle(outputStream, M_DOCUMENT_INFO, E_OPEN);
						dumpFields(outputStream, infoDoc, infoRemap);
						openEle(outputStream, M_VIEW_LINK, E_ATTR);
						dumpAttr(outputStream, M_PARAM, (docType == T_PRES)
								? "start={position}" : "archiveOffset={position}");
						// self closing view-link close tag:  no content bw tags
						closeTag(outputStream, E_CLOSE);
						closeEle(outputStream, M_DOCUMENT_INFO);
					}
				}
			}
			
			// dump one section for current doc elements based on document type
			switch (docType) {
				case T_PRES:  dumpPresentationSection(outputStream, doc); break;
				case T_ARCH:  dumpArchiveSection(outputStream, doc); break;
				default: dumpSection(outputStream, doc); break;
			}
		}

		// The last open document is closed here because the loop closes one only when the next id
		// begins.
		if (outputStream != null) {
			closeEle(outputStream, M_DOCUMENT_META);
			outputStream.close();
		}
		ir.close();
	}


	public static void main(String[] args) throws Exception
	{
		try {
			migrateIndex(new File(args[0]), new File(args[1]));
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("usage: BreezeIndexDumper <index-folder> <account-folder>");
			System.exit(1);
		}	
	}
}
