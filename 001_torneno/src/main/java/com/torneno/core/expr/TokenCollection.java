/*
 * Keeps TokenText items in order and renders them by concatenating each token's text. getLast
 * returns null for an empty list instead of throwing, and contains is rejected outright.
 */
package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class TokenCollection extends LinkedList<TokenText> {

  public TokenCollection(Collection<TokenText> tokens) {
    super(tokens);
  }

  public TokenCollection() {}

  @Override
  public TokenText getLast() {
    try {
      return super.getLast();
    } catch (NoSuchElementException e) {
      return null;
    }
  }

  @Override
  public boolean contains(Object o) {
    throw new UnsupportedOperationException("TokenCollection does not support contains");
  }

  @Override
  public String toString() {
    return toString(true);
  }

  public String toString(boolean includeComments) {
    StringBuilder sb = new StringBuilder();
    for(TokenText token : this){
      sb.append(token.toString(includeComments));
    }
    return sb.toString();
  }

  /**
   * Sums each token's length(); TokenText uses this to trim its prepended or appended text back
   * off.
   */
  int getTextLength() {
    int length = 0;
    for(TokenText token : this){
      length += token.length();
    }
    return length;
  }

  /**
   * Starts from EMPTY and appends each token's view, so contiguous slices of one array are joined
   * without copying.
   */
  public StringWrapper toStringWrapper() { 
    StringWrapper sw = StringWrapper.EMPTY;
    for(TokenText token : this){
      sw = sw.append(token.toStringWrapper());
    }
    return sw;
  }
  
  public List<String> toTextList(){
    List<String> textList = new ArrayList<>();
    
    for(TokenText token : this){
      textList.add(token.toString(true));
    } 
    
    return textList;
  }
}
