/*
 * Opens a reader over one account's index directory when constructed and answers searches against
 * that snapshot; documents written after construction are not visible until a new searcher is
 * built. Free-text search goes through AccountQueryParser, while the metadata and link lookups
 * build term queries on the exact field values that DocumentIndexer stores. close releases the
 * reader, and finalize calls it as a fallback.
 */
package com.lanvadex.airspeed.search;

import com.lanvadex.breeze.model.Asset;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

public class AccountSearcher
{
  private static final Logger logger = LogManager.getLogger(AccountSearcher.class);

  private IndexSearcher m_searcher;
  private IndexReader m_reader;

  public AccountSearcher(File accountRoot) throws Exception
  {
    Directory indexDirectory = FSDirectory.open(Paths.get(accountRoot.getPath()));
    m_reader = DirectoryReader.open(indexDirectory);
    m_searcher = new IndexSearcher(m_reader);
  }


  public ScoreDoc[] search(String query) throws Exception
  {
    AccountQueryParser queryParser = new AccountQueryParser(query);
    // At most MAX_SEARCH hits, highest score first.
    ScoreDoc[] scoreDocs = m_searcher.search(queryParser.getQuery(), AccountQueryParser.MAX_SEARCH).scoreDocs;
    Bits liveDocs = MultiBits.getLiveDocs(m_reader);
    List<ScoreDoc> filteredScoreDocsList = new ArrayList<ScoreDoc>();
    /*
     * Weeding out deleted docs
     */
    for (int i = 0; i < scoreDocs.length; i++)
    {
      // A null liveDocs means the index has no deletions, so every hit is kept.
      if (null == liveDocs || liveDocs.get(scoreDocs[i].doc))
      {
        filteredScoreDocsList.add(scoreDocs[i]);
      }
    }
    ScoreDoc[] filteredScoreDocsArray = new ScoreDoc[filteredScoreDocsList.size()];
    int j = 0;
    for (Iterator<ScoreDoc> i = filteredScoreDocsList.iterator(); i.hasNext();)
    {
      filteredScoreDocsArray[j++] = i.next();
    }
    
    return filteredScoreDocsArray;
  }

  public Document getMetadataDocument(String assetId) throws Exception
  {
    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    // Both clauses are MUST, so only the metadata document of the given asset matches; only the
    // first hit is returned, and null when there is none.
    builder.add(new TermQuery(new Term("type", "metadata")), BooleanClause.Occur.MUST);
    builder.add(new TermQuery(new Term(Asset.ID, assetId)), BooleanClause.Occur.MUST);
    BooleanQuery q = builder.build();
    TopDocs docs = m_searcher.search(q, AccountQueryParser.MAX_SEARCH);

    ScoreDoc[] result = docs.scoreDocs;
    if (0 < result.length)
    {
      return m_searcher.doc(result[0].doc);
    }

    return null;
  }

  /**
   * @param links
   *          linkedDocID/ linkedPosition pairs
   * @return scoredocs of the linking documents
   * @throws Exception
   */
  public ScoreDoc[] getLinkedHits(Map<String, List<String>> links) throws Exception
  {
    BooleanQuery.Builder builder = new BooleanQuery.Builder();

    int counter = 0;
    for (Iterator<String> iDocs = links.keySet().iterator(); iDocs.hasNext();)
    {
      String docId = iDocs.next();
      List<String> positions = links.get(docId);
      for (Iterator<String> iPos = positions.iterator(); iPos.hasNext();)
      {
        // Builds the same docId:position string that DocumentIndexer stores untokenized in
        // linked-document, so the term query matches it exactly; for example doc 'A7' at position
        // '3' gives 'A7:3'.
        String link = docId + ":" + iPos.next();
        builder.add(new TermQuery(new Term("linked-document", link)), BooleanClause.Occur.SHOULD);
        counter++;
        /*
         * A BooleanQuery has a max clause limit; search with what we have once it is reached
         */
        if (counter == BooleanQuery.getMaxClauseCount())
        {
          // Pairs left in the map after this point are not added to any query.
          return m_searcher.search(builder.build(), AccountQueryParser.MAX_SEARCH).scoreDocs;
        }
      }
    }
    // An empty map yields a query with no clauses, which matches no documents.
    return m_searcher.search(builder.build(), AccountQueryParser.MAX_SEARCH).scoreDocs;
  }

  public IndexSearcher getIndexSearcher()
  {
    return m_searcher;
  }

  public void close() throws Exception
  {
    // IndexSearcher has no close method of its own, so the reference is only dropped; the reader
    // is what gets closed.
    if (null != m_searcher)
      m_searcher = null;
    if (null != m_reader)
      m_reader.close();
  }

  protected void finalize()
  {
    try
    {
      close();
    }
    catch (Exception e)
    {
      logger.error("Exception thrown", e);
    }
  }
}
