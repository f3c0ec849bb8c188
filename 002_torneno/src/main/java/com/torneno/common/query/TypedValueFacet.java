/*
 * Represents a facet whose options carry TypedValue filters, mapped to and from XML with JAXB,
 * plus a fluent builder for it. XmlAccessType.NONE means only annotated members are bound, so of
 * this class's members only getOptions is mapped here. The builder gathers the fields and passes
 * them to the public constructor, which hands everything to Facet.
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
@XmlRootElement(name="facet", namespace="http://www.appian.com/ae/types/2009")
@XmlType(name="Facet", namespace="http://www.appian.com/ae/types/2009", propOrder={
    "name", "options", "isVisible", "defaultOption", "numOmittedOptions", "omittedOptionsDataCount", "isExclusiveOptions"
})
@XmlSeeAlso({
    // Makes the option class known to the XML context, so list elements can be bound as
    // TypedValueFacetOption.
    TypedValueFacetOption.class
})
@XmlAccessorType(XmlAccessType.NONE)
@GwtCompatible
public final class TypedValueFacet extends Facet<TypedValue> {

    // Read by getOptions and written by setOptions.
    private List<FacetOption<TypedValue>> options;

    // The XML binding needs a no-argument constructor, and keeping it private stops other code
    // from building an empty facet.
    private TypedValueFacet() {
        super();
    }

    public TypedValueFacet(String name, boolean isVisible, String defaultOption, List<FacetOption<TypedValue>> options, int numOmittedOptions, int omittedOptionsDataCount, boolean isExclusiveOptions) {
        super(name, isVisible, defaultOption, options, numOmittedOptions, omittedOptionsDataCount, isExclusiveOptions);
    }

    // Defaults before any setter are: visible true, both omitted counts 0, exclusive false, and
    // name, options and defaultOption null.
    public static class TypedValueFacetBuilder {

        public static TypedValueFacetBuilder builder() {
            return new TypedValueFacetBuilder();
        }

        private String name;
        private boolean isVisible = true;
        private List<FacetOption<TypedValue>> options;
        private String defaultOption;
        private int numOmittedOptions;
        private int omittedOptionsDataCount;
        private boolean isExclusiveOptions;

        public TypedValueFacetBuilder name(String name) {
            this.name = name;
            return this;
        }

        public TypedValueFacetBuilder visible(boolean isVisible) {
            this.isVisible = isVisible;
            return this;
        }

        public TypedValueFacetBuilder options(List<FacetOption<TypedValue>> options) {
            this.options = options;
            return this;
        }

        public TypedValueFacetBuilder defaultOption(String defaultOption) {
            this.defaultOption = defaultOption;
            return this;
        }

        /**
         * Sets both omitted counts to 0. Later calls overwrite earlier ones, so
         * numOmittedOptions(5).completeOptions() ends with 0.
         */
        public TypedValueFacetBuilder completeOptions() {
            numOmittedOptions = 0;
            omittedOptionsDataCount = 0;
            return this;
        }

        public TypedValueFacetBuilder incompleteOptions() {
            // Sets both omitted counts to -1, a value distinct from the 0 set by completeOptions;
            // whichever of these calls is last wins.
            omittedOptionsDataCount = -1;
            numOmittedOptions = -1;
            return this;
        }
        public TypedValueFacetBuilder numOmittedOptions(int numOmittedOptions) {
            this.numOmittedOptions = numOmittedOptions;
            return this;
        }

        public TypedValueFacetBuilder omittedOptionsDataCount(int omittedOptionsDataCount) {
            this.omittedOptionsDataCount = omittedOptionsDataCount;
            return this;
        }

        public TypedValueFacetBuilder isExclusiveOptions(boolean isExclusiveOptions) {
            this.isExclusiveOptions = isExclusiveOptions;
            return this;
        }

        /**
         * The constructor's argument order (name, isVisible, defaultOption, options, ...) differs
         * from the order of the builder's fields, so a change here must follow the constructor's
         * signature. Each call makes a new facet.
         */
        public TypedValueFacet build() {
            return new TypedValueFacet(name, isVisible, defaultOption, options, numOmittedOptions, omittedOptionsDataCount, isExclusiveOptions);
        }

    }

    // The type attribute makes JAXB read each option element as TypedValueFacetOption.
    @XmlElement(namespace="http://www.appian.com/ae/types/2009", type=TypedValueFacetOption.class)
    public List<FacetOption<TypedValue>> getOptions() {
        return options;
    }

    protected void setOptions(List<FacetOption<TypedValue>> options) {
        this.options = options;
    }

}
