/*
 * Represents an AND/OR node whose conditions can be filters, searches or nested expressions,
 * forming a tree of criteria bound to XML. getConditions chooses the XML element name for each
 * condition by its runtime class, and the constructors pass the operator and conditions on to
 * LogicalExpression.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.common.Preview;
import com.torneno.suiteapi.type.Hidden;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.GwtCompatible;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@Hidden
@Preview
@XmlRootElement(name = "logicalExpression", namespace="http://www.appian.com/ae/types/2009")
@XmlType(name = "LogicalExpression", namespace="http://www.appian.com/ae/types/2009", propOrder = {
    "operator",
    "conditions"
})
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({
    // Registers the filter class with the XML context, so filter conditions bind as
    // TypedValueFilter.
    TypedValueFilter.class
})
@GwtCompatible
public final class TypedValueLogicalExpression extends LogicalExpression<TypedValue> {

    // Read by getConditions and written by setConditions.
    private List<Criteria> conditions;

    private TypedValueLogicalExpression() {
        super();
    }

    protected TypedValueLogicalExpression(LogicalOperator operator, List<? extends Criteria> conditions) {
        // The raw List cast lets a list of any Criteria subtype, such as the
        // List<Filter<TypedValue>> passed by getFiltersAsCriteria, go to the superclass
        // constructor.
        super(operator, (List) conditions);
    }

    // Varargs form for building an expression from conditions listed inline.
    protected TypedValueLogicalExpression(LogicalOperator operator, Criteria... conditions) {
        super(operator, conditions);
    }

    @Override
    @XmlElements({
        // The element name is chosen by the condition's runtime class: logicalExpression for a
        // nested expression, filter for TypedValueFilter and search for Search.
        @XmlElement(name="logicalExpression", namespace="http://www.appian.com/ae/types/2009", type=TypedValueLogicalExpression.class, required=true),
        @XmlElement(name="filter", namespace="http://www.appian.com/ae/types/2009", type=TypedValueFilter.class, required=true),
        @XmlElement(name="search", namespace="http://www.appian.com/ae/types/2009", type=Search.class, required=true)
    })
    public List<Criteria> getConditions() {
        return conditions;
    }

    protected void setConditions(List<Criteria> conditions) {
        this.conditions = conditions;
    }

}
