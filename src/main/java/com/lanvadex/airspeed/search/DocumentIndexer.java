/*
 * Turns one asset's XML metadata file into Lucene documents, and removes them again by asset id. A
 * SAX handler walks the XML as a small state machine, collecting document-level values into one
 * map and each section into its own map in document order. index then writes one Lucene document
 * per section, followed by a single metadata document that also carries the joined section
 * content, and tags every document with the asset id. deIndex deletes every document carrying that
 * asset id and commits.
 */
package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.util.SAXParserFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class DocumentIndexer 
{
  private static final Logger logger = LogManager.getLogger(DocumentIndexer.class);

  /**
   * States run from S_NONE to S_DOC, then to S_DOCINFO or straight to the sections, then alternate
   * between S_SECTIONS and S_SECTION; any element not allowed in the current state throws
   * SAXException and ends the parse.
   */
  private static class DocumentHandler extends HandlerBase
  {
    private static final String ELE_DOC_META = "document-metadata";
    private static final String ATTR_VERSION = "version";
    private static final String VERSION = "1.0";

    private static final String ELE_DOC_INFO = "document-info";
    private static final String ELE_TITLE = "title";
    private static final String ELE_SUMMARY = "summary";
    private static final String ELE_AUTHOR = "author";
    private static final String ELE_KEYWORDS = "keywords";
    private static final String ELE_THUMBNAIL = "thumbnail";
    private static final String ATTR_HREF = "href";
    private static final String ELE_VIEW_LINK = "view-link";
    private static final String ATTR_PARAM = "param";

    private static final String ELE_SECTION = "section";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_POSITION = "position";

    private static final String ELE_CONTENT = "content";
    private static final String ELE_RELATED = "related-content";
    private static final String ELE_FIELD = "field";
    private static final String ATTR_NAME = "name";

    private static final String ELE_LINK = "link";
    private static final String ATTR_DOC_ID = "document-id";
    private static final String ELE_LINE = "line";
    private static final String ELE_TEXT = "text";
    private static final String ELE_VERSION = "connect-version";

    private static final int S_NONE = 0;
    private static final int S_DOC = 1;
    private static final int S_DOCINFO = 2;
    private static final int S_SECTIONS = 3;
    private static final int S_SECTION = 4;

    private int m_state = S_NONE;
    /**
     * Document-level values keyed by element name: title, summary, author, keywords, thumbnail and
     * view-link.
     */
    private Map m_dd = new HashMap();
    /**
     * One map per section, in the order the sections appear; each holds type, position and any
     * captured child values.
     */
    private LinkedList m_sd = new LinkedList();
    /**
     * Key under which the text now being buffered will be stored, or null when no text is being
     * captured.
     */
    private String m_current = null;
    private StringBuffer m_text = new StringBuffer();

    public DocumentHandler()
    {
      super();
    }

    protected Map getDocumentData()
    {
      return m_dd;
    }

    protected LinkedList getSectionData()
    {
      return m_sd;
    }

    public void startElement(final String name, final AttributeList attrs) throws SAXException
    {
      if (S_NONE == m_state)
      {
        if (!ELE_DOC_META.equals(name))
          throw new SAXException("invalid root element " + name);
        // The root must carry version exactly '1.0'; a missing attribute also fails here.
        if (!VERSION.equals(attrs.getValue(ATTR_VERSION)))
          throw new SAXException("invalid or missing version number");
        m_state = S_DOC;
        return;
      }
      if (S_DOC == m_state)
      {
        if (ELE_DOC_INFO.equals(name))
        {
          m_state = S_DOCINFO;
          return;
        }
        else if (ELE_SECTION.equals(name))
        {
          // No return here: control falls into the S_SECTIONS branch below, which handles this
          // same section element, so a file with no document-info still records its first section.
          m_state = S_SECTIONS;
        }
        else
          throw new SAXException("invalid element " + name + " at " + ELE_DOC_META + " level");
      }
      if (S_DOCINFO == m_state)
      {
        // Reset for every child so that thumbnail and view-link, which take attributes only, leave
        // no stale key for endElement.
        m_current = null;
        if (ELE_TITLE.equals(name) || ELE_SUMMARY.equals(name) || ELE_AUTHOR.equals(name) || ELE_KEYWORDS.equals(name))
        {
          m_text.setLength(0);
          m_current = name;
        }
        else if (ELE_THUMBNAIL.equals(name))
        {
          String href = attrs.getValue(ATTR_HREF);
          if (null == href)
            throw new SAXException("missing attribure " + ATTR_HREF + " for element " + ELE_THUMBNAIL);
          m_dd.put(ELE_THUMBNAIL, href.trim());
        }
        else if (ELE_VIEW_LINK.equals(name))
        {
          String link = attrs.getValue(ATTR_PARAM);
          if (null == link)
          {
            // fall back to the query part of href
            link = attrs.getValue(ATTR_HREF);
            if (null == link)
              throw new SAXException("missing valid attribute for element " + ELE_VIEW_LINK);
            // Keeps only the query part of href; for example 'view?id=5&p=2' becomes 'id=5&p=2',
            // and an href without '?' is kept whole.
            int q = link.indexOf('?');
            if (0 <= q)
              link = link.substring(q + 1);
          }
          m_dd.put(ELE_VIEW_LINK, link.trim());
        }
        else
          throw new SAXException("invalid element " + name + " at " + ELE_DOC_INFO + " level");
        return;
      }
      if (S_SECTIONS == m_state)
      {
        if (ELE_SECTION.equals(name))
        {
          Map sd = new HashMap();
          String type = attrs.getValue(ATTR_TYPE);
          if (null == type)
            throw new SAXException("missing attribure " + ATTR_TYPE + " for element " + ELE_SECTION);
          String pos = attrs.getValue(ATTR_POSITION);
          if (null == pos)
            throw new SAXException("missing attribure " + ATTR_POSITION + " for element " + ELE_SECTION);
          sd.put(ATTR_TYPE, type.trim());
          sd.put(ATTR_POSITION, pos.trim());
          m_sd.addLast(sd);
          m_state = S_SECTION;
          return;
        }
        else if (ELE_VERSION.equals(name))
          return;
        else
          throw new SAXException("invalid element " + name + " when " + ELE_SECTION + " is expected");
      }
      if (S_SECTION == m_state)
      {
        if (ELE_TITLE.equals(name) || ELE_CONTENT.equals(name) || ELE_RELATED.equals(name))
        {
          m_text.setLength(0);
          m_current = name;
        }
        else if (ELE_FIELD.equals(name))
        {
          m_text.setLength(0);
          // The field's name attribute becomes the map key, so arbitrary named values end up as
          // their own Lucene fields.
          m_current = attrs.getValue(ATTR_NAME);
        }
        else if (ELE_THUMBNAIL.equals(name))
        {
          Map sd = (Map) m_sd.getLast();
          sd.put(ELE_THUMBNAIL, attrs.getValue(ATTR_HREF));
          m_current = null;
        }
        else if (ELE_LINK.equals(name))
        {
          Map sd = (Map) m_sd.getLast();
          String docId = attrs.getValue(ATTR_DOC_ID);
          String pos = attrs.getValue(ATTR_POSITION);
          // A section keeps a single linked-document value; a later link element in the same
          // section overwrites the earlier one.
          sd.put("linked-document", docId + ":" + pos);
        }
        else if (ELE_LINE.equals(name) || ELE_TEXT.equals(name))
        {
          // Inserts a newline between consecutive line or text elements while m_current stays the
          // same, so their text stays separated in the buffered value.
          if (0 < m_text.length())
            m_text.append("\n");
        }
        else
          throw new SAXException("invalid element " + name + " at " + ELE_SECTION + " level");
      }
    }

    public void characters(final char[] ch, final int offset, final int len)
    {
      m_text.append(ch, offset, len);
    }

    public void endElement(final String name) throws SAXException
    {
      if (S_DOCINFO == m_state)
      {
        // Ending document-info moves to S_SECTIONS, not back to S_DOC, so a second document-info
        // is rejected.
        if (ELE_DOC_INFO.equals(name))
          m_state = S_SECTIONS;
        else if (null != m_current)
        {
          // Empty elements leave no entry, so the key is absent rather than mapped to an empty
          // string.
          if (0 < m_text.length())
          {
            m_dd.put(m_current, m_text.toString());
            m_text.setLength(0);
          }
          m_current = null;
        }
      }
      else if (S_SECTION == m_state)
      {
        if (ELE_SECTION.equals(name))
          m_state = S_SECTIONS;
        else if (null != m_current)
        {
          if (0 < m_text.length())
          {
            Map sd = (Map) m_sd.getLast();
            sd.put(m_current, m_text.toString());
            m_text.setLength(0);
          }
          m_current = null;
        }
      }
    }
  }

  /**
   * Builds a field with explicit flags: untokenized fields index the whole value as one term, and
   * IndexOptions.NONE stores a value without making it searchable.
   */
  private static IndexableField createField(String name, String value, boolean tokenized, IndexOptions indexOptions,
      boolean stored)
  {
    FieldType type = new FieldType();
    type.setTokenized(tokenized);
    type.setIndexOptions(indexOptions);
    type.setStored(stored);
    return new Field(name, value, type);
  }

  private static Document getSectionDocument(Map sd, StringBuffer content) throws Exception
  {
    Document doc = new Document();
    for (Iterator i = sd.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      String value = (String) entry.getValue();

      // type and linked-document are exact-match terms, which the TermQuery lookups in
      // AccountSearcher rely on.
      if (DocumentHandler.ATTR_TYPE.equals(name) || "linked-document".equals(name))
        doc.add(createField(name, value, false, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, true));
      else if (DocumentHandler.ATTR_POSITION.equals(name) || DocumentHandler.ELE_THUMBNAIL.equals(name) || DocumentHandler.ELE_VIEW_LINK.equals(name))
        doc.add(createField(name, value, false, IndexOptions.NONE, true));
      else
        doc.add(new TextField(name, value, Field.Store.YES));
    }
    // Each section's content is appended, with a trailing newline, to the shared buffer that later
    // feeds all-content on the metadata document.
    if (null != content && sd.containsKey(DocumentHandler.ELE_CONTENT))
      content.append((String) sd.get(DocumentHandler.ELE_CONTENT)).append("\n");

    return doc;
  }

  private static Document getMetadataDocument(Map dd, StringBuffer content)
  {
    Document doc = new Document();
    for (Iterator i = dd.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      String value = (String) entry.getValue();
      doc.add(new TextField(name, value, Field.Store.YES));
    }
    if (null != content && 0 < content.length())
    {
      // all-content is tokenized but not stored, so the metadata document matches words from any
      // section while that text is not kept in the index; it is added only when some section had
      // content.
      doc.add(createField("all-content", content.toString(), true, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, false));
    }
    return doc;
  }

  /*
   * Return the number of records created in the index
   */
  public static int index(IndexWriter writer, String dataFile, String assetId) throws Exception
  {
    DocumentHandler handler = new DocumentHandler();

    int docs = 0;
    Parser parser = SAXParserFactory.getSAXParser();
    parser.setDocumentHandler(handler);
    // The whole file is parsed before anything is written, so a SAXException leaves the index
    // untouched by this call.
    parser.parse(new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "utf-8"))));

    StringBuffer content = new StringBuffer();
    LinkedList sectionData = handler.getSectionData();
    // Sections must be written before the metadata document, because getSectionDocument fills the
    // content buffer that the metadata document reads.
    while (!sectionData.isEmpty())
    {
      Map sd = (Map) sectionData.removeFirst();
      Document doc = getSectionDocument(sd, content);
      // Every section document carries asset-id so that deIndex can remove it together with the
      // metadata document.
      doc.add(createField("asset-id", assetId, false, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, true));
      writer.addDocument(doc);
      docs++;
    }
    Document doc = getMetadataDocument(handler.getDocumentData(), content);
    doc.add(createField("asset-id", assetId, false, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, true));
    doc.add(createField("type", "metadata", false, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS, true));
    writer.addDocument(doc);
    docs++;
    // The number of sections plus one; for example, a file with three sections returns 4.
    return docs;
  }

  /*
   * Returns the sequence number of the commit
   */
  public static long deIndex(IndexWriter writer, String assetId) throws Exception
  {
    // Deletes every document whose asset-id term equals the given id, then commits so the deletion
    // is durable before the writer is closed.
    writer.deleteDocuments(new Term[] { new Term("asset-id", assetId) });
    return writer.commit();
  }
}
