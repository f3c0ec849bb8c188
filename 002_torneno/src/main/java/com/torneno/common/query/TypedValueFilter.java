/*
 * Defines a query filter whose right-hand side is a TypedValue. The class is mapped for XML and
 * also marked as a JPA entity on table "filter". A filter is built either with a literal value or
 * with a value expression string, and both constructors hand off to Filter. The value is kept in
 * this class's own field and reached through the getter and setter overrides.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.common.Preview;
import com.torneno.suiteapi.type.Hidden;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.GwtCompatible;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@Hidden
@Preview
@Entity
@Table(name="filter")
@XmlRootElement(name="queryFilter", namespace="http://www.appian.com/ae/types/2009")
@XmlType(name="QueryFilter", namespace="http://www.appian.com/ae/types/2009", propOrder={
    "field", "operator", "valueExpression", "value"
})
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso(TypedValue.class)
@GwtCompatible
public final class TypedValueFilter extends Filter<TypedValue> {

    // Read by getValue and written by setValue.
    private TypedValue value;

    // Needed for Hibernate
    private TypedValueFilter() {
        super();
    }

    // Builds a filter from a literal value.
    protected TypedValueFilter(String field, FilterOperator operator, TypedValue value) {
        super(field, operator, value);
    }

    // Builds a filter from a value expression string instead of a literal value.
    protected TypedValueFilter(String field, FilterOperator operator, String valueExpression) {
        super(field, operator, valueExpression);
    }

    // @Transient leaves the value out of the JPA mapping, while @XmlElement still writes it to
    // XML.
    @Override
    @Transient
    @XmlElement(namespace="http://www.appian.com/ae/types/2009")
    public TypedValue getValue() {
        return value;
    }

    @Override
    protected void setValue(TypedValue value) {
        this.value = value;
    }
}
