package com.torneno.core.expr;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Optional;

/**
 * Represents a token as it exists in source, and includes the text from the source used to create the token. It
 * differs from the {@link Lex.Token} type in that a {@link Lex.Token} represents a grammar construct which may exist
 * in many different textual representations, potentially including comments and whitespace.
 */
@GwtCompatible
public class TokenText {
  /*
   * Significance of "4" is that it represents the minimum size of a comment, eg: /**\/
   */
  private static final int MIN_COMMENT_LENGTH = 4;

  /**
   * Marks begin and end indices as unset, meaning the whole of expression is the token text.
   */
  private static final int ENTIRE = -1;

  protected final Object token;
  protected String expression;
  protected int beginIndex;
  protected int endIndex;
  protected int line;

  private TokenList prepended;

  private TokenList appended;

  /*
   * @param token - the token that was lexed
   *
   * @param expression - the source expression containing the text which represents the lexed token
   *
   * @param beginIndex - the index into expression at which the token text begins.
   *
   * @param endIndex - the index into expression at which the token text ends.
   */
  public TokenText(Object token, String expression, int beginIndex, int endIndex, int line) {
    this.token = token;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    // Without source text, the token's own toString() supplies it. Expression stays null only when
    // both arguments are null.
    this.expression = expression != null ? expression : token != null ? token.toString() : null;
    this.line = line;
  }

  /**
   * Indices stay unset, so the whole of tokenText is this token's text.
   */
  public TokenText(Object token, String tokenText, int line) {
    this.token = token;
    this.expression = tokenText;
    this.beginIndex = ENTIRE;
    this.endIndex = -1;
    this.line = line;
  }

  public TokenText(Object token, String tokenText) {
    this.token = token;
    this.expression = tokenText;
    this.beginIndex = -1;
    this.endIndex = -1;
    // Integer.MIN_VALUE stands for "no line known"; getLine(TokenText) passes it through as a
    // present value.
    this.line = Integer.MIN_VALUE;
  }

  /*
   * @param tokenText - the text within the actual source expression which represents the lexed token
   */
  public TokenText(String tokenText) {
    this.token = null;
    this.expression = tokenText;
    this.beginIndex = -1;
    this.endIndex = -1;
    this.line = Integer.MIN_VALUE;
  }

  public String getExpression() {
    return expression;
  }

  public Object getToken() {
    return token;
  }

  public int getLine() {
    return line;
  }

  /**
   * Checks to see whether the text of this token contains a newline.
   *
   * @return {@code true} if a newline is found, {@code false} otherwise
   */
  public boolean isMultiline() {
    // Only the token's own span is searched, not the rest of the source expression.
    int start = getValidBeginIndex();
    int end = getValidEndIndex();
    return contains(expression, '\n', start, end);
  }

  private int getValidEndIndex() {
    // An unset end means the span runs to the end of expression.
    return endIndex == -1 ? expression.length() : endIndex;
  }

  private int getValidBeginIndex() {
    return beginIndex == -1 ? 0 : beginIndex;
  }

  /**
   * Checks if the contents of this {@code TokenText} is a newline.
   */
  public boolean isNewline() {
    int start = getValidBeginIndex();
    int end = getValidEndIndex();

    // True only for a span of exactly one character, and that character is '\n'.
    return end - start == 1 && expression.charAt(start) == '\n';
  }

  /**
   * @return {@code true} when the text of this token consists only of spaces, tabs, or carriage returns, {@code
   * false} otherwise.
   */
  public boolean isWhitespace() {
    // Text backed by a lexed token is never whitespace, whatever its characters.
    if (token != null) {
      return false;
    }

    int inc = getValidBeginIndex();
    int dec = getValidEndIndex() - 1;

    // An empty span is not whitespace.
    if (dec - inc < 0) {
      return false;
    }

    // Check from both ends towards the middle
    while (!isNotWhitespace(expression.charAt(inc)) && !isNotWhitespace(expression.charAt(dec))) {
      inc++;
      if (inc > --dec) {
        return true;
      }
    }

    return false;
  }

