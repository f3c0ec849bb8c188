package com.torneno.core.expr;

/** Strips comments out of a string, leaving literals (strings and here-docs) intact. */
class CommentRemover {
  private static final char NEW_LINE_CHAR = '\n';
  private static final char DOUBLE_QUOTE_CHAR = '"';
  private static final char SINGE_QUOTE_CHAR = '\'';
  private static final String HERE_DOCUMENT_SIGNAL = "***";
  private static final String COMMENT_END = "*/";

  private enum CharState {
    COMMENT,
    QUOTE,
    HERE_DOC,
    REGULAR
  }

  private final StringBuilder sb = new StringBuilder();
  private final StringWrapper text;
  private final int length;

  public CommentRemover(final StringWrapper text) {
    this.text = text;
    this.length = text.length();
  }

  /**
   * Strip the comments from a string leaving the code for fun' n' profit.
   *
   * Keep in mind that the text preceding a comment will be preserved as written (any trailing
   * whitespace will be preserved), but the actual comment itself will be excluded.
   */
  public String toStringExcludingComments() {
    CharState charState = CharState.REGULAR;

    char quoteMark = '\u0000';
    String hereDocumentTerminator = null;

    for (int i = 0; i < length; i++) {
      switch (charState) {
        case REGULAR:
          final char currentCh = text.charAt(i);
          final int nextIdx = i + 1;
          if (nextIdx < length && TokenText.isCommentStart(currentCh, text.charAt(nextIdx))) {
            charState = CharState.COMMENT;
            i++; // skip
          } else {
            if (i + 2 < length && HERE_DOCUMENT_SIGNAL.equals(text.substring(i, i + 3).toString())) {
              final int newLineIdx = text.indexOf(NEW_LINE_CHAR, i);
              if (newLineIdx == -1) {
                break; // if no new line char for remaining text then we are hopelessly lost, just skip
              }
              hereDocumentTerminator = text.substring(i + 3, newLineIdx).toString().trim();
              hereDocumentTerminator = ((hereDocumentTerminator == null) || (hereDocumentTerminator.length() == 0))
                ? HERE_DOCUMENT_SIGNAL
                : hereDocumentTerminator;
              sb.append(text.substring(i, newLineIdx + 1));
              i = newLineIdx;
              charState = CharState.HERE_DOC;
            } else if ((currentCh == DOUBLE_QUOTE_CHAR) || (currentCh == SINGE_QUOTE_CHAR)) {
              charState = CharState.QUOTE;
              quoteMark = currentCh;
              sb.append(currentCh);
            } else {
              sb.append(currentCh);
            }
          }
          break;
        case COMMENT:
          final int commentEndIdx = text.indexOf(COMMENT_END, i);
          if (commentEndIdx == -1) {
            break;
          }
          i = commentEndIdx + 1;
          charState = CharState.REGULAR;
          break;
        case HERE_DOC:
          final int docEndTerminatorIdx = text.indexOf(hereDocumentTerminator, i);
          if (docEndTerminatorIdx == -1) {
            break;
          }
          sb.append(text.substring(i, docEndTerminatorIdx + hereDocumentTerminator.length()));
          i = docEndTerminatorIdx + hereDocumentTerminator.length() - 1;
          charState = CharState.REGULAR;
          break;
        case QUOTE:
          boolean foundQuoteEndIdx = false;
          int quoteEndIdx = text.indexOf(quoteMark, i);
          while (!foundQuoteEndIdx && quoteEndIdx != -1) {
            final int idxAfterNextQuote = quoteEndIdx + 1;
            if ((idxAfterNextQuote < length) && (text.charAt(idxAfterNextQuote) == quoteMark)) {
              quoteEndIdx = text.indexOf(quoteMark, idxAfterNextQuote + 1);
            } else {
              foundQuoteEndIdx = true;
            }
          }
          if (!foundQuoteEndIdx || quoteEndIdx == -1) {
            break; // if no matching quote for remaining text then we are hopelessly lost, just skip
          }
          sb.append(text.substring(i, quoteEndIdx + 1));
          i = quoteEndIdx;
          charState = CharState.REGULAR;
          break;
      }
    }
    return sb.toString();
  }
}
