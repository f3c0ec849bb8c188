/*
 * Implements an expression function that takes a search term, a dictionary of variable bindings, a
 * filter kind, and optional type id and exclusion flags, and returns a dictionary of matching
 * identifiers and labels. eval checks and unpacks the positional arguments, then loads them into a
 * VariableBindingsSearchRequest builder. It passes the built request to performSearch, which runs
 * the request's chosen search over its tokens. constructMatches then shapes at most twenty sorted
 * results into the output dictionary.
 */
package com.torneno.core.expr.fn.variablesearch;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsTokens;
import com.torneno.exprdesigner.variablesearch.PerformsVariableBindingsSearch;
import com.torneno.exprdesigner.variablesearch.VariableBindingsSearchMatch;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Searches for matching variable bindings.
 */
public final class VariableBindingsSearch extends Function {
  public static final String FN_NAME = "variableBindingsSearch_appian_internal";
  private static final long serialVersionUID = -9132400957742097357L;
  private static final String IDENTIFIERS_KEY = "identifiers";
  private static final String LABELS_KEY = "labels";
  /**
   * Caps the length of both output lists; with 25 matches, only the first 20 in sorted order are
   * returned.
   */
  private static final int MAX_RESULTS = 20;

  /**
   * Names accepted as the third argument; the string must equal a constant name exactly, since
   * Enum.valueOf throws IllegalArgumentException for anything else.
   */
  public enum FilterType {
    SPECIFIED, PRIMITIVE
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Accepts three to six arguments, read by position: term, bindings, filter kind, then an
    // optional type id, an exclude-labels flag and an exclude-domains flag.
    super.check(value, 3, 6);
    // A null term becomes the empty string, so the builder never receives null; surrounding
    // whitespace is stripped, so "  abc " is searched as "abc".
    String searchTerm = "";
    Value<String> searchTermValue = value[0].getRuntimeValue();
    if (!Value.isNull(searchTermValue)) {
      searchTerm = searchTermValue.getValue();
      searchTerm = StringUtils.strip(searchTerm);
    }
    Value<Dictionary> variables = value[1].getRuntimeValue();
    Value<String> filterType = value[2].getRuntimeValue();
    // SPECIFIED needs the type id in the fourth argument, because setFilter would otherwise read
    // it from a null typeFilterValue.
    if (FilterType.valueOf(filterType.getValue()) == FilterType.SPECIFIED && value.length <= 3) {
      throw new ParseException("You must provide a type filter value if the filter type is SPECIFIED.");
    }
    Value<Integer> typeFilterValue = null;
    if (value.length > 3) {
      typeFilterValue = value[3].getRuntimeValue();
    }
    boolean excludeLabels = false;
    if (value.length > 4) {
      excludeLabels = value[4].getRuntimeValue().booleanValue();
    }
    boolean excludeDomains = false;
    if (value.length > 5) {
      excludeDomains = value[5].getRuntimeValue().booleanValue();
    }

    VariableBindingsSearchRequest.Builder searchRequestBuilder = new VariableBindingsSearchRequest.Builder()
      .setSearchTerm(searchTerm)
      .setVariableBindings(variables.getValue());
      
    // The filter kind is parsed again inside setFilter; PRIMITIVE ignores any supplied type id,
    // while SPECIFIED converts it to a long.
    setFilter(filterType, typeFilterValue, searchRequestBuilder);

    if (excludeDomains) {
      searchRequestBuilder.markToExcludeDomains();
    }
    if (excludeLabels) {
      searchRequestBuilder.markToExcludeLabels();
    }

    return Type.DICTIONARY.valueOf(performSearch(searchRequestBuilder.build()));
  }

  private void setFilter(Value<String> filterType, Value<Integer> typeFilterValue, VariableBindingsSearchRequest.Builder searchRequestBuilder) {
    if (FilterType.valueOf(filterType.getValue()) == FilterType.PRIMITIVE) {
      searchRequestBuilder.markToFilterForPrimitives();
    } else {
      searchRequestBuilder.setTypeIdFilter(typeFilterValue.getValue().longValue());
    }
  }

  /**
   * Results go into a TreeSet, so they come out in the matches' natural order, with entries equal
   * under that order collapsed. A term flagged invalid skips the search and yields empty lists
   * rather than an error.
   */
  public static Dictionary performSearch(final VariableBindingsSearchRequest searchRequest) {
    VariableBindingsTokens searchTokens = searchRequest.getSearchTokens();
    PerformsVariableBindingsSearch searchType = searchRequest.getSearchType();
    Set<VariableBindingsSearchMatch> matches = Sets.newTreeSet();

    if (searchRequest.isInvalidSearchTerm()) {
      return constructMatches(matches, searchRequest.excludesLabels(), searchRequest.excludesDomains()).getValue();
    }
    matches.addAll(searchType.getMatches(searchTokens.getTokens()));
    return constructMatches(matches, searchRequest.excludesLabels(), searchRequest.excludesDomains()).getValue();
  }

  @SuppressWarnings({"unchecked"})
  private static Value<Dictionary> constructMatches(Set<VariableBindingsSearchMatch> matches, boolean excludeLabels, boolean excludeDomain) {
    // Only the first numMatches elements are read; when the set holds more than MAX_RESULTS,
    // toArray allocates a larger array itself.
    int numMatches = Math.min(matches.size(), MAX_RESULTS);
    String[] labelStrings = new String[numMatches];
    String[] identifierStrings = new String[numMatches];
    VariableBindingsSearchMatch[] matchesArray = matches.toArray(new VariableBindingsSearchMatch[numMatches]);
    for (int i = 0; i < numMatches; i++) {
      // Both strings take excludeDomain, so labels and identifiers come out with or without the
      // domain, as the request asked.
      labelStrings[i] = matchesArray[i].getLabel(excludeDomain);
      identifierStrings[i] = matchesArray[i].getIdentifier(excludeDomain);
    }

    // Identifiers are always present, but labels are added only when not excluded, so callers may
    // receive a dictionary with a single key.
    FluentDictionary results = FluentDictionary.create().put(IDENTIFIERS_KEY, Type.LIST_OF_STRING.valueOf(identifierStrings));
    if (!excludeLabels) {
      results.put(LABELS_KEY, Type.LIST_OF_STRING.valueOf(labelStrings));
    }
    return results.toValue();
  }
}
