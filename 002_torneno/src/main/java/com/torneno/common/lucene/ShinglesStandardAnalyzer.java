package com.torneno.common.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.commongrams.CommonGramsFilter;
import org.apache.lucene.analysis.commongrams.CommonGramsQueryFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;

/**
 * Tokenizes, lowercases, composes common-gram shingles (in query form, depending on constructor parameter), and
 * filters stop words.
 */
public class ShinglesStandardAnalyzer extends StopwordAnalyzerBase {
  private final boolean queryShinglesFilter;
  private int maxTokenLength = 255;

  public ShinglesStandardAnalyzer(boolean queryShinglesFilter) {
    super(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
    this.queryShinglesFilter = queryShinglesFilter;
  }

  public int getMaxTokenLength() {
    return maxTokenLength;
  }

  /**
   * Set maximum allowed token length. If a token is seen that exceeds this length then it is discarded. This
   * setting only takes effect the next time tokenStream or reusableTokenStream is called.
   */
  public void setMaxTokenLength(int maxTokenLength) {
    this.maxTokenLength = maxTokenLength;
  }

  @Override
  protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
    // Lowercasing comes before common grams so tokens match the lowercase English stop set.
    // CommonGramsFilter must still see stop words to join them with neighbours, so StopFilter runs
    // last. It drops lone stop words but keeps the joined grams.
    final StandardTokenizer src = new StandardTokenizer(reader);
    src.setMaxTokenLength(maxTokenLength);
    TokenStream tok = new StandardFilter(src);
    tok = new LowerCaseFilter(tok);
    tok = new CommonGramsFilter(tok, stopwords);
    if (queryShinglesFilter) {
      // The cast holds because tok is the CommonGramsFilter built on the line above. The query
      // form keeps a gram in place of its single words where one was formed.
      tok = new CommonGramsQueryFilter((CommonGramsFilter) tok);
    }
    tok = new StopFilter(tok, stopwords);
    return new TokenStreamComponents(src, tok){
      @Override
      protected void setReader(final Reader reader) throws IOException {
        // Reused components would otherwise keep the length from when they were built. This makes
        // setMaxTokenLength apply on the next reset.
        src.setMaxTokenLength(maxTokenLength);
        super.setReader(reader);
      }
    };
  }
}
