/*
 * Carries one variable bindings search from the raw term to a ready strategy. The Builder collects
 * the term, bindings, type filter and exclusion flags. build() classifies the term as a domain
 * and/or index search, narrows the binding collections to a named domain when one is given,
 * tokenizes the remaining term and picks the search strategy. The resulting request has only
 * getters; VariableBindingsSearch.performSearch reads its strategy, tokens, exclusion flags and
 * invalid-term flag.
 */
package com.torneno.core.expr.fn.variablesearch;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.exprdesigner.data.VariablePickerTypeFilter;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokenGenerator;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokens;
import com.torneno.exprdesigner.variablesearch.DomainSearch;
import com.torneno.exprdesigner.variablesearch.GeneralSearch;
import com.torneno.exprdesigner.variablesearch.IndexSearch;
import com.torneno.exprdesigner.variablesearch.PerformsVariableBindingsSearch;
import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Pattern;

/**
 * Used to perform variable binding searches and store requests
 */
public final class VariableBindingsSearchRequest {

  private PerformsVariableBindingsSearch searchType;
  private boolean excludeLabels;
  private boolean excludeDomains;
  private VariableBindingsTokens searchTokens;
  private boolean invalidSearchTerm;

  private static final VariableBindingsTokenGenerator TOKEN_GENERATOR = VariableBindingsTokenGenerator.getInstance();
  private static final char DOT = '.';
  private static final char SINGLE_QUOTE = '\'';
  private static final String CONSECUTIVE_SINGLE_QUOTES = "''";
  /**
   * Matches a whole term that has a dot outside any single-quoted span, with the prefix built from
   * quoted segments or non-quote characters. For example, "a.b" and "'x'.y" match, but "'a.b'"
   * does not, because its only dot sits inside quotes.
   */
  private static final Pattern containsIndexing = Pattern.compile("((['].*['])|[^'])*[" + DOT + "].*");

  /*
   * Description: Represents all the necessary information needed to perform a variable bindings search.

   * searchTokens: delimited search tokens that have been entered by the user. These are used to match to
   *               variable bindings.
   *
   * searchTerm: the term that is being searched
   *
   * invalidSearchTerm: true if the search tokens represent an invalid search request
   */
  public static class Builder {
    private String searchTerm;
    private Long typeIdFilter;
    private Dictionary variableBindings;
    private boolean excludeLabel = false;
    private boolean excludeDomain = false;
    private boolean typeIdFilterPrimitives = false;

    public Builder setSearchTerm(String searchTerm) {
      this.searchTerm = searchTerm;
      return this;
    }

    public Builder setTypeIdFilter(Long typeIdFilter) {
      this.typeIdFilter = typeIdFilter;
      return this;
    }

    public Builder setVariableBindings(Dictionary variableBindings) {
      this.variableBindings = variableBindings;
      return this;
    }

    public Builder markToExcludeLabels() {
      this.excludeLabel = true;
      return this;
    }

    public Builder markToExcludeDomains() {
      this.excludeDomain = true;
      return this;
    }

    public Builder markToFilterForPrimitives() {
      this.typeIdFilterPrimitives = true;
      return this;
    }

    /**
     * searchTerm must be set and non-null before build, since the classification calls split and
     * the regex on it. Both flags are computed on the full term, before any domain prefix is
     * removed.
     */
    public VariableBindingsSearchRequest build() {
      boolean isDomainSearch = isDomainSearch(searchTerm);
      boolean isIndexSearch = isIndexSearch(searchTerm);
      VariableCollection[] variableCollections;

      // Null or empty bindings give no collections, so any search then runs over an empty array.
      if (variableBindings != null && !variableBindings.isEmpty()) {
        variableCollections = VariableCollection.generateVariableCollections(Type.DICTIONARY.valueOf(variableBindings));
      } else {
        variableCollections =  new VariableCollection[0];
      }

      // Keeps only the collection for the named domain and overwrites the searchTerm field with
      // the term left after the domain, so a second call to build would classify that shortened
      // term.
      if (isDomainSearch) {
        VariableBindingsTokens tokensWithDomain = TOKEN_GENERATOR.generateDomainTokens(searchTerm);
        variableCollections = filterVariableCollectionsByDomain(variableCollections, tokensWithDomain);
        searchTerm = tokensWithDomain.getTermWithoutDomain();
      }

      // Tokens come from the possibly shortened term, so a domain prefix never reaches the
      // matchers.
      VariableBindingsTokens searchTokens = TOKEN_GENERATOR.generateTokens(searchTerm, false);
      VariablePickerTypeFilter typeFilter;
      // The primitive flag wins over any type id that was also set; otherwise typeIdFilter is
      // passed as is, even when null.
      if (typeIdFilterPrimitives) {
        typeFilter = VariablePickerTypeFilter.createPrimitiveFilter();
      } else {
        typeFilter = VariablePickerTypeFilter.create(typeIdFilter);
      }
      PerformsVariableBindingsSearch search = getSearchType(isDomainSearch, isIndexSearch, variableCollections, typeFilter);
      // Checked on the term after the domain is removed; a term such as "a''b" marks the request
      // invalid, and performSearch then returns empty lists.
      boolean isInvalidSearchTerm = searchTerm.contains(CONSECUTIVE_SINGLE_QUOTES);
      return new VariableBindingsSearchRequest(search, excludeLabel, excludeDomain, searchTokens, isInvalidSearchTerm);
    }

