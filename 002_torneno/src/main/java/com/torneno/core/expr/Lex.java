/*
 * Turns expression text into a TokenList of TokenText entries, each holding a Token constant, an
 * Id, a String, a number or a BigRational together with its start and end offsets and line. The
 * two constructors that take only a script lex at once; the others only store their inputs. The
 * scanning method walks a text that is replaced by its unconsumed suffix after quotes and dots,
 * while cursorStart, cursorEnd and cursorLine keep positions in entireScript. Every token goes
 * through add, which inserts implicit empty parens after true, false, null and self and records
 * by-reference calls. Errors go to the LexExceptionHandler, which either throws or lets lexing go
 * on with a fallback value.
 */
package com.torneno.core.expr;

import com.torneno.core.data.BigRational;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/*
 * A lexer for expressions. It breaks up the input text
 * into lexical units (tokens). Does not verify any logical sequence
 * of tokens.
 * 
 * A single instance is NOT safe for access by multiple threads.
 */
public final class Lex {

  /**
   * Returned by parseInt when Integer.parseInt rejects a digit run that is too long for an int,
   * such as 99999999999; the negative form is chosen only when the text contains '-'.
   */
  private static final int INTEGER_INFINITY = Integer.MAX_VALUE;
  private static final int INTEGER_NINFINITY = -Integer.MAX_VALUE;
  private static final boolean DOT_BEFORE_DOTTED_ID = false;

  /**
   * Output list that add appends to; getTokens returns this same list to callers.
   */
  private final TokenList tokens;
  /**
   * Offsets in each TokenText refer to this text. After a quote, cursorEnd is recomputed from its
   * length, so it must be the same string that is lexed. It is null when the lexer is built from a
   * token list.
   */
  private final String entireScript;

  // Positions of the token currently being lexed.
  private int cursorStart = 0;
  /**
   * Exclusive end offset in entireScript of the text consumed so far; it is advanced before add is
   * called, and add then moves cursorStart up to it.
   */
  private int cursorEnd = 0;
  /**
   * One-based line counter, raised for each newline, including newlines inside comments and here
   * documents.
   */
  private int cursorLine = 1;

  private final boolean design;
  /**
   * Created only when design is true, and every use below is guarded by design. It collects
   * whitespace, newlines and comments and hands them to the next token, or to the last token at
   * the end.
   */
  private TokenWhitespaceTracker nonFunctionalTokensKeeper;

  /**
   * Three characters that open a here document; the rest of that line gives the terminator, and a
   * blank rest defaults to the signal itself.
   */
  private static final String HERE_DOCUMENT_SIGNAL = "***";
  private static final int HERE_DOCUMENT_SIGNAL_LENGTH = HERE_DOCUMENT_SIGNAL.length();
  /**
   * Set by add when an open paren follows an Id whose key is "byreference"; it is never reset, so
   * one such call marks the whole expression.
   */
  private boolean byReferenceFunctionUsed;
  private LexExceptionHandler lexExceptionHandler;

  public static final String LAMBDA_CHAR = "λ";
  public static final String LAMBDA_LITERAL = "l";
  public static final String TRUE_LITERAL = "true";
  public static final String FALSE_LITERAL = "false";
  public static final String NULL_LITERAL = "null";
  public static final String SELF_LITERAL = "self";

  /**
   * Non-design, throwing lexer that lexes the script at once.
   */
  public Lex(String script) {
    this(script, false);
  }

  /**
   * Lexes immediately with a throwing handler; design true also keeps whitespace and comments
   * attached to tokens.
   */
  public Lex(String script, boolean design) {
    this(script, new TokenList(), design, LexExceptionHandler.THROW_LEX_EXCEPTION);
    lex(script);
  }

  /**
   * Wraps an existing token list without lexing; with no script, getDescription falls back to
   * tokens.toString().
   */
  public Lex(TokenList tokens, LexExceptionHandler lexExceptionHandler) {
    this(null, tokens, lexExceptionHandler);
  }

  /**
   * Copies overrideTokens into a new TokenList and stores the script without lexing it.
   */
  public Lex(String script, TokenList overrideTokens, LexExceptionHandler lexExceptionHandler) {
    this(script, new TokenList(overrideTokens), false, lexExceptionHandler);
  }

  /**
   * Shared by all constructors; a null handler fails the Preconditions check with a
   * NullPointerException, and the tracker exists only in design mode.
   */
  Lex(String script, TokenList tokens, boolean design, LexExceptionHandler lexExceptionHandler) {
    Preconditions.checkNotNull(lexExceptionHandler);
    entireScript = script;
    this.tokens = tokens;
    this.design = design;
    if (design) {
      nonFunctionalTokensKeeper = new TokenWhitespaceTracker();
    }
    this.lexExceptionHandler = lexExceptionHandler;
  }

  public String getDescription() {
    return entireScript != null ? entireScript : tokens.toString();
  }

  public LexExceptionHandler getLexExceptionHandler() {
    return lexExceptionHandler;
  }

  public boolean isDesign() {
    return design;
  }

  public TokenList getTokens() {
    return tokens;
  }

  /**
   * @return true if the expression contains by-reference functions
   */
  public boolean isByReference() {
    // Meaningful only after lexing, because add sets the flag as tokens are appended.
    return byReferenceFunctionUsed;
  }

  /**
   * Identifiers that get implicit parens added when they are not followed by an open paren.
   */
  private static final Id[] IMPLICIT_FUNCTIONS = {
    new Id(TRUE_LITERAL),
    new Id(FALSE_LITERAL),
    new Id(NULL_LITERAL),
    new Id(SELF_LITERAL)
  };

  // ///////////////////////////////////////////////////////////////////
  // LEXER
  //

  private static final String CHAR_ID_HIGH;

