/*
 * Parses a user query string into one Lucene query searched across five text fields, using the
 * same DocumentAnalyzer as indexing so query terms are lowercased and stemmed like the indexed
 * text.
 */
package com.lanvadex.airspeed.search;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public class AccountQueryParser 
{
  private static final Logger logger = LogManager.getLogger(AccountQueryParser.class);

  public static final int MAX_SEARCH = 1000;

  private Query m_query;
  private String[] m_fields = { "title", "summary", "author", "content", "related-content" };
  /**
   * All SHOULD, so a term that matches in any one of the fields is enough for a hit.
   */
  BooleanClause.Occur[] m_flags = { BooleanClause.Occur.SHOULD, BooleanClause.Occur.SHOULD,
      BooleanClause.Occur.SHOULD, BooleanClause.Occur.SHOULD, BooleanClause.Occur.SHOULD };

  public AccountQueryParser(String query) throws Exception
  {
    m_query = MultiFieldQueryParser.parse(query, m_fields, m_flags, new DocumentAnalyzer());
  }

  public Query getQuery()
  {
    return m_query;
  }

}
