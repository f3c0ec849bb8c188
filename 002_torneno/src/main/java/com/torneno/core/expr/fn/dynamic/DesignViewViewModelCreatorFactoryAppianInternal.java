/*
 * A script function that takes a dictionary model and a root flag and returns a reference to one
 * of five system view-model-creator rules, chosen from the model's "type" entry. eval unwraps both
 * arguments and hands them, with the context's locale, to the static getViewModelCreator, which
 * holds all of the selection logic. A type that is missing or null raises a localized error, while
 * an unrecognized type yields a null value.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;

import java.util.Locale;
import java.util.ResourceBundle;

import com.torneno.core.expr.exceptions.ScriptException;

public class DesignViewViewModelCreatorFactoryAppianInternal extends Function {

  /**
   * Each creator is returned as an id reference to a rule in the system domain, not as the result
   * of running that rule.
   */
  private static final Value<Id> EXPRESSION_CREATOR = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "expd_designView_expressionViewModelCreator"));
  private static final Value<Id> LITERAL_CREATOR = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "expd_designView_literalViewModelCreator"));
  private static final Value<Id> LINK_CREATOR = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "expd_designView_linkElement_viewModelCreator"));
  private static final Value<Id> POSITIONAL_CREATOR = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "expd_designView_positionalViewModelCreator"));
  private static final Value<Id> KEYWORDED_CREATOR = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "expd_designView_keywordedViewModelCreator"));

  /**
   * These are compared against the model's type after it is lowercased, so "Keyworded" or
   * "LITERAL" also match.
   */
  private static final String KEYWORDED_TYPE = "keyworded";
  private static final String LITERAL_TYPE = "literal";
  private static final String EXPRESSION_TYPE = "expression";
  private static final String POSITIONAL = "positional";

  private static final String TYPE = "type";

  /**
   * The bundle is loaded only on the missing-type path, to build the error message.
   */
  private static final String BUNDLE_NAME = "text.java.com.torneno.core.expd.DesignViewViewModelCreatorFactoryAppianInternal";

  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    // The bounds of 2 and 2 given to check expect exactly a model and a root flag.
    this.check(args, 2, 2);

    final Value<Dictionary> model = args[0].getRuntimeValue();
    final Value isRootCreator = args[1].getRuntimeValue();

    // The locale is passed along so that a missing-type error is reported in the caller's
    // language.
    return getViewModelCreator(model.getValue(), isRootCreator.booleanValue(), context.getLocale());
  }

  /**
   * Keyworded and positional models get their own creator only at the root; anywhere else they get
   * the link creator. For example, type "Positional" with isRootCreator false lowercases to
   * "positional", fails the root-only branch and returns LINK_CREATOR.
   */
  public static Value<Id> getViewModelCreator(final Dictionary model, final boolean isRootCreator, final Locale locale) {
    // A null model is treated like a model with no type and ends in the exception below.
    final Value typeVal = model != null ? (Value) model.get(TYPE) : null;
    if (typeVal != null && !typeVal.isNull()) {
      // The type value is cast to String, so a non-string type fails here with a
      // ClassCastException.
      final String type = ((String)typeVal.getValue()).toLowerCase();
      if (type.equals(KEYWORDED_TYPE) && isRootCreator) {
        return KEYWORDED_CREATOR;
      } else if (type.equals(POSITIONAL) && isRootCreator) {
        return POSITIONAL_CREATOR;
      } else if (type.equals(KEYWORDED_TYPE) || type.equals(POSITIONAL)) {
        return LINK_CREATOR;
      } else if (type.equals(LITERAL_TYPE)) {
        return LITERAL_CREATOR;
      } else if (type.equals(EXPRESSION_TYPE)) {
        return EXPRESSION_CREATOR;
      } else {
        // An unknown type returns a null value instead of throwing, unlike a missing type.
        return Type.NULL.nullValue();
      }
    } else {
      // getBundle throws MissingResourceException if no bundle exists for this base name.
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
      String error = bundle.getString("sysrule.expd_designView_empty_type");
      throw new IssuedException(error);
    }
  }
}