  static {
    // Fills 128 chars with codes 128 to 255, so set[0] is (char) 128 and set[127] is (char) 255;
    // any such character may start or continue an identifier.
    char[] set = new char[128];
    for (int i = 0; i < 128; i++) {
      set[i] = (char) (128 + i);
    }
    CHAR_ID_HIGH = new String(set);
  }

  /**
   * Characters that may start an identifier. CHAR_ID_INIT_BANG also lets '!' start one, and
   * CHAR_ID adds digits and '_' for the characters after the first.
   */
  private static final String CHAR_ID_INIT =
      "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@" + LAMBDA_CHAR + CHAR_ID_HIGH;
  private static final String CHAR_ID_INIT_BANG = CHAR_ID_INIT + "!";
  private static final String CHAR_INT = "0123456789";
  private static final String CHAR_ID = CHAR_ID_INIT + CHAR_INT + "_";

  /**
   * Matched against each two-character window before any single-character rule, so "<=" becomes LE
   * rather than LT then EQ; entries are tried in array order and the first match wins.
   */
  private static final Token[] TWO_CHAR_TOKENS = { Token.NE, Token.NEQ, Token.LE, Token.EL, Token.NE, Token.GE, Token.EG, Token.LE,
      Token.ASSIGN_PLUS, Token.ASSIGN_MINUS, Token.ASSIGN_MULTIPLY, Token.ASSIGN_DIVIDE, Token.ASSIGN_POWER, Token.ASSIGN_CONCAT,
      Token.RANGE, Token.LSHIFT, Token.LAMBDA };

  /**
   * Parallel to MATH_CHAR_TOKENS: a match at position i is replaced by MATH_CHAR_TOKENS[i], so
   * both arrays must keep the same length and order. For example, index 0 maps MATH_INFINITY to
   * Double.POSITIVE_INFINITY and index 3 maps MATH_SUM to Id("sum").
   */
  private static final Token[] MATH_CHAR_OPS = { Token.MATH_INFINITY, Token.MATH_FRACTION_BAR, Token.MATH_EMPTY_SET, Token.MATH_SUM,
      Token.MATH_PRODUCT, Token.MATH_MINUS_SIGN, Token.MATH_ASTERISK, Token.MATH_STAR, Token.MATH_NOT_EQUAL_TO,
      Token.MATH_NOT_LESS_THAN_OR_EQUAL_TO, Token.MATH_NOT_GREATER_THAN_OR_EQUAL_TO, Token.MATH_LESS_THAN_OR_EQUAL_TO,
      Token.MATH_LESS_THAN_OR_EQUAL_TO, Token.MATH_GREATER_THAN_OR_EQUAL_TO, Token.MATH_GREATER_THAN_OR_EQUAL_TO,
      Token.MATH_NOT_EQUAL_TO, Token.MATH_NOT_EQUAL_TO };
  private static final int MATH_CHAR_OPS_LENGTH = MATH_CHAR_OPS.length;
  /**
   * An Object[] entry expands into several tokens; the MATH_EMPTY_SET entry yields OPEN_BRACE
   * followed by CLOSE_BRACE.
   */
  private static final Object[] MATH_CHAR_TOKENS = { Double.POSITIVE_INFINITY, Token.DIVIDE, new Object[] { Token.OPEN_BRACE, Token.CLOSE_BRACE },
      new Id("sum"), new Id("product"), Token.MINUS, Token.MULTIPLY, Token.MULTIPLY, Token.NE, Token.GT, Token.LT, Token.LE, Token.EL, Token.GE,
      Token.EG, Token.NE, Token.NEQ  };
  /**
   * First character of every MATH_* token text. Because its code lies between 128 and 255 it is
   * also an identifier start, so the math lookup must run before parseId.
   */
  private static final char MATH = 0xe2;

  /**
   * The text of each constant is its exact source spelling, compared by isToken. Assignment tokens
   * also carry a node name, and the relational tokens carry the comparison flag.
   */
  public enum Token {

    //
    // Core tokens
    //

    OPEN_PAREN("("), CLOSE_PAREN(")"), OPEN_BRACKET("["), CLOSE_BRACKET("]"), OPEN_BRACE("{"), CLOSE_BRACE("}"), HASH("#"), CACHE(
        "~"), PLUS("+"), MINUS("-"), DOT("."), MULTIPLY("*"), DIVIDE("/"), POWER("^"), PERCENT("%"), AMPERSAND("&"), UNDERSCORE(
        "_"), BIGRATIONAL("$"), LSHIFT("<<"), LAMBDA("->"), LT("<", false, true), LE("<=", false, true), GT(">", false, true), GE(">=", false,
        true), EQ("=", false, true), NE("<>", false, true), EL("=<", false, true), EG("=>", false, true), NEQ("><", false, true), COMMA(
        ","), RANGE(".."),

    //
    // Assignment statement tokens
    //

    ASSIGN(":", true, "assign"), ASSIGN_PLUS("+:", true, "assign_add"), ASSIGN_MINUS("-:", true, "assign_sub"), ASSIGN_MULTIPLY("*:", true,
        "assign_mul"), ASSIGN_DIVIDE("/:", true, "assign_div"), ASSIGN_POWER("^:", true, "assign_pow"), ASSIGN_CONCAT("&:", true,
        "assign_cat"),

    //
    // Mathematical functions and operators
    //

    // symbols
    MATH_FRACTION_BAR(new String(new char[] { MATH, 0x81, 0x84 })), MATH_INFINITY(new String(new char[] { MATH, 0x88, 0x9e })), MATH_EMPTY_SET(
        new String(new char[] { MATH, 0x88, 0x85 })), MATH_PRODUCT(new String(new char[] { MATH, 0x88, 0x8f })), MATH_SUM(new String(new char[] {
        MATH, 0x88, 0x91 })), MATH_MINUS_SIGN(new String(new char[] { MATH, 0x88, 0x92 })), MATH_ASTERISK(new String(new char[] { MATH, 0x88,
        0x97 })), MATH_STAR(new String(new char[] { MATH, 0x8b, 0x86 })),

