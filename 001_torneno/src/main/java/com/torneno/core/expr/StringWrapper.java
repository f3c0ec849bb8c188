/*
 * Holds an immutable view of a char array, defined by an offset and a count, so that substring,
 * trim and append can often share the backing array instead of copying it. Every index that
 * callers pass or get back is relative to the offset. Zero-length results are returned as the
 * shared EMPTY instance, and toString builds its text through StringInterner from the visible
 * range only.
 */
package com.torneno.core.expr;

import com.torneno.core.util.StringInterner;

public final class StringWrapper {

  public static final StringWrapper EMPTY = new StringWrapper(0,0,new char[]{});

  private final char[] value;
  private final int offset;
  private final int count;

  /**
   * Null and "" both map to EMPTY, so callers never get a wrapper with a null array.
   */
  static StringWrapper createStringWrapper(String value) {
    if(value==null || value.isEmpty()){
      return EMPTY;
    } else {
      return new StringWrapper(value);
    }
  }

  private StringWrapper(String value) {
    this.value = value.toCharArray();
    this.offset = 0;
    this.count = value.length();
  }

  private StringWrapper(int offset, int count, char[] value) {
    this.offset = offset;
    this.count = count;
    this.value = value;
  }

  public int length() {
    return count;
  }

  @Override
  public String toString() {
    return StringInterner.get(value, offset, count);
  }

  public StringWrapper substring(int beginIndex) {
    return substring(beginIndex,this.count);
  }

  /**
   * Equal indices yield EMPTY before any range check; otherwise the view is narrowed. For example,
   * at offset 2, substring(1,4) gives offset 3 and count 3 over the same array.
   */
  public StringWrapper substring(int beginIndex, int endIndex) {
    if(beginIndex == endIndex){
      return EMPTY;
    }else if (beginIndex == 0 && endIndex == count) {
      return this;
    } else if (beginIndex < 0 || endIndex > count || beginIndex > endIndex) {
      throw new StringIndexOutOfBoundsException();
    } else {
      return new StringWrapper(offset + beginIndex, endIndex - beginIndex, value);
    }
  }

  public char charAt(int index) {
    return value[offset + index];
  }

  public int indexOf(int ch) {
    return indexOf(ch, 0);
  }

  /**
   * The scan runs over absolute array positions, and the result has the offset subtracted so it is
   * relative to this view.
   */
  public int indexOf(int ch, int fromIndex) {
    if(fromIndex<0){
      throw new IndexOutOfBoundsException();
    }else if(fromIndex>=count){
      return -1;
    }
    for(int i=(offset+fromIndex);i<(offset+count);i++){
      if(value[i] == ch){
        return i-offset;
      }
    }
    return -1;
  }

  public int indexOf(String str) {
    return indexOf(str,0);
  }

  public int indexOf(String str, int fromIndex) {
    int targetLen = str.length();
    if (targetLen == 0) {
      throw new IllegalArgumentException(str);
    }else if(fromIndex>=count){
      return -1;
    }else if(fromIndex<0){
      throw new IndexOutOfBoundsException();
    }

    // The upper bound stops where a match of targetLen would still fit inside the view.
    for(int i=(offset+fromIndex);i<=(offset+count)-targetLen;i++){
      boolean f=true;
      for(int j=0; f && j < targetLen; j++){
        if(value[i+j]!=str.charAt(j)){
          f=false;
        }
      }
      if(f){
        return i-offset;
      }
    }
    return -1;
  }

  /**
   * Works in absolute positions and treats any char at or below a space as whitespace; results are
   * converted back to view-relative indices for substring.
   */
  public StringWrapper trim() {
    int beginIndex = 0 + offset;
    int endIndex = count + offset;
    if (beginIndex == endIndex) {
      return EMPTY;
    } else {
      while (beginIndex < endIndex && value[beginIndex] <= ' ') {
        beginIndex++;
      }
      while (beginIndex < endIndex && value[endIndex - 1] <= ' ') {
        endIndex--;
      }
    }
    return (beginIndex == offset && endIndex == (offset + count)) ? this : substring(beginIndex - offset, endIndex - offset);
  }

  public boolean equalsToString(String str){
    if(count!=str.length()){
      return false;
    }
    for(int i=offset,j=0;i<(offset+count);i++,j++) {
      if(value[i]!=str.charAt(j)){
        return false;
      }
    }
    return true;
  }

  public boolean contains(CharSequence s) {
    return (indexOf(s.toString()) > -1);
  }

  public boolean isBlank() {
    return (count == 0) ? true : (this.trim().length() == 0);
  }

  /**
   * When text starts exactly where this view ends in the same array, the view is widened with no
   * copy. For example, substring(0,3) and substring(3,5) of one wrapper join as offset 0, count 5.
   * Otherwise both ranges are copied into a new array.
   */
  public StringWrapper append(StringWrapper text) {
    if(text.count==0){
      return this;
    }else if(count==0){
      return text;
    }else if(value==text.value && (offset+count)==text.offset) {
      return new StringWrapper(offset,count+text.count,value);
    }else{
      char[] newValue = new char[count+text.count];
      System.arraycopy(value, offset, newValue, 0, count);
      System.arraycopy(text.value,text.offset,newValue,count,text.count);
      return new StringWrapper(0,newValue.length,newValue);
    }
  }

  /**
   * Returns the absolute start within the backing array, not a view-relative index.
   */
  int getOffset(){
    return offset;
  }

}
