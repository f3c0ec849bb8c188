/*
 * getMatches splits the first token into an optional domain and a variable name and looks the
 * variable up in each collection, keeping to that domain when one was typed. addFieldMatches then
 * walks the middle tokens through the variable's type. An index token steps from a list to its
 * item type, and a field token steps to that field's type. At the end it lists the fields of the
 * record reached whose names start with the last token. Two strings grow in step: the identifier
 * with quoted field names for expressions, and the label with plain names.
 */
package com.torneno.exprdesigner.variablesearch;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.PortableDatatype;
import com.torneno.exprdesigner.data.VariablePickerTypeFilter;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsNameFormatter;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Searches the fields of a record variable the user is indexing into ({@code ri!customer.addr}):
 * the first token names the variable (with or without domain), the tokens after it are the fields
 * and indexes to follow, and the last token is the start of the field names to find.
 */
public final class IndexSearch implements PerformsVariableBindingsSearch {

  private static final char DOMAIN_SEPARATOR = '!';
  private static final String INDEX_START = "[";
  private static final String DOT = ".";

  private final VariableCollection[] variableCollections;
  private final VariablePickerTypeFilter typeFilter;

  private IndexSearch(VariableCollection[] variableCollections, VariablePickerTypeFilter typeFilter) {
    this.variableCollections = variableCollections;
    this.typeFilter = typeFilter;
  }

  public static IndexSearch create(VariableCollection[] variableCollections, VariablePickerTypeFilter typeFilter) {
    return new IndexSearch(variableCollections, typeFilter);
  }

  @Override
  public Set<VariableBindingsSearchMatch> getMatches(List<String> tokens) {
    Set<VariableBindingsSearchMatch> matches = new TreeSet<>();
    // With fewer than two tokens there is no field part to complete. ["ri!customer", "addr"] gives
    // an empty path and the field start "addr".
    if (tokens.size() < 2) {
      return matches;
    }
    String variableToken = tokens.get(0);
    int separator = variableToken.indexOf(DOMAIN_SEPARATOR);
    Domain domain = separator < 0 ? null : Domain.getDomain(variableToken.substring(0, separator));
    // When there is no "!", separator is -1, so substring(0) keeps the whole token as the name.
    String variableName = variableToken.substring(separator + 1);
    String fieldStart = tokens.get(tokens.size() - 1).toLowerCase(Locale.ROOT);
    for (VariableCollection collection : variableCollections) {
      // Without a domain every collection is searched, so a variable name found in several
      // collections adds matches from each.
      if (domain != null && !domain.equals(collection.getDomain())) {
        continue;
      }
      VariableSignature variable = collection.getVariable(variableName);
      if (variable != null) {
        // The path leaves out the variable and the last token. ["ri!c", "[1]", "addr", ""] walks
        // "[1]" then "addr" and lists every field, because each name starts with "".
        addFieldMatches(variable, tokens.subList(1, tokens.size() - 1), fieldStart, matches);
      }
    }
    return matches;
  }

  private void addFieldMatches(VariableSignature variable, List<String> path, String fieldStart,
      Set<VariableBindingsSearchMatch> matches) {
    StringBuilder identifier = new StringBuilder(variable.getExpressionableName());
    StringBuilder label = new StringBuilder(variable.getName());
    Type type = variable.getType();
    for (String step : path) {
      if (step.startsWith(INDEX_START)) {
        // Indexing into something that is not a list ends the search for this variable with no
        // matches.
        if (type == null || !type.isListType()) {
          return;
        }
        type = type.typeOf();
        identifier.append(step);
        label.append(step);
        continue;
      }
      // The field is found ignoring case, but the identifier and label use its declared name.
      PropertyDescriptor field = field(type, step);
      if (field == null) {
        return;
      }
      type = field.getType();
      // A name that is not a plain identifier is quoted, so "home address" is written as 'home
      // address'.
      identifier.append(DOT).append(VariableBindingsNameFormatter.formatExpressionableName(field.getName(), false));
      label.append(DOT).append(field.getName());
    }
    // recordDatatype looks through a list, so a path ending on a list of records lists the item's
    // fields without an index token.
    PortableDatatype datatype = recordDatatype(type);
    if (datatype == null || datatype.getInstanceProperties() == null) {
      return;
    }
    for (PropertyDescriptor field : datatype.getInstanceProperties()) {
      Type fieldType = field.getType();
      if (field.getName().toLowerCase(Locale.ROOT).startsWith(fieldStart)
          && (typeFilter.accepts(fieldType) || typeFilter.canLookInside(fieldType))) {
        matches.add(new VariableBindingsSearchMatch(GeneralSearch.domainPrefix(variable),
            identifier + DOT + VariableBindingsNameFormatter.formatExpressionableName(field.getName(), false),
            label + DOT + field.getName()));
      }
    }
  }

  private static PropertyDescriptor field(Type type, String name) {
    PortableDatatype datatype = recordDatatype(type);
    if (datatype == null || datatype.getInstanceProperties() == null) {
      return null;
    }
    for (PropertyDescriptor field : datatype.getInstanceProperties()) {
      // When names differ only in case, the first field in declared order wins.
      if (field.getName().equalsIgnoreCase(name)) {
        return field;
      }
    }
    return null;
  }

  /**
   * @return the datatype of the record the type holds (looking through a list), or null
   */
  private static PortableDatatype recordDatatype(Type type) {
    if (type == null) {
      return null;
    }
    // Only one level of list is looked through, so a list of lists yields null here.
    Type itemType = type.isListType() ? type.typeOf() : type;
    return itemType != null && itemType.isRecordType() ? itemType.getDatatype() : null;
  }
}