    MATH_SQUARE_ROOT(new String(new char[] { MATH, 0x88, 0x9a })), MATH_CUBE_ROOT(new String(new char[] { MATH, 0x88, 0x9b })), MATH_FOURTH_ROOT(
        new String(new char[] { MATH, 0x88, 0x9c })), MATH_NOT_EQUAL_TO(new String(new char[] { MATH, 0x89, 0xa0 })), MATH_NOT_LESS_THAN_OR_EQUAL_TO(
        new String(new char[] { MATH, 0x89, 0xb0 })), MATH_NOT_GREATER_THAN_OR_EQUAL_TO(new String(new char[] { MATH, 0x89, 0xb1 })), MATH_LESS_THAN_OR_EQUAL_TO(
        new String(new char[] { MATH, 0x89, 0xa4 })), MATH_GREATER_THAN_OR_EQUAL_TO(new String(new char[] { MATH, 0x89, 0xa5 })),

    MATH_INCREMENT(new String(new char[] { MATH, 0x88, 0x86 })), MATH_DECREMENT(new String(new char[] { MATH, 0x88, 0x87 })),

    // infix symbols
    MATH_ELEMENT_OF(new String(new char[] { MATH, 0x88, 0x88 })), MATH_ELEMENT_OF2(new String(new char[] { MATH, 0x88, 0x8a })), MATH_NOT_ELEMENT_OF(
        new String(new char[] { MATH, 0x88, 0x89 })), MATH_CONTAINS_AS_MEMBER(new String(new char[] { MATH, 0x88, 0x8b })), MATH_CONTAINS_AS_MEMBER2(
        new String(new char[] { MATH, 0x88, 0x8d })), MATH_NOT_CONTAINS_AS_MEMBER(new String(new char[] { MATH, 0x88, 0x8c })), MATH_AND(
        new String(new char[] { MATH, 0x88, 0xa7 })), MATH_AND2(new String(new char[] { MATH, 0x8b, 0x80 })), MATH_OR(new String(new char[] {
        MATH, 0x88, 0xa8 })), MATH_OR2(new String(new char[] { MATH, 0x8b, 0x81 })), MATH_INTERSECTION(new String(new char[] { MATH, 0x88,
        0xa9 })), MATH_INTERSECTION2(new String(new char[] { MATH, 0x8b, 0x82 })), MATH_UNION(new String(new char[] { MATH, 0x88, 0xaa })), MATH_UNION2(
        new String(new char[] { MATH, 0x8b, 0x83 })), MATH_ALMOST_EQUAL_TO(new String(new char[] { MATH, 0x89, 0x88 })), MATH_NOT_ALMOST_EQUAL_TO(
        new String(new char[] { MATH, 0x89, 0x89 })), MATH_IDENTICAL_TO(new String(new char[] { MATH, 0x89, 0xa1 })), MATH_NOT_IDENTICAL_TO(new String(
        new char[] { MATH, 0x89, 0xa2 })),

    ;

    private String text;
    private boolean assignment;
    private String node;
    private boolean comparison;

    /**
     * Used by the relational tokens; node stays null.
     */
    private Token(String text, boolean isAssignment, boolean isComparison) {
      this.text = text;
      this.assignment = isAssignment;
      this.comparison = isComparison;
    }

    /**
     * Used by the assignment tokens; comparison stays false.
     */
    private Token(String text, boolean isAssignment, String node) {
      this.text = text;
      this.assignment = isAssignment;
      this.node = node;
    }

    /**
     * Plain tokens: not an assignment, not a comparison, and no node.
     */
    private Token(String text) {
      this(text, false, null);
    }

    /**
     * Exact, case-sensitive comparison against the source spelling.
     */
    public boolean isToken(String text) {
      return this.text.equals(text);
    }

    public boolean isAssignment() {
      return assignment;
    }

    public String getNode() {
      return node;
    }

    public String getText() {
      return text;
    }

    public boolean isComparison() {
      return comparison;
    }

  }

  /**
   * Builds the token from cursorStart to cursorEnd on cursorLine, so callers must advance
   * cursorEnd first. Whitespace skipped between tokens is never added on its own, so it falls
   * inside the next token's span: in "a + b", PLUS spans offsets 1 to 3.
   */
  private void add(Object token) {
    TokenText tokenText = new TokenText(token, entireScript, cursorStart, cursorEnd, cursorLine);
    if (design) {
      tokenText.setPrepended(nonFunctionalTokensKeeper.flush());
    }
    // With no previous token there is nothing to complete, so no implicit parens and no
    // by-reference check.
    if (tokens.size() > 0) {
      if (token != Token.OPEN_PAREN) {
        TokenText previousToken = tokens.getLast();
        Object previousTokenObject = previousToken.getToken();
        if (previousTokenObject instanceof Id) {
          for (Id implicit : IMPLICIT_FUNCTIONS) {
            if (previousTokenObject.equals(implicit)) {
              // When the previous Id is true, false, null or self and the new token is not an open
              // paren, an empty-text "()" pair goes in first. "true + 1" therefore becomes true (
              // ) + 1.
              tokens.add(new TokenText(Token.OPEN_PAREN, ""));
              tokens.add(new TokenText(Token.CLOSE_PAREN, ""));
              break;
            }
          }
        }
      } else {
        // An open paren right after the Id "byreference" marks the expression as by-reference.
        TokenText previousToken = tokens.getLast();
        Object previousTokenObject = previousToken.getToken();
        if (previousTokenObject instanceof Id && "byreference".equals(((Id) previousTokenObject).getKey())) {
          this.byReferenceFunctionUsed = true;
        }
      }
    }
    tokens.add(tokenText);
    // The next token starts where this one ended.
    cursorStart = cursorEnd;
  }

