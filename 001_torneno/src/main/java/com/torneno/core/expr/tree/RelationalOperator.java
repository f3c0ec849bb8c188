/*
 * Evaluates binary comparisons in the expression tree. eval first casts both operands through the
 * shared COMPARE table via combineSelf, then refuses pairs that canCompare rejects, then compares
 * scalars directly or lists element by element. Each pair is reduced to a sign by
 * compare(Object...), which handles null and empty text, localized strings, numbers with tolerance
 * and Comparable values. compare(int) maps that sign to the Integer wrapped as a BOOLEAN; in this
 * class it only throws. The static initializer fills the table through register, where explicit
 * pairs overwrite cells but wildcards only fill empty ones, so registration order matters.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.ExpressionTextManipulation;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class RelationalOperator extends Tree {
  private static final int NULL_COMPARED_TO_NON_NULL = -1;

  public RelationalOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  protected RelationalOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source) {
    super(lexicalEvalPath, lexicalContext, source);
  }

  protected RelationalOperator(RelationalOperator copy, Type castType) {
    super(copy, castType);
  }

  protected RelationalOperator(RelationalOperator copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // combineSelf casts both operands to the type the COMPARE table picks for their pair, and
    // throws ParseTreeException through invalidop when no rule applies. The canCompare check below
    // therefore runs only for pairs the table accepted.
    OperatorResult r = combineSelf(getCompareInstructions(), "compare", body[0], body[1], context.getSession());
    Object x = r.getX();
    Object y = r.getY();
    Type objectType = r.getObjectType();
    // cannotCompare always throws IllegalArgumentException, so a refused pair, such as two
    // NULL-typed operands, never reaches compare(int).
    if (!canCompare(body[0], body[1])) {
      Integer result = compare(cannotCompare(x, y, body[0].getType(), body[1].getType(), null));
      return Type.BOOLEAN.valueOf(result);
    }
    // element-wise comparison when either operand is an array
    if (x != null && x.getClass().isArray()) {
      // With both sides lists, positions pair up by index and the left list's length sets the
      // result length, so {1,5} vs {2,5} gives two results.
      if (y != null && y.getClass().isArray()) {
        int length = PortableArray.getLength(x);
        Integer[] result = new Integer[length];
        for (int i = 0; i < length; i++) {
          Object xv = PortableArray.get(x, i);
          Object yv = PortableArray.get(y, i);
          result[i] = relop(xv, yv, objectType, context, true).getValue();
        }
        return Type.LIST_OF_BOOLEAN.valueOf(result);
      }
      // Only the left side is a list: the scalar y is compared with each element, so {1,2,3}
      // against 2 yields three results.
      int length = PortableArray.getLength(x);
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        Object xv = PortableArray.get(x, i);
        result[i] = relop(xv, y, objectType, context, true).getValue();
      }
      return Type.LIST_OF_BOOLEAN.valueOf(result);
    } else if (y != null && y.getClass().isArray()) {
      int length = PortableArray.getLength(y);
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        Object yv = PortableArray.get(y, i);
        result[i] = relop(x, yv, objectType, context, true).getValue();
      }
      return Type.LIST_OF_BOOLEAN.valueOf(result);
    }
    // Scalar comparison; only this path folds text case.
    return relop(x, y, objectType, context, false);
  }

  /**
   * Turns a null operand into the empty value of objectType's storage class: NaN for Double, the
   * empty string for String, and Constants.INTEGER_NULL_OBJECT for Integer. Nulls of other storage
   * classes and all non-null values come back unchanged. The empty string is then treated as null
   * by isNull. NaN is a Double, so it reaches the tolerance-based numeric branch instead.
   */
  protected Object replaceNull(Object object, Type type) {
    if (object == null) {
      Class foundation = type.getStorageClass();
      if (foundation == Double.class) {
        return Double.NaN;
      } else if (foundation == String.class) {
        return "";
      } else if (foundation == Integer.class) {
        return Constants.INTEGER_NULL_OBJECT;
      }
    }
    return object;
  }

  /**
   * Compares one pair of already-cast values and wraps compare(int)'s Integer as a BOOLEAN. Scalar
   * text ignores case: with objectType STRING, "ABC" and "abc" both become lowercase and compare
   * to 0. replaceNull has already turned a null into "", so the String casts see text.
   */
  public Value<Integer> relop(Object x, Object y, Type objectType, AppianScriptContext context, boolean listElement) throws ScriptException {
    x = replaceNull(x, objectType);
    y = replaceNull(y, objectType);

    if (!listElement && Type.STRING.equals(objectType)) {
      x = ExpressionTextManipulation.toLowerCase((String) x);
      y = ExpressionTextManipulation.toLowerCase((String) y);
    }
    Integer result = compare(compare(x, y, objectType, objectType, context));
    return Type.BOOLEAN.valueOf(result);
  }

  /**
   * Whether the operands involve a VARIANT or LIST_OF_VARIANT that cannot be compared.
   * Comparisons where either operand is text or a list of text are always allowed.
   */
  protected boolean isInvalidVariant(Value xValue, Value yValue) {
    Type xt = xValue.getType();
    Type yt = yValue.getType();
    if (Type.STRING.equals(xt) || Type.STRING.equals(yt) || Type.LIST_OF_STRING.equals(yt) || Type.LIST_OF_STRING.equals(xt)) {
      return false;
    }
    // A scalar VARIANT on either side is refused unless the text check above already allowed the
    // pair.
    if (Type.VARIANT.equals(xt) || Type.VARIANT.equals(yt)) {
      return true;
    }
    // Only a left LIST_OF_VARIANT triggers the list checks; a right LIST_OF_VARIANT against a
    // non-variant left operand falls through to false.
    boolean xVariant = Type.LIST_OF_VARIANT.equals(xt);
    if (xVariant) {
      if (!Type.LIST_OF_VARIANT.equals(yt)) {
        return true;
      }
      Object[] xObject = (Object[]) xValue.getValue();
      Object[] yObject = (Object[]) yValue.getValue();
      int xLength = xObject.length;
      int yLength = yObject.length;
      // An empty left list matches only an empty right list: {} vs {} is allowed, {} vs {1} is
      // refused.
      if (xLength == 0) {
        return yLength != 0;
      } else if (Type.LIST_OF_VARIANT.equals(yt) && !canCompareVariantLists((Value[]) xObject, (Value[])yObject)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Folds Integer into Double so an integer and a decimal at the same list position count as the
   * same storage class.
   */
  private Class adjustedStorageClass(Type type) {
    Class storageClass = type.getStorageClass();
    if (Integer.class.equals(storageClass)) {
      return Double.class;
    }
    return storageClass;
  }

  protected boolean canCompareVariantLists(Value[] xVariantList, Value[] yVariantList) {
    //loop through all Values and ensure that the Values at each position in the list have matching storage classes
    //Integer and Double are comparable for these purposes
    if (xVariantList.length != yVariantList.length) {
      return false;
    }
    // The lengths are equal here, so the maximum is just the common length. Example: {1, "a"} vs
    // {2.5, "b"} matches, since Integer folds to Double and String matches String, while {1} vs
    // {"1"} does not.
    int length = Math.max(xVariantList.length, yVariantList.length);
    for (int i = 0; i < length; i++) {
      Value xValue = xVariantList[i];
      Value yValue = yVariantList[i];
      Type xType = xValue.getType();
      Type yType = yValue.getType();
      if (!adjustedStorageClass(xType).equals(adjustedStorageClass(yType))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs in eval after combineSelf; a false result sends eval to cannotCompare, which throws.
   */
  protected boolean canCompare(Value xValue, Value yValue) {
    Type xt = xValue.getType();
    Type yt = yValue.getType();
    //special handling for List types with null values
    if ((xt.isListType() && xValue.getValue() == null) && (!String[].class.equals(xt.getStorageClass()) || !String.class.equals(yt.getStorageClass()))) {
      return false;
    }
    // Same rule with the operands swapped.
    if ((yt.isListType() && yValue.getValue() == null) && (!String[].class.equals(yt.getStorageClass()) || !String.class.equals(xt.getStorageClass()))) {
      return false;
    }

    //handle variant types
    if (isInvalidVariant(xValue, yValue)) {
      return false;
    }
    Class xStorageClass = xt.getStorageClass();
    Class yStorageClass = yt.getStorageClass();
    boolean xNullType = Type.NULL.equals(xt);
    boolean yNullType = Type.NULL.equals(yt);
    // NULL-typed operands compare only against String storage, so null = "" can be evaluated; two
    // NULL operands are refused.
    if (xNullType && yNullType) {
      return false;
    } else if (xNullType) {
      return String.class.equals(yStorageClass);
    } else if (yNullType) {
      return String.class.equals(xStorageClass);
    }

    boolean xNullListType = Type.LIST_OF_NULL.equals(xt);
    boolean yNullListType = Type.LIST_OF_NULL.equals(yt);
    if (xNullListType && yNullListType) {
      return false;
    } else if (xNullListType) {
      return String.class.equals(yStorageClass);
    }
    return true;
  }

  /**
   * Returns a negative, zero or positive sign for x versus y. Null and the empty string are equal
   * to each other and sort before everything else: (null, "") gives 0, ("", 3) gives -1 and (3,
   * null) gives 1.
   */
  protected int compare(Object x, Object y, Type leftType, Type rightType, AppianScriptContext context) {
    // Empty string equivalance to Null/0.
    boolean xNull = isNull(x);
    boolean yNull = isNull(y);
    if (xNull || yNull) {
      if (xNull) {
        return yNull ? 0 : -1;
      }
      return 1;
    }
    // LocaleString operands resolve to their text for the session locale, which is looked up at
    // most once even when both sides need it.
    Locale locale = null;
    if (x instanceof LocaleString) {
      locale = getLocale(context);
      x = ((LocaleString) x).get(locale);
    }

    if (y instanceof LocaleString) {
      if (locale == null) {
        locale = getLocale(context);
      }
      y = ((LocaleString) y).get(locale);
    }

    // Plain numbers that are not Value objects are compared as doubles before any Comparable
    // check. This lets an Integer and a Long compare, although their compareTo methods reject each
    // other with ClassCastException.
    if (x instanceof Number && ! (x instanceof Value) && y instanceof Number && ! (y instanceof Value)) {
      double xd = ((Number) x).doubleValue();
      double yd = ((Number) y).doubleValue();

      if (x instanceof Double || y instanceof Double) { // one of them is a double - compare with tolerance
        // Tolerance decides near-equality; two doubles it finds neither less nor greater give 0.
        if(Tolerance.doubleLessThan(xd, yd)) {
          return -1;
        }
        return Tolerance.doubleGreaterThan(xd, yd) ? 1 : 0;
      }
      // compare exactly
      return  xd < yd ? -1 : xd > yd ? 1: 0;
    }

    // MAP, DICTIONARY and record proxy types are refused even when their values are Comparable;
    // cannotCompare throws IllegalArgumentException.
    if (isNonComparableType(leftType) || isNonComparableType(rightType)) {
      return cannotCompare(x, y, leftType, rightType, null);
    }
    // compareTo's raw result is returned without clamping to -1..1, so only its sign carries
    // meaning. A ClassCastException from mismatched classes moves on to the reverse attempt.
    if (x instanceof Comparable) {
      Comparable<Object> xv = (Comparable) x;
      try {
        return xv.compareTo(y);
      } catch (ClassCastException e) {
        // fall through and try the reverse comparison
      }
    }
    // Reverse attempt with the sign negated, since x versus y is -(y versus x). A second
    // ClassCastException becomes the cause of the IllegalArgumentException that cannotCompare
    // throws.
    if (y instanceof Comparable) {
      Comparable<Object> yv = (Comparable) y;
      try {
        return -yv.compareTo(x);
      } catch (ClassCastException e) {
        return -cannotCompare(x, y, leftType, rightType, e);
      }
    }
    // Neither side is Comparable.
    return cannotCompare(x, y, leftType, rightType, null);
  }

  /**
   * Type-level refusal that compare checks only after the null and plain-number branches.
   */
  private boolean isNonComparableType(Type type) {
    return NON_COMPARABLE_TYPES.contains(type) || RecordProxyDatatypeUtils.isRecordProxyDatatype(type);
  }

  /**
   * Performs the task of counting empty string elements as Null
   * Value(TYPE=TEXT; VALUE="") != Null(TYPE=TEXT) evaluates to false.
   */
  protected boolean isNull(Object o) {
    return (o == null) || "".equals(o);
  }

  /**
   * Always throws IllegalArgumentException naming both types, writing "null" for a missing type.
   * The int return type only lets callers write return cannotCompare(...).
   */
  protected int cannotCompare(Object left, Object right, Type leftType, Type rightType, Exception e) {
    String msg = "Cannot compare, left operand is " + (leftType == null ? "null" : leftType) +
        ", right operand is " + (rightType == null ? "null" : rightType);
    throw new IllegalArgumentException(msg, e);
  }

  /**
   * Hands the session locale, or null when there is no session, to the environment's
   * validateLocale. The result is used to resolve LocaleString values.
   */
  private Locale getLocale(AppianScriptContext context) {
    Locale locale = null;
    Session session = context.getSession();
    if (session != null) {
      locale = session.getLocale();
    }
    return context.getExpressionEnvironment().getLocalization().validateLocale(locale);
  }

  /**
   * Maps a compare sign to the Integer stored in the BOOLEAN result. In this class it always
   * throws ParseTreeException, so eval and relop produce a value only where a subclass overrides
   * it.
   */
  protected Integer compare(int comparison) throws ScriptException {
    throw new ParseTreeException("Cannot compare");
  }

  /**
   * One cell of a casting table. The first type is the cast target for both operands; the optional
   * second is the result type and defaults to the cast type. At least one type must be given, or
   * getCastType fails on the empty array.
   */
  public static class Instruction {
    private Type[] type;
    /**
     * When true, an operand whose cast fails becomes null instead of failing the operation; only
     * the TYPE/INTEGER rules set it here.
     */
    private boolean nullOnCastError;

    public Instruction(Type ... type) {
      this.type = type;
    }

    public Type getCastType() {
      return type[0];
    }

    public Type getReturnType() {
      return type.length > 1 ? type[1] : type[0];
    }

    public boolean isNullOnCastError() {
      return nullOnCastError;
    }

    public void setNullOnCastError(boolean state) {
      this.nullOnCastError = state;
    }

    @Override
    public String toString() {
      return "[cast:" + getCastType() + "; return:" + getReturnType() +"]";
    }

  }

  /**
   * Types that compare(Object...) refuses outright through isNonComparableType.
   */
  private static final Set<Object> NON_COMPARABLE_TYPES;

  static {
    NON_COMPARABLE_TYPES = new HashSet<Object>(Arrays.asList(new Type[] {Type.MAP, Type.DICTIONARY}));
  }

  /**
   * Shared casting table for comparisons, indexed [left type id][right type id], where a null cell
   * means no rule. Ids of 500 or more have no cells, so combineSelf skips the table for them. The
   * table is static and mutable: register writes into it and every RelationalOperator reads the
   * same array.
   */
  private final static Instruction[][] COMPARE = new Instruction[500][500];

  /**
   * Returns the live table, not a copy.
   */
  private static Instruction[][] getCompareInstructions() {
    return COMPARE;
  }

  /**
   * Copies cell references into a fresh 500x500 table. The Instruction objects stay shared, so
   * setNullOnCastError on one affects both tables.
   */
  protected static final Instruction[][] copy(Instruction[][] instructions) {
    int max = 500;
    Instruction[][] r = new Instruction[500][500];
    for (int to = 0; to < 500; to++) {
      for (int from = 0; from < 500; from++) {
        r[to][from] = instructions[to][from];
      }
    }
    return r;
  }

  /**
   * Overridable accessor for the table; eval reads getCompareInstructions() directly.
   */
  protected Instruction[][] getInstructions() {
    return getCompareInstructions();
  }

  /**
   * A negative index is a wildcard: to < 0 covers a column and from < 0 covers a row. Wildcards
   * fill only empty cells, while explicit pairs overwrite, so order decides the winner.
   * STRING/ALL, registered earlier, fills row STRING; the later register(STRING, EMAIL_RECIPIENT,
   * ...) replaces that one cell with an EMAIL_RECIPIENT cast. All cells a wildcard fills share one
   * Instruction, and indexes must stay below 500.
   */
  protected static Instruction register(Instruction[][] fill, int to, int from, Type ... destination) {
    Instruction instr = new Instruction(destination);
    if (to >= 0 && from >= 0) {
      fill[to][from] = instr;
    } else if (to < 0 && from < 0) {
      // Both negative would mean every cell.
      throw new IllegalArgumentException("Cannot register to all to and from simultaneously");
    } else if (to < 0) {
      for (int i = 0; i < 500; i++) {
        if (fill[i][from] == null) {
          fill[i][from] = instr;
        }
      }
    } else if (from < 0) {
      for (int i = 0; i < 500; i++) {
        if (fill[to][i] == null) {
          fill[to][i] = instr;
        }
      }
    }
    return instr;
  }

  /**
   * A null Type (ALL) becomes -1, the wildcard index.
   */
  protected static Instruction register(Instruction[][] fill, Type to, Type from, Type ... destination) {
    return register(fill, to != null ? to.getTypeId().intValue() : -1, from != null ? from.getTypeId().intValue() : -1, destination);
  }

  protected static Instruction register(Type to, Type from, Type ... destination) {
    return register(getCompareInstructions(), to, from, destination);
  }

  /**
   * Wildcard marker for register; null maps to index -1.
   */
  protected static final Type ALL = null;

  static {
    // Numeric mixes: INTEGER with BIG_RATIONAL casts to BIG_RATIONAL, but DOUBLE with BIG_RATIONAL
    // casts to DOUBLE, and INTEGER with DOUBLE casts to DOUBLE. BOOLEAN with INTEGER is compared
    // as INTEGER.
    register(Type.INTEGER, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.DOUBLE, Type.BIG_RATIONAL, Type.DOUBLE);
    register(Type.BIG_RATIONAL, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.INTEGER, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.DOUBLE, Type.DOUBLE);
    register(Type.INTEGER, Type.DOUBLE, Type.DOUBLE);
    register(Type.INTEGER, Type.BOOLEAN, Type.INTEGER);
    register(Type.DOUBLE, Type.INTEGER, Type.DOUBLE);
    register(Type.BOOLEAN, Type.INTEGER, Type.INTEGER);
    // Text wildcards: any pair with CHARSTRING or STRING on either side casts to STRING. The
    // exception is cells that explicit registrations below overwrite, such as STRING with
    // EMAIL_RECIPIENT.
    register(Type.CHARSTRING, ALL, Type.STRING);
    register(ALL, Type.CHARSTRING, Type.STRING);
    register(Type.STRING, ALL, Type.STRING);
    register(ALL, Type.STRING, Type.STRING);
    // Any pair of DATE, DATE_WITH_TZ, TIMESTAMP and TIMESTAMP_WITH_TZ casts to TIMESTAMP, except
    // DATE with DATE, which stays DATE. Any of them paired with TIME casts to TIME.
    register(Type.TIMESTAMP, Type.DATE, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.DATE_WITH_TZ, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.DATE, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.DATE_WITH_TZ, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.DATE, Type.DATE, Type.DATE);
    register(Type.DATE, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.DATE, Type.DATE_WITH_TZ, Type.TIMESTAMP);
    register(Type.DATE, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.DATE, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.DATE_WITH_TZ, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.TIME, Type.DATE, Type.TIME);
    register(Type.TIME, Type.DATE_WITH_TZ, Type.TIME);
    register(Type.TIME, Type.TIMESTAMP, Type.TIME);
    register(Type.TIME, Type.TIMESTAMP_WITH_TZ, Type.TIME);
    register(Type.DATE, Type.TIME, Type.TIME);
    register(Type.DATE_WITH_TZ, Type.TIME, Type.TIME);
    register(Type.TIMESTAMP, Type.TIME, Type.TIME);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIME, Type.TIME);

    register(Type.USER_OR_GROUP, Type.DEPRECATED_USERID, Type.USER_OR_GROUP);
    register(Type.USER_OR_GROUP, Type.USERNAME, Type.USER_OR_GROUP);
    register(Type.DEPRECATED_USERID, Type.USER_OR_GROUP, Type.USER_OR_GROUP);
    register(Type.USERNAME, Type.USER_OR_GROUP, Type.USER_OR_GROUP);
    register(Type.USER_OR_GROUP, Type.GROUP, Type.USER_OR_GROUP);
    register(Type.GROUP, Type.USER_OR_GROUP, Type.USER_OR_GROUP);

    register(Type.DOCUMENT, Type.DOCUMENT_OR_FOLDER, Type.DOCUMENT_OR_FOLDER);
    register(Type.DOCUMENT_OR_FOLDER, Type.DOCUMENT, Type.DOCUMENT_OR_FOLDER);
    register(Type.DOCUMENT, Type.DOCUMENT, Type.DOCUMENT);
    register(Type.DOCUMENT_OR_FOLDER, Type.FOLDER, Type.DOCUMENT_OR_FOLDER);
    register(Type.FOLDER, Type.DOCUMENT_OR_FOLDER, Type.DOCUMENT_OR_FOLDER);
    register(Type.FOLDER, Type.FOLDER, Type.FOLDER);

    // Intervals compare against plain numbers: year-month intervals with INTEGER, day-second
    // intervals with DOUBLE.
    register(Type.INTERVAL_Y_M, Type.INTEGER, Type.INTERVAL_Y_M);
    register(Type.INTEGER, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_D_S, Type.DOUBLE, Type.INTERVAL_D_S);
    register(Type.DOUBLE, Type.INTERVAL_D_S, Type.INTERVAL_D_S);

    register(Type.EMAIL_ADDRESS, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.EMAIL_ADDRESS, Type.EMAIL_RECIPIENT);

    register(Type.STRING, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.STRING, Type.EMAIL_RECIPIENT);

    register(Type.DEPRECATED_USERID, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.USERNAME, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.DEPRECATED_USERID, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.USERNAME, Type.EMAIL_RECIPIENT);

    register(Type.GROUP, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.GROUP, Type.EMAIL_RECIPIENT);

    register(Type.CONTENT_ITEM, Type.CONTENT_DOCUMENT, Type.CONTENT_ITEM);
    register(Type.CONTENT_DOCUMENT, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_FOLDER, Type.CONTENT_ITEM);
    register(Type.CONTENT_FOLDER, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_KNOWLEDGE_CENTER, Type.CONTENT_ITEM);
    register(Type.CONTENT_KNOWLEDGE_CENTER, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_COMMUNITY, Type.CONTENT_ITEM);
    register(Type.CONTENT_COMMUNITY, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_RULE, Type.CONTENT_ITEM);
    register(Type.CONTENT_RULE, Type.CONTENT_ITEM, Type.CONTENT_ITEM);

    register(Type.COMPLEX, Type.COMPLEX, Type.COMPLEX);
    register(Type.COMPLEX, Type.INTEGER, Type.COMPLEX);
    register(Type.COMPLEX, Type.DOUBLE, Type.COMPLEX);
    register(Type.INTEGER, Type.COMPLEX, Type.COMPLEX);
    register(Type.DOUBLE, Type.COMPLEX, Type.COMPLEX);

    register(Type.FRACTION, Type.FRACTION, Type.FRACTION);
    register(Type.FRACTION, Type.INTEGER, Type.FRACTION);
    register(Type.FRACTION, Type.DOUBLE, Type.FRACTION);
    register(Type.INTEGER, Type.FRACTION, Type.FRACTION);
    register(Type.DOUBLE, Type.FRACTION, Type.FRACTION);

    register(Type.TYPE, Type.TYPE, Type.TYPE);
    // A failed cast between INTEGER and TYPE yields null for that operand instead of an error.
    register(Type.INTEGER, Type.TYPE, Type.TYPE).setNullOnCastError(true);
    register(Type.TYPE, Type.INTEGER, Type.TYPE).setNullOnCastError(true);

    register(Type.SAFE_URI, Type.SAFE_URI, Type.STRING);
    register(Type.SAFE_URI, Type.STRING, Type.STRING);
    register(Type.SAFE_URI, Type.CHARSTRING, Type.STRING);
    register(Type.RECORD_REFERENCE, Type.RECORD_REFERENCE, Type.RECORD_REFERENCE);
    register(Type.STRING, Type.SAFE_URI, Type.STRING);
    register(Type.CHART_COLOR, Type.CHART_COLOR, Type.CHART_COLOR);
    register(Type.CHARSTRING, Type.SAFE_URI, Type.STRING);
    register(Type.ANNOTATION, Type.ANNOTATION, Type.ANNOTATION);
    register(Type.ACTOR_REQUEST, Type.ACTOR_REQUEST, Type.ACTOR_REQUEST);

    // RECORD with OPAQUE_STRING_KEY casts to RECORD_TYPE_REFERENCE, which in turn compares with
    // INTEGER as INTEGER.
    register(Type.RECORD, Type.OPAQUE_STRING_KEY, Type.RECORD_TYPE_REFERENCE);
    register(Type.OPAQUE_STRING_KEY, Type.RECORD, Type.RECORD_TYPE_REFERENCE);
    register(Type.RECORD_TYPE_REFERENCE, Type.INTEGER, Type.INTEGER);
    register(Type.INTEGER, Type.RECORD_TYPE_REFERENCE, Type.INTEGER);

    register(Type.DEPLOYMENT, Type.STRING, Type.STRING);
    register(Type.DEPLOYMENT, Type.CHARSTRING, Type.STRING);
    register(Type.STRING, Type.DEPLOYMENT, Type.STRING);
    register(Type.CHARSTRING, Type.DEPLOYMENT, Type.STRING);

    register(Type.PLUGIN, Type.STRING, Type.STRING);
    register(Type.PLUGIN, Type.CHARSTRING, Type.STRING);
    register(Type.STRING, Type.PLUGIN, Type.STRING);
    register(Type.CHARSTRING, Type.PLUGIN, Type.STRING);
  }

  /**
   * Element types that count as built-in arithmetic for isBuiltinArithmetic; the second array also
   * admits a LIST foundation.
   */
  private static final Type[] BUILTIN = new Type[] {Type.INTEGER, Type.DOUBLE, Type.BOOLEAN};
  private static final Type[] LIST_OR_BUILTIN = new Type[] {Type.LIST, Type.INTEGER, Type.DOUBLE, Type.BOOLEAN};

  /**
   * Always throws ParseTreeException, e.g. "Cannot compare incompatible operands of type X and
   * type Y.", so code after a call to it never runs.
   */
  protected static void invalidop(Value x, Value y, String desc) {
    throw new ParseTreeException("Cannot " + desc + " incompatible operands of type " + x.getType() + " and type " + y.getType() + ".");
  }

  /**
   * Table lookup keyed by foundation type ids, except that BIG_RATIONAL keeps its own id. It tries
   * the exact foundation pair first. When either side has a LIST foundation, it then tries the
   * element foundations, lifting the cast and return types to their list forms. An
   * InvalidTypeException, an id of 500 or more, or a missing rule all end in invalidop.
   */
  protected static OperatorResult combine(Instruction[][] table, String desc, Value x, Value y, Session session) throws ScriptException {
    try {
      Long xbt = Type.BIG_RATIONAL.equals(x.getType()) ? AppianTypeLong.BIG_RATIONAL : x.getType().getFoundation().getTypeId();
      Long ybt = Type.BIG_RATIONAL.equals(y.getType()) ? AppianTypeLong.BIG_RATIONAL : y.getType().getFoundation().getTypeId();
      errorOnDeferredTypes(xbt, ybt);
      if (xbt < 500L && ybt < 500L) {
        Instruction instr = table[xbt.intValue()][ybt.intValue()];
        if (instr != null) {
          Type ct = instr.getCastType();
          Type rt = instr.getReturnType();
          // Both operands are cast to the same type, so compare sees matching storage.
          Object xv = ct.castStorage(x, session);
          Object yv = ct.castStorage(y, session);
          return new OperatorResult(rt, ct, xv, yv);
        }
        boolean xl = AppianTypeLong.LIST.equals(xbt);
        if (xl) xbt = x.getType().typeOf().getFoundation().getTypeId();
        boolean yl = AppianTypeLong.LIST.equals(ybt);
        if (yl) ybt = y.getType().typeOf().getFoundation().getTypeId();
        if (xl || yl) {
          instr = table[xbt.intValue()][ybt.intValue()];
          if (instr != null) {
            Type ct = instr.getCastType();
            Type rt = instr.getReturnType();
            // A list operand makes the result a list via listOf() of the scalar rule's types; null
            // or DEFERRED means no list form exists.
            rt = rt.listOf();
            if (rt == null || Type.DEFERRED.equals(rt)) {
              invalidop(x, y, desc);
            }
            ct = ct.listOf();
            if (ct == null || Type.DEFERRED.equals(ct)) {
              throw new ParseTreeException("Cannot " + desc + " incompatible operands of type " + x.getType() + " and type " + y.getType() + ".");
            }
            return new OperatorResult(rt, ct, ct.castStorage(x, session), ct.castStorage(y, session));
          }
        }
      }
    } catch (InvalidTypeException e) {
      // treated as incompatible operands below
    }
    invalidop(x, y, desc);
    return null; // not reached
  }

  /**
   * Checks the casting table(instructions) for a valid combination of the
   * types(x,y). If a combination is found, the Object values in {@link Value} x
   * and {@link Value} y are cast into the castType and the operator is cast
   * into the returnType as specified in the castingTable instructions.
   * @param castingTable The castingTable that contains the combination of
   *        types x and y that are considered valid.
   * @param desc The description for the operator
   * @param x The left operand value
   * @param y The right operand value
   * @return operator results with obj values cast into the assumed type, or same
   * type as passed in if the types are the same.
   * @throws ScriptException
   */
  protected static OperatorResult combineSelf(Instruction[][] castingTable, String desc, Value x, Value y, Session session) throws ScriptException {
    try {
      Type xType = x.getType();
      Type yType = y.getType();
      Object xValue = x.getValue();
      Object yValue = y.getValue();
      // Types without a foundation use their own id.
      Long xFoundationTypeId = xType.getFoundation() != null ? xType.getFoundation().getTypeId() : xType.getTypeId();
      Long yFoundationTypeId = yType.getFoundation() != null ? yType.getFoundation().getTypeId() : yType.getTypeId();

      errorOnDeferredTypes(xFoundationTypeId, yFoundationTypeId);

      // Different types sharing a foundation: y is cast to x's type without consulting the table,
      // so x's type decides the result.
      if (!xType.equals(yType)) {
        if (xFoundationTypeId.equals(yFoundationTypeId)) {
          Object castYValue = Data.cast(xType, yType, yValue, session);
          return new OperatorResult(xType, xType , xValue, castYValue);
        }
      }

      // First lookup is by foundation ids: the exact pair, then the element foundations of list
      // operands, with types lifted by listOf.
      if (xFoundationTypeId < 500L && yFoundationTypeId < 500L) {
        Instruction instr = castingTable[xFoundationTypeId.intValue()][yFoundationTypeId.intValue()];
        if (instr != null) {
          return castAndGetOperatorResult(x, y, session, instr, desc, false);
        }
        boolean xIsList = AppianTypeLong.LIST.equals(xFoundationTypeId);
        boolean yIsList = AppianTypeLong.LIST.equals(yFoundationTypeId);

        if (xIsList || yIsList) {
          Long scalarXFTypeId = xIsList ? xType.typeOf().getFoundation().getTypeId() : xFoundationTypeId;
          Long scalarYFTypeId = yIsList ? yType.typeOf().getFoundation().getTypeId() : yFoundationTypeId;
          instr = castingTable[scalarXFTypeId.intValue()][scalarYFTypeId.intValue()];
          if (instr != null) {
            return castAndGetOperatorResult(x, y, session, instr, desc, true);
          }
        }
        // Identical types need no cast, return state to caller
        if (xType.equals(yType)) {
          Type identityType = xType;
          return new OperatorResult(identityType, identityType, xValue, yValue);
        }
      }

      // Hacky force to lists special-case
      if (isBuiltinArithmetic(xType, yType)) {
        // If either of the list values are null, perform an invalid operation
        if (yType.isListType() && yValue == null) {
          invalidop(x, y, desc);
        }
        if (xType.isListType() && xValue == null) {
          invalidop(x, y, desc);
        }
        // Value storage picks the list type: Double[] on either side gives LIST_OF_DOUBLE,
        // otherwise Integer[] gives LIST_OF_INTEGER, and other storage falls through. The values
        // are returned uncast.
        if (xValue instanceof Double[] || yValue instanceof Double[]) {
          return new OperatorResult(Type.LIST_OF_DOUBLE, Type.LIST_OF_DOUBLE, xValue, yValue);
        } else if (xValue instanceof Integer[] || yValue instanceof Integer[]) {
          return new OperatorResult(Type.LIST_OF_INTEGER, Type.LIST_OF_INTEGER, xValue, yValue);
        }
      }

      // One operand's type is the element type of the other's list type
      if (xType.equals(yType.typeOf())) {
        x = yType.cast(x, session);
        return new OperatorResult(yType, yType, xValue, yValue);
      }
      if (yType.equals(xType.typeOf())) {
        y = xType.cast(y, session);
        return new OperatorResult(xType, xType, xValue, yValue);
      }
      // Last resort: the same table lookups keyed by exact type ids instead of foundation ids,
      // then by the element type ids of list operands.
      Long xTypeId = xType.getTypeId();
      Long yTypeId = yType.getTypeId();
      if (xTypeId < 500L && yTypeId < 500L) {
        Instruction instr = castingTable[xTypeId.intValue()][yTypeId.intValue()];
        if (instr != null) {
          return castAndGetOperatorResult(x, y, session, instr, desc, false);
        }
        boolean xIsList = xType.isListType();
        boolean yIsList = yType.isListType();
        if (xIsList || yIsList) {
          Long scalarXTypeId = xIsList ? xType.typeOf().getTypeId() : xTypeId;
          Long scalarYTypeId = yIsList ? yType.typeOf().getTypeId() : yTypeId;
          instr = castingTable[scalarXTypeId.intValue()][scalarYTypeId.intValue()];
          if (instr != null) {
            return castAndGetOperatorResult(x, y, session, instr, desc, true);
          }
        }
      }

    } catch (InvalidTypeException e) {
      // treated as incompatible operands below
    }
    invalidop(x, y, desc);
    return null; // not reached
  }

  /**
   * Applies one table rule. With castToListOf, both rule types are lifted to list types, and a
   * missing usable list form fails with ParseTreeException.
   */
  private static OperatorResult castAndGetOperatorResult(Value x, Value y, Session session, Instruction castInstruction, String desc, boolean castToListOf) {
    Type castType = castInstruction.getCastType();
    Type returnType = castInstruction.getReturnType();
    boolean nullOnCastError = castInstruction.isNullOnCastError();
    if (castToListOf) {
      returnType = returnType.listOf();
      if (returnType == null || Type.DEFERRED.equals(returnType)) {
        invalidop(x, y, desc);
      }
      castType = castType.listOf();
      if (castType == null || Type.DEFERRED.equals(castType)) {
        throw new ParseTreeException("Cannot " + desc + " incompatible operands of type " + x.getType() + " and type " + y.getType() + ".");
      }
    }
    Object xValue = tryCastOperand(x, castType, session, nullOnCastError);
    Object yValue = tryCastOperand(y, castType, session, nullOnCastError);
    return new OperatorResult(returnType, castType, xValue, yValue);
  }

  /**
   * With nullOnCastError, a failed cast yields null for this operand; otherwise the exception
   * propagates unchanged.
   */
  private static Object tryCastOperand(Value v, Type castType, Session session, boolean nullOnCastError) {
    try {
      return castType.castStorage(v, session);
    } catch (Exception castException) {
      if (nullOnCastError) {
        return null;
      } else {
        throw castException;
      }
    }
  }

  /**
   * DEFERRED operands (partial functions) are refused before any table lookup.
   */
  private static void errorOnDeferredTypes(Long xbt, Long ybt) {
    if (AppianTypeLong.DEFERRED.equals(xbt) || AppianTypeLong.DEFERRED.equals(ybt)) {
      throw new ParseTreeException("Operators do not support partial functions.");
    }
  }

  /**
   * True when both operands' typeOf() is INTEGER, DOUBLE or BOOLEAN and both foundations are LIST
   * or one of those. combineSelf then picks a list type from the value storage.
   */
  private static boolean isBuiltinArithmetic(Type x, Type y) throws InvalidTypeException {
    if (in(x.typeOf(), BUILTIN) && in(y.typeOf(), BUILTIN)) {
      Type xbt = x.getFoundation();
      Type ybt = y.getFoundation();
      if (in(xbt, LIST_OR_BUILTIN) && in(ybt, LIST_OR_BUILTIN)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calls equals on the array element, so a null o simply gives false.
   */
  protected static final boolean in(Object o, Object[] objects) {
    for (int i = 0; i < objects.length; i++) {
      if (objects[i].equals(o)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    if (body[0] != null) {
      sb.append(body[0].toString(includeComments));
    }
    sb.append(getSource().toString(includeComments));
    if (body[1] != null) {
      sb.append(body[1].toString(includeComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    body[0].appendTokens(tl);
    tl.add(getSource());
    body[1].appendTokens(tl);
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    tl.addAll(body[1].getAppendedSourceTokens());
    return tl;
  }
}
