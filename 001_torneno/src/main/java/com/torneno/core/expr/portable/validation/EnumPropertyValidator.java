/*
 * Validates one string property of a component record against a set of enum constants. A null
 * property is filled with a default constant's text. A non-null value that matches no constant's
 * toString is passed to the subclass's fail. Subclasses supply the property name, the allowed
 * constants and the failure handling.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

abstract class EnumPropertyValidator<E extends Enum<E>> {
    /**
     * Returns the result of record.set when a default was written, and otherwise the record it was
     * given.
     */
    final Record validate(Record record, E valueToSetIfNull) {
        Value value = record.getValue(propertyName());
        if (value.isNull()) {
            return setDefaultIfNull(record, valueToSetIfNull);
        }
        validatePresent(record, value);
        return record;
    }

    private Record setDefaultIfNull(Record record, E defaultValue) {
        // The default is stored as a STRING value through the default session, matching the String
        // cast that validatePresent applies on later reads.
        return record.set(DefaultSession.getDefaultSession(), propertyName(), Type.STRING.valueOf(toString(defaultValue)));
    }

    private String toString(E defaultValue) {
        // A null default writes an empty string rather than null, so a later check finds the
        // property non-null.
        return null == defaultValue ? "" : defaultValue.toString();
    }

    private void validatePresent(Record record, Value value) {
        // The match uses equals on the stored text, so it is case-sensitive: for example, a
        // lower-case spelling of a constant whose toString is upper case is rejected.
        String string = (String) value.getValue();
        if (!isValid(string)) {
            fail(record, string);
        }
    }

    /**
     * This is a linear scan over possibleValues; an empty array makes every value invalid.
     */
    private boolean isValid(String value) {
        boolean valid = false;
        for (E possible : possibleValues()) {
            if (value.equals(possible.toString())) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    abstract E[] possibleValues();

    /**
     * If an implementation returns without throwing, validate goes on to return the record
     * unchanged.
     */
    abstract void fail(Record record, String value);

    /**
     * Gives subclasses the component's datatype name, for example "DropdownField", to use when
     * reporting which component failed.
     */
    final static String componentName(Record has) {
        return has.getType().getDatatype().getName();
    }

    abstract String propertyName();

    @Override
    public final String toString() {
        return propertyName();
    }
}
