package com.torneno.core.expr.tree;

import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A TokenCollection to simplify model parsing
 */
public class ParseModelTokenCollection extends TokenCollection {
  /**
   * Both constants are compared with the string form of a token in isNewLine.
   */
  private static final String NEW_LINE = "\n";
  private static final String CARRIAGE_RETURN = "\r";
  /**
   * True once the held tokens are known to be split by TokenText.explode(); subList then returns a
   * shared view instead of exploding again.
   */
  protected boolean exploded;

  public ParseModelTokenCollection() {
    // Default
  }

  /**
   * Tokens from a plain collection are exploded as they are added; tokens from another
   * ParseModelTokenCollection are added as they are.
   */
  public ParseModelTokenCollection(Collection<TokenText> tokenList) {
    addAllTokens(tokenList);
  }

  /**
   * Factory method to create a ParseModelTokenCollection from an expression/definition
   * @param expression the expression to lex
   * @return the exploded tokens of the expression
   */
  public static ParseModelTokenCollection fromExpression(String expression) {
    // The collection is built from the lexer's tokens, so each token is split into its exploded
    // parts here.
    Lex lex = Lexer.lex(expression, true);
    return new ParseModelTokenCollection(lex.getTokens());
  }

  private void addAllTokens(Collection<TokenText> tokenList) {
    // Any ParseModelTokenCollection source counts as exploded, whatever its own flag says.
    if (tokenList instanceof ParseModelTokenCollection) {
      addAll(tokenList);
      this.exploded = true;
    } else {
      addExplodedTokens(tokenList);
    }
  }

  /**
   * Only add(TokenText) reads this flag; addAll explodes plain collections whatever its value.
   */
  private boolean explodeTokens = false;

  /**
   * Ensure tokens are always exploded when added.
   * @param explode whether added tokens are exploded
   */
  public void setExplodeTokens(boolean explode) {
    this.explodeTokens = explode;
  }

  @Override
  public boolean addAll(Collection<? extends TokenText> tokenList) {
    // A ParseModelTokenCollection argument is copied without being exploded again and marks this
    // collection exploded.
    if (tokenList instanceof ParseModelTokenCollection) {
      exploded = true;
      return super.addAll(tokenList);
    }
    else {
      return addExplodedTokens(tokenList);
    }
  }

  /**
   * Find the first index of a token of the given type
   *
   * @param tokenType the token type to look for
   * @return the first index of a token of that type, or -1 if none is found
   */
  public int getIndexOfByType(TokenText.TokenTextType tokenType) {
    return isEmpty() ? -1 : getIndexOfByType(0, tokenType);
  }

