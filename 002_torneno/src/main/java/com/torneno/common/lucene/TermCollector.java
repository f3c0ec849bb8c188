/*
 * Passes a token stream through unchanged while recording its terms, counting every non-empty term
 * and keeping the text of at most the first maxTerms of them. Because it inspects the shared term
 * attribute before advancing its input, each token is recorded on the call after the one that
 * produced it. reset starts a fresh count.
 */
package com.torneno.common.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * TermCollector collects terms from the TokenStream and exposes the number of terms collected and a
 * configurable maximum number of those terms collected.
 */
public class TermCollector extends TokenFilter {
  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final int maxTerms;
  private final List<String> terms = new ArrayList<String>();
  private int totalNumTerms = 0;

  public TermCollector(TokenStream tokenStream) {
    // The default cap is 10 stored terms.
    this(tokenStream,10);
  }

  public TermCollector(TokenStream tokenStream, int maxTerms) {
    super(tokenStream);
    this.maxTerms = maxTerms;
  }

  public int getMaxTerms() {
    return maxTerms;
  }

  /**
   * The live list, emptied by reset.
   */
  public List<String> getTerms() {
    return terms;
  }

  public int getTotalNumTerms() {
    return totalNumTerms;
  }

  @Override
  public boolean incrementToken() throws IOException {
    // The term checked here is the one produced by the previous call. For tokens "a", "b": call
    // one sees an empty attribute and yields a, call two records a and yields b, call three
    // records b and returns false. With maxTerms 1 the list is ["a"] and the total is 2.
    if (termAtt.length() > 0) {
      totalNumTerms++;
      if (terms.size() < maxTerms) {
        final String term = String.valueOf(termAtt.buffer(),0,termAtt.length());
        terms.add(term);
      }
    }
    return input.incrementToken();
  }

  @Override
  public void reset() throws IOException {
    // Clearing here lets one collector be reused across streams without carrying terms over.
    super.reset();
    terms.clear();
    totalNumTerms = 0;
  }

  @Override
  public String toString() {
    return "TermCollector[maxTerms=" + maxTerms + ", totalNumTerms=" + totalNumTerms + ", numTerms=" + terms.size() + "]";
  }
}