  /**
   * @return {@code true} when this token expression represents a comment, {@code false} otherwise.
   */
  public boolean isComment() {
    if (token != null) {
      return false;
    }

    int start = getValidBeginIndex();
    int end = getValidEndIndex();
    int size = end - start;

    if (size < MIN_COMMENT_LENGTH) {
      return false;
    }

    // Only the first two and last two characters are tested, so anything between them is accepted.
    return isCommentStart(expression.charAt(start), expression.charAt(start + 1))
        && isCommentEnd(expression.charAt(end - 2), expression.charAt(end - 1));
  }

  public boolean isAssignment() {
    if (token instanceof Lex.Token) {
      return ((Lex.Token) token).isAssignment();
    }

    return false;
  }

  /**
   * Checks a character to see if it is considered whitespace
   *
   * @param ch the character to test
   * @return {@code false} if the character is a space, tab, or carriage return, {@code true} otherwise
   */
  private static boolean isNotWhitespace(char ch) {
    return ch != ' ' && ch != '\t' && ch != '\r';
  }

  @Override
  public String toString() {
    // With unset indices the whole expression is returned. Otherwise endIndex is used as an
    // exclusive bound.
    return this.beginIndex == -1 ? expression : this.expression.substring(this.beginIndex, this.endIndex);
  }

  public String toExceptionString(String label) {
    return toExceptionString(label, true);
  }

  /**
   * Return a meaningful string to display in a lexing or parsing error message that indicates the position of the
   * token in the source expression. If the expression is multiline then it will display in [line X a:b] format (where
   * X is the line number, a is the column where this token starts, and b is the column where the token ends. If the
   * expression is one line, then it will show the [a:b] where a and b have the same meanings as they had in the
   * multiline case.
   *
   * @param label the string used as the prefix in place of the token text when the token text is empty.
   * @param includeColumns IF {@code false}, then the column coordinates of the token are withheld from the exception
   *        message. Otherwise the column is included, as per the normal behavior
   * @return the resulting message might look like:
   *         <ul>
   *         <li><b>multiline:</b> "token[line 1 13:17]"</li>
   *         <li><b>single-line:</b> "token[13:17]"</li>
   *         </ul>
   */
  public String toExceptionString(String label, boolean includeColumns) {
    String provided = toString();
    if (provided == null || provided.length() == 0) {
      provided = label;
    }

    int i = -1;
    int line = 0;
    boolean multiline = false;
    int begin;

    // Walks line starts until the one holding beginIndex. Begin ends as that line's start offset
    // and line as its 1-based number. Multiline turns true if the expression has a newline
    // anywhere, even after the token.
    do {
      line += 1;
      begin = i + 1;
      i = expression.indexOf('\n', begin);
      multiline = multiline || i >= 0;
    } while (i >= 0 && i < this.beginIndex);

    if (multiline && includeColumns) {
      // Columns are 1-based and the end column is one past the last character. For "a\nfoo" with
      // span [2,5), the result is "foo[line 2 1:4]".
      return provided + "[line " + line + " " + (beginIndex + 1 - begin) + ":" + (endIndex + 1 - begin) + "]";
    } else if (multiline) {
      return provided + "[line " + line + "]";
    } else if (includeColumns) {
      // For a span [12,16) this gives "[13:17]".
      return provided + "[" + (beginIndex + 1) + ":" + (endIndex + 1) + "]";
    } else {
      return provided;
    }
  }

  public void append(String text) {
    // Appending turns the token into standalone text. Indices are cleared only if they were set,
    // so the text is no longer read from the source.
    expression = toString() + text;
    if (beginIndex >= 0) {
      beginIndex = ENTIRE;
      endIndex = ENTIRE;
    }
  }

  public int getBeginIndex() {
    return beginIndex;
  }

  /**
   * Sets the beginning text index.
   *
   * @param index The index into the expression where this token begins.
   */
  public void setBeginIndex(int index) {
    beginIndex = index;
  }

  public int getEndIndex() {
    return endIndex;
  }