  /**
   * Scanning stops at the top of the loop once cursorEnd reaches index, an absolute offset. For
   * "ab+cd" with index 3, the tokens are ab and +. The unmatched-bracket checks still run on that
   * prefix.
   */
  void lexToExpressionIndex(String script, int index) {
    lex(script, index);
  }

  /**
   * A null script leaves the token list empty.
   */
  void lex(String script) {
    if (script == null) {
      return; // tokens will be length zero
    } else {
      lex(script, script.length());
    }
  }

  /**
   * Runs the main scan, then completes a trailing implicit function. In design mode the pending
   * whitespace is attached to the last token before the parens are added, so the parens carry
   * none.
   */
  private void lex(String script, int index) {
    if (script == null || script.length() == 0) {
      return; // tokens will be length zero
    }
    lex(script, 0, 0, 0, index);

    // A trailing implicit function gets implicit parens.

    int length = tokens.size();
    if (length > 0) {
      Object token = tokens.getLast().getToken();
      if (token instanceof Id) {
        for (Id implicit : IMPLICIT_FUNCTIONS) {
          if (token.equals(implicit)) {
            if (design) {
              tokens.getLast().setAppended(nonFunctionalTokensKeeper.flush());
            }
            add(Token.OPEN_PAREN);
            add(Token.CLOSE_PAREN);
            break;
          }
        }
      }
    }
    if (design) {
      // Whatever whitespace or comments remain after the last token are appended to it. When
      // getLast yields null, they are added to the list directly.
      TokenText last = getTokens().getLast();
      if (last != null) {
        last.setAppended(nonFunctionalTokensKeeper.flush());
      } else {
        getTokens().addAll(nonFunctionalTokensKeeper.flush());
      }
    }
  }

