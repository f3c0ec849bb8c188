/*
 * Turns a BaseParseModel into a platform Value. An ImmutableParseModel is wrapped directly; any
 * other model becomes a field-addressable record of the target type, keyed by the BaseParseModel
 * field-name constants. Subclasses supply the instance, the target type, the per-child conversion
 * and the type-specific field values. This class builds the shared fields from the instance's
 * getters and recurses into children through toValue(BaseParseModel). createRecordConverter
 * returns the concrete subclass used for records.
 */
package com.torneno.core.data.parsemodel;

import com.torneno.core.Constants;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ImmutableParseModelConstants;
import com.torneno.core.util.FluentFieldAddressable;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.core.util.FluentValueList;
import com.torneno.type.AppianTypeLong;

public abstract class ParseModelConverter {

    /**
     * Binds a new converter to the given model; the returned ParseModelToValueCdtConverter
     * supplies the abstract parts.
     */
    public static ParseModelConverter createRecordConverter(BaseParseModel<?> instance) {
        return new ParseModelToValueCdtConverter(instance);
    }

    protected abstract Type getTargetConversionType();

    protected abstract BaseParseModel<?> getInstance();

    protected abstract Value<FieldAddressable> toValue(BaseParseModel<?> instance);

    public abstract Value<?> getUnlimitedTypeValue();

    protected abstract Value<?> emptyChildrenList();

    public abstract Value<?> getTypeValue();

    public abstract Value<?> getTokensValue();

    public abstract Value<?> getSubtypeValue();

    public abstract Value<?> getElementTypeValue();

    public abstract Value<?> getDetailsValue();


    public <F extends FieldAddressable> Value<F> toValue() {
        // An ImmutableParseModel is wrapped as it is, through the type registered under its
        // qualified name, so none of the field getters below run for it.
        if (getInstance() instanceof ImmutableParseModel) {
            Type<ImmutableParseModel> immutableParseModelType = Type.getType(ImmutableParseModelConstants.QNAME);
            return (Value<F>) (Value) immutableParseModelType.valueOf((ImmutableParseModel) getInstance());
        }

        // Each field is put under its BaseParseModel key. getChildrenValue recurses, so converting
        // a root converts the whole tree.
        return (Value<F>)
                FluentFieldAddressable.FACTORY.create(getTargetConversionType())
                    .put(BaseParseModel.NAME, getNameValue())
                    .put(BaseParseModel.TYPE, getTypeValue())
                    .put(BaseParseModel.SUBTYPE, getSubtypeValue())
                    .put(BaseParseModel.UNLIMITED_TYPE, getUnlimitedTypeValue())
                    .put(BaseParseModel.IS_UNLIMITED_PARAM, getIsUnlimitedParamValue())
                    .put(BaseParseModel.ELEMENT_TYPE, getElementTypeValue())
                    .put(BaseParseModel.ELEMENT_NAME, getElementNameValue())
                    .put(BaseParseModel.VALUE, getValueValue())
                    .put(BaseParseModel.PATH, getPathValue())
                    .put(BaseParseModel.IS_GENERATED, getIsGeneratedValue())
                    .put(BaseParseModel.DOMAIN, getDomainValue())
                    .put(BaseParseModel.CHILDREN, getChildrenValue())
                    .put(BaseParseModel.TOKENS, getTokensValue())
                    .put(BaseParseModel.DETAILS, getDetailsValue())
                    .put(BaseParseModel.DOCUMENTED_TYPE, getDocumentedTypeValue())
                .toValue();

    }

    public Value<?> getChildrenValue() {
        BaseParseModel<?> instance = getInstance();
        // Index access is checked first, so a model that reports both forms is emitted as a list;
        // a model that reports neither gets emptyChildrenList.
        if (instance.childrenAccessibleByIndex()) {
            return getChildrenList();
        } else if (instance.childrenAccessibleByKey()) {
            return getChildrenMap();
        } else {
            return emptyChildrenList();
        }
    }

    public Value<?> getDomainValue() {
        BaseParseModel<?> instance = getInstance();
        Domain domain = instance.getDomain();
        // A missing domain and Domain.DEFAULT both become a null string, so the two cannot be told
        // apart after conversion.
        if (domain == null || domain == Domain.DEFAULT) {
            return Type.STRING.nullValue();
        } else {
            return Type.STRING.valueOf(domain.getDomainName());
        }
    }

