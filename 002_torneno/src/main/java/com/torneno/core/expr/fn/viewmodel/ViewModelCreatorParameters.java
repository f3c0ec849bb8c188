/*
 * Carries the inputs a view model creator works from: root, current and parent parse models, the
 * node path, the selected path, a read-only flag, and a dictionary of optional parameters keyed by
 * OptionalParameter. Instances come from either constructor or the Builder.
 * ViewModelCreator.filterOptionalParameters narrows the dictionary to the keys a creator accepts
 * by calling cloneAndFilterOptionalParams. isSelected compares the node path with the selected
 * path.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.presentation.VariableCollection;

import java.util.List;

public class ViewModelCreatorParameters {
    private Value<? extends FieldAddressable> rootParseModel;
    private Value<? extends FieldAddressable> currentParseModel;
    private Value<? extends FieldAddressable> parentParseModel;
    private Value<Variant[]> path;
    private Value<Variant[]> selectedPath;
    private Value<Integer> readOnly;
    /**
     * May be Java null. hasOptionalParam and cloneAndFilterOptionalParams check for that, but
     * getOptionalParam reads it directly, so callers must call it only when the field is set.
     */
    private Value<Dictionary> optionalParams;

    /**
     * Each constant names the dictionary key under which its entry is stored in optionalParams.
     */
    public enum OptionalParameter {
        SUGGESTIONS("suggestions"),
        VARIABLES("variables");

        private String key;

        OptionalParameter(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public ViewModelCreatorParameters(
            Value<? extends FieldAddressable> rootParseModel,
            Value<? extends FieldAddressable> currentParseModel,
            Value<? extends FieldAddressable> parentParseModel,
            Value<Variant[]> path,
            Value<Variant[]> selectedPath,
            Value<Integer> readOnly,
            Value<Dictionary> optionalParams) {
        this.rootParseModel = rootParseModel;
        this.currentParseModel = currentParseModel;
        this.parentParseModel = parentParseModel;
        this.path = path;
        this.selectedPath = selectedPath;
        this.readOnly = readOnly;
        this.optionalParams = optionalParams;
    }

    public ViewModelCreatorParameters(
            Value<? extends FieldAddressable> rootParseModel,
            Value<? extends FieldAddressable> currentParseModel,
            Value<Variant[]> path,
            Value<Variant[]> selectedPath,
            Value<Integer> readOnly,
            Value<Dictionary> optionalParams) {
        // The parent becomes a null dictionary Value rather than Java null, unlike a Builder left
        // without a parent, which passes Java null.
        this(rootParseModel, currentParseModel, Type.DICTIONARY.nullValue(), path, selectedPath, readOnly, optionalParams);
    }

    public Value<? extends FieldAddressable> getRootParseModel() {
        return rootParseModel;
    }

    public Value<? extends FieldAddressable> getCurrentParseModel() {
        return currentParseModel;
    }

    public boolean isCurrentParseModelNull() {
        // True both for a missing Value object and for a Value that holds null.
        return null == currentParseModel || currentParseModel.isNull();
    }

    public Value<? extends FieldAddressable> getParentParseModel() { return parentParseModel; }

    public Value<Variant[]> getPath() {
        return path;
    }

    public Value<Integer> getReadOnly() {
        return readOnly;
    }

    public Value<Dictionary> getOptionalParams() {
        return optionalParams;
    }

    public Value<Variant[]> getSelectedPath() {
        return selectedPath;
    }

    public boolean hasOptionalParam(OptionalParameter param) {
        if (optionalParams == null) {
            return false;
        }
        // An entry whose value is null counts as absent, the same as having no optional parameters
        // at all.
        return !Value.isNull(getOptionalParam(param));
    }

    public Value<?> getOptionalParam(OptionalParameter param) {
        return optionalParams.getValue().getValue(param.getKey());
    }

    public Value<Dictionary> getVariables() {
        if (hasOptionalParam(OptionalParameter.VARIABLES)) {
            // Unchecked cast: the "variables" entry is assumed to hold a dictionary. When it is
            // absent, a null dictionary Value is returned rather than Java null.
            return (Value<Dictionary>) getOptionalParam(OptionalParameter.VARIABLES);
        }
        return Type.DICTIONARY.nullValue();
    }

    public VariableCollection[] getVariableCollections() {
        if (hasOptionalParam(OptionalParameter.VARIABLES)) {
            return VariableCollection.generateVariableCollections(getOptionalParam(OptionalParameter.VARIABLES));
        }
        // Absent variables give an empty array, not null, so callers can iterate without a check.
        return new VariableCollection[0];
    }

    /**
     * Keeps every other field by reference and copies only the allowed keys present in the source.
     * A null list or a null optionalParams yields an empty dictionary, and a repeated entry just
     * rewrites the same key.
     */
    public ViewModelCreatorParameters cloneAndFilterOptionalParams(List<OptionalParameter> allowedParameters) {
        FluentDictionary filtered = new FluentDictionary();
        Dictionary params = optionalParams == null ? null : getOptionalParams().getValue();

        if (allowedParameters != null && params != null) {
            // Keys are copied in the order of the allowed list, and allowed keys missing from the
            // source are left out rather than stored as null. For example, with allowed
            // [SUGGESTIONS, VARIABLES] and only "variables" in the source, the result holds just
            // "variables".
            for (OptionalParameter parameter : allowedParameters) {
                String key = parameter.getKey();

                if (params.containsKey(key)) {
                    filtered.put(key, params.getValue(key));
                }
            }
        }

        // The result gets a new dictionary Value, so the source's optional parameters are left as
        // they were.
        return new ViewModelCreatorParameters(getRootParseModel(), getCurrentParseModel(), getParentParseModel(), getPath(), selectedPath, getReadOnly(), filtered.toValue());
    }

    public boolean isSelected() {
        // With a Java-null path a node is never selected, even when selectedPath is also null.
        if (path == null) {
            return false;
        }
        return path.equals(selectedPath);
    }

    /**
     * Fields start as Java null. Unlike the six-argument constructor, nothing is defaulted, so
     * unset fields reach the built object as null.
     */
    public static final class Builder {
        private Value<? extends FieldAddressable> rootParseModel;
        private Value<? extends FieldAddressable> currentParseModel;
        private Value<? extends FieldAddressable> parentParseModel;
        private Value<Variant[]> path;
        private Value<Variant[]> selectedPath;
        private Value<Integer> readOnly;
        private Value<Dictionary> optionalParams;

        /**
         * Copies every field reference from existing, so later setters replace only the fields
         * they name.
         */
        public static Builder fromExisting(ViewModelCreatorParameters existing){
            return new Builder()
                    .setRootParseModel(existing.getRootParseModel())
                    .setCurrentParseModel(existing.getCurrentParseModel())
                    .setParentParseModel(existing.getParentParseModel())
                    .setPath(existing.getPath())
                    .setSelectedPath(existing.getSelectedPath())
                    .setReadOnly(existing.getReadOnly())
                    .setOptionalParams(existing.getOptionalParams());
        }

        private Builder() {
        }

        public Builder setRootParseModel(Value<? extends FieldAddressable> parseModel){
            this.rootParseModel = parseModel;
            return this;
        }

        public Builder setCurrentParseModel(Value<? extends FieldAddressable> parseModel){
            this.currentParseModel = parseModel;
            return this;
        }

        public Builder setParentParseModel(Value<? extends FieldAddressable> parseModel){
            this.parentParseModel = parseModel;
            return this;
        }

        public Builder setPath(Value<Variant[]> path){
            this.path = path;
            return this;
        }

        public Builder setSelectedPath(Value<Variant[]> selectedPath) {
            this.selectedPath = selectedPath;
            return this;
        }

        public Builder setReadOnly(Value<Integer> readOnly){
            this.readOnly = readOnly;
            return this;
        }

        public Builder setOptionalParams(Value<Dictionary> optionalParams) {
            this.optionalParams = optionalParams;
            return this;
        }

        public ViewModelCreatorParameters build() {
            return new ViewModelCreatorParameters(rootParseModel, currentParseModel, parentParseModel, path, selectedPath, readOnly, optionalParams);
        }
    }
}
