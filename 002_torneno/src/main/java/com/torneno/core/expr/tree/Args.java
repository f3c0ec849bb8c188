/*
 * Holds the argument list of a function call: the argument trees, optional keyword names, and the
 * source text placed before and after them. It also records whether keyed and unkeyed arguments
 * were mixed, and a non-null duplicateKeywordsIndex marks a repeated keyword, which
 * errorOnDuplicateKeywords turns into an error. The static newInstance factories build a
 * parenthesized list with no token list, while the instance newInstance keeps all metadata and
 * swaps in a new body.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class Args {
  private final String name;
  private final String[] keywords;
  private final boolean mixesKeyedAndUnkeyed;
  /**
   * Null means there is no duplicate keyword; any other value is reported through String.valueOf
   * in the error.
   */
  private final Object duplicateKeywordsIndex;
  private final TokenList tokens;
  private final Tree[] args;
  protected final TokenText prependSource;
  protected final TokenText appendSource;
  
  public Args(TokenList tokens, String name, TokenText prependSource, TokenText appendSource, Object duplicateKeywordsIndex, Tree ... args) {
    this(tokens, name, prependSource, appendSource, duplicateKeywordsIndex, null, false, args);
  }
  
  public Args(TokenList tokens, String name, String[] keywords, boolean mixesKeyedAndUnkeyed, Tree ... args) {
    this(tokens, name, null, null, null, keywords, mixesKeyedAndUnkeyed, args);
  }
  
  public static Args newInstance(String name, Tree ... body) {
    return newInstance(name, null, body);
  }  
  
  public static Args newInstance(String name, String[] keywords, Tree ... body) {
    return new Args(null, name, new TokenText("("), new TokenText(")"), null, keywords, false, body);
  }  
  
  public Args newInstance(Tree ... body) {
    return new Args(tokens, name, prependSource, appendSource, duplicateKeywordsIndex, keywords, mixesKeyedAndUnkeyed, body);
  }  
  
  public Args(TokenList tokens, String name, TokenText prependSource, TokenText appendSource, Object duplicateKeywordsIndex, String[] keywords, boolean mixesKeyedAndUnkeyed, Tree ... args) {
    this.tokens = tokens;
    this.args = args;
    this.keywords = keywords;
    this.mixesKeyedAndUnkeyed = mixesKeyedAndUnkeyed;
    this.name = name;
    this.prependSource = prependSource;
    this.appendSource = appendSource;
    this.duplicateKeywordsIndex = duplicateKeywordsIndex;
  }
  
  /**
   * Returns the stored array itself, so writes to it are seen by this instance and by its
   * toString.
   */
  public Tree[] getBody() {
    return this.args;
  }
  
  public String[] getKeywords() {
    return this.keywords;
  }
  
  public boolean isMixedKeyedAndUnkeyed() {
    // Reports false whenever keywords is null, even if the flag was set.
    return this.keywords != null && mixesKeyedAndUnkeyed;
  }
  
  public boolean isDuplicateKeywords() {
    return duplicateKeywordsIndex != null;
  }
  
  public void errorOnDuplicateKeywords() {
    if(isDuplicateKeywords()) {
      throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE, new Object[]{String.valueOf(duplicateKeywordsIndex)});
    }
  }
  
  public String getName() {
    return name;
  }
  
  public TokenText getPrependSource() {
    return this.prependSource;
  }
  
  public TokenText getAppendSource() {
    return this.appendSource;
  }
  
  public TokenList getTokens() {
    return this.tokens;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    if (prependSource != null) {
      sb.append(prependSource);
    }
    // Arguments are appended back to back with nothing between them, so prepend "(", args printing
    // "1" and "2", and append ")" give "(12)".
    for (Tree arg : args) {
      sb.append(arg.toString());
    }
    if (appendSource != null) {
      sb.append(appendSource);
    }
    return sb.toString();
  }
}