  /**
   * Depth counters are locals checked only after the whole text is consumed. Each pass tries the
   * rules in order: two-character tokens and comments, here documents and math symbols, quotes,
   * '$', identifiers, numbers, then single characters and dots.
   */
  private void lex(String text, int parenDepth, int braceDepth, int bracketDepth, int expressionIndex) {
    int index = 0;
    outer:
    while (true) {
      int length = text.length();
      int beginIndex = index;
      // Compares the absolute cursorEnd with expressionIndex, because index restarts at 0 whenever
      // text is cut to a suffix.
      if (index >= length || cursorEnd >= expressionIndex) {
        break;
      }

      String tokenText;

      // Handle any double character tokens.

      if (index + 1 < length) {
        // A two-character window exists only while at least two characters remain.
        tokenText = text.substring(index, index + 2);

        // Shift out comments.
        if ("/*".equals(tokenText)) {
          int beginCommentIndex = index;
          int commentLine = cursorLine;
          for (index += 2, cursorEnd += 2, length -= 1; index < length &&
              (text.charAt(index) != '*' || text.charAt(index + 1) != '/'); index++, cursorEnd++) {
            if (text.charAt(index) == '\n') {
              cursorLine++;
            }
          }
          if (index == length) {
            lexExceptionHandler.handleLexException("Comment begins with /* but does not end with */");
          }
          index += 2;
          cursorEnd += 2; // the */
          if (design) {
            nonFunctionalTokensKeeper.addComment(text, beginCommentIndex, index, commentLine);
          }
          continue;
        }
        boolean foundTwoCharTokenMatch = false;

        // A match consumes both characters as one token, so no single-character rule runs for
        // them.
        for (Token token : TWO_CHAR_TOKENS) {
          if (token.isToken(tokenText)) {
            index += 2;
            cursorEnd += 2;
            add(token);
            foundTwoCharTokenMatch = true;
            break;
          }
        }
        if (foundTwoCharTokenMatch) {
          continue;
        }
      }

      char ch = text.charAt(index);

      // Here documents and math symbols both need a full three-character window.
      if (index + 2 < length) {
        tokenText = text.substring(index, index + 3);

        // Begin here document code.
        if (HERE_DOCUMENT_SIGNAL.equals(tokenText)) {
          // For "***END\nab\n  END" the terminator is "END". The body collected from after the
          // first newline up to the terminator is "ab\n  ", and the "\n  " after its last newline
          // is dropped, leaving the String token "ab".
          index += HERE_DOCUMENT_SIGNAL_LENGTH;
          cursorEnd += HERE_DOCUMENT_SIGNAL_LENGTH;
          StringBuilder terminatorBuilder = new StringBuilder();

          while (index < length && text.charAt(index) != '\n') {
            terminatorBuilder.append(text.charAt(index));
            index++;
            cursorEnd++;
          }

          // If the handler does not throw, the following indexOf finds nothing, the
          // missing-terminator branch consumes the rest of the text, and no token is added.
          if (index == length) {
            lexExceptionHandler
                .handleLexException("End of text reached before a newline was encountered: Return after signaling the start of the block quote"
                    + " ex.  " + HERE_DOCUMENT_SIGNAL + " [TERMINATOR] <return>");
          }

          int firstNewlineIndex = index;
          index++;
          cursorEnd++;
          int lastNewlineIndex = firstNewlineIndex;
          // A blank rest of the signal line falls back to "***" as the terminator.
          String trimmedTerminator = terminatorBuilder.toString().trim();
          String terminator = Strings.isNullOrEmpty(trimmedTerminator) ? "***" : trimmedTerminator;

          // The first occurrence of the terminator after the signal line ends the body, so the
          // body cannot contain the terminator text.
          int terminatorIndex = text.indexOf(terminator, index);
          if (terminatorIndex == -1) {
            lexExceptionHandler.handleLexException("End of text reached before the terminator " + terminator + " was encountered.");
            cursorEnd += length - index;
            index = length;
            continue;
          }

          StringBuilder escapedTextBuilder = new StringBuilder();

          while (index < terminatorIndex) {
            char escapedCharacter = text.charAt(index);
            if (escapedCharacter == '\n') {
              cursorLine++;
              lastNewlineIndex = index;
            }
            index++;
            cursorEnd++;
            escapedTextBuilder.append(escapedCharacter);
          }

          // The substring after the last new line to check if the terminator is only preceded by whitespace
          String textAfterLastNewline = text.substring(lastNewlineIndex, terminatorIndex);

          // An error is reported if the terminator shares the line that opened the body, as in
          // "***\nabc***", or follows non-whitespace on its own line.
          if (lastNewlineIndex == firstNewlineIndex || !Strings.isNullOrEmpty(textAfterLastNewline.trim())) {
            lexExceptionHandler.handleLexException("The terminator " + terminator + " must be placed on a new line, and "
                + "must be preceded only by whitespace.");
          }

          int terminatorLength = terminator.length();
          index += terminatorLength;
          cursorEnd += terminatorLength;

          String escapedText = escapedTextBuilder.toString();
          // Only the part before the last newline is kept, which removes that newline and the
          // indentation before the terminator.
          add(escapedText.substring(0, escapedText.length() - textAfterLastNewline.length()));
          continue;
        }
        // End here doc code.

        if (ch == MATH) {

          // Look for a mathematical token.

          for (int i = 0; i < MATH_CHAR_OPS_LENGTH; i++) {
            // Each math token text is three characters, the same as tokenText. A match is replaced
            // by the parallel entry of MATH_CHAR_TOKENS.
            Token token = MATH_CHAR_OPS[i];
            if (token.isToken(tokenText)) {
              index += tokenText.length();
              cursorEnd += tokenText.length();

              Object replace = MATH_CHAR_TOKENS[i];

              // Each element of an array replacement is added separately; all elements after the
              // first get zero-width spans, because add has already moved cursorStart to
              // cursorEnd.
              if (replace instanceof Object[]) {
                for (Object element : (Object[]) replace) {
                  add((element));
                  beginIndex = index;
                }
                continue outer;
              } else {
                add((replace));
                beginIndex = index;
                continue outer;
              }
            }
          }

        }
      }

      // parseQuote receives the text after the opening quote and returns both the content and the
      // remainder after the closing quote.
      if (ch == '"') {

        // A quote denotes a string. No other processing is
        // to be performed of quoted data.
        TextString quoted = parseQuote('"', text.substring(index + 1));
        // Scanning continues on the remainder alone. Since it is a suffix of entireScript, the
        // offset is its length subtracted from the script length: for "\"ab\" + 1" the remainder "
        // + 1" gives cursorEnd 8 - 4 = 4.
        text = quoted.getText();
        index = 0;
        cursorEnd = entireScript.length() - text.length();
        add(quoted.getString());
        continue;

      } else if (ch == '\'') {

        // A ' (apostrophe) denotes a quoted Id.
        TextString quoted = parseQuote('\'', text.substring(index + 1));
        // An apostrophe-quoted name becomes an Id even if it contains characters that a bare
        // identifier cannot hold.
        text = quoted.getText();
        index = 0;
        cursorEnd = entireScript.length() - text.length();
        add(new Id(quoted.getString()));
        continue;

      } else if (ch == '$') {

        // '$' yields two tokens: the BIGRATIONAL marker for the sign itself, then the parsed
        // value.
        cursorEnd += 1;
        add(Token.BIGRATIONAL);
        index++;

        StringBuilder bigRationalBuilder = new StringBuilder();
        boolean hasDecimal = false;
        // Accepts digits and at most one '.', so "$12.5x" gives the value "12.5" and leaves "x"
        // for the next pass.
        for (; index < length; index++) {
          ch = text.charAt(index);
          if (ch >= '0' && ch <= '9') {
            bigRationalBuilder.append(ch);
          } else if (ch == '.' && !hasDecimal) {
            hasDecimal = true;
            bigRationalBuilder.append('.');
          } else {
            break;
          }
        }

        // count all the digits we found
        cursorEnd += (index - (beginIndex + 1));

        // "$12.5" yields BIGRATIONAL and then BigRational.valueOf("12.5").
        String intStr = bigRationalBuilder.toString();
        add(parseBigRational(intStr));
        continue;
      }

      //  Check for identifiers
      ParsedId parsedId = null;
      // An IllegalArgumentException from building the Id goes to the handler. If the handler does
      // not throw, parsedId stays null and the character falls through to the number and
      // single-character rules.
      try {
        parsedId = parseId(text, ch, index, length);
      } catch (IllegalArgumentException iae) {
        lexExceptionHandler.handleException(iae);
      }
      if (parsedId != null) {
        // The identifier reached the end of the text, so the cursor moves to the end of the whole
        // script and scanning stops.
        if (parsedId.isEndOfExpression()) {
          cursorEnd = entireScript.length();
          add(parsedId.getId());
          index = length;
          continue;
        }
        // The index returned is relative to text, so the distance from index is also the number of
        // script characters consumed.
        int i = parsedId.getIndex();
        cursorEnd += (i - index);
        index = i;
        add(parsedId.getId());
        beginIndex = index;
        continue;
      }

      int intIndex = CHAR_INT.indexOf(ch);
      // Identifiers were tried first, but digits cannot start one, so every digit reaches this
      // branch.
      if (intIndex >= 0) {

        // digit.

        StringBuilder numBuilder = new StringBuilder();
        boolean hasDecimal = false;
        boolean hasExponent = false;

        // Reads digits, one '.', and one 'e' or 'E' with an optional sign. "1.5e-3" is read whole,
        // and an exponent is always written as a lowercase 'e'.
        while (index < length) {
          ch = text.charAt(index);
          if (ch >= '0' && ch <= '9') {
            numBuilder.append(ch);
          } else if (ch == '.') {
            if (hasDecimal) {
              break;
            }
            hasDecimal = true;
            numBuilder.append('.');
          } else if (ch == 'e' || ch == 'E') {
            if (hasExponent) {
              break;
            }

            hasExponent = true;
            hasDecimal = false;
            numBuilder.append('e');

            // Consumes the 'e' here; the continue below skips the closing index++, so a character
            // after 'e' that is not a sign is examined again by the loop.
            index++;
            if (index >= length) {
              continue;
            }
            ch = text.charAt(index);
            if (ch == '+' || ch == '-') {
              numBuilder.append(ch);
            } else {
              // Skip over the increment after loop
              continue;
            }
          } else {
            break;
          }

          index++;
        }
        cursorEnd += (index - beginIndex);

        // Without '.' or an exponent the value is an Integer, so "12" gives Integer 12 while
        // "12.0" gives Double 12.0.
        if (hasDecimal || hasExponent) {
          String decimalStr = numBuilder.toString();
          add(parseDouble(decimalStr));
        } else {
          String intStr = numBuilder.toString();
          add(parseInt(intStr));
        }
      } else {
        // Characters reaching this switch start no identifier and no number.
        switch (ch) {

        // Whitespace adds no token; in design mode a run of it is opened or extended in the
        // tracker.
        case ' ':
        case '\r':
        case '\t':
          if (design) {
            if (nonFunctionalTokensKeeper.isWhiteSpaceFlushed()) {
              nonFunctionalTokensKeeper.beginWhiteSpace(text, index, cursorEnd);
            } else {
              nonFunctionalTokensKeeper.extendWhiteSpace(index + 1);
            }
          }
          cursorEnd++;
          index++;
          break;
        // Design mode records the newline with its line number before the counter moves on.
        case '\n':
          if (design) {
            nonFunctionalTokensKeeper.addNewline(text, index, cursorLine);
          }
          cursorLine++;
          cursorEnd++;
          index++;
          break;
        case '+':
          cursorEnd += 1;
          add(Token.PLUS);
          index++;
          break;
        case '-':
          cursorEnd += 1;
          add(Token.MINUS);
          index++;
          break;
        case '*':
          cursorEnd += 1;
          add(Token.MULTIPLY);
          index++;
          break;
        case '/':
          cursorEnd += 1;
          add(Token.DIVIDE);
          index++;
          break;
        case '^':
          cursorEnd += 1;
          add(Token.POWER);
          index++;
          break;
        // The depth counters only catch unmatched pairs; they do not check that different kinds of
        // bracket nest correctly.
        case '(':
          cursorEnd += 1;
          parenDepth++;
          index++;
          add(Token.OPEN_PAREN);
          break;
        case ')':
          cursorEnd += 1;
          // A close at depth zero is reported before the decrement.
          if (parenDepth == 0) {
            lexExceptionHandler.handleLexException("Unmatched close parenthesis )");
          }
          parenDepth--;
          index++;
          add(Token.CLOSE_PAREN);
          break;
        case '[':
          cursorEnd += 1;
          bracketDepth++;
          index++;
          add(Token.OPEN_BRACKET);
          break;
        case ']':
          cursorEnd += 1;
          if (bracketDepth == 0) {
            lexExceptionHandler.handleLexException("Unmatched close bracket ]");
          }
          bracketDepth--;
          index++;
          add(Token.CLOSE_BRACKET);
          break;
        case '{':
          cursorEnd += 1;
          braceDepth++;
          index++;
          add(Token.OPEN_BRACE);
          break;
        case '}':
          cursorEnd += 1;
          if (braceDepth == 0) {
            lexExceptionHandler.handleLexException("Unmatched close brace }");
          }
          braceDepth--;
          index++;
          add(Token.CLOSE_BRACE);
          break;
        case '#':
          cursorEnd += 1;
          index++;
          add(Token.HASH);
          break;
        case '%':
          cursorEnd += 1;
          add(Token.PERCENT);
          index++;
          break;
        case '&':
          cursorEnd += 1;
          add(Token.AMPERSAND);
          index++;
          break;
        case '_':
          cursorEnd += 1;
          add(Token.UNDERSCORE);
          index++;
          break;
        case ':':
          cursorEnd += 1;
          add(Token.ASSIGN);
          index++;
          break;
        case '<':
          cursorEnd += 1;
          add(Token.LT);
          index++;
          break;
        case '>':
          cursorEnd += 1;
          add(Token.GT);
          index++;
          break;
        case '=':
          cursorEnd += 1;
          add(Token.EQ);
          index++;
          break;
        case '~':
          cursorEnd += 1;
          index++;
          add(Token.CACHE);
          break;
        case ',':
          cursorEnd += 1;
          add(Token.COMMA);
          index++;
          break;
        // ';' yields the same COMMA token as ',', so the tokens after this point cannot tell the
        // two apart.
        case ';':
          cursorEnd += 1;
          add(Token.COMMA);
          index++;
          break;
        // Reached by '.' and, when the handler does not throw, by any other character. The dot's
        // text is cut off and the rest decides the result: a number, a dotted quoted Id, a dotted
        // Id, or a plain DOT.
        default:
          // Anything other than a dot is invalid; when not thrown, it is handled like a dot.
          if (ch != '.') {
            lexExceptionHandler.handleLexException("Invalid character found in expression: " + ch + " (" + (int) ch + ")");
          }
          // Counts the dot itself, because beginIndex holds this pass's starting index. beginIndex
          // is then reset to 0 to match the new text.
          cursorEnd += (index + 1) - beginIndex;
          beginIndex = 0;
          text = text.substring(index + 1);
          index = 0;
          length = text.length();
          // A dot at the very end of the text becomes a DOT token.
          if (length == 0) {
            add(Token.DOT);
            break;
          }
          ch = text.charAt(0);
          if (ch >= '0' && ch <= '9') {
            // A digit after the dot starts a fraction with "0." already in place, so ".5" becomes
            // 0.5. Because hasDecimal starts true, ".5.6" stops at the second dot.
            StringBuilder numBuilder = new StringBuilder("0.");
            boolean hasDecimal = true;
            boolean hasExponent = false;

            while (index < length) {
              ch = text.charAt(index);
              if (ch >= '0' && ch <= '9') {
                numBuilder.append(ch);
              } else if (ch == '.') {
                if (hasDecimal) {
                  break;
                }
                hasDecimal = true;
                numBuilder.append('.');
              } else if (ch == 'e' || ch == 'E') {
                if (hasExponent) {
                  break;
                }

                hasExponent = true;
                hasDecimal = false;
                numBuilder.append('e');

                index++;
                if (index >= length) {
                  continue;
                }
                ch = text.charAt(index);
                if (ch == '+' || ch == '-') {
                  numBuilder.append(ch);
                } else {
                  // Skip over the increment after loop
                  continue;
                }
              } else {
                break;
              }

              index++;
            }
            cursorEnd += (index - beginIndex);
            String decimalStr = numBuilder.toString();
            add(parseDouble(decimalStr));
            continue;
          } else if (text.length() > 0 && '\'' == (text.charAt(0))) {
            // .'name' becomes a quoted Id created with the second argument true, like the bare
            // dotted form below.
            TextString quoted = parseQuote('\'', text.substring(1));
            text = quoted.getText();
            index = 0;
            cursorEnd = entireScript.length() - text.length();
            add(new Id(quoted.getString(), true));
            continue;
          }
          // Is anything at all matching the rest of our dot notation being typed? Otherwise,
          // we may in fact just be dot by itself?
          int badCharIndex = -1;
          boolean sawIdentifyingCharacters = false;
          // Collects identifier characters after the dot; a leading digit cannot occur here
          // because the branch above handles it.
          for (int i = 0; i < length; i++) {
            if (CHAR_ID.indexOf(text.charAt(i)) < 0) {
              badCharIndex = i;
              break;
            } else {
              sawIdentifyingCharacters = true;
            }
          }
          if (sawIdentifyingCharacters) {
            if (badCharIndex < 0) {
              badCharIndex = length;
            }
            // With index and beginIndex both 0 this adds badCharIndex. So ".ab" gets 1 + 2
            // offsets, and the dotted Id spans the dot as well.
            cursorEnd += ((badCharIndex + (index - beginIndex)) - beginIndex);
            add(new Id(text.substring(index, badCharIndex), true));
            index = badCharIndex;
            continue;
          } else {
            // A dot followed by a character that cannot continue an identifier, such as ".+",
            // stands alone as DOT.
            add(Token.DOT);
            continue;
          }
        }
      }
    }

    // Open brackets are reported only after the whole text is consumed, or after the prefix when
    // lexing stops at an expression index.
    if (parenDepth > 0) {
      lexExceptionHandler.handleLexException("Unmatched open parenthesis (");
    }
    if (braceDepth > 0) {
      lexExceptionHandler.handleLexException("Unmatched open brace {");
    }
    if (bracketDepth > 0) {
      lexExceptionHandler.handleLexException("Unmatched open bracket [");
    }

    int tokensSize = tokens.size();
    if (tokensSize > 0) {
      TokenText tokenText = tokens.getLast();
      // The last token is stretched to the end of the script, so trailing whitespace and comments
      // fall inside its span.
      tokenText.setEndIndex(entireScript.length());
      cursorStart = entireScript.length();
    }
  }

