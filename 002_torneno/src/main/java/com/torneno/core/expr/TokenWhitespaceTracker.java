package com.torneno.core.expr;

public class TokenWhitespaceTracker {
  private static final String NO_WHITESPACE_TO_EXTEND = "There is no whitespace token to extend, use beginWhiteSpace(...) first.";

  private static final int TOKEN_LIST_INITIAL_CAPACITY = 5;

  private TokenList tokens = new TokenList(TOKEN_LIST_INITIAL_CAPACITY);

  /**
   * FLUSHED is a shared sentinel for "no pending whitespace", tested by identity.
   */
  private TokenText whiteSpaceToken = FLUSHED;

  public void beginWhiteSpace(final String expression, final int beginIndex, final int cursorLine) {
    // Starts as a one-character span; extendWhiteSpace grows it as more whitespace is lexed.
    this.whiteSpaceToken = new TokenText(null, expression, beginIndex, beginIndex + 1, cursorLine);
  }

  /**
   * Extends the existing buffered whitespace token by specifying a new end index.
   *
   * @param newEndIndex the new end index for this whitespace token
   */
  public void extendWhiteSpace(final int newEndIndex) {
    // With no pending whitespace, the sentinel throws a LexException here explaining that
    // beginWhiteSpace must come first.
    if (this.whiteSpaceToken.getBeginIndex() > newEndIndex) {
      throw new LexException("The given whitespace end index <" + newEndIndex + "> is less than the current start index <"
          + this.whiteSpaceToken.getBeginIndex() + ">");
    }

    this.whiteSpaceToken.setEndIndex(newEndIndex);
  }

  public boolean isWhiteSpaceFlushed() {
    return this.whiteSpaceToken == FLUSHED;
  }

  public void addComment(final String expression, final int beginIndex, final int endIndex, final int cursorLine) {
    // Flushing first keeps any pending whitespace ahead of the comment in token order.
    flushWhiteSpace();
    tokens.add(new TokenText(null, expression, beginIndex, endIndex, cursorLine));
  }

  /**
   * Adds a newline to the existing set of tokens. A newline is added regardless, and marks the end of any preceding
   * whitespace tokens.
   *
   * @param expression the textual representation of the newline token
   * @param index the index into the expression where the newline token begins
   * @param cursorLine the line that the token is located on.
   */
  public void addNewline(final String expression, final int index, final int cursorLine) {
    flushWhiteSpace();
    tokens.add(new TokenText(null, expression, index, index + 1, cursorLine));
  }

  /**
   * Flushes the current whitespace token if it is not empty. The contents of the current whitespace token (if any) are
   * added to the current list of tokens.
   */
  private void flushWhiteSpace() {
    if (!isWhiteSpaceFlushed()) {
      tokens.add(this.whiteSpaceToken);
      this.whiteSpaceToken = FLUSHED;
    }
  }

  /**
   * Finalizes the lexing of tokens by grabbing whatever tokens have been added to this instance during the lexing.
   *
   * @return the tokens collected since the last flush, including any pending whitespace token
   */
  public TokenList flush() {
    flushWhiteSpace();
    TokenList flushed = tokens;
    // The caller owns the returned list; later tokens go to a fresh one.
    tokens = new TokenList(TOKEN_LIST_INITIAL_CAPACITY);
    return flushed;
  }

  final private static TokenText FLUSHED = new TokenText("__NULL__") {
    // Overridden to fail fast, so the shared sentinel's indices are never read or changed.
    @Override
    public int getBeginIndex() {
      throw new LexException(NO_WHITESPACE_TO_EXTEND);
    }

    @Override
    public void setEndIndex(int index) {
      throw new LexException(NO_WHITESPACE_TO_EXTEND);
    }
  };
}
