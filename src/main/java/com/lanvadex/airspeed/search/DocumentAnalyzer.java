package com.lanvadex.airspeed.search;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.cjk.CJKBigramFilter;
import org.apache.lucene.analysis.cjk.CJKWidthFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Filters {@link StandardTokenizer} with {@link CJKWidthFilter}, {@link LowerCaseFilter}, {@link CJKBigramFilter},
 * {@link StopFilter}, and {@link PorterStemFilter}.
 * 
 */
public class DocumentAnalyzer extends StopwordAnalyzerBase
{
  private static final Logger logger = LogManager.getLogger(DocumentAnalyzer.class);

  /** Default constructor; assumes English stop words. */
  public DocumentAnalyzer()
  {
    this(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
  }

  public DocumentAnalyzer(CharArraySet stopwords)
  {
    super(stopwords);
  }

  /**
   * Creates {@link TokenStreamComponents} used to tokenize the text of a field.
   * 
   * @return {@link TokenStreamComponents} built from a {@link StandardTokenizer} filtered with {@link CJKWidthFilter}
   *         , {@link LowerCaseFilter}, {@link CJKBigramFilter}, {@link StopFilter}, and {@link PorterStemFilter}.
   */
  @Override
  protected TokenStreamComponents createComponents(String fieldName)
  {
    final Tokenizer source = new StandardTokenizer();
    TokenStream result = new CJKWidthFilter(source);
    result = new LowerCaseFilter(result);
    result = new CJKBigramFilter(result);
    result = new StopFilter(result, stopwords);
    result = new PorterStemFilter(result);
    return new TokenStreamComponents(source, result);
  }

  @Override
  protected TokenStream normalize(String fieldName, TokenStream in)
  {
    return normalize(in);
  }

  protected TokenStream normalize(TokenStream in)
  {
    TokenStream result = new CJKWidthFilter(in);
    result = new LowerCaseFilter(result);
    return result;
  }

}
