package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokenGenerator;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokens;
import com.torneno.exprdesigner.variablesearch.DomainSearch;
import com.torneno.exprdesigner.variablesearch.GeneralSearch;
import com.torneno.exprdesigner.variablesearch.IndexSearch;
import com.torneno.exprdesigner.variablesearch.PerformsVariableBindingsSearch;
import com.torneno.exprdesigner.variablesearch.VariableBindingsSearchMatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.commons.lang.StringUtils;

/**
 * Internal function that takes a search term and a dictionary of variables, and returns at most
 * MAX_RESULTS matches as parallel "labels" and "identifiers" lists.
 */
public final class VariableBindingsSearch extends Function {

  public static final String FN_NAME = "variableBindingsSearch_appian_internal";
  private static final long serialVersionUID = -9132400957742097357L;
  private static final String DOT_STRING = ".";
  private static final String CONSECUTIVE_SINGLE_QUOTES = "''";
  private static final String SINGLE_QUOTE_STRING = "'";
  private static final char SINGLE_QUOTE_CHAR = '\'';
  private static final int MAX_RESULTS = 20;

  /**
   * Matches when a dot lies outside single-quoted text: "a.b" and "'a'.b" match, but "'a.b'" does
   * not, because the quoted run has to close before the dot.
   */
  private static final Pattern containsIndexing = Pattern.compile("((['].*['])|[^'])*[.].*");
  private static final VariableBindingsTokenGenerator tokenGenerator = VariableBindingsTokenGenerator.getInstance();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 2, 2);

    // A null term becomes "", and surrounding whitespace is stripped before any parsing.
    String searchTerm = "";
    Value<String> searchTermValue = value[0].getRuntimeValue();
    if (!Value.isNull(searchTermValue)) {
      searchTerm = searchTermValue.getValue();
      searchTerm = StringUtils.strip(searchTerm);
    }

    Value<Dictionary> variables = value[1].getRuntimeValue();
    VariableCollection[] variableCollections;
    if (!Value.isNull(variables)) {
      variableCollections = VariableCollection.generateVariableCollections(variables);
    } else {
      variableCollections = new VariableCollection[0];
    }

    // A TreeSet sorts the matches and merges duplicates found in different collections, so the
    // result cap keeps the first matches in sort order.
    Set<VariableBindingsSearchMatch> matches = Sets.newTreeSet();

    boolean isDomainSearch = isDomainSearch(searchTerm);
    // Index detection runs on the full term, before any domain prefix is removed.
    boolean isIndexSearch = isIndexSearch(searchTerm);

    // If search term should be restricted to a domain, change variable collections to only
    // contain matching domains
    if (isDomainSearch) {
      VariableBindingsTokens tokensWithDomain = tokenGenerator.generateDomainTokens(searchTerm);
      variableCollections = filterVariableCollectionsByDomain(variableCollections, tokensWithDomain);
      // From here on, the term no longer has its domain prefix.
      searchTerm = tokensWithDomain.getTermWithoutDomain();
    }

    // Search terms containing consecutive single quotes return no matches
    VariableBindingsTokens searchTokens = tokenGenerator.generateTokens(searchTerm, false);

    // A general search reads only the first token.
    PerformsVariableBindingsSearch search = getSearchType(isDomainSearch, isIndexSearch, searchTokens.getTokens());
    
    // Runs on the term after the domain is removed.
    if (searchTerm.contains(CONSECUTIVE_SINGLE_QUOTES) ) {
      return constructMatches(matches);
    }

    for (VariableCollection variableCollection : variableCollections) {
      matches.addAll(search.getMatches(variableCollection));
    }
    return constructMatches(matches);
  }

  private VariableCollection[] filterVariableCollectionsByDomain(VariableCollection[] variableCollections, VariableBindingsTokens tokens) {
    // Get the domain from tokens object
    String domain = tokens.getDomain();
    // Turn domain into a Domain object for comparison
    Domain searchDomain = Domain.getDomain(domain);
    // Get the variable collection that matches the domain
    variableCollections = getVariableCollectionByDomain(variableCollections, searchDomain);
    return variableCollections;
  }

  /**
   * Index search takes precedence when a term is both an index and a domain search.
   */
  private PerformsVariableBindingsSearch getSearchType(boolean isDomainSearch, boolean isIndexSearch, List<String> tokens) {
    if (isIndexSearch) {
      return IndexSearch.create(tokens);
    } else if (isDomainSearch) {
      return DomainSearch.create(tokens);
    } else {
      return GeneralSearch.create(tokens.get(0));
    }
  }

  /** Converts the matches into dictionaries of strings which can be consumed by the client
   *
   * @param matches
   * @return a dictionary wrapped in a value
   */
  private Value<Dictionary> constructMatches(Set<VariableBindingsSearchMatch> matches) {
    // With 35 matches, only the first 20 in sort order are returned.
    int numMatches = Math.min(matches.size(), MAX_RESULTS);
    String[] labelStrings = new String[numMatches];
    String[] identifierStrings = new String[numMatches];
    VariableBindingsSearchMatch[] matchesArray =  matches.toArray(new VariableBindingsSearchMatch[numMatches]);

    for (int i = 0; i < numMatches; i++) {
      labelStrings[i] = matchesArray[i].getLabelWithDomain();
      identifierStrings[i] = matchesArray[i].getIdentifierWithDomain();
    }

    // Both lists have the same length and order, so labels[i] pairs with identifiers[i].
    return FluentDictionary.create()
        .put("labels", Type.LIST_OF_STRING.valueOf(labelStrings))
        .put("identifiers", Type.LIST_OF_STRING.valueOf(identifierStrings))
        .toValue();
  }
  /**
   * Returns the first variable collection in the given domain.
   * 
   * @param variableCollections
   * @param searchDomain
   * @return an array with the matching collection, or an empty array if there is none
   */
  private VariableCollection[] getVariableCollectionByDomain(VariableCollection[] variableCollections, Domain searchDomain) {
    // Only the first collection in the domain is kept; later ones with the same domain are
    // ignored.
    for (VariableCollection collection : variableCollections) {
      if (collection.getDomain().equals(searchDomain)) {
        return new VariableCollection[] {collection};
      }
    }
    return new VariableCollection[0];
  }
  /**
   * If the searchTerm contains an exclamation ('!'), the part before the first one is a
   * valid domain and the part after it does not start with a single quote or a dot,
   * then it is a domain search.
   * @param searchTerm
   * @return Whether or not the search term contains a domain
   */
  @VisibleForTesting
  public boolean isDomainSearch(String searchTerm) {
    // Limit 2 keeps later "!" in the search part, and keeps a trailing empty part, so "a!" is a
    // domain search with an empty term.
    String[] searchTokens = searchTerm.split("!", 2);

    if (searchTokens.length == 1) { // No "!"
      return false;
    }

    String domainToken = searchTokens[0];  // the characters before the first exclamation point
    String searchToken = searchTokens[1];  // the characters after the first exclamation point

    boolean domainValid;

    // For example, "'rv!x" passes this check, while "a'b!x" and "!x" do not.
    if (domainToken.length() == 0) {
      domainValid = false;
    } else if (domainToken.length() == 1) {
      // Check for single quote
      domainValid = domainToken.charAt(0) != SINGLE_QUOTE_CHAR;
    } else {
      // Check for single quotes
      if (domainToken.indexOf(SINGLE_QUOTE_CHAR) >= 0) {
        // A single quote is only allowed as the leading character
        domainValid = domainToken.lastIndexOf(SINGLE_QUOTE_CHAR) == 0;
      } else {
        domainValid = true;
      }
    }

    // Invalid search formatting if searchTerm starts with a single quote or a dot
    boolean searchTermValid = !searchToken.startsWith(SINGLE_QUOTE_STRING) && !searchToken.startsWith(DOT_STRING);

    return domainValid && searchTermValid;
  }

  /*
   *  A search term is an index search if it contains a dot that is not
   *  inside single-quoted text.
   */
  @VisibleForTesting
  public boolean isIndexSearch(String searchTerm) {
    return containsIndexing.matcher(searchTerm).matches();
  }
}