  /**
   * Returns null for empty text or a first character that cannot start an identifier.
   */
  public static ParsedId parseId(String text) {
    return (text.length() == 0) ? null : parseId(text, text.charAt(0), 0, text.length());
  }

  private static ParsedId parseId(String text, char ch, int index, int length) {
    // Only letters, '@', the lambda character, codes 128 to 255 and '!' may start an identifier.
    int intIndex = CHAR_ID_INIT_BANG.indexOf(ch);
    if (intIndex >= 0) {
      // identifier
      boolean bang = ch == '!';
      boolean brace = false;
      // The first non-identifier character ends the identifier, with these exceptions: one '!' is
      // allowed; after it, one brace group may follow; and inside the group any character is kept.
      // "x!{a b}" is a single identifier running to the end.
      for (int i = index + 1; i < length; i++) {
        char id = text.charAt(i);
        if (CHAR_ID.indexOf(id) < 0) {
          if (id == '!' && !bang) {
            bang = true;
          } else if (bang && id == '{' && !brace) {
            brace = true;
          } else if (bang && id == '}' && brace) {
            brace = false;
          } else if (!brace) {
            Id identifier = new Id(text.substring(index, i));
            // When the Id built so far keeps dots in its domain, the '.' does not end it and
            // scanning goes on.
            if (id == '.' && identifier.getDomain().isDotRetained()) {
            } else {
              return new ParsedId(identifier, i);
            }
          }
        }
        // Note we allow {} in identifiers
      }
      // Running out of text gives the end-of-expression form, whose index is -1.
      return new ParsedId(new Id(text.substring(index)), true);
    }
    return null;
  }

