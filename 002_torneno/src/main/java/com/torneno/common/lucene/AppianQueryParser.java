package com.torneno.common.lucene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;

/**
 * Turns a user search string into one Lucene query. Quoted multi-word text becomes exact phrase
 * queries, other words become prefix queries, and all parts must match.
 */
public class AppianQueryParser {
  private interface QueryBuilder {
    Query build(String queryStr, String fieldName);
  }

  private final List<String> fieldNames;
  private final AnalyzerHelper queryAnalyzerDriver;
  private final AnalyzerHelper phraseQueryAnalyzerDriver;

  /**
   * Appian query parser that can be used for building both PREFIX and PHRASE queries against one or many fields. Non-phrase queries are analyzed using the
   * {@code queryAnalyzer}, and phrase queries are analyzed using the {@code phraseQueryAnalyzer}.
   * 
   * @param queryAnalyzer analyzer for non-phrase queries.
   * @param phraseQueryAnalyzer analyzer for phrase queries.
   */
  public AppianQueryParser(Analyzer queryAnalyzer, Analyzer phraseQueryAnalyzer, String... fieldNames) {
    this(queryAnalyzer, phraseQueryAnalyzer, Arrays.<String>asList(fieldNames));
  }

  public AppianQueryParser(Analyzer queryAnalyzer, Analyzer phraseQueryAnalyzer, List<String> fieldNames) {
    this.fieldNames = fieldNames;
    queryAnalyzerDriver = new AnalyzerHelper(queryAnalyzer);
    phraseQueryAnalyzerDriver = new AnalyzerHelper(phraseQueryAnalyzer);
  }

  /**
   * Returns null for blank input or when analysis leaves no terms. Example: 'ann "big dog" "x"'
   * gives prefix terms ann and x plus the phrase "big dog", all required.
   */
  public Query parse(String queryStr) {
    if (StringUtils.isBlank(queryStr)) {
      return null;
    }

    if ("*".equals(queryStr)) {
      // Lucene has a special query for this specific case, but '*' is not otherwise supported (e.g. the StandardAnalyzer throws it away)
      return new MatchAllDocsQuery();
    }

    String regularQueryStr = "";
    List<String> phraseQueryStrs = new ArrayList<String>();

    if (!queryStr.contains("\"")) {
      // optimize common case where there are no quotes in the query
      regularQueryStr = queryStr;
    }
    else {
      StringBuilder regularQuerySb = new StringBuilder();
      // Each non-blank segment is classified by position and whitespace. A quoted segment with
      // whitespace is a phrase; unquoted segments and single quoted words are regular terms.
      String[] stringsSplitOnQuote = StringUtils.splitPreserveAllTokens(queryStr, '\"');
      for (int i = 0; i < stringsSplitOnQuote.length; i++) {
        String str = StringUtils.strip(stringsSplitOnQuote[i]);
        if (str.length() == 0) {
          continue;
        }

        if (i % 2 == 0 || !containsWhitespace(str)) {
          regularQuerySb.append(str).append(" "); // add regular string
        }
        else {
          phraseQueryStrs.add(str); // add phrase query string
        }
      }

      if (regularQuerySb.length() > 0) { // strip off the last space that the join added
        regularQueryStr = regularQuerySb.substring(0, regularQuerySb.length() - 1);

      }
    }
    // hand back the Lucene query
    Query regularQuery = null;

    if (regularQueryStr.length() > 0) {
      regularQuery = buildLuceneQuery(regularQueryStr);
    }

    Query phraseQueries = null;
    if (!phraseQueryStrs.isEmpty()) {
      if (phraseQueryStrs.size() == 1) {
        phraseQueries = buildLucenePhraseQuery(phraseQueryStrs.get(0));
      }
      else { // multiple phrases, create boolean query from analyzed strings
        // Every phrase is required, and each phrase query covers all fields through buildQuery.
        BooleanQuery boolQuery = new BooleanQuery();
        for (String phraseQueryStr : phraseQueryStrs) {
          Query phraseQuery = buildLucenePhraseQuery(phraseQueryStr);
          if (phraseQuery != null) {
            boolQuery.add(phraseQuery, Occur.MUST);
          }
        }
        phraseQueries = boolQuery;
      }
    }

    Query searchQuery;
    // Both the regular terms and the phrases must match.
    if (regularQuery != null && phraseQueries != null) { // both regular terms and phrases
      BooleanQuery boolQuery = new BooleanQuery();
      boolQuery.add(regularQuery, Occur.MUST);
      boolQuery.add(phraseQueries, Occur.MUST);
      searchQuery = boolQuery;
    }
    else if (regularQuery != null) {
      searchQuery = regularQuery;
    }
    else if (phraseQueries != null) {
      searchQuery = phraseQueries;
    }
    else { // either the string is empty or only contains non-Lucene characters
      searchQuery = null;
    }
    return searchQuery;
  }