  /**
   * Sets the end text index.
   *
   * @param index The index into the expression where this token ends.
   */
  public void setEndIndex(int index) {
    endIndex = index;
  }

  public void append(final TokenText tokenText) {
    TokenList tokenList = new TokenList();
    tokenList.add(tokenText);
    append(tokenList);
  }

  /**
   * Creates a {@code String} to represent all the specified tokens.
   *
   * @param tokenTexts The tokens to add to the {@code String}.
   *
   * @return The created {@code String}.
   */
  public static String toString(TokenText... tokenTexts) {
    int beginIndex = ENTIRE;
    int nextIndex = ENTIRE;
    String expression = null;
    boolean complete = true;

    // A single substring can be used only when every non-null token continues where the previous
    // one ended, within the same String instance (compared by reference). Spans [0,3) and [3,5) of
    // one source give substring(0,5).
    for (TokenText tokenText : tokenTexts) {
      if (tokenText != null) {
        if (tokenText.beginIndex < 0) {
          complete = false;
          break;
        } else if (beginIndex < 0) {
          beginIndex = tokenText.beginIndex;
          nextIndex = tokenText.endIndex;
          expression = tokenText.expression;
        } else if (nextIndex != tokenText.beginIndex || expression != tokenText.expression) {
          complete = false;
          break;
        } else {
          nextIndex = tokenText.endIndex;
        }
      }
    }

    if (complete && expression != null) {
      return expression.substring(beginIndex, nextIndex);
    }

    // Fallback: concatenates each token's own text. With no non-null tokens the result is "".
    StringBuilder sb = new StringBuilder();
    for (TokenText tokenText : tokenTexts) {
      if (tokenText != null) {
        sb.append(tokenText.toString());
      }
    }

    return sb.toString();
  }

  /**
   * Return the string representation of this text, but with the option to strip comments from it. The value is
   * obtained by calling the {@code toString()} method.
   *
   * @param includeComments - {@code true} if the result will contain the original comment text, {@code false}
   *        otherwise.
   *
   * @return an appropriate string representing this token text.
   */
  public String toString(boolean includeComments) {
    String text = this.toString();

    if (includeComments) {
      return text;
    }

    StringBuilder sb = new StringBuilder();
    boolean comment = false;
    int length = text.length();
    int preEnd = length;
    int postEnd = 0;

    // The forward pass keeps leading whitespace, drops leading comments and stops after copying
    // the first body character. Its index is kept in preEnd.
    for (int i = 0; i < length; ++i) {
      int nextIdx = i + 1;
      char currentCh = text.charAt(i);

      if (!comment) {
        if (isWithinBounds(nextIdx, length) && isCommentStart(currentCh, text.charAt(nextIdx))) {
          comment = true;
        } else {
          sb.append(currentCh);

          if (!Character.isSpace(currentCh)) {
            preEnd = i;
            break;
          }
        }
      }

      // Not using else-if because we want to catch the valid comment-comment boundary case, that is, the middle comment
      // boundary of the 2 comments in /*a*//*b*/
      if (comment && isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, text.charAt(nextIdx))) {
        ++i;
        comment = false;
      }
    }

    final int preCount = sb.length();

    // The backward pass inserts at preCount, so trailing characters land after the leading part in
    // source order. It drops trailing comments and stops at the last body character, postEnd.
    for (int i = length - 1; i > preEnd; --i) {
      int nextIdx = i - 1;
      char currentCh = text.charAt(i);

      comment = comment || isWithinBounds(nextIdx, length) && isCommentEnd(text.charAt(nextIdx), currentCh);

      // Not using else-if because we want to catch the valid comment-comment boundary case, that is, the middle comment
      // boundary of the 2 comments in /*a*//*b*/
      if (comment && isWithinBounds(nextIdx, length) && isCommentStart(text.charAt(nextIdx), currentCh)) {
        comment = false;
        --i;
      } else if (!comment) {
        sb.insert(preCount, currentCh);

        if (!Character.isSpace(currentCh)) {
          postEnd = i;
          break;
        }
      }
    }

