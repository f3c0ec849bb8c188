/*
 * Collects whitespace, comment and newline tokens from one expression into a TokenCollection in
 * source order. A whitespace run is held as one pending token: beginWhiteSpace opens it one
 * character wide and extendWhiteSpace moves its end. Adding a comment or newline, or calling
 * flush, first appends the pending token so it keeps its place before them. flush returns the
 * collected tokens and starts an empty collection.
 */
package com.torneno.core.expr;

public class TokenWhitespaceTracker {

  private static final String NO_WHITESPACE_TO_EXTEND =
      "There is no whitespace token to extend, use beginWhiteSpace(...) first.";

  private TokenCollection tokens = new TokenCollection();
  /**
   * Holds FLUSHED, compared by identity, whenever no whitespace run is pending.
   */
  private TokenText whiteSpaceToken = FLUSHED;

  public void beginWhiteSpace(StringWrapper expression, int beginIndex, int cursorLine, int beginIndexColumn) {
    whiteSpaceToken = new TokenText(null, expression, beginIndex, beginIndex + 1, cursorLine, beginIndexColumn);
  }

  public void extendWhiteSpace(int newEndIndex) {
    if (whiteSpaceToken.getBeginIndex() > newEndIndex) {
      throw
          new LexException(
              "The given whitespace end index <" + newEndIndex + "> is less than the current start index <"
                  + whiteSpaceToken.getBeginIndex() + ">");
    }
    whiteSpaceToken.setEndIndex(newEndIndex);
  }

  public boolean isWhiteSpaceFlushed() {
    return whiteSpaceToken == FLUSHED;
  }

  public void addComment(StringWrapper expression, int beginIndex, int endIndex, int cursorLine, int beginIndexColumn) {
    flushWhiteSpace();
    tokens.add(new TokenText(null, expression, beginIndex, endIndex, cursorLine, beginIndexColumn));
  }

  public void addNewline(StringWrapper expression, int index, int cursorLine) {
    flushWhiteSpace();
    tokens.add(new TokenText(null, expression, index, index + 1, cursorLine, 0));
  }

  private void flushWhiteSpace() {
    if (!isWhiteSpaceFlushed()) {
      tokens.add(whiteSpaceToken);
      whiteSpaceToken = FLUSHED;
    }
  }

  public TokenCollection flush() {
    flushWhiteSpace();
    TokenCollection flushed = tokens;
    tokens = new TokenCollection();
    return flushed;
  }

  /**
   * Sentinel whose index methods throw, so extendWhiteSpace before beginWhiteSpace fails with a
   * LexException instead of changing this shared token.
   */
  private static final TokenText FLUSHED = new TokenText("__NULL__") {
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
