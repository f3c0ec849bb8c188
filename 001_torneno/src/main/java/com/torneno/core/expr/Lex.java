/*
 * Turns an expression script into a TokenCollection of TokenText entries: Token operators, Id
 * identifiers, String literals, Integer, Double and BigNumber numbers, and Annotation values. Most
 * constructors call lex(int) at once. It runs the main scanning loop and then handles the trailing
 * implicit id and, in design mode, the pending whitespace and comments. The loop may replace its
 * working text with a suffix of the script, so the loop index is relative to that text.
 * cursorStart, cursorEnd, cursorLine and cursorStartColumn stay absolute, and add() stamps each
 * token with them. Every error goes through a LexExceptionHandler, which either throws or returns
 * so that lexing goes on with fallback values. The epexEnabled flag turns on // comments, backtick
 * annotations and a distinct semicolon token.
 */
package com.torneno.core.expr;

import com.torneno.core.data.BigNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Lex {

  /**
   * Returned by parseInt when an integer literal overflows int; the negative value uses MIN_VALUE
   * + 1 so both have the same magnitude.
   */
  private static final int INTEGER_INFINITY = Integer.MAX_VALUE;
  private static final int INTEGER_NINFINITY = Integer.MIN_VALUE + 1;
  private static final boolean DOT_BEFORE_DOTTED_ID = false;
  private static final List<String> EMPTY_PROPERTIES = Collections.emptyList();

  /**
   * Output collection that add() appends to; the overrideTokens constructor builds it from
   * existing tokens and never lexes.
   */
  private final TokenCollection tokens;
  /**
   * Whole script; every cursor position refers to it even while the loop works on a suffix of it.
   */
  private final StringWrapper entireScript;
  /**
   * cursorStart marks where the next token begins and cursorEnd is one past the last consumed
   * character; add() moves cursorStart up to cursorEnd, so callers must advance cursorEnd first.
   */
  private int cursorStart = 0;
  private int cursorEnd = 0;
  private int cursorLine = 1;
  /**
   * Column of cursorStart on the current line; add() updates it from the width of each token.
   */
  private int cursorStartColumn = 0;
  private final boolean design;
  /**
   * Only created in design mode; it gathers whitespace, newlines and comments, and flush() hands
   * them to the next token as prepended text or to the last token as appended text.
   */
  private TokenWhitespaceTracker nonFunctionalTokensKeeper;

  /**
   * Opens a multi-line string, and also ends it when no custom terminator follows the signal.
   */
  private static final String HERE_DOCUMENT_SIGNAL = "***";
  private static final int HERE_DOCUMENT_SIGNAL_LENGTH = HERE_DOCUMENT_SIGNAL.length();

  private LexExceptionHandler lexExceptionHandler;

  private boolean epexEnabled;

  /**
   * THROW raises the error at once; IGNORE returns, and the caller then continues with a recovery
   * value such as an empty string or a sentinel number.
   */
  public enum LexExceptionHandler {
    THROW_LEX_EXCEPTION(true),
    IGNORE_LEX_EXCEPTION(false);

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
     * Rethrows the given exception unchanged; used for IllegalArgumentException raised while
     * building an Id.
     */
    public void handleException(RuntimeException exception) {
      if (doThrow) {
        throw exception;
      }
    }
  }

  /**
   * Lexes the whole script; a null script gets a lex limit of 0.
   */
  Lex(String script, boolean design, LexExceptionHandler lexExceptionHandler, boolean epexEnabled) {
    this(script, design, lexExceptionHandler, script == null ? 0 : script.length(), epexEnabled);
  }

  /**
   * Lexes with epex features off, stopping once cursorEnd reaches lexUpToIndex.
   */
  Lex(String script, boolean design, LexExceptionHandler lexExceptionHandler, int lexUpToIndex) {
    this(script, new TokenCollection(), design, lexExceptionHandler);
    lex(lexUpToIndex);
  }

  Lex(String script, boolean design, LexExceptionHandler lexExceptionHandler, int lexUpToIndex,
      boolean epexEnabled) {
    this(script, new TokenCollection(), design, lexExceptionHandler, epexEnabled);
    lex(lexUpToIndex);
  }

  /**
   * Does not lex: tokens come from a new TokenCollection built from overrideTokens, and design
   * mode is off.
   */
  Lex(String script, TokenCollection overrideTokens, LexExceptionHandler lexExceptionHandler) {
    this(script, new TokenCollection(overrideTokens), false, lexExceptionHandler);
  }

  private Lex(String script, TokenCollection tokens, boolean design,
      LexExceptionHandler lexExceptionHandler) {
    this(script, tokens, design, lexExceptionHandler, false);
  }

  Lex(String script, TokenCollection tokens, boolean design,
      LexExceptionHandler lexExceptionHandler, boolean epexEnabled) {
    // Every error path goes through the handler, so a null one is rejected before any lexing.
    if (lexExceptionHandler == null) {
      throw new NullPointerException("LexExceptionHandler");
    }
    this.epexEnabled = epexEnabled;
    this.entireScript = StringWrapper.createStringWrapper(script);
    this.tokens = tokens;
    this.design = design;
    if (design) {
      nonFunctionalTokensKeeper = new TokenWhitespaceTracker();
    }
    this.lexExceptionHandler = lexExceptionHandler;
  }

  public String getDescription() {
    // Falls back to the token text when there is no script wrapper.
    if (entireScript != null) {
      return entireScript.toString();
    } else {
      return tokens.toString();
    }
  }

  public LexExceptionHandler getLexExceptionHandler() {
    return this.lexExceptionHandler;
  }

  public boolean isDesign() {
    return this.design;
  }

  public boolean isEPExEnabled() {
    return this.epexEnabled;
  }

  public TokenCollection getTokens() {
    return tokens;
  }
  /*
   * CLASSES
   */
  public enum Token {
    OPEN_PAREN("("),
    CLOSE_PAREN(")"),
    OPEN_BRACKET("["),
    CLOSE_BRACKET("]"),
    OPEN_BRACE("{"),
    CLOSE_BRACE("}"),
    HASH("#"),
    CACHE("~"),
    PLUS("+"),
    MINUS("-"),
    DOT("."),
    MULTIPLY("*"),
    DIVIDE("/"),
    POWER("^"),
    PERCENT("%"),
    AMPERSAND("&"),
    UNDERSCORE("_"),
    LSHIFT("<<"),

    LAMBDA("->"),
    LT("<", false, true),
    LE("<=", false, true),
    GT(">", false, true),
    GE(">=", false, true),
    EQ("=", false, true),
    NE("<>", false, true),
    EL("=<", false, true),
    EG("=>", false, true),
    NEQ("><", false, true),
    COMMA(","),
    SEMICOLON(";"),
    RANGE(".."),
    ANNOTATION("`"),

    ASSIGN(":", true, "assign"),
    ASSIGN_PLUS("+:", true, "assign_add"),
    ASSIGN_MINUS("-:", true, "assign_sub"),
    ASSIGN_MULTIPLY("*:", true, "assign_mul"),
    ASSIGN_DIVIDE("/:", true, "assign_div"),
    ASSIGN_POWER("^:", true, "assign_pow"),
    ASSIGN_CONCAT("&:", true, "assign_cat");

    private String text;
    private boolean assignment;
    private String node;
    private boolean comparison;

    Token(String text, boolean assignment, boolean comparison) {
      this.text = text;
      this.assignment = assignment;
      this.comparison = comparison;
    }

    Token(String text, boolean assignment, String node) {
      this.text = text;
      this.assignment = assignment;
      this.node = node;
    }

    Token(String text) {
      this(text, false, (String) null);
    }

    /**
     * Compares the token spelling against a slice of the script, used for the two-character
     * lookahead.
     */
    private boolean isToken(StringWrapper text) {
      return text.equalsToString(this.text);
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

  /*
   * FUNCTIONS
   */
  private void add(Object token) {
    TokenText tokenText = new TokenText(token, entireScript, cursorStart, cursorEnd, cursorLine,
        cursorStartColumn);
    if (design) {
      // Pending whitespace and comments are attached to the token they precede.
      tokenText.setPrepended(nonFunctionalTokensKeeper.flush());
    }
    if (tokens.size() > 0 && token != Token.OPEN_PAREN) {
      TokenText previousToken = tokens.getLast();
      Object previousTokenObject = previousToken.getToken();
      if (isImplicitId(previousTokenObject)) {
        // Inject an explicit open/close parens after an implicit function id
        tokens.add(new TokenText(Token.OPEN_PAREN, StringWrapper.EMPTY));
        tokens.add(new TokenText(Token.CLOSE_PAREN, StringWrapper.EMPTY));
      }
    }
    tokens.add(tokenText);
    if (tokenText.isMultiline()) {
      String tokenTextString = tokenText.toString();
      cursorStartColumn =
          tokenTextString.length() - tokenTextString.lastIndexOf("\n") - 1;
    } else {
      cursorStartColumn += cursorEnd - cursorStart;
    }
    cursorStart = cursorEnd;
  }

  /**
   * Ids that are treated as zero-argument function calls, which is why add() and lex(int) give
   * them an explicit pair of parens.
   */
  private static final Id[] IMPLICIT_FUNCTIONS = {
      new Id("true"),
      new Id("false"),
      new Id("null"),
      new Id("self")
  };

  /**
   * Length of the longest implicit key, so isImplicitId can reject longer ids without comparing
   * them.
   */
  private static final int IMPLICIT_FUNCTIONS_MAX_LENGTH;

  private static final String CHAR_ID_HIGH;
  private static final String CHAR_ID_INIT;
  private static final String CHAR_ID_INIT_BANG;
  private static final String CHAR_INT = "0123456789";
  private static final String CHAR_ID;

  public static final String LAMBDA_CHAR = "\u03BB";
  public static final String LAMBDA_LITERAL = "l";
  public static final String TRUE_LITERAL = "true";
  public static final String FALSE_LITERAL = "false";
  public static final String NULL_LITERAL = "null";
  public static final String SELF_LITERAL = "self";

  /**
   * Checked before any single character, so that <= is not split into < and =; the first match
   * wins.
   */
  private static final Token[] TWO_CHAR_TOKENS = new Token[] {
      Token.NE, Token.NEQ, Token.LE, Token.EL,
      Token.NE, Token.GE, Token.EG, Token.LE,
      Token.ASSIGN_PLUS, Token.ASSIGN_MINUS, Token.ASSIGN_MULTIPLY,
      Token.ASSIGN_DIVIDE, Token.ASSIGN_POWER, Token.ASSIGN_CONCAT,
      Token.RANGE, Token.LSHIFT,
      Token.LAMBDA
  };

  static {
    // CHAR_ID_HIGH holds the 128 characters from 0x80 to 0xFF, so any of them can start or
    // continue an identifier.
    char[] set = new char[128];
    for (int i = 0; i < set.length; ++i) {
      set[i] = (char) (0x80 + i);
    }
    CHAR_ID_HIGH = new String(set);

    int length = 0;
    for (Id id : IMPLICIT_FUNCTIONS) {
      length = Math.max(length, id.getKey().length());
    }
    IMPLICIT_FUNCTIONS_MAX_LENGTH = length;

    // CHAR_ID_INIT holds the allowed first characters of an identifier, CHAR_ID_INIT_BANG also
    // lets '!' start one, and CHAR_ID adds digits and underscore for the later positions.
    CHAR_ID_INIT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@" + LAMBDA_CHAR
        + CHAR_ID_HIGH;
    CHAR_ID_INIT_BANG = CHAR_ID_INIT + "!";
    CHAR_ID = CHAR_ID_INIT + CHAR_INT + "_";
  }

  private void lex(int index) {
    // Compared by identity against the shared EMPTY wrapper, so an empty script yields no tokens.
    if (entireScript == StringWrapper.EMPTY) {
      return;
    }
    lex(0, 0, 0, index);
    int length = tokens.size();
    if (length > 0) {
      Object token = tokens.getLast().getToken();
      // add() only inserts the parens when a later token arrives, so an implicit id that ends the
      // script gets them here.
      if (isImplicitId(token)) {
        // Inject an explicit open/close parens after an implicit function id
        if (design) {
          // Pending text is flushed onto the id first so it is not prepended to the synthetic
          // parens.
          tokens.getLast().setAppended(nonFunctionalTokensKeeper.flush());
        }
        add(Token.OPEN_PAREN);
        add(Token.CLOSE_PAREN);
      }
    }
    // Whitespace or comments left after the last token are appended to it; when there are no
    // tokens at all they become tokens themselves.
    if (design) {
      TokenText last = getTokens().getLast();
      if (last != null) {
        last.setAppended(nonFunctionalTokensKeeper.flush());
      } else {
        getTokens().addAll(nonFunctionalTokensKeeper.flush());
      }
    }
  }

  /**
   * This is a locale-blind means of testing for a Java identifier initial character.  It only supports A-Za-z.
   * 
   * @param ch The character.
   * @return Whether or not the character is one of A-Za-z.
   */
  private static boolean isJavaIdentifierStart(char ch) {
    if (ch >= 'a' && ch <= 'z') {
      return true;
    } else if (ch >= 'A' && ch <= 'Z') {
      return true;
    }
    return false;
  }

  /**
   * This is a locale-blind means of testing for a Java identifier non-initial character.  It only supports A-Za-z0-9_.
   * 
   * @param ch The character.
   * @return Whether or not the character is valid for a Java identifier.
   */
  private static boolean isJavaIdentifierPart(char ch) {
    if (ch >= 'a' && ch <= 'z') {
      return true;
    } else if (ch >= 'A' && ch <= 'Z') {
      return true;
    } else if (ch >= '0' && ch <= '9') {
      return true;
    } else if (ch == '_') {
      return true;
    }
    return false;
  }

  /**
   * Depth counters start at 0, and expressionIndex stops the loop once cursorEnd reaches it.
   * Checks run in this order: two-character sequences (comments and operators), here documents,
   * annotations, quotes, $ numbers, identifiers, numbers, and finally single characters. Quoted
   * text and dots replace text with its remaining suffix and reset index to 0.
   */
  private void lex(int parenDepth, int braceDepth, int bracketDepth, int expressionIndex) {
    int index = 0;
    StringWrapper text = entireScript;
    lexLoop: while (true) {
      char c;
      ParsedId parsedId;
      int beginIndex = index;
      int length = text.length();
      if (index >= length || cursorEnd >= expressionIndex) {
        break lexLoop;
      }
      // do multi-char ops first
      if (index + 1 < length) {
        // Two-character window used for comments and for the two-character operators.
        StringWrapper tokenText = text.substring(index, index + 2);
        if (tokenText != null && tokenText.equalsToString("/*")) {
          int beginCommentIndex = index;
          int commentLine = cursorLine;
          index += 2;
          cursorEnd += 2;
          int limit = length - 1;
          while (index < limit && (text.charAt(index) != '*' || text.charAt(index + 1) != '/')) {
            if (text.charAt(index) == '\n') {
              cursorLine++;
            }
            index++;
            cursorEnd++;
          }
          if (index == limit) {
            lexExceptionHandler
                .handleLexException("Comment begins with /* but does not end with */");
          }
          index += 2;
          cursorEnd += 2;
          if (design) {
            nonFunctionalTokensKeeper.addComment(text, beginCommentIndex, index, commentLine,
                cursorStartColumn);
          }
          continue lexLoop;
        } else if (epexEnabled && tokenText != null && tokenText.equalsToString("//")) {
          int beginCommentIndex = index;
          int commentLine = cursorLine;
          index += 2;
          cursorEnd += 2;
          while (index < length && text.charAt(index) != '\n') {
            index++;
            cursorEnd++;
          }
          if (index < length && text.charAt(index) == '\n') {
            cursorLine++;
          }
          if (design) {
            nonFunctionalTokensKeeper.addComment(text, beginCommentIndex, index, commentLine,
                cursorStartColumn);
          }
          continue lexLoop;
        } else {
          for (Token token : TWO_CHAR_TOKENS) {
            if (token.isToken(tokenText)) {
              index += 2;
              cursorEnd += 2;
              add(token);
              continue lexLoop;
            }
          }
        }
      }
      c = text.charAt(index);
      // Multi-line strings
      if (index + 2 < length) {
        StringWrapper tokenText = text.substring(index, index + 3);
        if (tokenText != null && tokenText.equalsToString(HERE_DOCUMENT_SIGNAL)) {
          int numbOfLinesInDocument = 0;
          index += HERE_DOCUMENT_SIGNAL_LENGTH;
          cursorEnd += HERE_DOCUMENT_SIGNAL_LENGTH;
          StringBuilder terminatorBuilder = new StringBuilder();
          int firstNewlineIndex;
          int lastNewlineIndex;
          while (index < length && text.charAt(index) != '\n') {
            terminatorBuilder.append(text.charAt(index));
            ++index;
            ++cursorEnd;
          }
          // Reached when no newline follows the signal line.
          if (index == length) {
            lexExceptionHandler
                .handleLexException("End of text reached before a newline was encountered: "
                    + "Return after signaling the start of the block quote ex.  *** [TERMINATOR]"
                    + " <return>");
          }
          lastNewlineIndex = firstNewlineIndex = index++;
          cursorEnd++;
          numbOfLinesInDocument++;

          String trimmedTerminator = terminatorBuilder.toString().trim();
          String terminator =
              trimmedTerminator.length() == 0 ? HERE_DOCUMENT_SIGNAL : trimmedTerminator;

          // The search starts after the signal line, so a terminator word on the signal line
          // itself is not matched.
          int terminatorIndex = text.indexOf(terminator, index);

          if (terminatorIndex == -1) {
            lexExceptionHandler.handleLexException("End of text reached before the terminator "
                + terminator + " was encountered.");
            // When the error is ignored, the rest of the script becomes the body and there is no
            // terminator to skip.
            terminator = "";
            terminatorIndex = length;
          }
          StringBuilder escapedTextBuilder = new StringBuilder();
          while (index < terminatorIndex) {
            char escapedCharacter = text.charAt(index);
            if (escapedCharacter == '\n') {
              numbOfLinesInDocument++;
              lastNewlineIndex = index;
            }
            ++index;
            ++cursorEnd;
            escapedTextBuilder.append(escapedCharacter);
          }

          StringWrapper textAfterLastNewline = text.substring(lastNewlineIndex, terminatorIndex);
          StringWrapper textAfterLastNewlineTrimmed = textAfterLastNewline.trim();

          // The terminator must have only whitespace before it on its line. A body that contains
          // no newline of its own is rejected, even when the terminator starts the line right
          // after the signal.
          if (lastNewlineIndex == firstNewlineIndex || // Must be on new line
              (textAfterLastNewlineTrimmed != null && textAfterLastNewlineTrimmed.length() != 0)) {
            lexExceptionHandler.handleLexException("The terminator " + terminator
                + " must be placed on a new line, and must be preceded only by whitespace.");
          }

          int terminatorLength = terminator.length();
          index += terminatorLength;
          cursorEnd += terminatorLength;

          String escapedText = escapedTextBuilder.toString();
          add(escapedText.substring(0,
              Math.max(0, escapedText.length() - textAfterLastNewline.length())));
          // Counts the newline that ends the signal line plus every newline in the body.
          cursorLine += numbOfLinesInDocument;
          continue lexLoop;
        }
      }
      // A backtick followed by a letter and then letters, digits or underscores gives the
      // annotation name; if no letter follows, the name is empty.
      if (c == '`' && epexEnabled) {
        StringBuilder annotation = new StringBuilder();
        index++;
        cursorEnd++;
        for (int position = 0; index < length
            && (position == 0 ? isJavaIdentifierStart(c = text.charAt(index))
                : isJavaIdentifierPart(c = text.charAt(index))); position++) {
          annotation.append(c);
          index++;
          cursorEnd++;
        }
        add(Annotation.valueOf(annotation.toString()));
      } else if (c == '"') {
        // parseQuote returns the text after the closing quote; the absolute cursorEnd is rebuilt
        // as the script length minus the remaining length.
        TextString io = parseQuote('"', text.substring(index + 1));
        text = io.getText();
        index = 0;
        cursorEnd = entireScript.length() - text.length();
        add(io.getString());
        // Lines are counted from the decoded string, because a literal can span newlines.
        cursorLine += io.getString().chars().filter(character -> character == '\n').count();
      } else if (c == '\'') {
        // Single quotes make an Id from any content, and an IllegalArgumentException from an
        // invalid name goes to the handler.
        TextString io = parseQuote('\'', text.substring(index + 1));
        text = io.getText();
        index = 0;
        cursorEnd = entireScript.length() - text.length();
        try {
          add(new Id(io.getString()));
        } catch (IllegalArgumentException e) {
          lexExceptionHandler.handleException(e);
        }
      } else if (c == '$') { // BigNumber (BigRational)
        index++;
        StringBuilder num = new StringBuilder();
        boolean dot = false;
        while (index < length) {
          c = text.charAt(index);
          if (c >= '0' && c <= '9') {
            num.append(c);
          } else if (c == '.' && !dot) {
            dot = true;
            num.append('.');
          } else {
            break;
          }
          index++;
        }
        cursorEnd += index - beginIndex;
        add(parseBigRational(num.toString()));
      } else if ((parsedId = parseIdHandlingException(text, c, index, length)) != null) {
        if (parsedId.isEndOfExpression()) {
          // The identifier ran to the end of the text, so everything left has been consumed.
          cursorEnd = entireScript.length();
          add(parsedId.getId());
          index = length;
        } else {
          int i = parsedId.getIndex();
          cursorEnd += i - index;
          index = i;
          add(parsedId.getId());
          beginIndex = index;
        }
      } else if ("0123456789".indexOf(c) >= 0) {
        StringBuilder num = new StringBuilder();
        boolean dot = false;
        boolean exp = false;
        while (index < length) {
          c = text.charAt(index);
          if (c >= '0' && c <= '9') {
            num.append(c);
          } else if (c == '.') {
            if (dot) {
              break;
            }
            dot = true;
            num.append('.');
          } else if ((c == 'e' || c == 'E') && !exp) {
            exp = true;
            // The dot flag is reset after the exponent, so a dot after e is still taken into the
            // literal.
            dot = false;
            num.append('e');
            index++;
            // parse [+-] in exponent
            if (index < length) {
              c = text.charAt(index);
              if (c == '+' || c == '-') {
                num.append(c);
              } else {
                // index has already moved past e, so the loop's own increment is skipped and this
                // character is examined again as a digit.
                continue;
              }
            } else {
              continue;
            }
          } else {
            break;
          }
          index++;
        }
        cursorEnd += index - beginIndex;
        // Any dot or exponent gives a Double, and digits alone give an Integer, with overflow
        // mapped by parseInt.
        if (dot || exp) {
          add(parseDouble(num.toString()));
        } else {
          add(parseInt(num.toString()));
        }
      } else {
        switch (c) {
          case ' ':
          case '\r':
          case '\t': // WhiteSpace to be kept for PW/Designer
            if (design) {
              // In design mode, runs of spaces, tabs and carriage returns are grouped: a new run
              // starts when nothing is pending, otherwise the current run is extended to index +
              // 1.
              if (nonFunctionalTokensKeeper.isWhiteSpaceFlushed()) {
                nonFunctionalTokensKeeper.beginWhiteSpace(text, index, cursorLine, cursorStartColumn);
              } else {
                nonFunctionalTokensKeeper.extendWhiteSpace(index + 1);
              }
            }
            cursorEnd++;
            index++;
            break;
          case '\n':
            if (design) {
              nonFunctionalTokensKeeper.addNewline(text, index, cursorLine);
            }
            cursorLine++;
            cursorEnd++;
            index++;
            break;

          case '(':
            cursorEnd++;
            parenDepth++;
            index++;
            add(Token.OPEN_PAREN);
            break;
          case ')':
            cursorEnd++;
            // When the error is ignored the depth goes negative, so a later open paren only brings
            // it back to zero and is not reported as unmatched.
            if (parenDepth == 0) {
              lexExceptionHandler.handleLexException("Unmatched close parenthesis )");
            }
            parenDepth--;
            index++;
            add(Token.CLOSE_PAREN);
            break;
          case '[':
            cursorEnd++;
            bracketDepth++;
            index++;
            add(Token.OPEN_BRACKET);
            break;
          case ']':
            cursorEnd++;
            if (bracketDepth == 0) {
              lexExceptionHandler.handleLexException("Unmatched close bracket ]");
            }
            bracketDepth--;
            index++;
            add(Token.CLOSE_BRACKET);
            break;
          case '{':
            cursorEnd++;
            braceDepth++;
            index++;
            add(Token.OPEN_BRACE);
            break;
          case '}':
            cursorEnd++;
            if (braceDepth == 0) {
              lexExceptionHandler.handleLexException("Unmatched close brace }");
            }
            braceDepth--;
            index++;
            add(Token.CLOSE_BRACE);
            break;
          case '#':
            cursorEnd++;
            index++;
            add(Token.HASH);
            break;
          case '~':
            cursorEnd++;
            index++;
            add(Token.CACHE);
            break;
          case '<':
            cursorEnd++;
            add(Token.LT);
            index++;
            break;
          case '>':
            cursorEnd++;
            add(Token.GT);
            index++;
            break;
          case '=':
            cursorEnd++;
            add(Token.EQ);
            index++;
            break;
          case ',':
            cursorEnd++;
            add(Token.COMMA);
            index++;
            break;
          case ';':
            cursorEnd++;
            if (epexEnabled) {
              add(Token.SEMICOLON);
            } else {
              // Without epex, a semicolon is lexed as a comma.
              add(Token.COMMA);
            }
            index++;
            break;
          case '+':
            cursorEnd++;
            add(Token.PLUS);
            index++;
            break;
          case '-':
            cursorEnd++;
            add(Token.MINUS);
            index++;
            break;
          case '*':
            cursorEnd++;
            add(Token.MULTIPLY);
            index++;
            break;
          case '/':
            cursorEnd++;
            add(Token.DIVIDE);
            index++;
            break;
          case '^':
            cursorEnd++;
            add(Token.POWER);
            index++;
            break;
          case '%':
            cursorEnd++;
            add(Token.PERCENT);
            index++;
            break;
          case '&':
            cursorEnd++;
            add(Token.AMPERSAND);
            index++;
            break;
          case ':':
            cursorEnd++;
            add(Token.ASSIGN);
            index++;
            break;
          case '_':
            cursorEnd++;
            add(Token.UNDERSCORE);
            index++;
            break;
          default:
            // an invalid character is reported, then handled like a dot
            if (c != '.') {
              lexExceptionHandler.handleLexException(
                  "Invalid character found in expression: " + c + " (" + (int) c + ")");
            }
            // Consumes the dot and switches text to the suffix after it, so beginIndex and index
            // restart at 0.
            cursorEnd += index + 1 - beginIndex;
            beginIndex = 0;
            text = text.substring(index + 1);
            index = 0;
            length = text.length();
            if (length == 0) {
              add(Token.DOT);
            } else {
              c = text.charAt(0);
              // A digit right after a dot gives a fraction: .5 becomes 0.5, and the dot flag
              // starts true, so a second dot ends the number.
              if (c >= '0' && c <= '9') { // 0.NNN
                StringBuilder num = new StringBuilder("0.");
                boolean dot = true;
                boolean exp = false;
                while (index < length) {
                  c = text.charAt(index);
                  if (c >= '0' && c <= '9') {
                    num.append(c);
                  } else if (c == '.' && !dot) {
                    dot = true;
                    num.append('.');
                  } else if ((c == 'e' || c == 'E') && !exp) {
                    exp = true;
                    dot = false;
                    num.append('e');
                    index++;
                    // parse [+-] in exponent
                    if (index < length) {
                      c = text.charAt(index);
                      if (c == '+' || c == '-') {
                        num.append(c);
                      } else {
                        continue;
                      }
                    } else {
                      continue;
                    }
                  } else {
                    break;
                  }
                  index++;
                }
                cursorEnd += index - beginIndex;
                add(parseDouble(num.toString()));
              } else { // quoted or dotted Id
                // A quote after the dot gives a dotted Id with the quoted name.
                if (text.length() > 0 && '\'' == text.charAt(0)) {
                  TextString io = parseQuote('\'', text.substring(1));
                  text = io.getText();
                  index = 0;
                  cursorEnd = entireScript.length() - text.length();
                  add(new Id(io.getString(), true));
                } else {
                  int limit = -1;
                  boolean found = false;
                  // limit becomes the first character that is not an identifier character, or the
                  // length if every remaining character qualifies.
                  for (int i = 0; i < length; ++i) {
                    if (CHAR_ID.indexOf(text.charAt(i)) < 0) {
                      limit = i;
                      break;
                    }
                    found = true;
                  }
                  if (found) {
                    if (limit < 0) {
                      limit = length;
                    }
                    cursorEnd += limit + (index - beginIndex) - beginIndex;
                    add(new Id(text.substring(index, limit).toString(), true));
                    index = limit;
                  } else {
                    // No identifier character follows, as in .( , so a plain DOT token is added.
                    add(Token.DOT);
                  }
                }
              }
            }
            break;
        }
      }
    }
    // Depth checks run after the loop, so brackets opened before an early stop at expressionIndex
    // are still reported.
    if (parenDepth > 0) {
      lexExceptionHandler.handleLexException("Unmatched open parenthesis (");
    }
    if (braceDepth > 0) {
      lexExceptionHandler.handleLexException("Unmatched open brace {");
    }
    if (bracketDepth > 0) {
      lexExceptionHandler.handleLexException("Unmatched open bracket [");
    }

    int mySize = tokens.size();
    if (mySize > 0) {
      TokenText tokenText = tokens.getLast();
      // The last token's end is set to the lex limit, capped at the script length. It therefore
      // reaches over trailing whitespace, or is cut off at the limit.
      int newEndIndex = Math.min(entireScript.length(), expressionIndex);
      tokenText.setEndIndex(newEndIndex);
      cursorStart = newEndIndex;
    }
  }

  /**
   * Parses an id, passing an invalid id to the exception handler and returning null in that case.
   */
  private ParsedId parseIdHandlingException(StringWrapper text, char c, int index, int length) {
    try {
      return parseId(text, c, index, length);
    } catch (IllegalArgumentException e) {
      lexExceptionHandler.handleException(e);
      return null;
    }
  }

  /**
   * Empty text yields null; otherwise the scan starts at the first character.
   */
  public static ParsedId parseId(StringWrapper text) {
    return text.length() == 0 ? null : parseId(text, text.charAt(0), 0, text.length());
  }

  /**
   * The scan keeps identifier characters and allows one '!' if the id did not start with '!'.
   * After the bang, a {...} section may hold any characters. An IllegalArgumentException from the
   * Id constructor propagates to the caller.
   */
  private static ParsedId parseId(StringWrapper text, char c, int index, int length) {
    if (CHAR_ID_INIT_BANG.indexOf(c) >= 0) { // id or id!
      boolean bang = c == '!';
      boolean brace = false;
      int i = index + 1;
      while (i < length) {
        char id = text.charAt(i);
        if (CHAR_ID.indexOf(id) < 0) {
          // Example: x!{a b}+ sets the bang at '!', opens the brace at '{' so the space is kept,
          // closes it at '}', and ends at '+', giving Id x!{a b} with index 7.
          if (id == '!' && !bang) {
            bang = true;
          } else if (bang && id == '{' && !brace) {
            brace = true;
          } else if (bang && id == '}' && brace) {
            brace = false;
          } else if (!brace) {
            Id identifier = new Id(text.substring(index, i).toString());
            // A '.' stays inside the identifier only when the Id built so far reports a domain
            // that retains dots; otherwise the id ends before the dot.
            if (id != '.' || !identifier.getDomain().isDotRetained()) {
              return new ParsedId(identifier, i);
            }
          }
        }
        ++i;
      }
      // Running off the end means the id takes all remaining text, which is signalled by the
      // end-of-expression flag instead of an index.
      return new ParsedId(new Id(text.substring(index).toString()), true);
    }
    return null;
  }

  /**
   * Result of parseId: either the index in the scanned text where the identifier ended, or the
   * end-of-expression flag with index -1.
   */
  public static final class ParsedId {

    private Id id;
    private boolean endOfExpression;
    private int index;

    ParsedId(Id id, boolean endOfExpression) {
      this.id = id;
      this.endOfExpression = endOfExpression;
      this.index = -1;  // index is not valid so set to arbitrary value
    }

    ParsedId(Id id, int index) {
      this.id = id;
      this.endOfExpression = false;
      this.index = index;
    }

    public Id getId() {
      return id;
    }

    boolean isEndOfExpression() {
      return endOfExpression;
    }

    public int getIndex() {
      return index;
    }
  }

  private boolean isImplicitId(Object token) {
    if (!(token instanceof Id)) {
      return false;
    }
    Id id = (Id) token;
    // The length test skips the equality checks for any key longer than the longest implicit one.
    if (id.getKey().length() > IMPLICIT_FUNCTIONS_MAX_LENGTH) {
      return false;
    }
    for (Id implicit : IMPLICIT_FUNCTIONS) {
      if (id.equals(implicit)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pairs the remaining unlexed text after a closing quote with the decoded content between the
   * quotes.
   */
  static class TextString {
    private StringWrapper text;
    private String string;

    TextString(StringWrapper text, String string) {
      this.text = text;
      this.string = string;
    }

    StringWrapper getText() {
      return text;
    }

    String getString() {
      return string;
    }
  }

  /**
   * The lexer only passes digit strings here, so failure means overflow, e.g. 99999999999 gives
   * Integer.MAX_VALUE; unlike the other parsers, nothing is reported to the handler.
   */
  private Integer parseInt(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return text.indexOf('-') >= 0 ? INTEGER_NINFINITY : INTEGER_INFINITY;
    }
  }

  private Double parseDouble(String text) {
    try {
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      lexExceptionHandler.handleLexException("Invalid double value " + text);
      // When the error is ignored, the result is clamped to the largest double with the literal's
      // sign.
      return text.indexOf('-') >= 0 ? -Double.MAX_VALUE : Double.MAX_VALUE;
    }
  }

  private BigNumber parseBigRational(String text) {
    try {
      return BigNumber.valueOf(text);
    } catch (NumberFormatException e) {
      lexExceptionHandler.handleLexException("Invalid big rational value " + text);
      // Uses the same fallback as parseDouble, with the big number built from plus or minus
      // Double.MAX_VALUE.
      return text.indexOf('-') >= 0 ? BigNumber.valueOf(-Double.MAX_VALUE)
          : BigNumber.valueOf(Double.MAX_VALUE);
    }
  }

  private TextString parseQuote(char q, StringWrapper in) {
    return parseQuote(q, q, in);
  }

  /**
   * in starts just after the opening quote. Text is copied up to the next q or smartq; a doubled
   * quote adds one literal quote, and a single quote closes the string. Example: ab""c" + 1
   * decodes to ab"c and leaves ' + 1' as the remaining text.
   */
  private TextString parseQuote(char q, char smartq, StringWrapper in) {
    StringBuilder out = new StringBuilder();
    while (true) {
      // Input ran out before a closing quote; when the error is ignored, the empty rest and an
      // empty string are returned.
      if (in.length() == 0) {
        lexExceptionHandler.handleLexException("Unmatched quote (" + q + ")");
        return new TextString(in, "");
      } else if (q != in.charAt(0) && smartq != in.charAt(0)) {
        int n = in.indexOf(q);
        int smartn = in.indexOf(smartq);
        // Whichever quote character comes first ends the copied segment.
        if (smartn >= 0 && smartn < n) {
          n = smartn;
        }
        if (n >= 0) {
          out.append(in.substring(0, n));
          in = in.substring(n);
        } else {
          lexExceptionHandler.handleLexException("Unmatched quote (" + q + ")");
          return new TextString(in, "");
        }
      } else {
        in = in.substring(1); // quote character
        // A quote followed by anything but another quote closes the string; the closing quote is
        // dropped with the remaining text.
        if (in.length() == 0 || (q != in.charAt(0) && smartq != in.charAt(0))) {
          return new TextString(in, out.toString()); // closing quote removed
        }
        out.append(in.charAt(0));
        in = in.substring(1);
      }
    }
  }

  /** Return property names associated with a dot notation expression,
   * or an empty list if the expression cannot be lexed.
   */
  public static final List<String> getProperties(String dotNotationExpression) {
    try {
      TokenCollection tks =
          new Lex(dotNotationExpression, false, LexExceptionHandler.THROW_LEX_EXCEPTION, false)
              .getTokens();
      List<String> p = new ArrayList<String>();
      for (TokenText tt : tks) {
        Object o = tt.getToken();
        if (o instanceof Id) {
          p.add(((Id) o).getOriginalKey());
        }
      }
      return p;
    } catch (Exception e) {
      return EMPTY_PROPERTIES;
    }
  }
}