  /**
   * Either marks an identifier that reaches the end of the text, with index -1, or gives the index
   * in that text of the first character after it.
   */
  public static final class ParsedId {
    private Id id;
    private boolean endOfExpression;
    private int index;

    ParsedId(Id id, boolean endOfExpression) {
      this.id = id;
      this.endOfExpression = endOfExpression;
      this.index = -1;
    }

    ParsedId(Id id, int index) {
      this.id = id;
      this.endOfExpression = false;
      this.index = index;
    }

    public Id getId() {
      return id;
    }

    public boolean isEndOfExpression() {
      return endOfExpression;
    }

    public int getIndex() {
      return index;
    }
  }

  /**
   * text is the remainder after the closing quote, and string is the quoted content with each
   * doubled quote reduced to one.
   */
  static class TextString {

    private String text;
    private String string;

    TextString(String text, String string) {
      this.text = text;
      this.string = string;
    }

    String getText() {
      return this.text;
    }

    String getString() {
      return this.string;
    }

  };

  private Integer parseInt(String in) {
    try {
      return Integer.parseInt(in);
    } catch (NumberFormatException e) {
      // Unlike parseDouble, nothing is reported to the handler; the value is simply clamped to the
      // large sentinel.
      return (in.indexOf('-') >= 0) ? INTEGER_NINFINITY : INTEGER_INFINITY;
    }
  }

