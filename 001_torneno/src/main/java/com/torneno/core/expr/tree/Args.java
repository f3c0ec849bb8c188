/*
 * Holds the parsed arguments of one function call: the argument trees, an optional keyword array
 * that runs parallel to them, a flag for mixed keyed and unkeyed use, a marker for duplicate
 * keywords, and the source text around the list. All fields are final. The arrays are stored and
 * returned as passed, so any change a caller makes to them shows through. Callers ask
 * isDeclaration, errorOnDuplicateKeywords and errorOnRequiredKeywords to check the shape of the
 * call, and toString rebuilds the source text. withBody keeps everything except the trees, for
 * copied nodes that get new children.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Arguments to a function
 * A keyword at index i may be null
 */
public final class Args {
  private final String name;
  private final String[] keywords;
  private final boolean mixesKeyedAndUnkeyed;
  private final Object duplicateKeywordsIndex;
  private final Tree[] body;
  private final TokenText prependSource;
  private final TokenText appendSource;

  /**
   * Use a method below unless prepend or append source specified
   */
  public Args(String name, String[] keywords, boolean mixesKeyedAndUnkeyed, Tree... body) {
    // Leaves prepend source, append source and duplicateKeywordsIndex null. toString then emits
    // only the argument texts, and errorOnDuplicateKeywords never throws.
    this(name, null, null, null, keywords, mixesKeyedAndUnkeyed, body);
  }

  public static Args newInstance(final String name, final Tree... body) {
    return newInstance(name, null, body);
  }

  public static Args newInstance(final String name, String[] keywords, final Tree... body) {
    // Always wraps the list in "(" and ")", with no duplicate marker and mixesKeyedAndUnkeyed
    // false.
    return new Args(name, new TokenText("("), new TokenText(")"), null, keywords, false, body);
  }

  /**
   * prependSource and appendSource may be null
   */
  public Args(String name, TokenText prependSource, TokenText appendSource, Object duplicateKeywordsIndex, String[] keywords, boolean mixesKeyedAndUnkeyed, Tree... body) {
    this.body = body;
    this.keywords = keywords;
    this.mixesKeyedAndUnkeyed = mixesKeyedAndUnkeyed;
    this.name = name;
    this.prependSource = prependSource;
    this.appendSource = appendSource;
    this.duplicateKeywordsIndex = duplicateKeywordsIndex;
  }

  /**
   * The same arguments with another body, as a copied tree with new children has.
   */
  Args withBody(Tree... body) {
    return new Args(name, prependSource, appendSource, duplicateKeywordsIndex, keywords, mixesKeyedAndUnkeyed, body);
  }

  public Tree[] getBody() {
    return body;
  }

  public String[] getKeywords() {
    return keywords;
  }

  public boolean isMixedKeyedAndUnkeyed() {
    // Null keywords give false even when the flag was set true.
    return keywords != null && mixesKeyedAndUnkeyed;
  }

  /**
   * Arguments can be variables or keyword literals
   *
   * @return true if all of the arguments meet criteria
   */
  public boolean isDeclaration() {
    final Tree[] body = getBody();
    if(body == null) {
      return false;
    } else {
      final String[] keywords = getKeywords();
      // A declaration needs one keyword slot per argument; a null keyword array or a length
      // mismatch fails at once.
      if(keywords == null || body.length != keywords.length) {
        return false;
      } else {
        final int length = body.length;
        for(int i = 0; i < length; i++) {
          final String keyword = keywords[i];
          // Given keywords [null, "b"] and body [Variable a, Literal 1], slot 0 passes as a
          // Variable and slot 1 passes by its non-empty keyword. An empty-string keyword does not
          // count.
          final boolean formalParameter = body[i] instanceof Variable || keyword != null && keyword.length() > 0;
          if(!formalParameter) {
            return false;
          }
        }
        // An empty body with a zero-length keyword array also returns true.
        return true;
      }
    }
  }

  private boolean isDuplicateKeywords() {
    return duplicateKeywordsIndex != null;
  }

  public void errorOnDuplicateKeywords() {
    if (isDuplicateKeywords()) {
      // The marker object's String.valueOf text becomes the error argument.
      throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE, String.valueOf(duplicateKeywordsIndex));
    }
  }

  public void errorOnRequiredKeywords() {
    // Keywords are required on every argument; null keywords or any count mismatch raises
    // KEYWORD_REQUIRED naming the function.
    if (keywords == null || keywords.length != getBody().length) {
      throw new ExpressionRuntimeException(ErrorCode.KEYWORD_REQUIRED, getName());
    }
  }

  public String getName() {
    return name;
  }

  public TokenText getPrependSource() { return prependSource; }

  public TokenText getAppendSource() { return appendSource; }

  /**
   * Source text of the arguments, including the prepend and append source when present.
   */
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    if (prependSource != null)
      sb.append(prependSource);
    // Nothing is inserted between arguments, so any separators must come from the trees' own text.
    // Prepend "(", trees "a" and "b", and append ")" give "(ab)".
    for (Tree arg : body)
      sb.append(arg.toString());
    if (appendSource != null)
      sb.append(appendSource);
    return sb.toString();
  }
}
