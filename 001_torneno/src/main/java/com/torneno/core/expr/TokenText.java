package com.torneno.core.expr;

/**
 * Text is the slice [beginIndex, endIndex) of expression, or the whole expression when both
 * indexes are ENTIRE.
 */
public class TokenText {
  private static final long serialVersionUID = 2L;
  public static final char NEW_LINE_CHAR = '\n';
  public static final char DOUBLE_QUOTE_CHAR = '\"';
  public static final char SINGE_QUOTE_CHAR = '\'';
  public static final String COMMENT_END = "*/";
  /**
   * Marker index meaning "use the whole expression" rather than a slice.
   */
  private static final int ENTIRE = -1;
  private static final int MIN_COMMENT_LENGTH = 4;
  // value is the token value if the token is a token, or null if value is raw text.
  protected final Object token;
  protected StringWrapper expression;
  protected int beginIndex;
  protected int endIndex;
  protected int line;
  protected int beginIndexColumn;
  /**
   * Prepended and appended token texts are already part of expression. They are kept so the text
   * can be split back apart.
   */
  private TokenCollection prepended;
  private TokenCollection appended;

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
    EQUALS
  }

  public TokenText(Object value, StringWrapper expression, int beginIndex, int endIndex, int line, int beginIndexColumn) {
    this.token = value;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    // With no expression given, the value's string form becomes the expression.
    this.expression = (expression != null ? expression : (value != null ? StringWrapper.createStringWrapper(value.toString()) : null));
    this.line = line;
    this.beginIndexColumn = beginIndexColumn;
  }

  /**
   * Both indexes are ENTIRE and the column is unknown (-1).
   */
  public TokenText(Object value, StringWrapper tokenText, int line) {
    this.token = value;
    this.expression = tokenText;
    this.beginIndex = ENTIRE;
    this.endIndex = ENTIRE;
    this.line = line;
    this.beginIndexColumn = -1;
  }

  public TokenText(Object value, String tokenText, int line) {
    this(value, StringWrapper.createStringWrapper(tokenText), line);
  }

  public TokenText(Object value, StringWrapper tokenText) {
    this.token = value;
    this.expression = tokenText;
    this.beginIndex = ENTIRE;
    this.endIndex = ENTIRE;
    // Integer.MIN_VALUE marks an unknown line.
    this.line = Integer.MIN_VALUE;
    this.beginIndexColumn = -1;
  }

  public TokenText(Object value, String tokenText) {
    this(value, StringWrapper.createStringWrapper(tokenText));
  }

  public TokenText(StringWrapper tokenText) {
    this.token = null;
    this.expression = tokenText;
    this.beginIndex = ENTIRE;
    this.endIndex = ENTIRE;
    this.line = Integer.MIN_VALUE;
    this.beginIndexColumn = -1;
  }

  public TokenText(String tokenText) {
    this(StringWrapper.createStringWrapper(tokenText));
  }

  public String getExpression() {
    return expression.toString();
  }

  public Object getToken() {
    return token;
  }

  public int getLine() {
    return line;
  }

  public boolean isMultiline() {
    int start = getValidBeginIndex();
    int end = getValidEndIndex();
    return expression.substring(start, end).contains("\n");
  }

  private int getValidEndIndex() {
    return endIndex == -1 ? expression.length() : endIndex;
  }

  private int getValidBeginIndex() {
    return beginIndex == -1 ? 0 : beginIndex;
  }

  public boolean isNewline() {
    int start = getValidBeginIndex();
    int end = getValidEndIndex();
    return end - start == 1 && expression.charAt(start) == NEW_LINE_CHAR;
  }

  public boolean isWhitespace() {
    if (token != null) {
      return false;
    }
    int inc = getValidBeginIndex();
    int dec = getValidEndIndex() - 1;
    if ((dec - inc) < 0) {
      return false;
    }
    // Scans from both ends toward the middle. Only space, tab and CR count as whitespace here, so
    // '\n' ends the scan. For example, " " gives inc 0 and dec 0, then 1 > -1, so the result is
    // true.
    while (!(isNotWhitespace(expression.charAt(inc)) || isNotWhitespace(expression.charAt(dec)))) {
      if (++inc > --dec) {
        return true;
      }
    }
    return false;
  }

  public boolean isComment() {
    if (token != null) {
      return false;
    }
    int start = this.getValidBeginIndex();
    int end = this.getValidEndIndex();
    final int size = end - start;
    if (size < MIN_COMMENT_LENGTH) {
      return false;
    } else {
      return isCommentStart(expression.charAt(start), expression.charAt(start + 1)) && isCommentEnd(expression.charAt(end - 2), expression.charAt(end - 1));
    }
  }

  public boolean isAssignment() {
    if (token instanceof Lex.Token) {
      return ((Lex.Token) token).isAssignment();
    } else {
      return false;
    }
  }

  private static boolean isNotWhitespace(char ch) {
    return ch != ' ' && ch != '\t' && ch != '\r';
  }

  public StringWrapper toStringWrapper() {
    // Only beginIndex is checked. ENTIRE in it means the whole expression is the text.
    return (beginIndex == -1 ? expression : expression.substring(beginIndex, endIndex));
  }

  @Override
  public String toString() {
    return toStringWrapper().toString();
  }

  public String toExceptionString(String label) {
    // include column details in the error message
    return toExceptionString(label, true);
  }

  public String toExceptionString(String label, boolean includeColumns) {
    String providedText = toString();
    String expressionText = label;
    if (providedText != null && providedText.length() > 0) {
      expressionText = providedText;
    }
    int i = -1;
    int line = 0;
    int begin;
    boolean multiline = false;
    // Finds the line holding beginIndex, with begin set to the index just after the previous
    // newline. For example, "a\nbc" with range [2,3) gives line 2 and begin 2, so the output is
    // "[line 2 1:2]".
    do {
      line++;
      begin = i + 1;
      i = expression.indexOf('\n', begin);
      multiline = multiline || i >= 0;
    } while (i >= 0 && i < beginIndex);
    if (multiline && includeColumns) {
      return expressionText + "[line " + line + " " + (beginIndex + 1 - begin) + ":" + (endIndex + 1 - begin) + "]";
    } else if (multiline) {
      return expressionText + "[line " + line + "]";
    } else if (includeColumns) {
      // Columns are 1-based. For example, range [0,3) gives "[1:4]".
      return expressionText + "[" + (beginIndex + 1) + ":" + (endIndex + 1) + "]";
    } else {
      return expressionText;
    }
  }

  public void append(StringWrapper text) {
    // The current slice is materialised first, so the indexes must be reset to ENTIRE to point at
    // the new whole text.
    expression = toStringWrapper().append(text);
    if (beginIndex >= 0) {
      beginIndex = ENTIRE;
      endIndex = ENTIRE;
      return;
    }
  }

  public int getBeginIndex() {
    return beginIndex;
  }

  public int getBeginIndexSkippingWhiteSpaceAndComments() {
    return getBeginIndex() + getLeadingWhiteSpaceAndComments().length();
  }

  public void setBeginIndex(int index) {
    this.beginIndex = index;
  }

  public int getEndIndex() {
    return endIndex;
  }

  public int getEndIndexSkippingWhiteSpaceAndComments() {
    return getBeginIndexSkippingWhiteSpaceAndComments() + toString(false).trim().length();
  }
  
  public void setEndIndex(int index) {
    this.endIndex = index;
  }

  public int getBeginIndexColumn(boolean skipLeadingWhiteSpaceAndComments) {
    if (!skipLeadingWhiteSpaceAndComments || beginIndexColumn == -1) {
      return beginIndexColumn;
    }
    String leadingWhiteSpaceAndComments = getLeadingWhiteSpaceAndComments();
    // If the leading part spans a newline, the column is the number of characters after its last
    // newline. For example, "\n  " gives 3 - 0 - 1 = 2.
    return (!leadingWhiteSpaceAndComments.contains("\n")) ? (beginIndexColumn + leadingWhiteSpaceAndComments.length())
        : (leadingWhiteSpaceAndComments.length() - leadingWhiteSpaceAndComments.lastIndexOf("\n") - 1);
  }

  public int getEndIndexColumn(boolean skipTrailingWhiteSpaceAndComments) {
    if (beginIndexColumn == -1) {
      return -1;
    }

    String tokenText = toString();
    if (!skipTrailingWhiteSpaceAndComments) {
      return (!tokenText.contains("\n")) ? (beginIndexColumn + tokenText.length()) : (tokenText.substring(tokenText.lastIndexOf("\n") + 1).length());
    }

    String tokenTextWhitespaceRemoved = toString(false).trim();
    return (!tokenTextWhitespaceRemoved.contains("\n")) ? (getBeginIndexColumn(true) + tokenTextWhitespaceRemoved.length())
        : (tokenTextWhitespaceRemoved.substring(tokenTextWhitespaceRemoved.lastIndexOf("\n") + 1).length());
  }

  private String getLeadingWhiteSpaceAndComments() {
    String tokenText = this.toString();
    int tokenTextLength = tokenText.length();
    int resultLength = 0;
    for (int i = 0; i < tokenTextLength; i++) {
      if (i + 1 < tokenTextLength && tokenText.startsWith("/*", i)) {
        int commentIndex = i + 2;
        while (commentIndex < tokenTextLength && (tokenText.charAt(commentIndex) != '*' || commentIndex + 1 == tokenTextLength
            || tokenText.charAt(commentIndex + 1) != '/')) {
          commentIndex++;
        }

        // Arrived at end of string without closing a comment, so text inside the comment does not contribute to parse offset
        if (commentIndex == tokenTextLength) {
          break;
        }

        // Add comment length to offset
        int commentEndIndex = commentIndex + 1;
        resultLength += commentEndIndex - i + 1;
        i = commentEndIndex;
      } else if (NEW_LINE_CHAR == tokenText.charAt(i)) {
        // Increment offset for line break
        resultLength++;
      } else if (Character.isWhitespace(tokenText.charAt(i))) {
        // Increment offset for whitespace character
        resultLength++;
      } else {
        // Not whitespace or comment, so we are at parse start
        break;
      }
    }
    return tokenText.substring(0, resultLength);
  }

  /**
   * Gets the end line, which is the sum of the start line and the number of lines spanned by the token text.
   */
  public int getEndLine(boolean skipTrailingWhiteSpaceAndComments) {
    // Token text in between the begin and end indexes
    int leadingWhiteSpaceAndCommentsLength = getLeadingWhiteSpaceAndComments().length();
    String tokenText = this.toString();
    String expressionStartingNonEmptyBeginIndex;
    if (!skipTrailingWhiteSpaceAndComments) {
      // Newlines in the leading whitespace and comments are not counted, because getLine is taken
      // as the line where the real text starts.
      expressionStartingNonEmptyBeginIndex = tokenText.substring(leadingWhiteSpaceAndCommentsLength);
    } else {
      // Fetch non-whitespace, non-comment length
      int tokenTextLength = toString(false).trim().length();
      expressionStartingNonEmptyBeginIndex = tokenText.substring(leadingWhiteSpaceAndCommentsLength, leadingWhiteSpaceAndCommentsLength + tokenTextLength);
    }

    // Count number of new line characters
    long lineCount = expressionStartingNonEmptyBeginIndex.chars().filter(num -> num == NEW_LINE_CHAR).count();
    return getLine() + (int) lineCount;
  }

  public void append(TokenText tokenText) {
    TokenCollection tokenDeque = new TokenCollection();
    tokenDeque.add(tokenText);
    append(tokenDeque);
  }

  public static String toString(TokenText... tokenTexts) {
    int beginIndex = -1;
    int nextIndex = -1;
    StringWrapper expression = null;
    boolean complete = true;
    // If the token texts are contiguous within the same expression then return that range as is
    for (TokenText tokenText : tokenTexts) {
      if (tokenText != null) {
        if (beginIndex < 0) {
          // First token text
          beginIndex = tokenText.beginIndex;
          nextIndex = tokenText.endIndex;
          expression = tokenText.expression;
          if (beginIndex < 0) {
            // Whole-expression indexes cannot be joined as a range
            complete = false;
            break;
          }
        } else if (nextIndex == tokenText.beginIndex && expression == tokenText.expression) {
          // Subsequent token text in sequence
          nextIndex = tokenText.endIndex;
        } else {
          // Token text is not sequential
          complete = false;
          break;
        }
      }
    }
    if (complete && expression != null) {
      return expression.substring(beginIndex, nextIndex).toString();
    } else {
      // Otherwise aggregate the text of each token text one by one
      StringBuilder sb = new StringBuilder();
      // Null entries are skipped.
      for (TokenText tokenText : tokenTexts) {
        if (tokenText != null) {
          sb.append(tokenText.toString());
        }
      }
      return sb.toString();
    }
  }

  public String toString(boolean includeComments) {
    if (includeComments) {
      return toString();
    } else {
      // Comments are removed from this token's text only. Prepended and appended text is included,
      // since it is part of the slice.
      CommentRemover commentRemover = new CommentRemover(this.toStringWrapper());
      return commentRemover.toStringExcludingComments();
    }
  }

  public String getComments() {
    return TokenText.getComments(this.toString());
  }

  /**
   * Extracts comments from boundaries of the token's domain text.<br>
   * Whitespace is skipped when looking for comments.<br>
   * Only bounding comments are extracted.
   * 
   * @param domainText Text to extract comments from
   * @return extracted comments
   */
  public static String getComments(String domainText) {
    StringBuilder sb = new StringBuilder();
    // Extract from the beginning of the expression towards the right
    int index = appendStartComments(domainText, sb);
    // Extract from the end of the remaining text towards the left
    appendEndComments(domainText.substring(index + 1), sb);
    return sb.toString();
  }

  /**
   * Extracts comments from the beginning of the domain text.
   * 
   * @param domainText Text to parse beginning comments from
   * @param comments Append comments to this builder
   * @return Index in {@code domainText} of the last character of the last closed comment, or -1 if there is none
   */
  private static final int appendStartComments(String domainText, StringBuilder comments) {
    boolean comment = false;
    int length = domainText.length();
    // Default value for starting search if no search terminates
    int indexOfLastCommentCharacter = ENTIRE;
    // Comments require 4 characters; smaller does not include comments
    if (length < MIN_COMMENT_LENGTH) {
      return indexOfLastCommentCharacter;
    }
    for (int i = 0; i < length; i++) {
      // Avoid AIOOB exceptions with the next index
      int nextIdx = i + 1;
      // The current character
      char currentCh = domainText.charAt(i);
      // Start a comment after /* is encountered
      comment = comment ? true : (isWithinBounds(nextIdx, length) && isCommentStart(currentCh, domainText.charAt(nextIdx)));
      if (comment) {
        comments.append(currentCh);
        if (isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, domainText.charAt(nextIdx))) {
          // End the comment if */ is encountered
          comment = false;
          comments.append(domainText.charAt(nextIdx));
          indexOfLastCommentCharacter = nextIdx;
          // Move to next index after the comment
          i++;
          continue;
        }
      } else if (!comment && !Character.isSpace(currentCh)) {
        // Not a comment and not whitespace, so terminate the search
        break;
      }
    }
    return indexOfLastCommentCharacter;
  }

  /**
   * Selects end comments scanning right-to-left. The characters are pushed onto a stack from its end and then
   * appended to the builder in left-to-right order when finished.
   * 
   * @param domainText Text to parse ending comments from
   * @param comments Append comments to this builder
   * @return Index in {@code domainText} where the comments begin
   */
  private static final int appendEndComments(String domainText, StringBuilder comments) {
    int indexOfFirstCommentCharacter = domainText.length();
    // Comments can only be 4+ characters long
    int length = domainText.length();
    if (length < MIN_COMMENT_LENGTH) {
      return indexOfFirstCommentCharacter;
    }
    boolean comment = false;
    int stackIdx = length - 1;
    // The stack is filled from its end, so reading from stackIdx + 1 upward yields the original
    // left-to-right order.
    char[] stack = new char[length];
    // Scan right-to-left until a statement is found
    for (int i = length - 1; i >= 0; i--) {
      // Avoid AIOOB exceptions with the next index
      int nextIdx = i - 1;
      // The current character
      char currentCh = domainText.charAt(i);
      // Start a comment after */ is encountered
      comment = comment ? true : isWithinBounds(nextIdx, length) && isCommentEnd(domainText.charAt(nextIdx), currentCh);
      if (comment) {
        // Push onto the stack
        stack[stackIdx--] = currentCh;
        if (isWithinBounds(nextIdx, length) && isCommentStart(domainText.charAt(nextIdx), currentCh)) {
          // End the comment if /* is encountered
          comment = false;
          // Push the /
          stack[stackIdx--] = domainText.charAt(nextIdx);
          indexOfFirstCommentCharacter = nextIdx;
          // Move to next index after the comment
          i--;
          continue;
        }
      } else if (!comment && !Character.isSpace(currentCh)) {
        // Not a comment and not whitespace, so terminate the search
        break;
      }
    }
    // Pop comments from the stack onto the builder
    while (++stackIdx < length) {
      comments.append(stack[stackIdx]);
    }
    return indexOfFirstCommentCharacter;
  }

  /**
   * Creates a substitute token text made of the leading whitespace and comments of one text, a middle text, and the
   * trailing whitespace and comments of another text
   * 
   * @param token Token object
   * @param before text to copy the leading whitespace and comments from
   * @param middle text to go between the prefix and suffix
   * @param after text to copy the trailing whitespace and comments from
   * @return substitute token
   */
  public TokenText substitute(Object token, String before, String middle, String after) {
    // The new token has ENTIRE indexes, keeps this token's line, and has no prepended or appended
    // tokens.
    return new TokenText(token, whitespaceBefore(before) + middle + whitespaceAfter(after), this.getLine());
  }

  /**
   * Identifies the leading whitespace and comments of a text.
   * 
   * @param before text to characterize whitespace for.
   * @return Leading whitespace and comments of the text.
   */
  private static String whitespaceBefore(String before) {
    int length = before.length();

    char currentCh;
    int i, nextIdx;
    boolean comment = false;

    for (i = 0; i < length; i++) {
      nextIdx = i + 1; // avoid AIOOB exceptions with the next index
      currentCh = before.charAt(i); // the current character
      if (comment) {
        if (isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, before.charAt(nextIdx))) {
          // End the comment if */ is encountered
          comment = false;
          // Continue to the next index after the comment
          i++;
        }
      } else if (isWithinBounds(nextIdx, length) && isCommentStart(currentCh, before.charAt(nextIdx))) {
        // Start a comment after /* is encountered
        comment = true;
        // Continue to the next index after the comment
        i++;
      } else if (!Character.isSpace(currentCh) && (i != 0 || currentCh != '=')) {
        // A leading = sign is skipped; any other non-space character ends the leading part,
        // so truncate the string to not include this element
        return before.substring(0, i);
      }
    }
    // Everything is either a comment or whitespace, so return the original string.
    return before;
  }

  /**
   * Identifies the trailing whitespace and comments of a text.
   * 
   * @param after text to characterize whitespace for.
   * @return Trailing whitespace and comments of the text.
   */

  private static String whitespaceAfter(String after) {
    int length = after.length();

    // Working variables
    char currentCh;
    // index alters in the middle of the for loop.
    int i, nextIdx;
    boolean comment = false;
    for (i = length - 1; i >= 0; i--) {
      currentCh = after.charAt(i);
      // avoid AIOOB exceptions with the next index
      nextIdx = i - 1;
      if (comment) {
        if (isWithinBounds(nextIdx, length) && isCommentEnd(currentCh, after.charAt(nextIdx))) {
          // End the comment if /* is encountered (scanning backwards)
          comment = false;
          // Move to next index after the comment
          i--;
        }
      } else if (isWithinBounds(nextIdx, length) && isCommentStart(currentCh, after.charAt(nextIdx))) {
        // Start a comment after */ is encountered (scanning backwards)
        comment = true;
        // Move to next index after the comment
        i--;
      }
      // Space at this spot is ignored
      else if (!Character.isSpace(currentCh)) {
        // Shortens this by removing regular whitespace and comments
        if (i < (length - 1)) {
          // Returns the part after the last non-space character that lies outside a comment.
          return after.substring(i + 1);
        } else {
          // Return an empty string, because there are no characters following this non-space character.
          return "";
        }
      }
    }
    // Everything is either a comment or whitespace, so return the original string.
    return after;
  }

  private static final boolean isCommentEnd(char first, char next) {
    return '*' == first && '/' == next;
  }

  static final boolean isCommentStart(char first, char next) {
    return '/' == first && '*' == next;
  }

  // Avoid AIOOB exceptions with the index
  private static final boolean isWithinBounds(int index, int length) {
    return index >= 0 && index < length;
  }

  public void setPrepended(TokenCollection prependedTokens) {
    prepended = prependedTokens;
  }

  public void resetPrependedAndAppended() {
    int prependedLength = prepended != null ? prepended.getTextLength() : 0;
    int appendedLength = appended != null ? appended.getTextLength() : 0;
    // Assumes the prepended and appended texts still sit at the ends of the text. For example,
    // length 10 with 2 prepended and 3 appended gives substring(2, 7).
    expression = toStringWrapper().substring(prependedLength, length() - appendedLength);
    beginIndex = ENTIRE;
    endIndex = ENTIRE;
    // Both collections are replaced with empty ones, not null.
    prepended = new TokenCollection();
    appended = new TokenCollection();
  }

  public void resetPrepended() {
    int prependedLength = prepended != null ? prepended.getTextLength() : 0;
    expression = toStringWrapper().substring(prependedLength);
    beginIndex = ENTIRE;
    endIndex = ENTIRE;
    prepended = new TokenCollection();
  }

  public TokenCollection getPrepended() {
    return prepended;
  }

  public void setAppended(TokenCollection appendedTokens) {
    appended = appendedTokens;
  }

  public TokenCollection getAppended() {
    return appended;
  }

  public void append(TokenCollection appendedTokens) {
    // A null or empty collection leaves the text and the indexes unchanged.
    if (appendedTokens == null || appendedTokens.size() == 0) {
      return;
    }
    expression = toStringWrapper().append(appendedTokens.toStringWrapper());
    beginIndex = ENTIRE;
    endIndex = ENTIRE;
    if (appended == null) {
      appended = new TokenCollection();
    }
    // The tokens are recorded so that explode and resetPrependedAndAppended can split their text
    // back off.
    appended.addAll(appendedTokens);
  }

  public TokenCollection explode() {
    TokenCollection tokens = new TokenCollection();
    // The middle token excludes the prepended and appended lengths. For example, [0,12) with 2
    // prepended and 3 appended gives [2,9).
    int start = getValidBeginIndex() + (getPrepended() != null ? getPrepended().getTextLength() : 0);
    int end = getValidEndIndex() - (getAppended() != null ? getAppended().getTextLength() : 0);
    if (getPrepended() != null) {
      tokens.addAll(getPrepended());
    }
    tokens.add(new TokenText(token, expression, start, end, line, beginIndexColumn));
    if (getAppended() != null) {
      tokens.addAll(getAppended());
    }
    return tokens;
  }

  public int length() {
    return getValidEndIndex() - getValidBeginIndex();
  }

  /**
   * The order matters: whitespace, newline, assignment and comment are tested before any Lex.Token
   * switch.
   */
  public TokenTextType getTokenType() {
    if (isWhitespace()) {
      return TokenTextType.WHITESPACE;
    } else if (isNewline()) {
      return TokenTextType.NEWLINE;
    } else if (isAssignment()) {
      return TokenTextType.ASSIGNMENT;
    } else if (isComment()) {
      return TokenTextType.COMMENT;
    } else if (token instanceof Lex.Token) {
      Lex.Token lexToken = (Lex.Token) token;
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
      // SEMICOLON is classified the same as COMMA.
      case SEMICOLON:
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

  public static Integer getLine(TokenText source) {
    // A null source gives null, not a line number.
    return source == null ? null : source.getLine();
  }

  public int getLexicalIndex() {
    // beginIndex + offset
    return this.expression.getOffset() + getValidBeginIndex();
  }
}
