/*
 * Represents one selectable facet option whose filters hold TypedValue values, mapped to XML
 * through the annotated getFilters. getFiltersAsCriteria turns the filter list into a single
 * Criteria, so callers can apply the option as one condition.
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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@Hidden
@Preview
@XmlRootElement(name="facetOption", namespace="http://www.appian.com/ae/types/2009")
@XmlType(name="FacetOption", namespace="http://www.appian.com/ae/types/2009", propOrder={
    "id", "name", "filters", "isApplied","dataCount"
})
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({
    // Registers the filter class with the XML context, which binds each filter element as
    // TypedValueFilter.
    TypedValueFilter.class
})
@GwtCompatible
public final class TypedValueFacetOption extends FacetOption<TypedValue> {

    private List<Filter<TypedValue>> filters;

    private TypedValueFacetOption() {
        super();
    }

    public TypedValueFacetOption(String id, String name, List<Filter<TypedValue>> filters) {
        super(id, name, filters);
    }

    public TypedValueFacetOption(String id, String name, List<Filter<TypedValue>> filters, boolean isApplied, int dataCount) {
        super(id, name, filters, isApplied, dataCount);
    }

    // Each list entry is written as a "filter" element and read back as TypedValueFilter.
    @XmlElement(name="filter", namespace="http://www.appian.com/ae/types/2009", type=TypedValueFilter.class)
    public List<Filter<TypedValue>> getFilters() {
        return filters;
    }

    protected void setFilters(List<Filter<TypedValue>> filters) {
        this.filters = filters;
    }

    // Returns null when there are no filters, the filter itself when there is one, and an AND of
    // all of them otherwise. For example, three filters become one AND expression with three
    // conditions.
    public Criteria getFiltersAsCriteria(){
        if(getFilters() != null && !getFilters().isEmpty()){
            if(getFilters().size() == 1){
                return getFilters().get(0);
            } else {
                return new TypedValueLogicalExpression(LogicalOperator.AND, getFilters());
            }
        } else {
            return null;
        }
    }
}
