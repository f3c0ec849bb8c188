/*
 * Evaluates relational comparisons between the two evaluated operands of an expression node. eval
 * first calls combineSelf with the shared COMPARE table to cast both values to a common type. It
 * then checks canCompare on the uncast values and compares lists element by element, a list
 * against a scalar by broadcasting, or two scalars directly, each through relop. relop swaps nulls
 * for type-specific placeholders and asks the five-argument compare for a three-way int, which
 * compare(int) must turn into a truth value. COMPARE is a static 500 by 500 grid indexed by left
 * and right foundation type ids and filled once by the static initializer; the class also writes
 * the operator and its operands back out as text and tokens.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.Localization;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.core.expr.portable.common.Tolerance;

import java.lang.reflect.Array;
import java.util.Locale;

/**
 * compare(int) in this class throws on every call, so a working comparison needs a subclass that
 * overrides it to map the three-way result to a truth value.
 */
public abstract class RelationalOperator
    extends Tree
    implements Constants
{
  private static final int NULL_COMPARED_TO_NON_NULL = -1;

  /**
   * x and y become the left and right operand trees; eval later receives their evaluated values as
   * body[0] and body[1].
   */
  public RelationalOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x,
      Tree y)
  {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException
  {
    // isCaseInsensitive is true here, so string-typed results are lowercased before comparing.
    // When no cast rule fits, combineSelf throws through invalidop, so incompatible types fail
    // here before canCompare runs.
    OperatorResult r = combineSelf(isCaseInsensitive(), COMPARE, "compare", body[0], body[1], context.getSession());
    Object x = r.getX();
    Object y = r.getY();
    Type objectType = r.getObjectType();
    // canCompare looks at the original Values rather than the cast ones, so null lists, variants
    // and NULL types are judged by their declared types.
    if (!canCompare(body[0], body[1]))
    {
      // cannotCompare throws IllegalArgumentException on every call, so this branch ends with that
      // exception naming both operand types; compare(int) and the return below are not reached.
      Integer result = compare(cannotCompare(x, y, body[0].getType(), body[1].getType(), null));
      return Type.BOOLEAN.valueOf(result);
    }
    if (x != null && x.getClass().isArray())
    {
      if (y != null && y.getClass().isArray())
      {
        // The length comes from x alone; elements of y past that length are ignored, and a shorter
        // y makes Array.get throw ArrayIndexOutOfBoundsException.
        int length = Array.getLength(x);
        Integer[] result = new Integer[length];
        for (int i = 0; i < length; ++i)
        {
          Object xv = Array.get(x, i);
          Object yv = Array.get(y, i);
          // relop returns a boolean Value that wraps an Integer; the Integer is unwrapped so the
          // results can be gathered into one list-of-boolean value.
          result[i] = (Integer) relop(xv, yv, objectType, context)
              .getValue();
        }
        return Type.LIST_OF_BOOLEAN.valueOf(result);
      }
      // A scalar y is broadcast: x = {1, 2, 3} against y = 2 gives three comparisons, each against
      // 2.
      int length = Array.getLength(x);
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; ++i)
      {
        Object xv = Array.get(x, i);
        result[i] = (Integer) relop(xv, y, objectType, context)
            .getValue();
      }
      return Type.LIST_OF_BOOLEAN.valueOf(result);
    }
    // Mirror of the case above, with a scalar x compared against every element of y.
    if (y != null && y.getClass().isArray())
    {
      int length = Array.getLength(y);
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; ++i)
      {
        Object yv = Array.get(y, i);
        result[i] = (Integer) relop(x, yv, objectType, context)
            .getValue();
      }
      return Type.LIST_OF_BOOLEAN.valueOf(result);
    }
    return relop(x, y, objectType, context);
  }

  /**
   * The placeholder depends on the storage class of the common type: Double gives NaN, String
   * gives the empty string, which isNull treats as null, and Integer gives INTEGER_NULL_OBJECT.
   * Any other storage class keeps the null, and non-null objects are returned unchanged.
   */
  protected Object replaceNull(Object object, Type type)
  {
    if (object == null)
    {
      Class foundation = type.getStorageClass();
      if (foundation == Double.class)
        return Double.NaN;
      if (foundation == String.class)
        return "";
      if (foundation == Integer.class)
        return INTEGER_NULL_OBJECT;
    }
    return object;
  }

  /**
   * Nulls are replaced by a placeholder of the operand type before comparing.
   * The empty string is treated as null for comparison purposes.
   */
  public Value<Integer> relop(Object x, Object y, Type objectType, AppianScriptContext context)
      throws ScriptException
  {

    // Both sides use objectType, the cast type chosen by combineSelf, so both get placeholders of
    // the same kind.
    x = replaceNull(x, objectType);
    y = replaceNull(y, objectType);

    // The common type is passed as both the left and the right type, so a cannotCompare message
    // names that type twice.
    Integer result = compare(compare(x, y, objectType, objectType, context));
    return Type.BOOLEAN.valueOf(result);
  }
  
  protected boolean isInvalidVariant(Value xValue, Value yValue){
    
    Type xt = xValue.getType();
    Type yt = yValue.getType();
    
    //If either side is a string or list of strings, the operands are not an invalid variant combination
    if(Type.STRING.equals(xt) || Type.STRING.equals(yt) || Type.LIST_OF_STRING.equals(yt) || Type.LIST_OF_STRING.equals(xt)){
      return false;
    }

    //A variant compared with a non-string operand is invalid
    if(Type.VARIANT.equals(xt)|| Type.VARIANT.equals(yt)){
      return true;
    }
    
    //A list of variants compared with anything but a list of variants is invalid; an empty list of
    //variants is only valid against another empty list
    boolean xVariant = Type.LIST_OF_VARIANT.equals(xt);
    if (xVariant) {
      if (!Type.LIST_OF_VARIANT.equals(yt)){
        return true;
      }
      // Both values hold Object arrays whose elements are themselves Values, which is why they can
      // be cast to Value[] below.
      Object[] xObject = (Object[]) ((com.torneno.core.expr.portable.Value) xValue).getValue();
      Object[] yObject = (Object[]) ((com.torneno.core.expr.portable.Value) yValue).getValue();
      int xLength = xObject.length;
      int yLength = yObject.length;
      // An empty x list is valid only against another empty list: {} against {} passes, {} against
      // {1} is invalid. A non-empty x against an empty y reaches canCompareVariantLists, which
      // rejects the length mismatch.
      if (xLength == 0) {
        return (yLength != 0);
      }

      if (Type.LIST_OF_VARIANT.equals(yt) && !canCompareVariantLists((Value[])xObject, (Value[])yObject)){
        return true;
      }
    }
    
    //All the other cases are compareable
    return false;
    
  }
  
  /**
   * Integer storage is mapped to Double so that integer and double variants count as the same
   * class; Integer against Double yields Double and Double, which are equal.
   */
  private Class adjustedStorageClass(Type type){
    Class storageClass = type.getStorageClass();
    if(Integer.class.equals(storageClass)){
      return Double.class;
    }
    return storageClass;
  }
  
  
  //Checks to see if two lists of variants can be compared with each other. Two lists can be compared if, at each
  //index, both values have the same storage class. Integers are treated as doubles, so ints and doubles are comparable.
  protected boolean canCompareVariantLists(Value[] xVariantList, Value[] yVariantList){
    // Lists of different lengths are never comparable, whatever their contents.
    if (xVariantList.length != yVariantList.length) {
      return false;
    }
    int length = Math.max(xVariantList.length, yVariantList.length);
    for (int i = 0; i < length; i++) {
      Value xValue = xVariantList[i], yValue = yVariantList[i];
      Type xType = xValue.getType(), yType = yValue.getType();
      if(!adjustedStorageClass(xType).equals(adjustedStorageClass(yType))){
        return false;
      }
    }
    return true;
  }
  
  
  protected boolean canCompare(Value xValue, Value yValue)
  { 
    //a null list is unordered unless comparing an EMPTY_LIST_OF_STRING and a NULL_STRING
    //which are comparable, but not ordered
    Type xt = xValue.getType();
    Type yt = yValue.getType();
    // A list-typed x holding a null value is comparable only when x stores String[] and y stores
    // String, so a null list of strings against a string passes while a null list of integers
    // fails.
    if (xt.isListType() && xValue.getValue() == null){
      if(!String[].class.equals(xt.getStorageClass()) || !String.class.equals(yt.getStorageClass()))
        return false;
    }
    // Mirror check for a null list value on the right-hand side.
    if(yt.isListType() && yValue.getValue() == null){
      if(!String[].class.equals(yt.getStorageClass()) || !String.class.equals(xt.getStorageClass()))
        return false;
    }
    
    // If we have a mixed variant comparison that is invalid, cannot compare -> return false. (See comments in method).
    if (isInvalidVariant(xValue, yValue)){ 
      return false;
    }
    Class xStorageClass = xt.getStorageClass();
    Class yStorageClass = yt.getStorageClass();
       
    // Two NULL types cannot be compared. A single NULL side is comparable only when the other side
    // has String storage.
    boolean xNullType = Type.NULL.equals(xt);
    boolean yNullType = Type.NULL.equals(yt);
    if (xNullType && yNullType) {
      return false;
    } else if (xNullType) {
      // compare strings to null
      return String.class.equals(yStorageClass);
    } else if (yNullType) {
      // compare strings to null
      return String.class.equals(xStorageClass);
    }
    
    // A list of null on the left is comparable only with a String-stored right operand; two lists
    // of null are rejected.
    boolean xNullListType = Type.LIST_OF_NULL.equals(xt);
    boolean yNullListType = Type.LIST_OF_NULL.equals(yt);
    if (xNullListType && yNullListType) {
      return false;
    } else if (xNullListType) {
      // compare empty list of strings to list of null
      if(String.class.equals(yStorageClass))
        return true;
      // Empty list is unordered
      return false;
    }
    
    return true;
  }
  
  /**
   * The result is negative, zero or positive from x's point of view. Null and the empty string
   * sort before every other value and equal each other.
   */
  protected int compare(Object x, Object y, Type leftType, Type rightType, AppianScriptContext context) {
    
    boolean xNull = isNull(x);
    boolean yNull = isNull(y);
    // For example, x = "" and y = 5 gives -1, x = 5 and y = null gives 1, and x = null and y = ""
    // gives 0.
    if (xNull || yNull) {
      if (xNull) {
        if (yNull) {
          return 0;
        }
        return -1;
      }
      return 1;
    }
    
    Locale locale = null;
    
    // Check to see if we have localized strings and compare appropriately
    if(x instanceof LocaleString){
      locale = getLocale(context);
      x = ((LocaleString)x).get(locale);
    }
    if(y instanceof LocaleString){
      if(locale == null){
        locale = getLocale(context);
      }
      y = ((LocaleString)y).get(locale);
    }
    
    // Only plain Numbers that are not Value wrappers take this path. Both are widened to double,
    // so Integer 1 and Double 1.0 compare equal.
    if (x instanceof Number && !(x instanceof Value) && y instanceof Number && !(y instanceof Value) ) {
      // 1. / 1 and 1E0 / 1 should compare equal
      double xd = ((Number)x).doubleValue();
      double yd = ((Number)y).doubleValue();
      
      // Check if this compare is as Doubles or Ints
      if( x instanceof Double || y instanceof Double){
        // use tolerance to resolve floating point comparison errors
        if(Tolerance.doubleLessThan(xd, yd))
          return -1;
        else if(Tolerance.doubleGreaterThan(xd, yd))
          return 1;
        else
          return 0;
      } else{
        // Non-double numbers are compared as doubles, so very large values may lose precision.
        return xd < yd ? -1 : xd > yd ? 1 : 0;
      }
    }

    // The ClassCastException is swallowed so that y still gets a chance to compare itself against
    // x.
    if (x instanceof Comparable) {
      Comparable xv = (Comparable) x;
      try {
        return xv.compareTo(y);
      } catch (ClassCastException e) {
        // This is possible if you try to compare an integer and a string.
      }
    }
    if (y instanceof Comparable) {
      Comparable yv = (Comparable) y;
      try {
        // Negated so the result stays from x's viewpoint: if y.compareTo(x) is 1, x is the smaller
        // value and the result is -1.
        return -yv.compareTo(x);
      } catch (ClassCastException e) {
        // This is possible if you try to compare an integer and a string.
        return -cannotCompare(x, y, leftType, rightType, e);
      }
    }
    // Neither operand is Comparable, so the comparison ends in an IllegalArgumentException.
    return cannotCompare(x, y, leftType, rightType, null);
  }

  protected boolean isNull(Object o)
  {
    // The empty string is treated the same as Java null, which is how the string placeholder from
    // replaceNull ends up sorting first.
    return o == null || "".equals(o);
  }
  
  /**
   * Throws IllegalArgumentException on every call. The int return type lets callers place it in
   * return expressions, but no value is ever returned. A missing type is printed as "null".
   */
  protected int cannotCompare(Object left, Object right, Type leftType, Type rightType, Exception e)
  {
    String msg = "Cannot compare, left operand is " + (leftType == null? "null" : leftType) + ", right operand is " + (rightType == null? "null" : rightType);
    throw new IllegalArgumentException(msg, e);
  }

  /**
   * Uses the session locale when both the context and its session exist, and otherwise passes
   * null. Localization.validateLocale settles the locale that is finally used.
   */
  private Locale getLocale(AppianScriptContext context) {
    Locale locale = null;

    if (context != null) {
      Session session = context.getSession();
      if (session != null) {
        locale = session.getLocale();
      }
    }
    
    return Localization.validateLocale(locale);
  }

  /**
   * eval and relop pass the three-way result here to get the operator's truth value. This base
   * version throws ParseTreeException for every input.
   */
  @SuppressWarnings("unused")
  protected Integer compare(int comparison)
      throws ScriptException
  {
    throw new ParseTreeException("Cannot compare");
  }

  /**
   * Because this returns true, combineSelf lowercases both sides whenever the result type is
   * STRING, so "ABC" and "abc" compare as equal.
   */
  protected boolean isCaseInsensitive()
  {
    return true;
  }

  /**
   * One cell of the cast table. The first type is the cast type applied to both operands, and an
   * optional second type is the result type. nullOnCastError makes combineSelf turn a failed cast
   * into null instead of throwing.
   */
  public static class Instruction
  {
    private Type[] type;
    private boolean nullOnCastError;
    
    public Instruction(Type ... type)
    {
      this.type = type;
    }
    
    public Type getCastType()
    {
      return type[0];
    }

    public Type getReturnType()
    {
      // With a single type, for example new Instruction(Type.STRING), that type serves as both the
      // cast type and the return type.
      return type.length > 1 ? type[1] : type[0];
    }
    
    public boolean isNullOnCastError()
    {
      return nullOnCastError;
    }
    
    public void setNullOnCastError(boolean state)
    {
      nullOnCastError = state;
    }

    public String toString()
    {
      return "[cast:" + getCastType() + "; return:" + getReturnType() + "]";
    }
  }
  /**
   * Indexed as [left foundation id][right foundation id]; a null cell means no rule exists for
   * that pair. The grid is shared and static, filled once by the static block, and type ids of 500
   * or more bypass it entirely.
   */
  protected static final Instruction[][] COMPARE = new Instruction[500][500];

  /**
   * The copy is shallow: cells share the same Instruction objects, so calling setNullOnCastError
   * through either grid changes both.
   */
  protected static final Instruction[][] copy(Instruction[][] instructions)
  {
    Instruction[][] r = new Instruction[500][500];
    for (int to = 0; to < 500; ++to)
      for (int from = 0; from < 500; ++from)
        r[to][from] = instructions[to][from];
    return r;
  }

  protected Instruction[][] getInstructions()
  {
    // Returns the shared table itself, not a copy.
    return COMPARE;
  }

  /**
   * A negative index is a wildcard for a whole row or column. Wildcards fill only empty cells,
   * while explicit pairs overwrite whatever is already there, so the order of registration decides
   * which rule wins.
   */
  protected static Instruction register(Instruction[][] fill, int to, int from, Type ... destination)
  {
    Instruction instr = new Instruction(destination);
    // Indices of 500 or more throw ArrayIndexOutOfBoundsException here.
    if (to >= 0 && from >= 0)
      fill[to][from] = instr;
    else if (to < 0 && from < 0)
      throw new IllegalArgumentException("Cannot register to all to and from simultaneously");
    else if (to < 0)
    {
      // Column wildcard: fills the from column in every row that has no rule yet.
      for (int i = 0; i < 500; ++i)
      {
        if (fill[i][from] == null)
          fill[i][from] = instr;
      }
    }
    else if (from < 0)
    {
      // Row wildcard: fills every empty cell in the to row.
      for (int i = 0; i < 500; ++i)
      {
        if (fill[to][i] == null)
          fill[to][i] = instr;
      }
    }
    // The instruction is returned so callers can chain setNullOnCastError, as the TYPE and INTEGER
    // rules do.
    return instr;
  }

  protected static Instruction register(Instruction[][] fill, Type to, Type from, Type ... destination)
  {
    // A null Type maps to -1, which makes it a wildcard for that side.
    return register(fill, to != null? to.getTypeId().intValue() : -1, from != null? from.getTypeId().intValue() : -1,
        destination);
  }

  protected static Instruction register(Type to, Type from, Type ... destination)
  {
    return register(COMPARE, to, from, destination);
  }

  /**
   * Passing ALL as the to or from type registers a rule for every type on that side.
   */
  protected static final Type ALL = null;
  /**
   * BUILTIN and LIST_OR_BUILTIN are used only by isBuiltinArithmetic to recognise numeric and
   * boolean scalars and lists.
   */
  private static final Type[] BUILTIN = new Type[]{Type.INTEGER, Type.DOUBLE, Type.BOOLEAN};
  private static final Type[] LIST_OR_BUILTIN = new Type[]{Type.LIST, Type.INTEGER, Type.DOUBLE, Type.BOOLEAN};

  /**
   * Each call registers (left type, right type, cast type); with a single destination, that type
   * is also the result type.
   */
  static
  {
    // Integer against big rational promotes to BIG_RATIONAL, while a double against a big rational
    // falls back to DOUBLE.
    register(Type.INTEGER, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.DOUBLE, Type.BIG_RATIONAL, Type.DOUBLE);
    register(Type.BIG_RATIONAL, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.INTEGER, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.DOUBLE, Type.DOUBLE);
    register(Type.INTEGER, Type.DOUBLE, Type.DOUBLE);
    // Integer and boolean compare as INTEGER in both orders.
    register(Type.INTEGER, Type.BOOLEAN, Type.INTEGER);
    register(Type.DOUBLE, Type.INTEGER, Type.DOUBLE);
    register(Type.BOOLEAN, Type.INTEGER, Type.INTEGER);
    // The string wildcards fill every still-empty cell in the string rows and columns, so any type
    // compared with a string is cast to STRING and compared as text. The explicit string pairs
    // registered later overwrite their cells with the same cast type.
    register(Type.CHARSTRING, ALL, Type.STRING);
    register(ALL, Type.CHARSTRING, Type.STRING);
    register(Type.STRING, ALL, Type.STRING);
    register(ALL, Type.STRING, Type.STRING);
    // Any mix of dates, timestamps and zoned variants is compared as TIMESTAMP; only DATE against
    // DATE stays as DATE.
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
    // TIME against any date or timestamp kind, in either order, casts both to TIME.
    register(Type.TIME, Type.DATE, Type.TIME);
    register(Type.TIME, Type.DATE_WITH_TZ, Type.TIME);
    register(Type.TIME, Type.TIMESTAMP, Type.TIME);
    register(Type.TIME, Type.TIMESTAMP_WITH_TZ, Type.TIME);
    register(Type.DATE, Type.TIME, Type.TIME);
    register(Type.DATE_WITH_TZ, Type.TIME, Type.TIME);
    register(Type.TIMESTAMP, Type.TIME, Type.TIME);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIME, Type.TIME);
    // Users, user names and groups widen to USER_OR_GROUP when compared with the combined type.
    register(Type.USER_OR_GROUP, Type.USERID, Type.USER_OR_GROUP);
    register(Type.USER_OR_GROUP, Type.USERNAME, Type.USER_OR_GROUP);
    register(Type.USERID, Type.USER_OR_GROUP, Type.USER_OR_GROUP);
    register(Type.USERNAME, Type.USER_OR_GROUP, Type.USER_OR_GROUP);
    register(Type.USER_OR_GROUP, Type.GROUP, Type.USER_OR_GROUP);
    register(Type.GROUP, Type.USER_OR_GROUP, Type.USER_OR_GROUP);
    // Documents and folders widen to DOCUMENT_OR_FOLDER; same-kind pairs keep their own type.
    register(Type.DOCUMENT, Type.DOCUMENT_OR_FOLDER, Type.DOCUMENT_OR_FOLDER);
    register(Type.DOCUMENT_OR_FOLDER, Type.DOCUMENT, Type.DOCUMENT_OR_FOLDER);
    register(Type.DOCUMENT, Type.DOCUMENT, Type.DOCUMENT);
    register(Type.DOCUMENT_OR_FOLDER, Type.FOLDER, Type.DOCUMENT_OR_FOLDER);
    register(Type.FOLDER, Type.DOCUMENT_OR_FOLDER, Type.DOCUMENT_OR_FOLDER);
    register(Type.FOLDER, Type.FOLDER, Type.FOLDER);
    // Year-month intervals pair with INTEGER and day-second intervals with DOUBLE, and both cast
    // to the interval type.
    register(Type.INTERVAL_Y_M, Type.INTEGER, Type.INTERVAL_Y_M);
    register(Type.INTEGER, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_D_S, Type.DOUBLE, Type.INTERVAL_D_S);
    register(Type.DOUBLE, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    
    // Email addresses, strings, user ids, user names and groups all widen to EMAIL_RECIPIENT when
    // compared with a recipient.
    register(Type.EMAIL_ADDRESS, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.EMAIL_ADDRESS, Type.EMAIL_RECIPIENT);
    register(Type.STRING, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.STRING, Type.EMAIL_RECIPIENT);
    register(Type.USERID, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.USERNAME, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.USERID, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.USERNAME, Type.EMAIL_RECIPIENT);
    register(Type.GROUP, Type.EMAIL_RECIPIENT, Type.EMAIL_RECIPIENT);
    register(Type.EMAIL_RECIPIENT, Type.GROUP, Type.EMAIL_RECIPIENT);

    // Each content subtype widens to CONTENT_ITEM when compared with the general content item
    // type.
    register(Type.CONTENT_ITEM, Type.CONTENT_DOCUMENT, Type.CONTENT_ITEM);
    register(Type.CONTENT_DOCUMENT, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_FOLDER, Type.CONTENT_ITEM);
    register(Type.CONTENT_FOLDER, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_KC, Type.CONTENT_ITEM);
    register(Type.CONTENT_KC, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_COMMUNITY, Type.CONTENT_ITEM);
    register(Type.CONTENT_COMMUNITY, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    register(Type.CONTENT_ITEM, Type.CONTENT_RULE, Type.CONTENT_ITEM);
    register(Type.CONTENT_RULE, Type.CONTENT_ITEM, Type.CONTENT_ITEM);
    
    // Integers and doubles are promoted to COMPLEX or FRACTION when the other side has that type.
    register(Type.COMPLEX, Type.COMPLEX, Type.COMPLEX);
    register(Type.COMPLEX, Type.INTEGER, Type.COMPLEX);
    register(Type.COMPLEX, Type.DOUBLE , Type.COMPLEX);
    register(Type.INTEGER, Type.COMPLEX, Type.COMPLEX);
    register(Type.DOUBLE , Type.COMPLEX, Type.COMPLEX);
    
    register(Type.FRACTION, Type.FRACTION, Type.FRACTION);
    register(Type.FRACTION, Type.INTEGER, Type.FRACTION);
    register(Type.FRACTION, Type.DOUBLE , Type.FRACTION);
    register(Type.INTEGER, Type.FRACTION, Type.FRACTION);
    register(Type.DOUBLE , Type.FRACTION, Type.FRACTION);
   
    register(Type.TYPE, Type.TYPE, Type.TYPE);
    // With nullOnCastError, an operand that fails to cast to TYPE becomes null, which relop then
    // treats as null instead of raising an error.
    register(Type.INTEGER, Type.TYPE, Type.TYPE).setNullOnCastError(true);
    register(Type.TYPE, Type.INTEGER, Type.TYPE).setNullOnCastError(true);
    
    // Safe URIs are compared as STRING against themselves and against both string types.
    register(Type.SAFE_URI, Type.SAFE_URI, Type.STRING);
    register(Type.SAFE_URI, Type.STRING, Type.STRING);
    register(Type.SAFE_URI, Type.CHARSTRING, Type.STRING);
    
    register(Type.RECORD_REFERENCE, Type.RECORD_REFERENCE, Type.RECORD_REFERENCE);
    
    register(Type.STRING, Type.SAFE_URI, Type.STRING);
    
    register(Type.CHART_COLOR, Type.CHART_COLOR, Type.CHART_COLOR);
    register(Type.CHARSTRING, Type.SAFE_URI, Type.STRING);
  }

  /**
   * Throws on every call; the return null after each call site only satisfies the compiler.
   */
  protected static void invalidop(Value x, Value y, String desc)
  {
    throw new ParseTreeException("Cannot " + desc + " incompatible operands of type " + x.getType() + " and type "
        + y.getType() + ".");
  }

  /**
   * Looks up the foundation type ids in the table and casts both values to the instruction's cast
   * type. If there is no cell and a side is a list, the lookup is retried with element types and
   * the cast and result types are lifted to list types. An InvalidTypeException falls through to
   * invalidop.
   */
  protected static OperatorResult combine(Instruction[][] table, String desc, Value x, Value y, Session session)
      throws ScriptException
  {
    try
    {
      // BIG_RATIONAL uses its own id rather than its foundation's id, so it reaches the
      // BIG_RATIONAL rules.
      Long xbt = Type.BIG_RATIONAL.equals(x.getType()) ? AppianTypeLong.BIG_RATIONAL : x.getType().getFoundation().getTypeId();
      Long ybt = Type.BIG_RATIONAL.equals(y.getType()) ? AppianTypeLong.BIG_RATIONAL : y.getType().getFoundation().getTypeId();
      errorOnDeferredTypes(xbt, ybt);
      // Ids of 500 or more skip the table and end in invalidop.
      if (xbt < 500 && ybt < 500)
      {
        Instruction instr = table[xbt.intValue()][ybt.intValue()];
        if (instr != null)
        {
          Type ct = instr.getCastType();
          Type rt = instr.getReturnType();
          Object xv = ct.castStorage(x, session);
          Object yv = ct.castStorage(y, session);
          return new OperatorResult(rt, ct, xv, yv);
        }
        // For example, a list of integers against a double: the list has no direct cell, so the
        // lookup is retried as [INTEGER][DOUBLE], which gives DOUBLE, and that is lifted to a list
        // of doubles.
        boolean xl = (AppianTypeLong.LIST.equals(xbt));
        if (xl)
          xbt = x.getType().typeOf().getFoundation().getTypeId();
        boolean yl = (AppianTypeLong.LIST.equals(ybt));
        if (yl)
          ybt = y.getType().typeOf().getFoundation().getTypeId();
        if (xl || yl)
        {
          instr = table[xbt.intValue()][ybt.intValue()];
          if (instr != null)
          {
            Type ct = instr.getCastType();
            Type rt = instr.getReturnType();
            rt = rt.listOf();
            // A result type with no list form, or a deferred one, makes the pair invalid.
            if (rt == null || Type.DEFERRED.equals(rt))
              invalidop(x, y, desc);
            ct = ct.listOf();
            if (ct == null || Type.DEFERRED.equals(ct))
              throw new ParseTreeException("Cannot " + desc + " incompatible operands of type " + x.getType()
                  + " and type " + y.getType() + ".");
            return new OperatorResult(rt, ct, ct.castStorage(x, session), ct.castStorage(y, session));
          }
        }
      }
    }
    catch (InvalidTypeException e)
    {
    }
    invalidop(x, y, desc);
    return null;
  }
  
  /**
   * Resolution order: a shared foundation with differing types, then the table, then the
   * list-element table, then identical types, then numeric lists, then a scalar against a list of
   * its own type. ci lowercases string results in the table and identical-type branches.
   */
  protected static OperatorResult combineSelf(boolean ci, Instruction[][] table, String desc, Value x, Value y,
      Session session)
          throws ScriptException
          {
    try
    {
      Type xt = x.getType();
      Type yt = y.getType();
      // A type without a foundation stands as its own foundation.
      Type xtf = xt.getFoundation();
      if (xtf == null)
        xtf = xt;
      Type ytf = yt.getFoundation();
      if (ytf == null)
        ytf = yt;
      Long xbt = xtf.getTypeId();
      Long ybt = ytf.getTypeId();
      errorOnDeferredTypes(xbt, ybt);
      // Types that differ but share a foundation skip the table: y is converted to x's type with
      // Data.cast, and x's type becomes both the cast and the result type.
      if (!x.getType().equals(y.getType()) && xbt.equals(ybt))
      {
        // same foundation type: cast y to the type of x
        Object xv = x.getValue();
        Object yv = y.getValue();
        yv = Data.cast(xt, yt, yv, session);
        return new OperatorResult(xt, xt, xv, yv);
      }
      if (xbt < 500 && ybt < 500)
      {
        Instruction instr = table[xbt.intValue()][ybt.intValue()];
        if (instr != null)
        {
          Type ct = instr.getCastType();
          Type rt = instr.getReturnType();
          boolean nullOnCastError = instr.isNullOnCastError();
          Object xv;
          // Each side is cast on its own, so with nullOnCastError one operand can become null
          // while the other keeps its value.
          if (nullOnCastError)
          {
            try
            {
              xv = ct.castStorage(x, session);
            }
            catch (Exception castException)
            {
              xv = null;
            }
          }
          else
          {
            xv = ct.castStorage(x, session);
          }
          Object yv;
          if (nullOnCastError)
          {
            try
            {
              yv = ct.castStorage(y, session);
            }
            catch (Exception castException)
            {
              yv = null;
            }
          }
          else
          {
            yv = ct.castStorage(y, session);
          }
          // The no-argument toLowerCase uses the JVM default locale; non-null values are first
          // converted with String.valueOf.
          if (ci && Type.STRING.equals(rt))
          {
            if (xv != null)
              xv = String.valueOf(xv).toLowerCase();
            if (yv != null)
              yv = String.valueOf(yv).toLowerCase();
          }
          return new OperatorResult(rt, ct, xv, yv);
        }
        // Same list-element retry as in combine, with lowercasing added for string results.
        boolean xl = (AppianTypeLong.LIST.equals(xbt));
        if (xl)
          xbt = x.getType().typeOf().getFoundation().getTypeId();
        boolean yl = (AppianTypeLong.LIST.equals(ybt));
        if (yl)
          ybt = y.getType().typeOf().getFoundation().getTypeId();
        if (xl || yl)
        {
          instr = table[xbt.intValue()][ybt.intValue()];
          if (instr != null)
          {
            Type ct = instr.getCastType();
            Type rt = instr.getReturnType();
            rt = rt.listOf();
            if (rt == null || Type.DEFERRED.equals(rt))
              invalidop(x, y, desc);
            ct = ct.listOf();
            if (ct == null || Type.DEFERRED.equals(ct))
              throw new ParseTreeException("Cannot " + desc + " incompatible operands of type " + x.getType()
                  + " and type " + y.getType() + ".");
            Object xv = ct.castStorage(x, session);
            Object yv = ct.castStorage(y, session);
            if (ci && Type.STRING.equals(rt))
            {
              if (xv != null)
                xv = String.valueOf(xv).toLowerCase();
              if (yv != null)
                yv = String.valueOf(yv).toLowerCase();
            }
            return new OperatorResult(rt, ct, xv, yv);
          }
        }
        // Identical types with no table rule are compared on their raw values, with that type as
        // both the cast and the result type.
        if (x.getType().equals(y.getType()))
        {
          Type rt = x.getType();
          Object xv = x.getValue();
          Object yv = y.getValue();
          if (ci && Type.STRING.equals(rt))
          {
            if (xv != null)
              xv = String.valueOf(xv).toLowerCase();
            if (yv != null)
              yv = String.valueOf(yv).toLowerCase();
          }
          return new OperatorResult(rt, x.getType(), xv, yv);
        }
      }

      // Builtin Arithmetic
      if (isBuiltinArithmetic(x.getType(), y.getType()))
      {
        Object xv = x.getValue();
        Object yv = y.getValue();

        if (y.getType().isListType() && yv == null)
          invalidop(x, y, desc);
        if (x.getType().isListType() && xv == null)
          invalidop(x, y, desc);

        if (xv instanceof Double[] || yv instanceof Double[])
          return new OperatorResult(Type.LIST_OF_DOUBLE, Type.LIST_OF_DOUBLE, xv, yv);

        if (xv instanceof Integer[] || yv instanceof Integer[])
          return new OperatorResult(Type.LIST_OF_INTEGER, Type.LIST_OF_INTEGER, xv, yv);
      }

      
      // A scalar whose type matches the other side's element type is cast to that list type, so
      // both sides share it.
      if (x.getType().equals(y.getType().typeOf())){
        x = y.getType().cast(x, session);
        return new OperatorResult(y.getType(),  y.getType(), x.getValue(), y.getValue());
      }
      if (y.getType().equals(x.getType().typeOf())){
        y = x.getType().cast(y, session);
        return new OperatorResult(x.getType(),  x.getType(), x.getValue(), y.getValue());
      }
    }
    catch (InvalidTypeException e)
    {
    }
    invalidop(x, y, desc);
    return null;
          }

  /**
   * A DEFERRED id on either side is rejected with the partial-function message, before any table
   * lookup.
   */
  private static void errorOnDeferredTypes(Long xbt, Long ybt)
  {
    if (AppianTypeLong.DEFERRED.equals(xbt) || AppianTypeLong.DEFERRED.equals(ybt))
        throw new ParseTreeException("Operators do not support partial functions.");
  }

  private static boolean isBuiltinArithmetic(Type x, Type y)
      throws InvalidTypeException
  {
    // Both element types must be builtin, and both foundations must be either LIST or a builtin
    // type.
    if (in(x.typeOf(), BUILTIN) && in(y.typeOf(), BUILTIN))
    {
      Type xbt = x.getFoundation();
      Type ybt = y.getFoundation();
      if (in(xbt, LIST_OR_BUILTIN) && in(ybt, LIST_OR_BUILTIN))
        return true;
    }
    return false;
  }

  protected static final boolean in(Object o, Object[] objects)
  {
    for (int i = 0; i < objects.length; ++i)
    {
      // equals is called on each array element, so o may be null but the array must not contain
      // nulls.
      if (objects[i].equals(o))
        return true;
    }
    return false;
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments)
  {
    Tree[] body = getBody();
    // Writes the left text, the operator's own source and the right text; a missing operand is
    // skipped.
    if (body[0] != null)
      sb.append(body[0].toString(includeComments));
    sb.append(getSource().toString(includeComments));
    if (body[1] != null)
      sb.append(body[1].toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body)
  {
    // Unlike appendBodyString, there is no null check, so both operands must be present.
    body[0].appendTokens(tl);
    tl.add(getSource());
    body[1].appendTokens(tl);
  }

  @Override
  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body)
  {
    // Leading tokens for the whole expression come only from the left operand.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body)
  {
    // Trailing tokens come only from the right operand.
    tl.addAll(body[1].getAppendedSourceTokens());
    return tl;
  }
}