  /**
   * Values too large for a double do not fail here, since Double.parseDouble returns infinity for
   * them. Malformed text is reported and, if the handler does not throw, becomes
   * ±Double.MAX_VALUE.
   */
  private Double parseDouble(String in) {
    try {
      return Double.parseDouble(in);
    } catch (NumberFormatException e) {
      lexExceptionHandler.handleLexException("Invalid double value " + in);
      return (in.indexOf('-') >= 0) ? -Double.MAX_VALUE : Double.MAX_VALUE;
    }
  }

  private BigRational parseBigRational(String in) {
    try {
      return BigRational.valueOf(in);
    } catch (NumberFormatException e) {
      lexExceptionHandler.handleLexException("Invalid big rational value " + in);
      // If the handler does not throw, the fallback is ±Double.MAX_VALUE converted to a
      // BigRational.
      return (in.indexOf('-') >= 0) ? BigRational.valueOf(-Double.MAX_VALUE) : BigRational.valueOf(Double.MAX_VALUE);
    }
  }

  /**
   * The same character serves as both the plain and the alternate quote.
   */
  private TextString parseQuote(char q, String in) {
    return parseQuote(q, q, in);
  }

  /**
   * in starts just after the opening quote. Text is copied up to the next quote character; a
   * doubled quote copies one quote and goes on, and a single quote ends the string. For the input
   * ab""c" + 1 the content is ab"c and the remainder is " + 1".
   */
  private TextString parseQuote(char q, char smartq, String in) {
    StringBuilder out = new StringBuilder();
    for (;;) {

      // Read quote.
      if (in.length() == 0) {
        // Input that runs out before a closing quote is reported; if the handler does not throw,
        // the content read so far is returned with an empty remainder.
        lexExceptionHandler.handleLexException("Unmatched quote (" + q + ")");
        break;
      }
      if (q != in.charAt(0) && smartq != in.charAt(0)) {
        // Uses the nearer of the two quote characters, counting only one that is present.
        int n = in.indexOf(q);
        int smartn = in.indexOf(smartq);
        if ((smartn >= 0) && (smartn < n)) {
          n = smartn;
        }

        if (n >= 0) {
          out.append(in.substring(0, n));
          in = in.substring(n);
          continue;
        }
        // No quote remains at all, so the rest of the input becomes content.
        lexExceptionHandler.handleLexException("Unmatched quote (" + q + ")");
        out.append(in);
        in = "";
        break;
      }

      // Check for quote of any type twice in a row.

      in = in.substring(1);

      // A quote not followed by another quote is the closing one.
      if (in.length() == 0 || (q != in.charAt(0) && smartq != in.charAt(0))) {
        break;
      }
      out.append(in.charAt(0));
      in = in.substring(1);

    }
    // The remainder must be a suffix of the input, because lex works out cursorEnd from its
    // length.
    return new TextString(in, out.toString());
  }

  /**
   * Returns a list of properties from a dot notation expression, maintaining the capitalization of the provided expression.
   *
   * @param dotNotationExpression dot notation expression to get properties from
   * @return list of properties in the dot notation expression, maintaining capitalization
   */
  public static final List<String> getProperties(String dotNotationExpression) {
    // Lexes with a new non-design, throwing lexer and keeps the original key of each Id token,
    // including dotted and quoted ones, in token order. Any exception gives an empty immutable
    // list instead of the mutable one.
    try {
      TokenList tks = new Lex(dotNotationExpression).getTokens();
      List<String> properties = Lists.newArrayList();
      for (TokenText tokenText : tks) {
        Object object = tokenText.getToken();
        if (object instanceof Id) {
          properties.add(((Id) object).getOriginalKey());
        }
      }
      return properties;
    } catch (Exception e) {
      // Return an empty list if the expression isn't lexable
      return ImmutableList.of();
    }
  }

  /**
   * THROW_LEX_EXCEPTION aborts lexing at the first error. IGNORE_LEX_EXCEPTION returns, so the
   * lexer goes on with the fallback value or position of each branch.
   */
  public static enum LexExceptionHandler {

    THROW_LEX_EXCEPTION(true), IGNORE_LEX_EXCEPTION(false);

    private boolean doThrow;

    LexExceptionHandler(boolean doThrow) {
      this.doThrow = doThrow;
    }

    public void handleLexException(String message) {
      if (doThrow) {
        throw new LexException(message);
      }
    }

    /**
     * Rethrows the same exception object rather than wrapping it in a LexException.
     */
    public void handleException(RuntimeException exception) {
      if (doThrow)
        throw exception;
    }
  }

}
