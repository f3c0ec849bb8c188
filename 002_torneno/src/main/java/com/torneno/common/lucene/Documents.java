package com.torneno.common.lucene;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;

/**
 * Utility class for dealing with Lucene Documents.
 */
public final class Documents {

    /**
     * Static helpers only; never instantiated.
     */
    private Documents() {}

    /**
     * Adds the given Fields to the Document.
     * @param doc Document to which the Fields should be added.
     * @param fields Field to add to the Document.
     * @return The Document.
     */
    public static Document addFields(Document doc, IndexableField... fields) {
        // Arrays.asList wraps the varargs array, and a null array throws NullPointerException.
        return addFields(doc, Arrays.asList(fields));
    }

    /**
     * Adds the given Fields to the Document.
     * @param doc Document to which the Fields should be added.
     * @param fields Field to add to the Document.
     * @return The Document.
     */
    public static Document addFields(Document doc, Collection<? extends IndexableField> fields) {
        // Each field is appended in iteration order. Adding a name twice makes a multi-valued
        // field; nothing is replaced.
        for(IndexableField f : fields) {
            doc.add(f);
        }
        // The same document is returned so calls can be chained.
        return doc;
    }

    /**
     * Creates a new Document, and adds the given Fields to it.
     * @param fields Field to add to the Document.
     */
    public static Document doc(IndexableField... fields) {
        // This resolves to doc(Collection, IndexableField...) with no additional fields.
        return doc(Arrays.asList(fields));
    }

    /**
     * Creates a new Document, and adds the given Fields to it.
     * @param fields Field to add to the Document.
     */
    public static Document doc(Collection<? extends IndexableField> fields, IndexableField... additionalFields) {
        Document doc = new Document();
        addFields(doc, fields);
        // Additional fields come after the collection's fields.
        addFields(doc, additionalFields);
        return doc;
    }

    /**
     * Adds a numeric Field to the Document.
     * @param doc Document to which the Field should be added.
     * @param fieldName Name of the Field.
     * @param value Value of the Field.
     * @param store Whether the Field's is stored.
     * @param index Whether the Field is indexed for search.
     */
    public static void addNumericField(Document doc, String fieldName, Number value,
                                       Field.Store store, boolean index) {
        Field numericField = Fields.buildNumericField(fieldName, value, store, index);
        doc.add(numericField);
    }

    /**
     * Adds multiple String values to a field to a Document.
     * @param doc Document to which the Fields should be added.
     * @param fieldName The name of the field in the document. The name is used to search for the field.
     * @param values Values of the field. If values is null or doesn't contain anything,
     *               it will add nullValueToken as a field to the document.
     * @param nullValueToken the value to be used when string values is empty or null.
     * @param store Whether the Field's is stored.
     * @param index Whether the Field is indexed for search.
     */
    public static void addMultiValuedField(Document doc, String fieldName, Collection<String> values, String nullValueToken,
                                           Field.Store store, Field.Index index) {
        List<Field> fields = Fields.buildMultiValuedField(fieldName, values, nullValueToken, store, index);
        for(Field field : fields) {
            doc.add(field);
        }
    }

    private static class SelectStringFieldValue implements Function<Document, String> {
        private final String fieldName;

        public SelectStringFieldValue(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public String apply(Document input) {
            // Document.get returns the first value stored under the name, or null if the document
            // has no such field.
            return input.get(fieldName);
        }
    }

    /**
     * Function that selects the value of a single-value String field.
     * @param fieldName Name of the field for which the value should be selected.
     */
    public static Function<Document, String> selectStringFieldValue(String fieldName) {
        return new SelectStringFieldValue(fieldName);
    }

    /**
     * Function that selects the value of a single-value Long field.
     * @param fieldName Name of the field for which the value should be selected.
     */
    public static Function<Document, Long> selectLongFieldValue(String fieldName) {
        // The stored text must be a decimal number within Long range. A missing field (null) or
        // any other text throws NumberFormatException.
        return Functions.compose(toLong, new SelectStringFieldValue(fieldName));
    }

    /**
     * Function that selects the value of a single-value Integer field.
     * @param fieldName Name of the field for which the value should be selected.
     */
    public static Function<Document, Integer> selectIntegerFieldValue(String fieldName) {
        // The same rule applies with the Integer range, so a value above 2147483647 throws
        // NumberFormatException.
        return Functions.compose(toInteger, new SelectStringFieldValue(fieldName));
    }

    private static class SelectStringFieldValues implements Function<Document,List<String>> {
        private final String fieldName;

        public SelectStringFieldValues(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public List<String> apply(Document input) {
            // getValues gives an empty array when the field is absent. The result is a fixed-size
            // list, so add and remove throw.
            return Arrays.asList(input.getValues(fieldName));
        }
    }

    /**
     * Function that selects the value of a multi-value String field.
     * @param fieldName Name of the field for which the value should be selected.
     */
    public static Function<Document, List<String>> selectStringFieldValues(String fieldName) {
        return new SelectStringFieldValues(fieldName);
    }

    /**
     * These functions hold no state and are shared by every composed selector.
     */
    private static Function<String,Long> toLong =
        new Function<String, Long>() {
            @Override
            public Long apply(String input) {
                return Long.valueOf(input);
            }
    };

    private static Function<String,Integer> toInteger =
            new Function<String, Integer>() {
                @Override
                public Integer apply(String input) {
                    return Integer.valueOf(input);
                }
            };
}