    // If there is anything between the end of the preceeding chunk and the post chunk, add it for good measure.
    if (postEnd - preEnd > 1) {
      sb.insert(preCount, text.substring(preEnd + 1, postEnd));
    }

    return sb.toString();
  }

  /**
   * Gets only the comments from this {@code TokenText} instance.
   *
   * @return the leading and trailing comments of this token's text
   */
  public String getComments() {
    return getComments(toString());
  }

  /**
   * Gets only the comments from the expression.
   *
   * @param text the expression to parse comments out of
   * @return the leading and trailing comments of the given text
   */
  public static String getComments(String text) {
    StringBuilder sb = new StringBuilder();
    int index = appendStartComments(text, sb);
    appendEndComments(text.substring(index + 1), sb);

    return sb.toString();
  }

  /**
   * Appends the comments found from the start of the text.
   *
   * @param text the text to pull comments out of
   * @param comments the buffer were comments found will be appended
   * @return the last index of the comment text, that is the last index of the last comment found in the input text.
   *         {@code -1} when none are found.
   */
  private static final int appendStartComments(String text, StringBuilder comments) {
    boolean comment = false;
    int length = text.length();
    int indexOfLastCommentCharacter = ENTIRE;

    // Text shorter than a minimal comment cannot contain one.
    if (length < MIN_COMMENT_LENGTH) {
      return indexOfLastCommentCharacter;
    }

    for (int i = 0; i < length; ++i) {
      int nextIdx = i + 1;
      char currentCh = text.charAt(i);

      comment = comment || isWithinBounds(nextIdx, length) && isCommentStart(currentCh, text.charAt(nextIdx));

      if (comment) {
        comments.append(currentCh);

        // Not using else-if because we want to catch the valid comment-comment boundary case, that is, the middle
        // comment
        // boundary of the 2 comments in /*a*//*b*/
        if (isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, text.charAt(nextIdx))) {
          comment = false;
          comments.append(text.charAt(nextIdx));
          indexOfLastCommentCharacter = nextIdx;
          ++i;
          continue;
        }
      }

      // Whitespace between comments is skipped but not copied. The first other character ends the
      // scan.
      if (!comment && !Character.isSpace(currentCh)) {
        break;
      }
    }

    return indexOfLastCommentCharacter;
  }

  /**
   * Appends the last or trailing comments of the given text to the given buffer.
   *
   * @param text containing comments with which to search for trailing comments with.
   * @param comments the buffer wherein to append the trailing comments.
   * @return the first index of the comment text, that is the first index of the first trailing comment found in the
   *         input text. The length of the text when none are found.
   */
  private static final int appendEndComments(String text, StringBuilder comments) {
    int indexOfFirstCommentCharacter = text.length();

    int length = text.length();

    if (length < MIN_COMMENT_LENGTH) {
      return indexOfFirstCommentCharacter;
    }

    boolean comment = false;
    int stackIdx = length - 1;
    // Filled from the back while scanning backwards, so draining it from stackIdx+1 appends the
    // comments in source order.
    char[] stack = new char[length];

    for (int i = length - 1; i >= 0; --i) {
      int nextIdx = i - 1;
      char currentCh = text.charAt(i);

      comment = comment || isWithinBounds(nextIdx, length) && isCommentEnd(text.charAt(nextIdx), currentCh);

      if (comment) {
        stack[stackIdx--] = currentCh;

        // Not using else-if because we want to catch the valid comment-comment boundary case, that is, the middle
        // comment
        // boundary of the 2 comments in /*a*//*b*/
        if (isWithinBounds(nextIdx, length) && isCommentStart(text.charAt(nextIdx), currentCh)) {
          comment = false;
          stack[stackIdx--] = text.charAt(nextIdx);
          indexOfFirstCommentCharacter = nextIdx;
          --i;
          continue;
        }
      }

      if (!comment && !Character.isSpace(currentCh)) {
        break;
      }
    }

    while (++stackIdx < length) {
      comments.append(stack[stackIdx]);
    }

    return indexOfFirstCommentCharacter;
  }

  /**
   * Creates a new {@code TokenText} instance which replaces the body of this {@code TokenText} instance with the given
   * text expression. The resulting {@code TokenText} instance will substitute the body (without any comments or
   * whitespace) with the given expression, prefixing and postfixing the desired comments and whitespace.
   *
   * @param token the token type of the resulting substitution
   * @param before the comments and whitespace to put before the new body of the substitution
   * @param middle the new body of the substitution
   * @param after the comments and whitespace to put after the new body of the substitution
   * @return a new instance which has the pre-specified substitution
   */
  public TokenText substitute(Object token, String before, String middle, String after) {
    // The result has unset indices, so it owns its concatenated text. It keeps this token's line.
    return new TokenText(token, whitespaceBefore(before) + middle + whitespaceAfter(after), this.getLine());
  }

  private static String whitespaceBefore(String text) {
    int length = text.length();
    boolean comment = false;

    for (int i = 0; i < length; ++i) {
      int nextIdx = i + 1;
      char currentCh = text.charAt(i);

      if (comment) {
        if (isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, text.charAt(nextIdx))) {
          comment = false;
          ++i;
        }
      } else if (isWithinBounds(nextIdx, length) && isCommentStart(currentCh, text.charAt(nextIdx))) {
        comment = true;
        ++i;
      } else if (!Character.isSpace(currentCh) && !(i == 0 && currentCh == '=')) {
        return text.substring(0, i);
      }
    }

    return text;
  }

  private static String whitespaceAfter(String text) {
    int length = text.length();
    boolean comment = false;

    for (int i = length - 1; i >= 0; --i) {
      char currentCh = text.charAt(i);
      int nextIdx = i - 1;

      if (comment) {
        if (isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, text.charAt(nextIdx))) {
          comment = false;
          --i;
        }
      } else if (isWithinBounds(nextIdx, length) && isCommentStart(currentCh, text.charAt(nextIdx))) {
        comment = true;
        --i;
      } else if (!Character.isSpace(currentCh)) {
        // Returns the suffix after the last body character, or "" when that character ends the
        // text. Text with no body character is returned whole.
        if (i < length - 1) {
          return text.substring(i + 1);
        }

        return "";
      }
    }

    return text;
  }

  /**
   * @param first the first character in possible sequence of characters to check for the end of a comment
   * @param next the character following the first
   * @return {@code true} if the two comprise of {@code '*'} followed by {@code '/'}, {@code false} otherwise.
   */
  private static final boolean isCommentEnd(char first, char next) {
    return '*' == first && '/' == next;
  }

  /**
   * @param first the first character in possible sequence of characters to check for the begining of a comment
   * @param next the character following the first
   * @return {@code true} if the two comprise of {@code '/'} followed by {@code '*'}, {@code false} otherwise.
   */
  private static final boolean isCommentStart(char first, char next) {
    return '/' == first && '*' == next;
  }

  /**
   * Guards the one-character lookahead or lookbehind at either end of the string.
   */
  private static final boolean isWithinBounds(int index, int length) {
    return index >= 0 && index < length;
  }

  public void setPrepended(TokenList prependedTokens) {
    this.prepended = prependedTokens;
  }

  public void resetPrepended() {

    String existingPrependedTokensString = this.prepended != null ? this.prepended.toString() : "";

    // Cuts off as many leading characters as the prepended tokens' text has. This relies on the
    // text starting with exactly that text.
    this.expression = this.toString().substring(existingPrependedTokensString.length());
    this.beginIndex = ENTIRE;
    this.endIndex = ENTIRE;

    // Left as an empty list, not null, so later reads need no null check.
    this.prepended = new TokenList();
  }

  public TokenList getPrepended() {
    return prepended;
  }

  public void setAppended(TokenList appendedTokens) {
    this.appended = appendedTokens;
  }

  public TokenList getAppended() {
    return appended;
  }

  public void append(TokenList appendedTokens) {
    // A null or empty list leaves text, indices and appended tokens unchanged.
    if (appendedTokens == null || appendedTokens.size() == 0) {
      return;
    }

    this.expression = this.toString() + appendedTokens.toString();

    this.beginIndex = ENTIRE;
    this.endIndex = ENTIRE;

    if (appended == null) {
      appended = new TokenList();
    }

    // Appended tokens accumulate across calls in the order given.
    this.appended.addAll(appendedTokens);
  }

  public TokenList explode() {
    TokenList tokens = new TokenList();

    final int start = getValidBeginIndex() + (this.getPrepended() != null ? this.getPrepended().getTextLength() : 0);
    final int end = getValidEndIndex() - (this.getAppended() != null ? this.getAppended().getTextLength() : 0);

    if (this.getPrepended() != null) {
      tokens.addAll(this.getPrepended());
    }

    tokens.add(new TokenText(this.token, this.expression, start, end, this.line));

    if (this.getAppended() != null) {
      tokens.addAll(this.getAppended());
    }

    return tokens;
  }

  /**
   * @return Whether the given expression contains the character.
   */
  private static boolean contains(String str, char ch, int beginIndex, int endIndex) {
    // The range is half-open; an empty range never matches.
    if (beginIndex >= endIndex) {
      return false;
    }

    int inc = beginIndex;
    int dec = endIndex - 1;

    // Search from both ends towards the middle
    while (str.charAt(inc) != ch && str.charAt(dec) != ch) {
      inc++;
      if (inc > --dec) {
        return false;
      }
    }

    return true;
  }

  /**
   * @return The length of the token text.
   */
  public int length() {
    return getValidEndIndex() - getValidBeginIndex();
  }

  /**
   * @return The type of this {@code TokenText} instance.
   */
  public TokenTextType getTokenType() {
    // Order matters. The whitespace, newline and comment checks apply only to text with no token.
    // isAssignment runs before the switch, so an assignment token never gets its switch mapping.
    if (isWhitespace()) {
      return TokenTextType.WHITESPACE;
    } else if (isNewline()) {
      return TokenTextType.NEWLINE;
    } else if (isAssignment()) {
      return TokenTextType.ASSIGNMENT;
    } else if (isComment()) {
      return TokenTextType.COMMENT;
    } else if (token instanceof Lex.Token) {
      Lex.Token lexToken = (Lex.Token)token;

      switch (lexToken) {
        case OPEN_BRACE:
          return TokenTextType.OPEN_BRACE;
        case CLOSE_BRACE:
          return TokenTextType.CLOSE_BRACE;
        case OPEN_BRACKET:
          return TokenTextType.OPEN_BRACKET;
        case CLOSE_BRACKET:
          return TokenTextType.CLOSE_BRACKET;
        case OPEN_PAREN:
          return TokenTextType.OPEN_PAREN;
        case CLOSE_PAREN:
          return TokenTextType.CLOSE_PAREN;
        case COMMA:
          return TokenTextType.COMMA;
        case EQ:
          return TokenTextType.EQUALS;
        default:
          return TokenTextType.FUNCTIONAL;
      }
    } else {
      return TokenTextType.FUNCTIONAL;
    }
  }

  /**
   * Will return empty when given a {@code null} value for the input, otherwise the line of the given input.
   *
   * @param source to fetch line from
   * @return line of the input or absent when null is passed in.
   */
  public static Optional<Integer> getLine(final TokenText source) {
    // Absent only for a null source. A source without a line gives a present Integer.MIN_VALUE.
    return source == null ? Optional.<Integer> absent() : Optional.fromNullable(Integer.valueOf(source.getLine()));
  }

  public enum TokenTextType {
    CLOSE_PAREN,
    OPEN_PAREN,
    OPEN_BRACKET,
    CLOSE_BRACKET,
    OPEN_BRACE,
    CLOSE_BRACE,
    NEWLINE,
    WHITESPACE,
    COMMENT,
    COMMA,
    FUNCTIONAL,
    ASSIGNMENT,
    EQUALS;
  }
}