  /**
   * One term gives a single PrefixQuery. Several terms are each required as prefixes, so terms foo
   * and ba match documents with words starting with both.
   */
  private Query buildLuceneQuery(String queryStr, String fieldName) {
    List<String> terms = queryAnalyzerDriver.getTerms(queryStr);

    // Returning null lets buildQuery drop this field from the SHOULD list.
    if (terms.size() == 0) {
      return null;
    }

    Query searchQuery;
    if (terms.size() == 1) {
      searchQuery = new PrefixQuery(new Term(fieldName, terms.get(0)));
    }
    else { // we have multiple terms
      BooleanQuery boolSearchQuery = new BooleanQuery();
      for (String term : terms) {
        boolSearchQuery.add(new BooleanClause(new PrefixQuery(new Term(fieldName, term)), Occur.MUST));
      }
      searchQuery = boolSearchQuery;
    }
    return searchQuery;
  }

  private Query buildLucenePhraseQuery(String queryStr, String fieldName) {
    List<String> terms = phraseQueryAnalyzerDriver.getTerms(queryStr);

    if (terms.size() == 0) {
      return null;
    }

    PhraseQuery phraseQuery = new PhraseQuery();
    // Slop 0 means the terms must appear adjacent and in the given order.
    phraseQuery.setSlop(0);
    // TODO: determine if setSlop() is the best way to search for exact phrase matching
    for (String term : terms) {
      phraseQuery.add(new Term(fieldName, term));
    }
    return phraseQuery;
  }

  /**
   * With one field, the builder's result is returned as is, possibly null. With several, they are
   * OR'ed and fields yielding null are skipped. If all are skipped, or the list is empty, the
   * result is an empty BooleanQuery, not null.
   */
  private Query buildQuery(String queryStr, QueryBuilder qBuilder) {
    if (this.fieldNames.size() == 1) {
      return qBuilder.build(queryStr, fieldNames.get(0));
    }

    BooleanQuery boolSearchQuery = new BooleanQuery();

    for (String fieldName : this.fieldNames) {
      Query query = qBuilder.build(queryStr, fieldName);
      if (query != null) {
        boolSearchQuery.add(new BooleanClause(query, Occur.SHOULD));
      }
    }
    return boolSearchQuery;
  }

  private Query buildLuceneQuery(final String queryStr) {
    return buildQuery(queryStr, new QueryBuilder() {
      @Override
      public Query build(String queryStr, String fieldName) {
        return buildLuceneQuery(queryStr, fieldName);
      }
    });
  }

  private Query buildLucenePhraseQuery(final String queryStr) {
    return buildQuery(queryStr, new QueryBuilder() {
      @Override
      public Query build(String queryStr, String fieldName) {
        return buildLucenePhraseQuery(queryStr, fieldName);
      }
    });
  }

  /**
   * Uses Character.isWhitespace, so a tab or newline inside a quoted segment also makes it a
   * phrase.
   */
  private boolean containsWhitespace(String str) {
    final int len = str.length();
    for (int i = 0; i < len; i++) {
      if (Character.isWhitespace(str.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "AppianQueryParser [fieldName=" + fieldNames + ", queryAnalyzerDriver=" + queryAnalyzerDriver + ", phraseQueryAnalyzerDriver=" + phraseQueryAnalyzerDriver + "]";
  }

}