    @VisibleForTesting
    /**
     * Used to decide we should be performing a domain search based on queryText
     */
    public static boolean isDomainSearch(String searchTerm) {
      // Splits at the first '!' only, so "pv!a!b" yields domain "pv" and search part "a!b"; a term
      // with no '!' is never a domain search.
      String[] searchTokens = searchTerm.split("!", 2);
      if(searchTokens.length == 1) {
        return false;
      }

      String domainToken = searchTokens[0];
      String searchToken = searchTokens[1];

      boolean domainValid;
      // Domain part rules: an empty part is invalid ("!x"), a lone quote is invalid, and a longer
      // part may hold a quote only as its first character, so "'pv!x" passes but "'p'!x" fails.
      if(domainToken.length() == 0) {
        domainValid = false;
      } else if(domainToken.length() == 1) {
        domainValid = domainToken.charAt(0) != SINGLE_QUOTE;
      } else if(domainToken.indexOf(SINGLE_QUOTE) != -1) {
        domainValid = domainToken.lastIndexOf(SINGLE_QUOTE) == 0;
      } else {
        domainValid = true;
      }

      boolean searchTermValid;
      // The search part may be empty ("pv!" is a domain search) but must not start with a quote or
      // a dot, so "pv!.x" is rejected.
      if(searchToken.length() > 0) {
        searchTermValid = searchToken.charAt(0) != SINGLE_QUOTE && searchToken.charAt(0) != DOT;
      } else {
        searchTermValid = true;
      }
      return domainValid && searchTermValid;
    }

    @VisibleForTesting
    /**
     * Used to decide if we should be performing an index search based on the queryText
     * containsIndexing will be true if the queryText contains a '.' indexing term not contained within single quotes.
     */
    public static boolean isIndexSearch(String searchTerm) {
      return containsIndexing.matcher(searchTerm).matches();
    }

    private PerformsVariableBindingsSearch getSearchType(boolean isDomainSearch, boolean isIndexSearch,
                         VariableCollection[] variableBindings, VariablePickerTypeFilter typeFilter) {
      // Index search takes precedence: "pv!a.b" is both a domain and an index search and gets
      // IndexSearch, over collections already narrowed to that domain.
      if (isIndexSearch) {
        return IndexSearch.create(variableBindings, typeFilter);
      } else if (isDomainSearch) {
        return DomainSearch.create(variableBindings, typeFilter);
      } else{
        return GeneralSearch.create(variableBindings, typeFilter);
      }
    }

    private static VariableCollection[] filterVariableCollectionsByDomain(VariableCollection[] variableCollections,
                                                                          VariableBindingsTokens tokens) {
      String domain = tokens.getDomain();
      Domain searchDomain = Domain.getDomain(domain);
      variableCollections = getVariableCollectionByDomain(variableCollections, searchDomain);
      return variableCollections;
    }

    /**
     * Returns only the first collection whose domain equals the requested one, or an empty array
     * when none does, which leaves the search nothing to match.
     */
    private static VariableCollection[] getVariableCollectionByDomain(VariableCollection[] variableCollections, Domain searchDomain) {
      for(VariableCollection collection: variableCollections) {
        if(collection.getDomain().equals(searchDomain)) {
          return new VariableCollection[] {collection};
        }
      }
      return new VariableCollection[0];
    }
  }

  /**
   * Only the Builder constructs requests, and no setters exist, so the values fixed by build stay
   * unchanged.
   */
  private VariableBindingsSearchRequest(final PerformsVariableBindingsSearch searchType,
                                 boolean excludeLabels,
                                 boolean excludeDomains,
                                 VariableBindingsTokens searchTokens,
                                 boolean invalidSearchTerm) {
    this.searchType = searchType;
    this.excludeLabels = excludeLabels;
    this.excludeDomains = excludeDomains;
    this.searchTokens = searchTokens;
    this.invalidSearchTerm = invalidSearchTerm;
  }

  public PerformsVariableBindingsSearch getSearchType() {
    return searchType;
  }

  public boolean excludesLabels() {
    return excludeLabels;
  }

  public boolean excludesDomains() {
    return excludeDomains;
  }

  public VariableBindingsTokens getSearchTokens() {
    return searchTokens;
  }

  public boolean isInvalidSearchTerm() {
    return invalidSearchTerm;
  }
}
