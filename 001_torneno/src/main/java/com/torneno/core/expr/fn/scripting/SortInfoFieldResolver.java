/*
 * Turns a sort field string into query info when it holds a stored-form reference to a record
 * field or record search result, and returns any other string unchanged. getSortInfoField chooses
 * the reference kind by substring match. getQueryInfo then strips the #"..." delimiters and
 * decodes the property through the literal object reference type. The matching enum constant
 * builds the record object from the environment's storage type factory and reads its query info.
 */
package com.torneno.core.expr.fn.scripting;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.Optional;

public final class SortInfoFieldResolver {
  private static final String ERROR_MESSAGE_FORMAT = "Unable to parse stored form of reference: %s";

  private SortInfoFieldResolver() {
    // static utility class
  }

  /**
   * Strings with neither prefix come back as is. Strings with a prefix but a malformed wrapper
   * throw IllegalArgumentException instead of falling back.
   */
  public static String getSortInfoField(String sortInfoField) {
    return
        getFieldReferenceType(sortInfoField)
            .map(
                fieldRefType ->
                    getQueryInfo(
                        sortInfoField,
                        fieldRefType))
            .orElse(sortInfoField);
  }

  private static Optional<FieldReferenceType> getFieldReferenceType(String sortInfoField) {
    // The record field prefix is tested first, so a string containing both prefixes is handled as
    // a record field.
    if (sortInfoField.contains(LiteralObjectReference.RECORD_FIELD_PREFIX)) {
      return Optional.of(FieldReferenceType.RECORD_FIELD);
    } else if (sortInfoField.contains(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX)) {
      return Optional.of(FieldReferenceType.RECORD_SEARCH_RESULT);
    }
    return Optional.empty();
  }

  private static String getQueryInfo(
      String storedFormField,
      FieldReferenceType fieldReferenceType) {
    String strippedField = stripStoredFormDelimiters(storedFormField);
    LiteralObjectReferenceType literalObjectReferenceType =
        LiteralObjectReferenceType.fromStoredForm(strippedField);

    LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordProperty =
        literalObjectReferenceType.getDecodedObjectPropertyFromStoredForm(strippedField);

    PortableLiteralStorageTypeFactory literalStorageTypeFactory =
        EvaluationEnvironment.getLiteralStorageTypeFactory();

    return fieldReferenceType.getQueryInfoFromType(
        literalStorageTypeFactory,
        decodedRecordProperty);
  }

  private static String stripStoredFormDelimiters(String storedFormField) {
    validateStoredFormStructure(storedFormField);
    // Drops the leading two characters and the trailing quote. For example, #"abc" (length 6)
    // becomes substring(2, 5), which is abc.
    return storedFormField.substring(2, storedFormField.length() - 1);
  }

  private static void validateStoredFormStructure(String sortInfoField) {
    // Validation runs only after a prefix has matched, so the caller has already committed to
    // parsing this string as a reference.
    if (!sortInfoField.startsWith("#\"") || !sortInfoField.endsWith("\"")) {
      throw new IllegalArgumentException(String.format(ERROR_MESSAGE_FORMAT, sortInfoField));
    }
  }

  /**
   * Each constant knows how to build its record object from a decoded property and read that
   * object's query info.
   */
  private enum FieldReferenceType {
    RECORD_SEARCH_RESULT {
      @Override
      String getQueryInfoFromType(
          PortableLiteralStorageTypeFactory factory,
          LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedProperty) {
        // Unlike a record field, a search result also needs the object metadata UUID, passed first
        // here.
        RecordSearchResult searchResult =
            factory.createRecordSearchResult(
                decodedProperty.getObjectMetadataUuid(),
                decodedProperty.getObjectPropertyUuid(),
                decodedProperty.getObjectUuid(),
                decodedProperty.getRelationshipPath());
        return searchResult.getRecordSearchResultData().getQueryInfo();
      }
    },
    RECORD_FIELD {
      @Override
      String getQueryInfoFromType(PortableLiteralStorageTypeFactory factory,
          LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedProperty) {
        RecordField recordField =
            factory.createRecordField(
                decodedProperty.getObjectPropertyUuid(),
                decodedProperty.getObjectUuid(),
                decodedProperty.getRelationshipPath());
        return recordField.getRecordFieldData().getQueryInfo();
      }
    };

    abstract String getQueryInfoFromType(
        PortableLiteralStorageTypeFactory factory,
        LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedProperty);
  }
}