  /**
   * Unlike the one-type overload's doc, this throws rather than returning -1 on an empty
   * collection, because start 0 is then out of range.
   */
  public int getIndexOfByType(int start, TokenText.TokenTextType... types) {
    int tokensSize = size();
    if (start < 0 || start >= tokensSize) {
      throw new ArrayIndexOutOfBoundsException(
          "start: " + start + " should be a number in the range [0," + tokensSize + ")");
    }

    List<TokenText.TokenTextType> typeList = Arrays.asList(types);
    for (int i = start; i < tokensSize; i++) {
      if (typeList.contains(get(i).getTokenType())) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns -1 when no token matches, including on an empty collection.
   */
  public int lastIndexOfByType(TokenText.TokenTextType... types) {
    int i = size() - 1;
    List<TokenText.TokenTextType> typeList = Arrays.asList(types);
    while (i >= 0 && !typeList.contains(get(i).getTokenType())) {
      i--;
    }
    return i;
  }

  /**
   * The result is a live view over the same storage when already exploded, so writes to it reach
   * this collection; otherwise it is a fresh exploded copy.
   */
  @Override
  public ParseModelTokenCollection subList(int start, int end) {
    List<TokenText> tokensToAdd = super.subList(start, end);
    if (exploded) {
      return new SubParseModelTokenCollection(tokensToAdd);
    } else {
      ParseModelTokenCollection sublist = new ParseModelTokenCollection();
      sublist.addExplodedTokens(tokensToAdd);
      return sublist;
    }
  }

  /**
   * The copy takes the tokens as they are and is marked exploded without exploding them again.
   */
  public ParseModelTokenCollection copy() {
    ParseModelTokenCollection copy = new ParseModelTokenCollection();
    copy.addAllTokens(this);
    return copy;
  }

  /**
   * Returns true if at least one token was added. A plain collection is exploded token by token,
   * and this collection is then marked exploded even if nothing was added.
   */
  private boolean addExplodedTokens(Collection<? extends TokenText> tokenList) {
    boolean modified = false;
    // If copying from another ParseModelTokenCollection, it should be exploded
    if (tokenList instanceof ParseModelTokenCollection && ((ParseModelTokenCollection) tokenList).exploded) {
      modified = super.addAll(tokenList);
    } else {
      for (TokenText token : tokenList) {
        if (super.addAll(token.explode())) {
          modified = true;
        }
      }
      exploded = true;
    }
    return modified;
  }

  /**
   * Remove any whitespace tokens at the start of the list
   *
   * @return the tokens without the leading whitespace
   */
  public ParseModelTokenCollection removeStartingWhitespace() {
    // Counts the leading whitespace tokens. When there are none, this same instance is returned,
    // not a copy.
    int index = 0;
    for (TokenText token : this) {
      if (token.isWhitespace()) {
        index++;
      } else {
        break;
      }
    }
    if (index == 0) {
      return this;
    } else {
      return subList(index, size());
    }
  }

  /**
   * Remove a trailing comma together with any whitespace after it.
   *
   * @return List of tokens without a trailing comma
   */
  public ParseModelTokenCollection removeTrailingComma() {
    // Example: tokens [a, ",", " ", "\n"] give index 2 after skipping the two whitespace tokens;
    // the comma is at 1, so subList(0, 1) leaves [a].
    boolean removeLastToken = false;
    int index = size();

    for (int i = size() - 1; i >= 0; i--) {
      if (get(i).isWhitespace()) {
        index--;
      } else {
        removeLastToken = get(i).getTokenType().equals(TokenText.TokenTextType.COMMA);
        break;
      }
    }
    // index - 1 also drops the comma itself. Trailing whitespace stays when the last
    // non-whitespace token is not a comma. An empty or all-whitespace list returns this.
    return removeLastToken ? subList(0, index - 1) : this;
  }

  public int countByType(TokenText.TokenTextType type) {
    int ret = 0;
    for (TokenText token : this) {
      if (token.getTokenType().equals(type)) {
        ret++;
      }
    }
    return ret;
  }

  public boolean hasTokenType(TokenText.TokenTextType type) {
    for (TokenText token : this) {
      if (token.getTokenType().equals(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every start index is tested, so matches that overlap are each counted.
   */
  public int countByQuery(TokenTextTypeQuery query) {
    int ret = 0;
    int tokensSize = size();
    for (int i = 0; i < tokensSize; i++) {
      if (query.matchesAtIndex(this, i)) {
        ret++;
      }
    }
    return ret;
  }

  public ParseModelTokenCollection removeWhileInclusive(TokenTextTypeQuery query) {
    int count = countWhile(query);
    // Also remove the first token that did not match, unless the end of the list was reached
    if (count < size()) {
      count++;
    }
    return removeFirst(count);
  }

  public ParseModelTokenCollection removeWhile(TokenTextTypeQuery query) {
    int index = countWhile(query);
    return removeFirst(index);
  }

  /**
   * Length of the leading run of indexes where the query matches; 0 on an empty collection.
   */
  private int countWhile(TokenTextTypeQuery query) {
    int i = 0;
    while (i < size() && query.matchesAtIndex(this, i)) {
      i++;
    }
    return i;
  }

  /**
   * Removes all instances of the query, returning the reduced set.
   * @return the tokens that are not part of a match
   */
  public ParseModelTokenCollection removeAll(TokenTextTypeQuery query) {
    ParseModelTokenCollection result = new ParseModelTokenCollection();
    int i = 0, s = size();
    while (i < s) {
      // A match skips all of its tokens, so the next test starts after the matched run, not inside
      // it.
      int matchedTokenCount = query.countMatchedTokensAtIndex(this, i);
      if (matchedTokenCount > 0) {
        // Skip the matching tokens
        i += matchedTokenCount;
      } else {
        result.add(this.get(i));
        i++;
      }
    }
    return result;
  }

  /**
   * Collect all tokens, from the beginning of the list, while the query matches, plus the number of tokens
   * of the query after them
   *
   * @param query the query to match
   * @return the collected tokens
   */
  public ParseModelTokenCollection takeWhileInclusive(final TokenTextTypeQuery query) {
    return takeWhile(query, true);
  }

  /**
   * Collect all tokens, from the beginning of the list, while the query matches
   *
   * @param query the query to match
   * @return the collected tokens
   */
  public ParseModelTokenCollection takeWhile(final TokenTextTypeQuery query) {
    return takeWhile(query, false);
  }

  private ParseModelTokenCollection takeWhile(final TokenTextTypeQuery query, final boolean inclusive) {
    int i = countWhile(query);
    // Adds query.typesCount() tokens past the run, and only when the run stopped before the end.
    if (inclusive && i < size()) {
      i += query.typesCount();
    }
    return subList(0, i);
  }

  /**
   * Find the first index of the argument {@link TokenTextTypeQuery}
   *
   * @param assignment the assignment type sequence
   * @return the first index of a token assignment sequence or -1 if not found
   */
  public int firstIndexOf(TokenTextTypeQuery assignment) {
    int i = 0, s = size();
    // Returns the first index where the query matches, or -1; an empty collection gives -1.
    while (i < s && !assignment.matchesAtIndex(this, i)) {
      i++;
    }
    if (i == s) {
      return -1;
    }
    return i;
  }

  @Override
  public boolean add(TokenText e) {
    // With explodeTokens set, the token is split and each part is added separately. The result is
    // true if any part was added.
    if (explodeTokens) {
      boolean modified = false;
      for (TokenText token : e.explode()) {
        if (super.add(token)) {
          modified = true;
        }
      }
      return modified;
    }

    return super.add(e);
  }

  @Override
  public TokenText remove(int index) {
    return super.remove(index);
  }

  @Override
  public boolean remove(Object o) {
    return super.remove(o);
  }

  /**
   * Remove the first {@code count} tokens from the {@link ParseModelTokenCollection}
   * @param count - the number of tokens to remove
   * @return the truncated list
   */
  public ParseModelTokenCollection removeFirst(int count) {
    // A count larger than the size gives a new empty collection instead of an index error.
    if (size() < count) {
      return new ParseModelTokenCollection();
    }
    return subList(count, size());
  }

  /**
   * Remove the last {@code count} tokens from the {@link ParseModelTokenCollection}
   * @param count - the number of tokens to remove
   * @return the truncated list
   */
  public ParseModelTokenCollection removeLast(int count) {
    return subList(0, size() - count);
  }

  /**
   * Factory method used to create a {@link ParseModelTokenCollection.SubParseModelTokenCollection} view.
   * @param source - the source data list
   * @return the new list instance
   */
  public SubParseModelTokenCollection newSubParseModelTokenCollection(List<TokenText> source) {
    return new SubParseModelTokenCollection(source);
  }

  /**
   * A ParseModelTokenCollection view implementation wrapping a list of TokenText instances.
   */
  private static class SubParseModelTokenCollection extends ParseModelTokenCollection {
    private List<TokenText> source;

    public SubParseModelTokenCollection(List<TokenText> source) {
      this.source = source;
      // A view is only created over tokens that are already exploded, so its own subList keeps
      // returning views.
      this.exploded = true;
    }

    @Override
    public TokenText peek() {
      return source.get(0);
    }

    @Override
    public ParseModelTokenCollection subList(int fromIndex, int toIndex) {
      // Nested sublists wrap source.subList, so each level still writes through to the original
      // storage.
      return new SubParseModelTokenCollection(source.subList(fromIndex, toIndex));
    }

    @Override
    public int size() {
      return source.size();
    }

    @Override
    public boolean isEmpty() {
      return source.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
      return source.contains(o);
    }

    @Override
    public Iterator<TokenText> iterator() {
      return source.iterator();
    }

    @Override
    public Object[] toArray() {
      return source.toArray();
    }

    @Override
    public <E> E[] toArray(E[] a) {
      return source.toArray(a);
    }

    @Override
    public boolean add(TokenText e) {
      return source.add(e);
    }

    @Override
    public boolean remove(Object o) {
      return source.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
      return source.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends TokenText> c) {
      return source.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends TokenText> c) {
      return source.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
      return source.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
      return source.retainAll(c);
    }

    @Override
    public void clear() {
      source.clear();
    }

    @Override
    public boolean equals(Object o) {
      return source.equals(o);
    }

    @Override
    public int hashCode() {
      return source.hashCode();
    }

    @Override
    public TokenText get(int index) {
      return source.get(index);
    }

    @Override
    public TokenText set(int index, TokenText element) {
      return source.set(index, element);
    }

    @Override
    public void add(int index, TokenText element) {
      source.add(index, element);
    }

    @Override
    public TokenText remove(int index) {
      return source.remove(index);
    }

    @Override
    public int indexOf(Object o) {
      return source.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
      return source.lastIndexOf(o);
    }

    @Override
    public ListIterator<TokenText> listIterator() {
      return source.listIterator();
    }

    @Override
    public ListIterator<TokenText> listIterator(int index) {
      return source.listIterator(index);
    }
  }

  /** True if the tokens are exactly a "\n" or a "\r\n" line break */
  public boolean isNewLine() {
    // Only a collection of exactly one "\n" token or the pair "\r", "\n" counts as a line break.
    boolean isSingleNewline = size() == 1 && NEW_LINE.equals(String.valueOf(peek()));
    boolean isCarriageReturnNewline = size() == 2 && CARRIAGE_RETURN.equals(String.valueOf(peek())) && NEW_LINE.equals(String.valueOf(get(1)));
    return isSingleNewline || isCarriageReturnNewline;
  }
}
