package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Like extends PublicSignature {

  public static final String FN_NAME = "like";

  private static final Match INIT = new InitializeMatch();

  public Like() {
    super(Type.BOOLEAN, new Type[] { Type.STRING, Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] operands) {
    String expression = (String) operands[0].getValue();
    String inputPattern = (String) operands[1].getValue();

    // sometimes the text is already null
    expression = expression != null ? expression : "";
    // A null pattern becomes "", which matches only the empty text.
    inputPattern = inputPattern != null ? inputPattern : "";
    // smPattern throws IllegalArgumentException for a '[' with no later ']'.
    final String pattern = smPattern(inputPattern);

    // String.matches must cover the whole text, so like("abc", "a") is false and "a*" is needed.
    return expression.matches(pattern) ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }

  @Override
  public Structure analyze(StructureBindings b, String[] l, Structure... operandTypes) {
    return new StructureTypes(Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }

  /**
   * Translates wildcard syntax to a Java regex: '?' becomes ".", '*' becomes ".*" and "[...]"
   * becomes a character class. For example "a?[x-z]*" gives "a.[x-z].*".
   */
  public static String smPattern(String pattern) {
    final StringBuilder sb = new StringBuilder();
    final String escapees = "()+\\^$.{}|";
    final int patternLength = pattern.length();
    for(int i = 0; i < patternLength; i++)
    {
      final char next = pattern.charAt(i);
      if (next == '?')
      {
        sb.append('.');
      }
      else if (next == '*')
      {
        sb.append(".*");
      }
      else if (next == '[')
      {
        // Searching from i+1 makes a ']' right after '[' the first candidate close. The loop below
        // then extends close over any run of ']'.
        int close = pattern.indexOf(']', i+1);
        int actualClose = close;
        if (close < 0) throw new IllegalArgumentException("ClassMatch not terminated"); //$NON-NLS-1$
        
        //Handle the case where there are no characters in the character class
        //e.g. left[]right
        for( ; close + 1 < pattern.length() && pattern.charAt(close + 1) == ']'; close++ );
        // Reached only for "[]" with no further ']' after it. The class "[^\W\w]" matches no
        // character, so the whole pattern can never match and the rest of it is not translated.
        if (close == i + 1) {
          //No chars
          sb.append("[^\\W\\w]");
          return sb.toString();
        }
        
        String contained = pattern.substring(i+1, close);
        
        /*
         * If further ']' characters follow the first closing bracket, the class is rebuilt as ']' followed by the
         * characters up to the first closing bracket.
         */
        if (contained.contains("]"))
        {
          // With "[a]]" contained is "a]" here and becomes "]a", so the extra ']' is a member of
          // the class.
          String substring = pattern.substring(i + 1, actualClose);
          contained = "]" + substring;
        }
        
        /*
         * Rewrite any ranges so that they are valid in a Java character class.
         */
        contained = KCharacterClass.asKCompatibleCharacterClass(contained);
        
        sb.append(wrapInBrackets(contained));
        // The loop increment then steps past the last ']' consumed.
        i = close;
      }
      else
      {
        // Escaping these makes them literal. Every other character is copied as is.
        sb.append(escapees.contains(String.valueOf(next)) ? "\\" + next : next);
      }
    }
    return sb.toString();
  }
  
  /**
   * Also used to test a single range. '-' and ']' are left as they are, so a range stays a range.
   */
  private static String wrapInBrackets(String contained)
  {
    //Backslashes are taken literally inside the class.
    contained = contained.replace("\\", "\\\\");
    
    //We cannot have an open bracket inside of a character class, so we have to escape it.
    contained = contained.replace("[", "\\[");
    return"[" + contained + "]";
  }
  
 
  /**
   * Matches without a regex by way of compile(). Any exception from compiling or matching, such as
   * an unterminated '[', yields false.
   */
  public static boolean _sm(final String text, final String pattern)
  {
    try {
      return _sm(text, compile(pattern));
    } catch (Exception ex) {
      
    }
    return false;
  }
  
  public static boolean _sm(final String text, final List<Match> pattern)
  {
    int cursor = 0; // index into the text string;
    int i = 0;
    int size = pattern.size();
    int last = text.length();
    for (i = 0; i < size; i++)
    {
      if (pattern.get(i) instanceof WildcardMatch && ((WildcardMatch) pattern.get(i)).terminator != null)
        return _smFrom(text, pattern, i, cursor);
      cursor = pattern.get(i).matches(text, cursor);
      if (cursor == Match.REJECTED ) {
        return false;
      }
      // Reaching the end of the text ends the match. It succeeds only if this was the last
      // matcher or only a final '*' remains.
      if ( cursor == last) {
        return _smEnds(text, pattern, i);
      }
      // SingleCharacterMatch skips without reading and can land past the end.
      if (cursor > last)
      {
        return false;
      }
    }
    // Leftover text means no match. Only an empty pattern matches here, and only against the empty
    // text.
    return i == 0 && last == 0;
  }

  /**
   * Tries each position where the terminator of the wildcard at index i matches, then matches the
   * rest of the pattern after it.
   */
  private static boolean _smFrom(final String text, final List<Match> pattern, final int i, final int cursor)
  {
    final int last = text.length();
    final List<Match> rest = pattern.subList(i + 1, pattern.size());
    for (int p = cursor; p < last; p++)
    {
      final int end = ((WildcardMatch) pattern.get(i)).terminator.matches(text, p);
      if (end != Match.REJECTED && (end < last ? _sm(text.substring(end), rest) : _smEnds(text, pattern, i))) return true;
    }
    return false;
  }

  /**
   * Whether the match succeeds when the text ends after the matcher at index i.
   */
  private static boolean _smEnds(final String text, final List<Match> pattern, final int i)
  {
    final int next = i + 1;
    return next == pattern.size() || (next + 1 == pattern.size() && pattern.get(next) instanceof WildcardMatch
        && pattern.get(next).matches(text, text.length()) == text.length());
  }

  public static List<Match> compile(String pattern)
  {
    final List<Match> result = new ArrayList<Match>();
    // linked next as each match is added
    Match next = INIT;
    final int length = pattern.length();
    for(int i = 0;i<length;i++)
    {
      final char next1 = pattern.charAt(i);
      if (next1 == '?')
      {
        next = next.add(result, new SingleCharacterMatch()); // linked next as each match is added
      }
      else if (next1 == '*')
      {
        next = next.add(result, new WildcardMatch());
      }
      else if (next1 == '[')
      {
        // Searching from i finds the first ']' after the '['. The class text drops both
        // brackets, so "[a-c]" gives "a-c".
        int end = pattern.indexOf(']', i);
        if (end < 0) throw new IllegalArgumentException("ClassMatch not terminated"); //$NON-NLS-1$
        String character_class = pattern.substring(i + 1, end);
        next = next.add(result, new ClassMatch(character_class));
        i = end;
      }
      else
        next = next.add(result,new CharacterMatch(next1));
    }
    return result;
  }


  /**
   * matches() returns the index after the consumed characters, or REJECTED. add() stores or folds
   * next and returns the matcher that receives the following add.
   */
  public static abstract class Match
  {
    /**
     * -1 never equals a cursor, since cursors start at 0 and only grow.
     */
    public static final int REJECTED = -1;
    public abstract int matches(String s, int start);
    public abstract Match add(List<Match> l, Match next);
  }

  public static class ExactMatch extends Match
  {
    private final String match;
    private final int length;
    public ExactMatch(String match)
    {
      this.match = match;
      this.length = match.length();
    }
    @Override
    public int matches(String s, int start)
    {
      // A start + length past the text makes charAt throw StringIndexOutOfBoundsException.
      for(int i = 0; i < length; i++ )
        if (s.charAt(start++) != match.charAt(i)) return REJECTED;
      return start;
    }

    @Override
    public String toString() { return "[exact:" + match + "]"; } //$NON-NLS-1$ //$NON-NLS-2$
    @Override
    public Match add(List<Match> l, Match next) {
      l.add(next);
      return next;
    }
  }

  public static class CharacterMatch extends Match
  {
    private char ch;

    public CharacterMatch(char ch) { this.ch = ch; }
    @Override
    public int matches(String s, int start) { return s.charAt(start) == ch ? start + 1 : REJECTED; }
    @Override
    public String toString() { return "[char:" + ch + "]"; } //$NON-NLS-1$ //$NON-NLS-2$
    @Override
    public Match add(List<Match> l, Match next) {
      l.add(next);
      return next;
    }
  }

  public static class SingleCharacterMatch extends Match
  {
    /**
     * Consecutive '?' fold into this one matcher, so "???" skips 3 characters in one step without
     * reading them.
     */
    private int count = 1;
    @Override
    public int matches(String s, int start) { return start + count; }
    @Override
    public Match add(List<Match> l, Match next) {
      if (next instanceof SingleCharacterMatch) {
        count++;
        return this;
      }
      l.add(next);
      return next;
    }
    @Override
    public String toString() { return count > 1 ? "[single*" + count + "]" : "[single]"; } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  public static class ClassMatch extends Match
  {
    private String pattern;

    public ClassMatch(String pattern) { this.pattern = pattern ; }
    /**
     * Matches a single character against the class. "x-y" matches a range of characters; a '^' switches
     * the class to exclusion.
     */
    @Override
    public int matches(String s, int start)
    {
      final char ch = s.charAt(start);
      boolean excluding = false;
      final int cc_len = pattern.length();
      final char caret = '^';
      for(int i=0; i < cc_len; i++)
      {
        final char next = pattern.charAt(i);
        // A '-' forms a range only with a character after it. In "a-c", i = 0 starts a range,
        // while a trailing "a-" is two plain members.
        if ( i + 2 < cc_len && pattern.charAt(i+1)=='-')
        {
          // Bounds are inclusive char codes.
          if (ch >= next && ch <= pattern.charAt(i+2)) return !excluding ? start+1 : REJECTED;
          i+=2;
          continue;
        }
        // A '^' anywhere turns exclusion on only for the members after it. With "a^b", 'a'
        // matches, 'b' is rejected and any other character is accepted.
        if (next == caret)
        {
          excluding = true;
          continue;
        }
        if (pattern.charAt(i)==ch) return !excluding ? start+1 : REJECTED;
      }
      return excluding ? start+1 : REJECTED;
    }
    @Override
    public String toString() { return "[class:" + pattern + "]"; } //$NON-NLS-1$ //$NON-NLS-2$
    @Override
    public Match add(List<Match> l, Match next) {
      l.add(next);
      return next;
    }
  }

  public static class WildcardMatch extends Match
  {
    /**
     * Without a terminator the wildcard consumes the rest of the text.
     */
    Match terminator;
    public WildcardMatch() // implies matches to the end
    { this (null); }
    public WildcardMatch(Match terminator) { this.terminator = terminator; }
    @Override
    public int matches(String s, int start)
    {
      int last = s.length();
      if (terminator == null) return last; // just go to the end of the line.
      // The first position where the terminator matches wins, so "*b" on "abcb" returns 2 rather
      // than 4.
      for( int i=start;i< last;i++)
      {
        int end = terminator.matches(s, i);
        if (end != REJECTED) return end; // found our match marker, return the end index
      }
      return REJECTED;
    }
    @Override
    public Match add(List<Match> l, Match next) {
      if (next instanceof WildcardMatch)  return this; // happens if more than one ** is seen in a row
      if (next instanceof SingleCharacterMatch) { l.add(l.size() - 1, next); return this; } // xxx*??xxx is matched as xxx??*xxx
      // The terminator is not added to the list because this wildcard matches it. The next add
      // goes to the terminator, which appends to the list.
      terminator = next;
      return next;
    }
    @Override
    public String toString() { return "[wildcard]"; } //$NON-NLS-1$
  }

  /**
   * Holds no state and never enters the list, so the one static INIT can start every compile.
   */
  public static class InitializeMatch extends Match
  {
    public InitializeMatch(){};
    @Override
    public int matches(String s, int start) { return start; }
    @Override
    public Match add(List<Match> l, Match next) {
      l.add(next);
      return next;
    }
    @Override
    public String toString() { return "[init]"; } //$NON-NLS-1$
  }
  
  private static class Range
  {
    /**
     * [start-end]
     */
    public final String start;
    public final String end;
    
    public Range(String start, String end)
    {
      this.start = start;
      this.end = end;
    }
    
    @Override
    public String toString()
    {
      return start + "-" + end;
    }
  }
  
  /**
   * Rewrites the body of a character class (without the brackets) so that its ranges are valid in Java.
   * 
   * prefix holds the characters before the ranges and suffix the characters after them. Successive ranges
   * share their boundary characters (i.e. "a-b-d" is the range a-b followed by the range b-d).
   */
  private static class KCharacterClass
  {
    public final List<Range> ranges;
    public final String prefix;
    public final String suffix;
    
    /**
     * This seed pattern is used to detect ranges in the character class.
     */
    public static final Pattern RANGE_PATTERN = Pattern.compile("([^-]+)((-.)+)(.*)");
    
    public KCharacterClass(String prefix, List<Range> ranges, String suffix)
    {
      this.prefix = prefix;
      this.ranges = ranges;
      this.suffix = suffix;
    }
    
    /**
     * Rewrites the ranges of a character class body if it contains any.
     * 
     * @param characterClass The original character class body
     * @return The rewritten character class body, or characterClass if it contains no ranges
     */
    public static String asKCompatibleCharacterClass(String characterClass)
    {
      // With "a-c-ex", group 1 is "a", group 2 is "-c-e" and group 4 is "x", which is rewritten as
      // "a-cc-ex". A body with no range, such as "abc", fails matches() and is returned unchanged.
      Matcher matcher = RANGE_PATTERN.matcher(characterClass);
      if (matcher.matches())
      {
        return fromRangePattern(matcher).toString();
      }
      else
      {
        return characterClass;
      }
    }
    
    /**
     * This converts matcher into a KCharacterClass. Group 1 is the prefix, group 2 holds the ranges and
     * group 4 is the suffix, which is converted again if it contains ranges.
     * 
     * If a range is not valid in Java, its starting character is added to prefix instead. If the next range is
     * valid but follows an invalid one, its starting character is moved up by one.
     * 
     * @param matcher A matcher of ([^-]+)((-.)+)(.*)
     * @return A KCharacterClass of matcher
     */
    private static KCharacterClass fromRangePattern(Matcher matcher)
    {
      String rangePattern = matcher.group(2);
      // Dropping the leading '-' lets split yield just the range ends: "-c-e" gives ["c", "e"].
      rangePattern = rangePattern.substring(1);
      String[] rangeArray = rangePattern.split("-");
      String prevCharacter = matcher.group(1);
      
      //previous is the character that we will put into the StringBuilder if we encounter an
      //invalid range
      String previous = prevCharacter.substring(prevCharacter.length() - 1);
      
      StringBuilder prefixSb = new StringBuilder();
      if (prevCharacter.length() > 1)
      {
        prefixSb.append(prevCharacter.substring(0, prevCharacter.length() - 1));
      }
      List<Range> ranges = new ArrayList<Range>();
      boolean previousRangeInvalid = false;
      for (int i = 0; i < rangeArray.length; i++)
      {
        String currentCharacter = rangeArray[i];
        // Java rejects a reversed range such as "z-a" with PatternSyntaxException, so each range
        // is test-compiled on its own before it is kept.
        if (isPatternSyntaxValid(Like.wrapInBrackets(previous + "-" + currentCharacter))) //previous and currentCharacter go together
        {
          if (previousRangeInvalid)
          {
            // After an invalid range the shared boundary moves up one code point: "z-a-c" becomes
            // "zb-c", with 'z' kept as a plain character.
            previous = String.valueOf(Character.toChars(previous.codePointAt(0) + 1));
          }
          Range r = new Range(previous, currentCharacter);
          ranges.add(r);
          previousRangeInvalid = false;
        }
        else
        {
          // Only the first start of a run of invalid ranges goes to the prefix.
          if (!previousRangeInvalid)
            prefixSb.append(previous);
          previousRangeInvalid = true;
        }
        previous = currentCharacter;
      }
      String suffix = matcher.group(4);
      // Group 4 can hold further ranges after plain characters, such as "xy-z", so it is rewritten
      // recursively.
      Matcher rangeMatcher = RANGE_PATTERN.matcher(suffix);
      if (rangeMatcher.matches())
      {
        suffix = fromRangePattern(rangeMatcher).toString();
      }
      return new KCharacterClass(prefixSb.toString(), ranges, suffix);
    }
    
    /**
     * This will attempt to make Java understand the syntax specified by a pattern
     * @param pattern - A Java regex pattern to compile
     * @return True - When the pattern can compile into a proper Java regex pattern.
     *         False - When we encounter PatternSyntaxException when trying to compile 
     */
    private static boolean isPatternSyntaxValid(String pattern)
    {
      try {
        Pattern.compile(pattern);
      }
      catch (PatternSyntaxException e) {
        return false;
      }
      return true;
    }

    public String toString() 
    {
      final StringBuilder sb = new StringBuilder();
      sb.append(prefix);
      for(Range r : ranges)
      {
        sb.append(r.toString());
      }
      sb.append(suffix);
      return sb.toString();
    }
  }
  
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
