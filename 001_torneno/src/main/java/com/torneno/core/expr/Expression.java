/*
 * Holds one expression string in either stored or display format, fixed at construction, and
 * derives the other format on demand through an ExpressionTransformer obtained from an
 * ExpressionEnvironment. The factory methods choose the input format and the transform mode, which
 * is strict except in safeFromDisplayForm. Each derived form is computed once and cached in its
 * field, using the environment and type transformation of whichever call fills it first; later
 * calls return that cached string whatever arguments they pass. equals and hashCode rely on the
 * evaluable (stored) form, so they may trigger a conversion with a default environment.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.util.PortableStrings;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for both a stored and display expression.
 * The getters for the various
 * fields track formats, and produce the correct output.
 * The various factory methods (fromStoredXXX, fromDisplayXXX) indicate what
 * format the input
 * expression is in, but it should be irrelevant for the users of this class.
 *
 * This is a value class - do NOT use == to compare instances
 *
 * @see com.torneno.core.expr.Expressions
 */
public final class Expression implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Logger for evaluation errors that are ignored.
   */
  public static final Logger IGNORED_EVALUATION_ERRORS_LOG = LoggerFactory.getLogger("com.appian.evaluation.ignored-errors");

  /**
   * Built from an empty display string, so isEmpty and isNullOrEmpty are both true for it and no
   * conversion runs at class load.
   */
  public static final Expression EMPTY = fromDisplayForm("");

  /**
   * This is the expression that was passed in to one of the factory methods.
   */
  private final String originalExpression;

  /**
   * This is the original format
   */
  private final ExpressionTransformationState expressionTransformationState;

  /**
   * Read only by getExpressionTransformer; only safeFromDisplayForm sets SAFE, every other factory
   * gets STRICT.
   */
  private final ExpressionTransformer.TransformMode transformMode;

  /**
   * This is stored form.
   */
  private String storedForm;
  /**
   * This is display form.
   */
  private String displayForm;

  /**
   * Used by all factories except safeFromDisplayForm, defaulting the mode to STRICT.
   */
  private Expression(final String originalExpression, final ExpressionTransformationState expressionTransformationState) {
    this(originalExpression, expressionTransformationState, ExpressionTransformer.TransformMode.STRICT);
  }

  private Expression(final String originalExpression, final ExpressionTransformationState expressionTransformationState, final ExpressionTransformer.TransformMode transformMode) {
    this.originalExpression = originalExpression;
    this.expressionTransformationState = expressionTransformationState;
    this.transformMode = transformMode;

    // Exactly one cache field is seeded from the input here; the other stays null until a getter
    // converts into it.
    switch (this.expressionTransformationState) {
      case STORED:
        this.storedForm = originalExpression;
        break;

      case DISPLAY:
        this.displayForm = originalExpression;
        break;

      default:
        throw new IllegalArgumentException("expressionTransformationState must be DISPLAY or STORED");
    }
  }

  public static Expression of(final String expression, final ExpressionTransformationState expressionTransformationState) {
    return new Expression(expression, expressionTransformationState);
  }

  public static Expression fromDisplayForm(final String expression) {
    return new Expression(expression, ExpressionTransformationState.DISPLAY);
  }

  /**
   * Same as fromDisplayForm, but conversions to stored form go through the environment's safe
   * transformer instead of the strict one.
   */
  public static Expression safeFromDisplayForm(final String expression) {
    return new Expression(expression, ExpressionTransformationState.DISPLAY, ExpressionTransformer.TransformMode.SAFE);
  }

  public static Expression fromStoredForm(final String expression) {
    return new Expression(expression, ExpressionTransformationState.STORED);
  }

  /** Will ensure that any canonical functions, that only exist as canonical functions, are transformed to their URN form. */
  @Deprecated
  public static String forceInitialCanonicalFunctionToUrnForStored(final String storedForm) {
    // Creates a fresh default environment on each call and always uses its safe transformer; no
    // instance state is involved.
    final ExpressionEnvironment expressionEnvironment = new DefaultExpressionEnvironment();
    final ExpressionTransformer.SafeExpressionTransformer transformer = expressionEnvironment.getSafeExpressionTransformer();
    return transformer.forceInitialCanonicalFunctionToUrnForStored(storedForm);
  }

  public boolean isNullOrEmpty() {
    return PortableStrings.isNullOrEmpty(originalExpression);
  }

  /**
   * Unlike isNullOrEmpty, this needs a non-null original string; a null one makes the call throw
   * NullPointerException.
   */
  public boolean isEmpty() {
    return originalExpression.isEmpty();
  }

  public static boolean isNullOrEmpty(final Expression expression) {
    return expression == null || expression.isNullOrEmpty();
  }

  /**
   * Only a null original counts; an empty string is not null here.
   */
  public static boolean isNull(final Expression expression) {
    return expression == null || expression.originalExpression == null;
  }

  /**
   * Passes a null environment, which asDisplay replaces with a new DefaultExpressionEnvironment,
   * and EVO_ONLY.
   */
  public String getDisplayExpression() {
    return getDisplayExpression(TypeTransformation.EVO_ONLY);
  }

  public String getDisplayExpression(final ExpressionEnvironment expressionEnvironment) {
    return getDisplayExpression(expressionEnvironment, TypeTransformation.EVO_ONLY);
  }

  public String getDisplayExpression(final TypeTransformation typeTransformation) {
    return getDisplayExpression(null, typeTransformation);
  }

  public String getDisplayExpression(final ExpressionEnvironment expressionEnvironment, final TypeTransformation typeTransformation) {
    // A null input yields null in both formats without touching the transformer.
    if (originalExpression == null) {
      return null;
    }

    // Null only when the input was stored; for display input the constructor already filled this
    // field.
    if (displayForm == null) {
      displayForm = asDisplay(expressionEnvironment, typeTransformation);
    }

    return displayForm;
  }

  public String getEvaluableExpression() {
    return getEvaluableExpression(TypeTransformation.EVO_ONLY);
  }

  public String getEvaluableExpression(final ExpressionEnvironment expressionEnvironment) {
    return getEvaluableExpression(expressionEnvironment, TypeTransformation.EVO_ONLY);
  }

  public String getEvaluableExpression(final TypeTransformation typeTransformation) {
    return getEvaluableExpression(null, typeTransformation);
  }

  public String getEvaluableExpression(final ExpressionEnvironment expressionEnvironment, final TypeTransformation typeTransformation) {
    if (originalExpression == null) {
      return null;
    }

    // Null only for display input; the first caller's environment and type transformation decide
    // the cached stored form.
    if (storedForm == null) {
      storedForm = asStored(expressionEnvironment, typeTransformation, false);
    }

    return storedForm;
  }

  /**
   * Shares the storedForm cache with the other overloads, so epexEnabled has an effect only if
   * this call is the first to fill it.
   */
  public String getEvaluableExpression(final ExpressionEnvironment expressionEnvironment, final TypeTransformation typeTransformation, final boolean epexEnabled) {
    if (originalExpression == null) {
      return null;
    }

    if (storedForm == null) {
      storedForm = asStored(expressionEnvironment, typeTransformation, epexEnabled);
    }

    return storedForm;
  }

  @Deprecated
  public Expression format(final Expression otherExpression, final ExpressionEnvironment expressionEnvironment) {
    // A null or empty receiver returns otherExpression unchanged, even if it is null.
    if (this.isNullOrEmpty()) {
      return otherExpression;
    }
    final ExpressionEnvironment exprEnv = expressionEnvironment != null ? expressionEnvironment : new DefaultExpressionEnvironment();
    switch (expressionTransformationState) {
      case STORED:
        // This expression's text is the format pattern and the other's text in the same format is
        // its single argument; for example stored "f(%s)" with other stored "x" gives stored
        // "f(x)". The result keeps this instance's format.
        return Expression.fromStoredForm(String.format(this.getEvaluableExpression(exprEnv), otherExpression.getEvaluableExpression(exprEnv)));
      case DISPLAY:
        return Expression.fromDisplayForm(String.format(this.getDisplayExpression(exprEnv), otherExpression.getDisplayExpression(exprEnv)));
      default:
        throw new IllegalArgumentException("expressionTransformationState must be DISPLAY or STORED");
    }
  }

  private String asDisplay(final ExpressionEnvironment expressionEnvironment, final TypeTransformation typeTransformation) {
    // Each call without an environment builds a new default one; the cache keeps this from
    // repeating per getter call.
    final ExpressionEnvironment exprEnv = expressionEnvironment != null ? expressionEnvironment : new DefaultExpressionEnvironment();
    switch (expressionTransformationState) {
      case STORED:
        final ExpressionTransformer expressionTransformer = getExpressionTransformer(exprEnv);
        // Stored to display goes through toRetrievedForm with the chosen type transformation.
        return expressionTransformer.toRetrievedForm(originalExpression, typeTransformation);

      case DISPLAY:
        return originalExpression;

      default:
        throw new IllegalArgumentException("Cannot convert expression to display form for unknown expressionTransformationState");
    }
  }

  private String asStored(final ExpressionEnvironment expressionEnvironment, final TypeTransformation typeTransformation, final boolean epexEnabled) {
    final ExpressionEnvironment exprEnv = expressionEnvironment != null ? expressionEnvironment : new DefaultExpressionEnvironment();
    switch (expressionTransformationState) {
      case STORED:
        return originalExpression;

      case DISPLAY:
        final ExpressionTransformer expressionTransformer = getExpressionTransformer(exprEnv);
        // Display to stored passes an empty set as the second argument along with the type
        // transformation and epex flag.
        return expressionTransformer.toStoredForm(originalExpression, Collections.emptySet(), typeTransformation, epexEnabled);

      default:
        throw new IllegalArgumentException("Cannot convert expression to stored form for unknown expressionTransformationState");
    }
  }

  private ExpressionTransformer getExpressionTransformer(final ExpressionEnvironment exprEnv) {
    // Any mode other than SAFE, including STRICT, falls through to the strict transformer.
    switch (transformMode) {
      case SAFE:
        return exprEnv.getSafeExpressionTransformer();
      case STRICT:
      default:
        return exprEnv.getStrictExpressionTransformer();
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Expression)) {
      return false;
    }
    final Expression that = (Expression)o;
    // With equal formats the raw input strings decide; two display strings that convert to the
    // same stored form still compare unequal.
    if (this.expressionTransformationState == that.expressionTransformationState) {
      // If they are the same, we know the original string will be the same
      return Objects.equals(originalExpression, that.originalExpression);
    }
    // If they differ, we have to compare in the evaluable form
    return Objects.equals(getEvaluableExpression(), that.getEvaluableExpression());
  }

  @Override
  public int hashCode() {
    // Hashing on the evaluable form lets a stored and a display instance that are equal across
    // formats share a hash, but it computes and caches the stored form of display inputs.
    return Objects.hash(getEvaluableExpression());
  }

  @Override
  public String toString() {
    // Returns the input as given, in its original format, and may return null.
    return originalExpression;
  }
}
