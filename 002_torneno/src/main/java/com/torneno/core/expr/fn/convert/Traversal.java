/*
 * Provides the shared machinery for script functions that walk a nested value (lists and
 * field-addressable records) and act on selected nodes. eval pushes a synthetic "traversal" frame
 * onto the evaluation context, hands the walk to a subclass's eval0, and passes the outcome
 * through processResult. A FoundUiComponentError raised during the walk short-circuits to the
 * matched component. Node selection is expressed as filters: getFilter turns a script argument
 * into an Evaluable, and checkFilter calls it with the node and the node's numeric form code.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Select;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Traversal extends Function {
    private static final Logger LOG = Logger.getLogger(Traversal.class);

    private static final Id TRAVERSAL = new Id("traversal");

    /**
     * Form codes are distinct powers of two, but extractFilter matches them with exact equality,
     * so a combined code such as 3 (primitive plus list) is rejected rather than read as either
     * form.
     */
    private static final int FORM_PRIMITIVE_INT = 1;
    private static final int FORM_LIST_INT = 2;
    private static final int FORM_RECORD_INT = 4;
    private static final int FORM_DICTIONARY_INT = 8;
    private static final int FORM_RECORD_UI_INT = 16;
    private static final int FORM_ID_REFERENCE_INT = 32;

    /**
     * Boxed copies for the built-in filters, which compare them with equals against the Integer
     * read from a Value.
     */
    protected static final Integer FORM_PRIMITIVE = Integer.valueOf(FORM_PRIMITIVE_INT);
    protected static final Integer FORM_LIST = Integer.valueOf(FORM_LIST_INT);
    protected static final Integer FORM_RECORD = Integer.valueOf(FORM_RECORD_INT);
    protected static final Integer FORM_DICTIONARY = Integer.valueOf(FORM_DICTIONARY_INT);
    protected static final Integer FORM_RECORD_UI = Integer.valueOf(FORM_RECORD_UI_INT);
    public static final Integer FORM_ID_REFERENCE = Integer.valueOf(FORM_ID_REFERENCE_INT);

    /**
     * Key path that isIsolatedUi selects from a UI value, applied in order to reach the isolatedUi
     * flag beneath the component's dynamic attributes.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "MS_MUTABLE_ARRAY",
        justification = "Used in internal classes only")
    public static final Value[] ISOLATED_UI_DYNAMIC_ATTRIBUTE = {
        Type.STRING.valueOf("@attributes"),
        Type.STRING.valueOf("@anyAttribute"),
        Type.STRING.valueOf("isolatedUi") };

    /**
     * When false, isIsolatedUi answers false for every value, so traversals descend into all UI
     * components.
     */
    private final boolean skipIsolatedUis;

    protected Traversal(boolean skipIsolatedUis) {
        this.skipIsolatedUis = skipIsolatedUis;
    }

    protected boolean isIsolatedUi(Value value, AppianScriptContext context) throws ScriptException {
        // Only UI-typed values are probed; any other value, or any value when skipping is off,
        // counts as not isolated.
        if (skipIsolatedUis && value.getType().isUI()) {
            try {
                return Select.select(value, ISOLATED_UI_DYNAMIC_ATTRIBUTE, FALSE, context).booleanValue();
            }
            catch (Exception e) {
                // A failed lookup is logged and treated as not isolated, so the walk continues
                // into the component instead of aborting.
                LOG.error("Could not select dynamic attribute from UI component", e);
                return false;
            }
        }
        return false;
    }

    protected abstract void checkNumberOfParameters(Value[] parametersArray);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Popping in the finally block removes the frame on a normal return, on the early return
        // for a found component and when an exception escapes.
        context.pushSyntheticFunctionEval(TRAVERSAL);
        try {
            return processResult(eval0(evalPath, context, value));
        }
        catch (TraverseFind.FoundUiComponentError e) {
            // TraverseFind signals a match by throwing this Error from deep in its recursion.
            // Returning the carried value here bypasses processResult, which TraverseFind
            // overrides to yield a null value for the no-match case.
            return e.getUiComponent();
        }
        finally {
            context.popSyntheticFunctionEval();
        }
    }

    /**
     * @param value
     *            whatever was returned from traversal
     * @return the value unchanged.
     */
    protected Value processResult(Value value) {
        return value;
    }

    protected Evaluable resolveRuleOrFunction(AppianScriptContext context, Id applyObject) {
        Evaluable apply = DefaultEvaluable.resolve(applyObject, context);

        // An Id that resolves to nothing fails here with a NullPointerException instead of leaving
        // a null apply target for the caller.
        if (apply == null) {
            throw new NullPointerException("Could not resolve third argument as rule or function reference");
        }
        return apply;
    }

    protected abstract Value eval0(EvalPath evalPath, AppianScriptContext context, Value[] parametersArray) throws ScriptException;

    /**
     * Script booleans are Integer-backed, 1 for true and 0 for false; every built-in filter below
     * returns one of these two shared values.
     */
    protected static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(Integer.valueOf(1));
    protected static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Integer.valueOf(0));

    /**
     * Stateless filters shared across all evaluations; only FilterType and FilterTypes hold
     * per-call state, and extractFilter creates those fresh.
     */
    protected static final FilterPrimitive FILTER_PRIMITIVE = new FilterPrimitive();
    protected static final FilterList FILTER_LIST = new FilterList();
    protected static final FilterRecord FILTER_RECORD = new FilterRecord();
    protected static final FilterDictionary FILTER_DICTIONARY = new FilterDictionary();
    protected static final FilterRecordUI FILTER_RECORD_UI = new FilterRecordUI();
    protected static final FilterNull FILTER_NULL = new FilterNull();
    protected static final FilterIdReference FILTER_ID_REFERENCE = new FilterIdReference();

    protected Evaluable getFilter(Value[] parametersArray, int filterIndex, AppianScriptContext context) {
        Object filterObject = null;
        // An absent optional argument leaves filterObject null, which extractFilter turns into a
        // null filter; checkFilter then answers its ifNull default.
        if (parametersArray.length > filterIndex) {
            filterObject = parametersArray[filterIndex].getValue();
        }

        return extractFilter(parametersArray, filterIndex, context, filterObject);
    }

    protected Evaluable extractFilter(Value[] parametersArray, int filterIndex, AppianScriptContext context, Object filterObject) {
        Evaluable filter = null;

        // Dispatches on the argument's runtime class. An Id is resolved to a rule or function, an
        // Integer must be a form code, and a Type or Type array selects by type. An Evaluable is
        // used directly, and anything else yields null.
        if (filterObject instanceof Id) {
            filter = DefaultEvaluable.resolve((Id) filterObject, context);

            if (filter == null) {
                throw new NullPointerException("Could not resolve second argument as rule or function reference");
            }
        }
        else if (filterObject instanceof Integer) {
            Integer filterInteger = (Integer) filterObject;
            switch (filterInteger) {
                case FORM_PRIMITIVE_INT:
                    filter = FILTER_PRIMITIVE;
                    break;
                case FORM_LIST_INT:
                    filter = FILTER_LIST;
                    break;
                case FORM_RECORD_INT:
                    filter = FILTER_RECORD;
                    break;
                case FORM_DICTIONARY_INT:
                    filter = FILTER_DICTIONARY;
                    break;
                case FORM_RECORD_UI_INT:
                    filter = FILTER_RECORD_UI;
                    break;
                case FORM_ID_REFERENCE_INT:
                    filter = FILTER_ID_REFERENCE;
                    break;
                // Any other integer, for example 0 or 3, is rejected with the offending argument
                // in the message.
                default:
                    throw new IllegalArgumentException("Cannot filter against " + parametersArray[filterIndex]);
            }
        }
        else if (filterObject instanceof Type) {
            // Record, dictionary, list, null and id-reference types map to the shared form
            // filters. So Type.RECORD passes any node whose foundation is record, not only nodes
            // of exactly that type.
            if (Type.RECORD.equals(filterObject)) {
                filter = FILTER_RECORD;
            }
            else if (Type.DICTIONARY.equals(filterObject)) {
                filter = FILTER_DICTIONARY;
            }
            else if (Type.LIST.equals(filterObject)) {
                filter = FILTER_LIST;
            }
            else if (Type.NULL.equals(filterObject)) {
                filter = FILTER_NULL;
            }
            else if (Type.ID_REFERENCE.equals(filterObject)) {
                filter = FILTER_ID_REFERENCE;
            }
            else {
                // Any other type passes only nodes whose own type equals it exactly, not other
                // types that share its foundation.
                filter = new FilterType((Type) filterObject);
            }
        }
        else if (filterObject instanceof Type[]) {
            // A type array passes a node whose exact type is any of the listed types; duplicates
            // collapse in the set.
            filter = new FilterTypes((Type[]) filterObject);
        }
        else if (filterObject instanceof Evaluable) {
            filter = (Evaluable) filterObject;
        }

        return filter;
    }

    /**
     * Keeps the caller's filterTypeValue when filterType is given. Otherwise it derives the form
     * code from the element's type and wraps it as an integer Value.
     */
    Value getFilterTypeValue(Integer filterType, Value filterTypeValue, Value unwrappedFieldElement) {
        Integer useFilterType = filterType;
        Value useFilterTypeValue = filterTypeValue;

        if (useFilterType == null) {
            useFilterType = getFilterType(unwrappedFieldElement.getType());
            useFilterTypeValue = Type.INTEGER.valueOf(useFilterType);
        }
        return useFilterTypeValue;
    }

    /**
     * Classifies a type by its foundation. Union and variant return null because they name no
     * single form. Every foundation not listed falls back to FORM_PRIMITIVE, so a string or number
     * type gets code 1.
     */
    protected Integer getFilterType(Type type) {
        Type foundation = type.getFoundation();

        if (Type.RECORD.equals(foundation)) {
            return FORM_RECORD;
        }
        else if (Type.DICTIONARY.equals(foundation)) {
            return FORM_DICTIONARY;
        }
        else if (Type.LIST.equals(foundation)) {
            return FORM_LIST;
        }
        else if (Type.UNION.equals(foundation) || Type.VARIANT.equals(foundation)) {
            return null;
        }
        else if (Type.ID_REFERENCE.equals(foundation)) {
            return FORM_ID_REFERENCE;
        }
        else {
            return FORM_PRIMITIVE;
        }
    }

    /**
     * Filters are called with two arguments: the unwrapped node and its form code from
     * getFilterType. A null filter answers ifNull; the subclasses pass true for include filters,
     * so every node is visited, and false for exclude filters, so nothing is excluded.
     */
    protected boolean checkFilter(Evaluable filter, boolean ifNull, EvalPath evalPath, Value unwrappedField, AppianScriptContext context)
            throws ScriptException {
        if (filter != null) {
            Value<Integer> integerFilterValue = Type.INTEGER.valueOf(getFilterType(unwrappedField.getType()));

            return filter.eval(evalPath, null, new Value[] { unwrappedField, integerFilterValue }, context).booleanValue();
        }
        else {
            return ifNull;
        }
    }

    /**
     * Form filters read only the form code in value[1] and ignore the node itself; this one passes
     * a node exactly when its foundation gave code 1.
     */
    private static class FilterPrimitive extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            Integer filterType = (Integer) value[1].getValue();

            return FORM_PRIMITIVE.equals(filterType) ? TRUE : FALSE;
        }
    }

    private static class FilterList extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            Integer filterType = (Integer) value[1].getValue();

            return FORM_LIST.equals(filterType) ? TRUE : FALSE;
        }
    }

    private static class FilterRecord extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            Integer filterType = (Integer) value[1].getValue();

            return FORM_RECORD.equals(filterType) ? TRUE : FALSE;
        }
    }

    private static class FilterDictionary extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            Integer filterType = (Integer) value[1].getValue();

            return FORM_DICTIONARY.equals(filterType) ? TRUE : FALSE;
        }
    }

    /**
     * Passes only record-form nodes whose type is also a UI type, so a plain record fails, and so
     * does a UI type whose foundation is not record.
     */
    private static class FilterRecordUI extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            Integer filterType = (Integer) value[1].getValue();

            if (!FORM_RECORD.equals(filterType)) {
                return FALSE;
            }

            return value[0].getType().isUI() ? TRUE : FALSE;
        }
    }

    private static class FilterIdReference extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            Integer filterType = (Integer) value[1].getValue();

            if (!FORM_ID_REFERENCE.equals(filterType)) {
                return FALSE;
            }

            // Requires the exact ID_REFERENCE type on top of the form code; a null node entry
            // fails rather than throwing.
            if (value[0] == null || !Type.ID_REFERENCE.equals(value[0].getType())) {
                return FALSE;
            }

            return TRUE;
        }
    }

    private static class FilterType extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        private Type filterType;

        public FilterType(Type filterType) {
            this.filterType = filterType;
        }

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            // Ignores the form code in value[1] and compares the node's type alone.
            return filterType.equals(value[0].getType()) ? TRUE : FALSE;
        }
    }

    protected static class FilterTypes extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        private Set<Type> filterTypesSet;

        /**
         * Copies the array into a HashSet so each check is one membership test, however many types
         * were given.
         */
        public FilterTypes(Type[] filterTypes) {
            Set<Type> filterTypesSet = new HashSet<Type>();
            for (Type filterType : filterTypes) {
                filterTypesSet.add(filterType);
            }
            this.filterTypesSet = filterTypesSet;
        }

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            return filterTypesSet.contains(value[0].getType()) ? TRUE : FALSE;
        }
    }

    private static class FilterNull extends DefaultEvaluable {
        private static final long serialVersionUID = 1L;

        @Override
        public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
            // Passes any node whose value is null, whatever its type or form code.
            return value[0].isNull() ? TRUE : FALSE;
        }
    }
}
