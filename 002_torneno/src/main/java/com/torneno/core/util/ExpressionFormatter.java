package com.torneno.core.util;

import com.google.common.base.CharMatcher;

public class ExpressionFormatter {
  
  private static final String OP_CHARACTERS = "&><=+-/*";
  private int j = 0;
  private int indentLevel  = 0;
  private boolean isQuote  = false;
  private boolean isSingleQuote  = false;
  private boolean isTypeConstructor = false;
  private String typeStart = "type!{";
  private boolean isComment = false;
  private String insert;
  private String prevChar;
  private String currentChar = null;
  private String nextChar;
  private boolean suppressCommas = false;

  public String process (String string) {
    j = 0;
    indentLevel = 0;
    isQuote = false;
    isSingleQuote = false;
    isTypeConstructor = false;
    isComment = false;
    suppressCommas = false;
    string = string.replaceAll("\t", "  ");
    while (j < string.length()) {
      prevChar = Character.toString(j <= 0 ? '\u0000' : string.charAt(j - 1));
      currentChar = Character.toString(string.charAt(j));
      nextChar =  Character.toString(j < string.length() -1 ? string.charAt(j + 1) : '\u0000');

      if (isStartOfQuote()) {
        isQuote = !isQuote;
        
      } else if (isStartOfSingleQuote()){
        isSingleQuote = !isSingleQuote;
        
      } else if (isStartOfComment()) {
        isComment = true;
        j++;
        continue;
      } else if (isEndOfComment()) {
        isComment = false;
        j = j + 2;      
        
        if (isCommentFollowedByNewLine(string)) {
          insert = getSpaces(indentLevel);
          string = insertTextAtIndex(string, insert, j);
          j = j + insert.length();
        }
        continue;
        
      } else if (isStartOfTypeConstructor(string)) {
        isTypeConstructor = true;
        j = j + typeStart.length();
        continue;
        
      } else if (isEndOfTypeConstructor()) {
        j++;
        isTypeConstructor = false;
        continue;
        
      }
      string = parseNonSpecialText(string);
      j++;
    }
    
    //convert tabs to spaces and keep empty parentheses together
    string = string.replaceAll("\t", "  ");
    string = string.replaceAll("\\((\\s)+\\)", "()");
    string = string.replaceAll("\\{(\\s)+\\}", "{}");

    return string.trim();
  }

  private String parseNonSpecialText(String string) {
    if (isNotSpecialText()) {
      if (isWhiteSpace(currentChar)) {
        string = string.substring(0, j) + string.substring(j + 1, string.length());
        j--;
      } else if (isBrace()) {
        suppressCommas = isOpenBrace(currentChar);
      } else if (isOpeningCharacter(currentChar)) {
        indentLevel++;
        insert = getSpaces(indentLevel);
        string = insertTextAtIndex(string, insert, j + 1);
        j = j + insert.length();
      } else if (isClosingCharacter(currentChar)) {
        indentLevel--;
        insert = getSpaces(indentLevel);
        string = insertTextAtIndex(string, insert, j);
        j = j + insert.length();
        
      } else if (currentChar.contains(",")) {
        if (suppressCommas) {
          insert = " ";
        } else {
          insert = getSpaces(indentLevel);
        }
        string = insertTextAtIndex(string, insert, j + 1);
        j = j + insert.length();
        
      } else if (isOpCharacter(currentChar)) {
        if (!isWhiteSpace(prevChar)) {
          string = insertTextAtIndex(string, " ", j);
          j++;
        }
        
        if (j + 1 < string.length() && (isOpCharacter(Character.toString(string.charAt(j + 1))) 
            || Character.toString(string.charAt(j + 1)).contains(":"))) {
          j++;
        }
        
        if (isStartOfComment(j, string)) {
          string = insertTextAtIndex(string, " ", j);
          j = j + 2;
          isComment = true;
        } else {
          string = insertTextAtIndex(string, " ", j + 1);
          j++;
        }
        
      } else if (currentChar.contains(":")) {
        string = insertTextAtIndex(string, " ", j + 1);
        j++;
        
      }
    }
    return string;
  }

  private String getSpaces(int level) {
    String spaces = "\n";
    for (int i = 0; i < level; i++) {
      spaces = spaces + "\t";
    }
    return spaces;
  }

  private boolean isWhiteSpace(String text) {
    CharMatcher whiteSpaceMatcher = CharMatcher.WHITESPACE;
    return whiteSpaceMatcher.matchesAnyOf(text);
  }

  private boolean isOpeningCharacter(String text) {
    return text.contains("(") || text.contains("{");
  }
  
  private boolean isClosingCharacter(String text) {
    return text.contains(")") || text.contains("}");
  }
  
  private boolean isOpenBrace(String text) {
    return text.contains("[");
  }
  
  private boolean isCloseBrace(String text) {
    return text.contains("]");
  }
  
  private String insertTextAtIndex(String text, String insertedText, int index) {
    return text.substring(0, index) + insertedText + text.substring(index, text.length());
  }

  private boolean isOpCharacter(String text) {
    CharMatcher opCharMatcher = CharMatcher.anyOf(OP_CHARACTERS);
    return opCharMatcher.matchesAnyOf(text);
  }
  
  private boolean isEndOfTypeConstructor() {
    return isTypeConstructor && currentChar.contains("}");
  }

  private boolean isStartOfTypeConstructor(String string) {
    return string.substring(j).startsWith(typeStart) && !isSingleQuote && !isComment && !isQuote;
  }

  private boolean isCommentFollowedByNewLine(String string) {
    return j < string.length() && (string.charAt(j) == '\r'  || string.charAt(j) == '\n');
  }

  private boolean isEndOfComment() {
    return currentChar.contains("*") && nextChar.contains("/") && !isQuote
        && !isSingleQuote && !isTypeConstructor;
  }

  private boolean isStartOfComment() {
    return currentChar.contains("/") && nextChar.contains("*") && !isQuote
        && !isSingleQuote && !isTypeConstructor;
  }
  
  private boolean isStartOfComment(int index, String text) {
    return index + 1 < text.length() && Character.toString(text.charAt(index)).contains("/") && Character.toString(text.charAt(index + 1)).contains("*") && !isQuote
        && !isSingleQuote && !isTypeConstructor;
  }

  private boolean isStartOfSingleQuote() {
    return currentChar.contains("'") && !isQuote && !isComment && 
        !isTypeConstructor;
  }

  private boolean isStartOfQuote() {
    return currentChar.contains("\"") && !isSingleQuote && !isComment && 
        !isTypeConstructor;
  }

  private boolean isBrace() {
    return isOpenBrace(currentChar) || isCloseBrace(currentChar);
  }

  private boolean isNotSpecialText() {
    return !isQuote && !isComment && !isSingleQuote && !isTypeConstructor;
  }
}
