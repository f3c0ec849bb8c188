/*
 * Supplies the shared machinery for script functions that walk a nested value and test each node
 * against filters. A filter argument is turned into an Evaluable by extractFilter: a rule or
 * function Id, a numeric form code, a Type, a Type array, or an Evaluable used as is. checkFilter
 * then calls that filter with the node and the node's form code. eval runs the subclass's eval0
 * and passes the result through processResult. A TraverseFind.FoundUiComponentError thrown during
 * the walk ends it early, and the component it carries becomes the result.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Traversal extends PublicFunction
{
	private final static Logger LOG = LoggerFactory.getLogger(Traversal.class);

	private final static Id TRAVERSAL = new Id("traversal");

	/**
	 * The codes are distinct powers of two, but extractFilter matches one code at a time, so a sum
	 * such as 3 falls to its default branch and throws IllegalArgumentException.
	 */
	private static final int FORM_PRIMITIVE_INT = 1;
	private static final int FORM_LIST_INT = 2;
	private static final int FORM_RECORD_INT = 4;
	private static final int FORM_DICTIONARY_INT = 8;
	private static final int FORM_RECORD_UI_INT = 16;
	private static final int FORM_ID_REFERENCE_INT = 32;

	/**
	 * Boxed forms of the codes, compared with equals against the Integer that checkFilter passes
	 * as the second filter argument.
	 */
	protected static final Integer FORM_PRIMITIVE = Integer.valueOf(FORM_PRIMITIVE_INT);
	protected static final Integer FORM_LIST = Integer.valueOf(FORM_LIST_INT);
	protected static final Integer FORM_RECORD = Integer.valueOf(FORM_RECORD_INT);
	protected static final Integer FORM_DICTIONARY = Integer.valueOf(FORM_DICTIONARY_INT);
	protected static final Integer FORM_RECORD_UI = Integer.valueOf(FORM_RECORD_UI_INT);
	public static final Integer FORM_ID_REFERENCE = Integer.valueOf(FORM_ID_REFERENCE_INT);

	/**
	 * The key path selected from a UI value to read its isolated flag. isIsolatedUi passes it to
	 * Data.select with FALSE as the default.
	 */
	private static final Value[] ISOLATED_UI_DYNAMIC_ATTRIBUTE = { Type.STRING.valueOf("@attributes"), Type.STRING.valueOf("@anyAttribute"), Type.STRING.valueOf("isolatedUi") };

   public static Value[] getIsolatedUiDynamicAttribute() {return ISOLATED_UI_DYNAMIC_ATTRIBUTE;}
	private final boolean skipIsolatedUis;

	protected Traversal(boolean skipIsolatedUis) {
	  this.skipIsolatedUis = skipIsolatedUis;
	}

	/**
	 * Returns true only when skipping is enabled, the value's type is a UI type and the selected
	 * flag is true. A missing flag yields the FALSE default, and any exception during selection is
	 * logged and treated as false, so a bad UI value is walked normally.
	 */
	protected boolean isIsolatedUi(final Value value, final AppianScriptContext context) throws ScriptException {
      if (skipIsolatedUis && value.getType().isUI()) {
        try {
          return Data.select(value, ISOLATED_UI_DYNAMIC_ATTRIBUTE, FALSE, context).booleanValue();
        } catch (Exception e) {
          LOG.error("Could not select dynamic attribute from UI component", e);
          return false;
        }
      }
      return false;
    }

	  protected abstract void checkNumberOfParameters(Value[] parametersArray);

	@Override
	public Value eval(EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException {
		try {
			final Value result = eval0(evalPath, context, value);
			return processResult(result);
		}
		catch (final TraverseFind.FoundUiComponentError e) {
			return e.getUiComponent();
		}
	}

	/**
	 * Post-processing hook applied to every normal eval0 result; the default returns it unchanged.
	 */
	protected Value processResult(Value v) {
	  return v;
	}

	/**
	 * Fails with a NullPointerException instead of returning null, so callers can use the result
	 * without checking it.
	 */
	protected Evaluable resolveRuleOrFunction(final AppianScriptContext context, final Id applyObject) {
	  final Evaluable apply = DefaultEvaluable.resolve(applyObject, context);
    if (apply == null)
      throw new NullPointerException("Could not resolve third argument as rule or function reference");
    return apply;
	}

	protected abstract Value eval0(EvalPath evalPath, final AppianScriptContext context, final Value[] parametersArray) throws ScriptException;

	/**
	 * Bundles the per-call settings that are handed down a recursive walk. The five-argument
	 * constructor leaves preEvalPath and preApplier null, so code using them must allow for that.
	 */
	protected static final class RazeParameters
	{
		protected final EvalPath preEvalPath;
		protected final EvalPath evalPath;
		protected final AppianScriptContext context;
		protected final Evaluable includeFilter;
		protected final IterationApplier<Evaluable> preApplier;
		protected final IterationApplier<Evaluable> applier;
		protected final Evaluable excludeSubtreeFilter;
		
		protected RazeParameters(final EvalPath preEvalPath, final EvalPath postEvalPath, final AppianScriptContext context, final Evaluable includeFilter, final IterationApplier<Evaluable> preApplier, final IterationApplier<Evaluable> postApplier, final Evaluable excludeSubtreeFilter) 
		{
		  this.preEvalPath = preEvalPath;
			this.evalPath = postEvalPath;
			this.context = context;
			this.includeFilter = includeFilter;
			this.preApplier = preApplier;
			this.applier = postApplier;
			this.excludeSubtreeFilter = excludeSubtreeFilter;
		}

		protected RazeParameters(final EvalPath evalPath, final AppianScriptContext context, final Evaluable includeFilter, final IterationApplier<Evaluable> applier, final Evaluable excludeSubtreeFilter)
		{
		  this(null, evalPath, context, includeFilter, null, applier, excludeSubtreeFilter);
		}
	}

	/**
	 * Boolean script values built from 1 and 0, returned by every built-in filter below.
	 */
	protected static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(Integer.valueOf(1));
	protected static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Integer.valueOf(0));

	/**
	 * Stateless built-in filters, shared by every call and every subclass.
	 */
	protected static final FilterPrimitive FILTER_PRIMITIVE = new FilterPrimitive();
	protected static final FilterList FILTER_LIST = new FilterList();
	protected static final FilterRecord FILTER_RECORD = new FilterRecord();
	protected static final FilterDictionary FILTER_DICTIONARY = new FilterDictionary();
	protected static final FilterRecordUI FILTER_RECORD_UI = new FilterRecordUI();
	protected static final FilterNull FILTER_NULL = new FilterNull();
	protected static final FilterIdReference FILTER_ID_REFERENCE = new FilterIdReference();

	/**
	 * A missing trailing argument gives a null filter object and so a null filter. For example,
	 * with three arguments, filterIndex 3 fails the check 3 > 3.
	 */
	protected Evaluable getFilter(final Value[] parametersArray, final int filterIndex, final AppianScriptContext context) {
			Object filterObject;
			if (parametersArray.length > filterIndex)
	    {
	      filterObject = parametersArray[filterIndex].getValue();
	    }
			else
		  {
			  filterObject = null;
		  }
			return extractFilter(parametersArray, filterIndex, context, filterObject);

	}

  /**
   * A null object, or one of a kind not listed, falls through and returns null, which checkFilter
   * treats as its ifNull default. An Id that cannot be resolved throws, and an Integer outside the
   * six codes throws.
   */
  protected Evaluable extractFilter(final Value[] parametersArray, final int filterIndex, final AppianScriptContext context, Object filterObject) {
    Evaluable filter = null;
    if (filterObject instanceof Id) {
      filter = DefaultEvaluable.resolve((Id)filterObject, context);
      if (filter == null)
        throw new NullPointerException("Could not resolve second argument as rule or function reference");
    }
    else if (filterObject instanceof Integer) {
      final Integer filterInteger = (Integer)filterObject;
      switch (filterInteger.intValue()) {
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
      default:
        throw new IllegalArgumentException("Cannot filter against " + parametersArray[filterIndex]);
      }
    }
    else if (filterObject instanceof Type) {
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
        filter = new FilterType((Type)filterObject);
      }
    }
    else if (filterObject instanceof Type[]) {
      filter = new FilterTypes((Type[])filterObject);
    }
    else if (filterObject instanceof Evaluable) {
      filter = (Evaluable)filterObject;
    }
    return filter;
  }

	/**
	 * Classifies a type by its foundation. UNION and VARIANT have no form and give null, and every
	 * foundation not listed counts as primitive.
	 */
	protected Integer getFilterType(final Type type) {
	  final Type foundation = type.getFoundation();
	  if (Type.RECORD.equals(foundation)) return FORM_RECORD;
	  else if (Type.DICTIONARY.equals(foundation)) return FORM_DICTIONARY;
	  else if (Type.LIST.equals(foundation)) return FORM_LIST;
	  else if (Type.UNION.equals(foundation) || Type.VARIANT.equals(foundation)) return null;
	  else if (Type.ID_REFERENCE.equals(foundation)) return FORM_ID_REFERENCE;
	  else return FORM_PRIMITIVE;
	}

	/**
	 * Calls the filter with the node and its form code, and reads the result as a boolean. A null
	 * filter yields ifNull, so a caller can make an absent include filter pass everything and an
	 * absent exclude filter exclude nothing.
	 */
	protected boolean checkFilter(final Evaluable filter, final boolean ifNull, final EvalPath evalPath, final Value unwrappedField, final AppianScriptContext context) throws ScriptException {
			if (filter != null) {
        final Value<Integer> integerFilterValue = Type.INTEGER.valueOf(this.getFilterType(unwrappedField.getType()));
        return filter.eval(evalPath, null, new Value[] { unwrappedField, integerFilterValue }, context).booleanValue();
			}
			return ifNull;
	}

	private static class FilterPrimitive extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			final Integer filterType = (Integer)value[1].getValue();
			return FORM_PRIMITIVE.equals(filterType) ? TRUE : FALSE;
		}
	}

	private static class FilterList extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			final Integer filterType = (Integer)value[1].getValue();
			return FORM_LIST.equals(filterType) ? TRUE : FALSE;
		}
	}

	private static class FilterRecord extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			final Integer filterType = (Integer)value[1].getValue();
			return FORM_RECORD.equals(filterType) ? TRUE : FALSE;
		}
	}

	private static class FilterDictionary extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			final Integer filterType = (Integer)value[1].getValue();
			return FORM_DICTIONARY.equals(filterType) ? TRUE : FALSE;
		}
	}

	private static class FilterRecordUI extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			final Integer filterType = (Integer)value[1].getValue();
			if (FORM_RECORD.equals(filterType))
				return value[0].getType().isUI() ? TRUE : FALSE;
			else
				return FALSE;
		}
	}

	private static class FilterIdReference extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			final Integer filterType = (Integer)value[1].getValue();
			if (!FORM_ID_REFERENCE.equals(filterType))
				return FALSE;
			if (value[0] != null && Type.ID_REFERENCE.equals(value[0].getType()))
				return TRUE;
			else
				return FALSE;
		}
	}

	/**
	 * Ignores the form code and compares the value's own type, not its foundation, with equals.
	 */
	private static class FilterType extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;
		private Type filterType;

		public FilterType(final Type filterType) {
		  this.filterType = filterType;
		}

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			return filterType.equals(value[0].getType()) ? TRUE : FALSE;
		}
	}

	/**
	 * Passes a value when its type is in the set built from the array. Duplicate entries collapse,
	 * and an empty array passes nothing.
	 */
	protected static class FilterTypes extends DefaultEvaluable {

    private static final long serialVersionUID = 1L;
    private Set<Type> filterTypesSet;

    public FilterTypes(final Type[] filterTypes) {
      final Set<Type> filterTypesSet = new HashSet<Type>();
      for (final Type filterType : filterTypes) {
        filterTypesSet.add(filterType);
      }
      this.filterTypesSet = filterTypesSet;
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
      return filterTypesSet.contains(value[0].getType()) ? TRUE : FALSE;
    }
  }


	private static class FilterNull extends DefaultEvaluable {

		private static final long serialVersionUID = 1L;

		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
			return value[0].isNull() ? TRUE : FALSE;
		}
	}

}
