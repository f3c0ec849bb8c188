package com.torneno.common.lucene;

import com.torneno.common.collect.Collections3;
import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexableField;

/**
 * Utility class for dealing with Lucene Fields.
 */
public final class Fields {
    /**
     * This is the default placeholder for an empty or null value list. A real value equal to it
     * cannot be told apart from "no values".
     */
    public static final String NULL_VALUE_TOKEN = "_null_";
    private Fields() {}

    /**
     * Builds a numeric Field.
     * @param fieldName Name of the field.
     * @param value Value of the field.
     * @param store Whether the field's value is stored.
     * @param index Whether the field is indexed for search.
     * @return The Field.
     */
    public static Field buildNumericField(String fieldName, Number value, Field.Store store, boolean index) {
        Field numericField;
        // A null value throws NullPointerException here. The boxed types are final and Number is
        // abstract, so each branch matches only that exact class. Short, BigDecimal and other
        // Number types are rejected.
        Class<? extends Number> numericClass = value.getClass();
        if (numericClass.isAssignableFrom(Long.class)) {
            numericField = new LongField(fieldName, (Long)value, numericType(LongField.TYPE_STORED, store, index));
        } else if (numericClass.isAssignableFrom(Integer.class)) {
            numericField = new IntField(fieldName, (Integer)value, numericType(IntField.TYPE_STORED, store, index));
        } else if (numericClass.isAssignableFrom(Double.class)) {
            numericField = new DoubleField(fieldName, (Double)value, numericType(DoubleField.TYPE_STORED, store, index));
        } else if (numericClass.isAssignableFrom(Float.class)) {
            numericField = new FloatField(fieldName, (Float)value, numericType(FloatField.TYPE_STORED, store, index));
        } else {
            throw new IllegalArgumentException("Numeric values of type " +
                    numericClass + " are not supported. fieldName=" + fieldName + ", value=" + value);
        }
        return numericField;
    }

    private static FieldType numericType(FieldType base, Field.Store store, boolean index) {
        FieldType type = new FieldType(base);
        type.setStored(store == Field.Store.YES);
        type.setIndexed(index);
        type.freeze();
        return type;
    }

    /**
     * Builds multiple String fields.
     * @param fieldName The name of the field in the document. The name is used to search for the field.
     * @param values Values of the field. If values is null or doesn't contain anything, it will add
     *               nullValueToken as a field to the document.
     * @param nullValueToken The value to be used when string values is empty or null. Must not be null.
     * @param store Whether the field's value is stored.
     * @param index Whether the field is indexed for search.
     * @return The Fields.
     */
    public static List<Field> buildMultiValuedField(String fieldName, Collection<String> values, String nullValueToken,
                                                         Field.Store store, Field.Index index) {

        // This is checked first, so a null token fails even when values are present.
        Preconditions.checkNotNull(nullValueToken);

        List<Field> fields = Lists.newArrayList();

        // Null or empty input still yields one field holding the placeholder, so documents without
        // values stay searchable by that term.
        if (Collections3.isNullOrEmpty(values)) {
            fields.add(new Field(fieldName, nullValueToken, store, index));
            return fields;
        }

        // This runs before any field is built, so a null entry produces no partial list. Duplicate
        // values are kept, one field each.
        if (Iterables.contains(values, null)) {
            throw new IllegalArgumentException("List of values contains a null: " + values);
        }

        for (String value : values) {
            fields.add(new Field(fieldName, value, store, index));
        }
        return fields;
    }
    /**
     * The string, numeric and binary values are compared along with class, name
     * and flags. Equivalence handles nulls itself
     * before calling doEquivalent.
     */
    private static final Equivalence<IndexableField> equalDataCheckForIndexableField = new Equivalence<IndexableField>() {
        @Override
        protected boolean doEquivalent(IndexableField lhs, IndexableField rhs) {
            return Objects.equal(lhs.getClass(), rhs.getClass()) && Objects.equal(lhs.name(), rhs.name())
                    && Objects.equal(lhs.stringValue(), rhs.stringValue())
                    && Objects.equal(lhs.numericValue(), rhs.numericValue())
                    && lhs.boost() == rhs.boost()
                    && lhs.fieldType().stored() == rhs.fieldType().stored()
                    && lhs.fieldType().storeTermVectorOffsets() == rhs.fieldType().storeTermVectorOffsets()
                    && lhs.fieldType().storeTermVectorPositions() == rhs.fieldType().storeTermVectorPositions()
                    && lhs.fieldType().indexed() == rhs.fieldType().indexed()
                    && lhs.fieldType().tokenized() == rhs.fieldType().tokenized()
                    && lhs.fieldType().omitNorms() == rhs.fieldType().omitNorms()
                    && lhs.fieldType().storeTermVectors() == rhs.fieldType().storeTermVectors()
                    && Objects.equal(lhs.binaryValue(), rhs.binaryValue());
        }

        @Override
        protected int doHash(IndexableField t) {
            // The hash uses the same members as doEquivalent, except the class. 1231 and 1237 are
            // the values Boolean.hashCode gives for true and false.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((t.name() == null) ? 0 : t.name().hashCode());
            result = prime * result + ((t.stringValue() == null) ? 0 : t.stringValue().hashCode());
            result = prime * result + ((t.numericValue() == null) ? 0 : t.numericValue().hashCode());
            result = prime * result + Float.floatToIntBits(t.boost());
            result = prime * result + (t.fieldType().stored() ? 1231 : 1237);
            result = prime * result + (t.fieldType().storeTermVectorOffsets() ? 1231 : 1237);
            result = prime * result + (t.fieldType().storeTermVectorPositions() ? 1231 : 1237);
            result = prime * result + (t.fieldType().indexed() ? 1231 : 1237);
            result = prime * result + (t.fieldType().tokenized() ? 1231 : 1237);
            result = prime * result + (t.fieldType().omitNorms() ? 1231 : 1237);
            result = prime * result + (t.fieldType().storeTermVectors() ? 1231 : 1237);
            result = prime * result + ((t.binaryValue() == null) ? 0 : t.binaryValue().hashCode());
            return result;
        }
    };

    /**
     * Returns an equivalence relation that compares the data between two IndexableField values.
     */
    public static Equivalence<IndexableField> equalDataCheckForIndexableField() {
        return equalDataCheckForIndexableField;
    }
}
