/*
 * Represents a literal reference to a record field's search results: it reuses the field
 * reference's base type, field id and path, and adds a search result option. Evaluation uses the
 * same cache key as a plain field reference but asks the factory for a search-result value, and
 * discover registers the reference both as a record field and as a record search result. The
 * static text builders take the parent's field reference text, change the first ".fields." to
 * ".searchResults.", and append the option only when it is a designer-exposed option. A separate
 * metric key keeps counts for these references apart from plain field references.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.data.RecordField;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public class LiteralRecordFieldSnippetsReference extends LiteralRecordFieldReference {

  /**
   * Holds the value the public constructor receives as snippetId; it is passed to the value
   * factory at evaluation and carried into every copy and deferred node.
   */
  private final String searchResultOption;
  /**
   * Kept here as well because the parent's copy is private and defer0 must pass the same
   * transformer to the new node.
   */
  private final LiteralRecordFieldReferenceTransformer literalRecordFieldSnippetsReferenceTransformer;

  public LiteralRecordFieldSnippetsReference(TokenText source, String snippetId, String recordFieldUuid,
                                             String baseRecordTypeUuid,
                                             List<String> relationshipPath,
                                             LiteralRecordFieldReferenceTransformer literalRecordFieldSnippetsReferenceTransformer) {
    // The field UUID reaches the parent's protected constructor, so unlike the parent's public
    // constructor it is not unescaped.
    this(null, null, source, snippetId, recordFieldUuid, baseRecordTypeUuid, relationshipPath,
         literalRecordFieldSnippetsReferenceTransformer);
  }

  private LiteralRecordFieldSnippetsReference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, String searchResultOption,
                                              String recordFieldUuid, String baseRecordTypeUuid,
                                              List<String> relationshipPath,
                                              LiteralRecordFieldReferenceTransformer literalRecordFieldSnippetsReferenceTransformer) {
    super(lexicalEvalPath, lexicalContext, source, recordFieldUuid, baseRecordTypeUuid, relationshipPath, literalRecordFieldSnippetsReferenceTransformer);
    this.searchResultOption = searchResultOption;
    this.literalRecordFieldSnippetsReferenceTransformer = literalRecordFieldSnippetsReferenceTransformer;
  }

  protected LiteralRecordFieldSnippetsReference(LiteralRecordFieldSnippetsReference copy, Type castType) {
    super(copy, castType);
    this.searchResultOption = copy.searchResultOption;
    this.literalRecordFieldSnippetsReferenceTransformer = copy.literalRecordFieldSnippetsReferenceTransformer;
  }

  protected LiteralRecordFieldSnippetsReference(LiteralRecordFieldSnippetsReference copy, Tree[] body) {
    super(copy, body);
    this.searchResultOption = copy.searchResultOption;
    this.literalRecordFieldSnippetsReferenceTransformer = copy.literalRecordFieldSnippetsReferenceTransformer;
  }

  @Override
  public LiteralRecordFieldSnippetsReference withChildren(Tree[] body) {
    return new LiteralRecordFieldSnippetsReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordFieldSnippetsReference(this, castType);
  }

  @Override
  protected Value<?> eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // The cache key is the transformer's unvalidated stored form, as in the parent; the factory
    // builds a search result from the option, field id, base type and path instead of a plain
    // field value.
    return context.getCachedLiteralObjectReference(this, asStoredFormWithoutValidation(),
                                                   () -> context.getExpressionEnvironment().getLiteralStorageTypeFactory()
                                                           .createRecordSearchResultAsValue(getRecordSearchResultOption(), getUuid(), getBaseRecordTypeUuid(), getRelationshipPath(), context));
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node for the lexical context, keeping the option that the parent's defer0 would
    // otherwise drop.
    return new LiteralRecordFieldSnippetsReference(lexicalEvalPath, lexicalContext, source, getRecordSearchResultOption(), getUuid(), getBaseRecordTypeUuid(),
                                                   getRelationshipPath(), literalRecordFieldSnippetsReferenceTransformer);
  }

  public static Id asId(String recordTypeUuid, String recordTypeName, List<String> relationshipPath,
                        Map<String, String> relationshipUuidsToNames, String recordFieldIdentifier, String fieldNameOrNestedFieldName, String snippetId) {
    // A snippetId that matches no option yields an empty Optional.
    Optional<RecordSearchResultOption> searchResultOption = RecordSearchResultOption.getEnum(snippetId);
    // The flag is true when the option is unknown or not designer-exposed; in either case an empty
    // option is passed and no option suffix is added, so get() is reached only for a present,
    // exposed option.
    boolean showSearchResultOption = !searchResultOption.isPresent() || !searchResultOption.get().isDesignerExposed();
    String formattedFieldReferenceText = buildFormattedRecordSearchResultsReferenceText(recordTypeUuid, recordTypeName,
                                                                                        relationshipPath,
                                                                                        relationshipUuidsToNames,
                                                                                        recordFieldIdentifier,
                                                                                        fieldNameOrNestedFieldName,
                                                                                        showSearchResultOption ? "" : searchResultOption.get().getName());
    return new Id(Domain.RECORD_TYPE_REFERENCE, formattedFieldReferenceText);
  }

  @Override
  public String getMetricKey() {
    return "RECORD_FIELD_SNIPPET";
  }

  @Override
  public void discover(DiscoveryBindings bindings) {
    bindings.useLiteralUuidWithRelationshipPath(Type.RECORD_TYPE_REFERENCE, getBaseRecordTypeUuid(), TokenText.getLine(source), getRelationshipPath());
    // The field is registered by the stored form from RecordField instead of the transformer's
    // form, followed by the same base/field/path triple plus a search-result entry.
    bindings.useLiteralUuid(Type.RECORD_FIELD, RecordField.getStoredForm(getBaseRecordTypeUuid(), getUuid(), getRelationshipPath()),
                            TokenText.getLine(source));
    bindings.addLiteralRecordField(getBaseRecordTypeUuid(), getUuid(), getRelationshipPath());
    bindings.addLiteralRecordSearchResult(getBaseRecordTypeUuid(), getUuid(), getRelationshipPath());
  }

  public static String buildFormattedRecordSearchResultsReferenceText(String recordTypeUuid, String recordTypeName,
                                                                      List<String> relationshipPath,
                                                                      Map<String, String> relationshipUuidsToNames,
                                                                      String recordFieldIdentifier,
                                                                      String recordFieldName, String searchResultOption) {
    String formattedFieldReferenceText = getFormattedFieldReferenceText(recordTypeUuid, recordTypeName,
                                                                        relationshipPath, relationshipUuidsToNames,
                                                                        recordFieldIdentifier, recordFieldName);
    // quoted so the dots match literally rather than any character
    String fieldsKeywordFormat = Pattern.quote(String.format(".%s.", "fields"));
    // The replacement contains no dollar sign or backslash, so replaceFirst inserts it literally.
    String searchResultsKeywordFormat = String.format(".%s.", "searchResults");
    // Only the first ".fields." is replaced; for example X.fields.{f1}Y becomes
    // X.searchResults.{f1}Y, and with option o it becomes X.searchResults.{f1}Y.{o}o, writing the
    // option both as identifier and as name like the field keys.
    return Strings.isNullOrEmpty(searchResultOption) ? formattedFieldReferenceText
            .replaceFirst(fieldsKeywordFormat, searchResultsKeywordFormat) :
            String.format("%s.{%s}%s", formattedFieldReferenceText.replaceFirst(fieldsKeywordFormat,
                                                                                searchResultsKeywordFormat),
                          searchResultOption, searchResultOption);
  }

  private String getRecordSearchResultOption() {
    return searchResultOption;
  }

  public static String getFriendlyErrorDisplayTextForValidSearchResult(String recordTypeName,
                                                                       List<String> relationshipPath,
                                                                       Map<String, String> relationshipUuidsToNames,
                                                                       String recordFieldName) {
    // Passes "searchResults" straight to the parent's builder, so no text replacement is needed
    // and no option is appended.
    return getFriendlyErrorDisplayTextForValidField(recordTypeName,
                                                    relationshipPath,
                                                    relationshipUuidsToNames,
                                                    recordFieldName, "searchResults");
  }

  public String getSearchResultOption() {
    return searchResultOption;
  }
}
