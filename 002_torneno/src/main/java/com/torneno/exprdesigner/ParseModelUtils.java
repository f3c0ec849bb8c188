package com.torneno.exprdesigner;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.function.Predicate;

/**
 * Helpers of the expression designer: paths into parse models and the tokens of expressions.
 */
public final class ParseModelUtils {

  /**
   * Matches the whitespace tokens.
   */
  public static final Predicate<TokenText> IS_WHITESPACE = TokenText::isWhitespace;

  private ParseModelUtils() {
  }

  /**
   * The tokens of the expression; text that cannot be lexed is kept as it is.
   */
  public static ParseModelTokenList getTokens(String expression) {
    return new ParseModelTokenList(Lexer.safeLexWithoutEvo(expression).getTokens());
  }

  /**
   * A path given as a list of variants (keys as text, 1-based indexes as integers) as plain
   * objects. A null path is empty.
   */
  public static Object[] convertVariantPathToObjectPath(Value<?> path) {
    if (Value.isNull(path)) {
      return new Object[0];
    }
    Object storage = path.getValue();
    Object[] items = storage instanceof Object[] ? (Object[]) storage : new Object[] {storage};
    Object[] objectPath = new Object[items.length];
    for (int i = 0; i < items.length; i++) {
      objectPath[i] = items[i] instanceof Variant ? ((Variant) items[i]).getRuntimeValue().getValue() : items[i];
    }
    return objectPath;
  }

  /**
   * A path of keys (text) and 1-based indexes (integers) as a list of variants.
   */
  public static Value<Variant[]> convertObjectPathToVariantPath(Object[] path) {
    Variant[] variants = new Variant[path.length];
    for (int i = 0; i < path.length; i++) {
      Object item = path[i];
      Value<?> value = item instanceof Number
          ? Type.INTEGER.valueOf(((Number) item).intValue())
          : Type.STRING.valueOf(String.valueOf(item));
      variants[i] = new Variant(value);
    }
    return Type.LIST_OF_VARIANT.valueOf(variants);
  }
}