    public Value<Integer> elementIndexValue() {
        Integer elementIndex = getInstance().getElementIndex();
        // Zero is treated like null, which matches isIndexedElement, since that method counts only
        // indexes above 0.
        if (elementIndex == null || elementIndex == 0) {
            return Type.INTEGER.nullValue();
        }
        return Type.INTEGER.valueOf(elementIndex);
    }

    public Value<?> getIsUnlimitedParamValue() {
        return getBooleanValue(getInstance().isUnlimitedParam());
    }

    public Value<?> getIsGeneratedValue() {
        return getBooleanValue(getInstance().isGenerated());
    }

    public Value<?> getPathValue() {
        FluentValueList path = new FluentValueList();
        // Each path step becomes a String or an Integer value, and the list is typed as a variant
        // list so both kinds can mix; for example ["items", 2] gives one text entry and one
        // integer entry. A null step, or a step of any other kind, throws IllegalStateException.
        for (Object key : getInstance().getPath()) {
            if (key == null) {
                throw new IllegalStateException("A dictionary key cannot be null.");
            } else if (key instanceof String) {
                path.add(Type.STRING.valueOf(key.toString()));
            } else if (key instanceof Number) {
                path.add(Type.INTEGER.valueOf((Integer) key));
            } else {
                throw new IllegalStateException("A dictionary key cannot be of type " + key.getClass() + "("
                        + key.toString() + ")");
            }
        }
        return path.toValue(AppianTypeLong.VARIANT.longValue());
    }

    public Value<String> getNameValue() {
        return toStringValue(getInstance().getName());
    }


    public Value<?> getDocumentedTypeValue() {
         if (getInstance().getDocumentedType() == null) {
             return Type.TYPE.nullValue();
         } else {
            return Type.TYPE.valueOf(getInstance().getDocumentedType());
         }
    }

    public Value<?> getElementNameValue() {
        BaseParseModel<?> instance = getInstance();
        // For an indexed element, the element-name field carries the integer index instead of a
        // name, so elementIndex 3 yields the integer 3; otherwise it carries the name string, or a
        // null string.
        if (instance.isIndexedElement()) {
            return elementIndexValue();
        } else {
            return toStringValue(instance.getElementName());
        }
    }

    public Value<String> getValueValue() {
        return toStringValue(getInstance().getValue());
    }

    public Value<?> getChildrenList() {
        // Children are converted in order into a list typed by the target conversion type's id.
        // The combiner just returns the first list and is only needed for parallel streams.
        return getInstance().getChildren().stream()
                .map(this::toValue)
                .reduce(FluentValueList.create(),
                        (list, child) -> list.add(child),
                        (list, ignore) -> list)
                .toValue(getTargetConversionType().getTypeId().longValue());
    }

    public Value<?> getChildrenMap() {
        // Builds a dictionary from getChildren(), not getChildrenMap(), keyed by each child's
        // element name; a child without a name fails the whole conversion.
        return getInstance().getChildren().stream()
                .reduce(FluentImmutableDictionary.create(),
                        (dictionary, child) -> {
                            String key = child.getElementName();
                            if (key == null || key.isEmpty()) {
                                throw new IllegalStateException("All keyworded children must have an element name.");
                            }
                            return dictionary.put(key, toValue(child));
                        },
                        (dictionary, ignore) -> dictionary)
                .toValue();
    }

    /**
     * A null Long gives a null integer; larger values are narrowed by Long.intValue, which keeps
     * only the low 32 bits.
     */
    protected static Value<Integer> toIntegerValue(Long storage) {
        if (storage == null) {
            return Type.INTEGER.nullValue();
        }
        return Type.INTEGER.valueOf(storage.intValue());
    }

    protected static Value<String> toStringValue(String storage) {
        if (storage == null) {
            return Type.STRING.nullValue();
        }
        return Type.STRING.valueOf(storage);
    }

    /**
     * A null Boolean converts to false rather than to a null value.
     */
    protected static Value<?> getBooleanValue(Boolean value) {
        if (value == null) {
            return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
        }
        return Type.BOOLEAN.valueOf(value ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    }
}
