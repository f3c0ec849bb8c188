package com.torneno.core.expr.fn.text;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <pre>A[] = like(A[], B)</pre>
 * 
 * Compares the simple regular expression <code>B</code> to every
 * item in <code>A</code>. If there is a match, then <code>like</code>
 * returns <code>true</code> for that item in the resulting array. Otherwise, it
 * returns <code>false</code>. The whole item must match the pattern. The
 * following characters have special meaning:<br/>
 * 
 * <table class="jive-table table" style="width:auto" cellpadding="3" >
 * <tr>
 * <th>Character in Pattern</th>
 * <th>Meaning</th>
 * </tr>
 * <tr>
 * <td align="center">?</td>
 * <td>This character may match any single character.</td>
 * </tr>
 * <tr>
 * <td align="center">*</td>
 * <td>This character may match zero or more consecutive characters.</td>
 * </tr>
 * <tr>
 * <td align="center">[ ]</td>
 * <td>This pattern character may match any one of the characters between the square brackets. 
 * The selection is taken if it is exactly equal to a character between the brackets, or if the 
 * character is greater-than or equal-to the first character in some pair and less-than or 
 * equal-to the second. If the first character after the <code>[</code> is <code>^</code>, the sense
 * of any inner match is reversed.
 * <br/>A <code>-</code> directly after the <code>[</code> is taken literally. This syntax is known as a
 * "character class".</td>
 * </tr>
 * </table><br/>
 */
public class Like extends Signature implements Constants {
  /**
   * InitializeMatch keeps no state and always appends the next matcher, so one shared instance can
   * seed every compile call.
   */
  private static final Match INIT = new InitializeMatch();

  public Like() {
    super(Type.BOOLEAN, new Type[] { Type.STRING, Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String text = (String) params[0].getValue();
    String pattern = (String) params[1].getValue();

    // A null text or pattern counts as an empty string, and an empty pattern then matches only
    // empty text.
    if (text == null) {
      text = "";
    }
    if (pattern == null) {
      pattern = "";
    }

    // The pattern is converted on every call. An unterminated '[' throws IllegalArgumentException
    // from here.
    String javaSimplePattern = smPattern(pattern);

    // String.matches requires the whole text to match, which gives the whole-item rule.
    return text.matches(javaSimplePattern) ? Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }

  /**
   * Takes in a simple regex and converts it to a standard java regex
   */
  public static String smPattern(String pattern) {
    // '?' becomes '.', '*' becomes '.*', a bracket class keeps its meaning and everything else is
    // literal. For example "a*b?" becomes "a.*b.".
    StringBuilder builder = new StringBuilder();
    // These regex metacharacters get a backslash so they stay literal. '[' is handled as a class
    // below.
    String special = "()+\\^$.{}|";

    int i, length;
    for (i = 0, length = pattern.length(); i < length; i++) {
      char ch = pattern.charAt(i);
      if (ch == '?') {
        builder.append('.');
      } else if (ch == '*') {
        builder.append(".*");
      } else if (ch == '[') {
        // The search starts right after '[', so a ']' in that position is found first and "[]" is
        // seen as an empty class.
        int close = pattern.indexOf(']', i+1);
        int actualClose = close;

        if (close < 0) {
          throw new IllegalArgumentException("ClassMatch not terminated");
        }

        // Further ']' directly after the first one are taken into the class. In "[a]]", close
        // moves to the second ']' while actualClose stays on the first.
        while((close+1 < pattern.length()) && '\u005D' == pattern.charAt(close + 1)){
        	close++;
        }

        // An empty class can never match anything
        if (close == i + 1) {
        	// Nothing after this is converted, since no text can match once a class matches
        	// nothing.
        	builder.append("[^\\W\\w]");
        	return builder.toString();
        }

        String partOfEntryBrackets = pattern.substring(i + 1, close);

        // The extra ']' are collapsed into one ']' placed at the front, so "[a]]" gives the class
        // text "]a".
        if (partOfEntryBrackets.contains("]")) {
          partOfEntryBrackets = "]" + pattern.subSequence(i + 1, actualClose);
        }

        // Range endpoints that Pattern would reject, such as a descending "c-a", are rewritten
        // here.
        partOfEntryBrackets = KCharacterClass.asKCompatibleCharacterClass(partOfEntryBrackets);

        builder.append(wrapInBrackets(partOfEntryBrackets));
        // The loop increment then steps past the closing ']'.
        i = close;
      } else {
        builder.append(special.contains(String.valueOf(ch)) ? '\\' + String.valueOf(ch) : ch  );
      }
    }

    return builder.toString();
  }

  /**
   * Backslash and '[' are escaped so they stay literal inside the Java class. '^' and '-' are left
   * alone so negation and ranges keep their meaning.
   */
  private static String wrapInBrackets(String str) {
    return "[" + str.replace("\\", "\\\\").replace("[", "\\[") + "]";
  }

  /**
   * This matches without java.util.regex. Any exception from compiling or matching, such as an
   * unterminated class, gives false.
   */
  public static boolean _sm(String string, String pattern) {
    try {
      return _sm(string, compile(pattern));
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean _sm(String string, List<Match> template) {
    // Each matcher returns the next cursor or -1. It is a match only when the text is used up
    // exactly as the last matcher finishes.
    int cursor = 0, i, length = template.size(), slength = string.length();
    for (i = 0; i < length; i++) {
      // A '*' with a terminator tries every place where the terminator matches, each with the rest
      // of the template.
      if (template.get(i) instanceof WildcardMatch && ((WildcardMatch) template.get(i)).terminator != null) {
        for (int p = cursor; p < slength; p++) {
          int end = ((WildcardMatch) template.get(i)).terminator.matches(string, p);
          if (end != -1 && _sm(string.substring(end), template.subList(i + 1, length))) {
            return true;
          }
        }
        return false;
      }
      cursor = template.get(i).matches(string, cursor);
      if (cursor == -1) {
        return false;
      }
      // Reaching the end early leaves the remaining matchers nothing to match, so this is a match
      // only if none remain or only a '*' that may match nothing remains.
      if (cursor == slength) {
        return (i + 1 == length) || (i + 2 == length && template.get(i + 1) instanceof WildcardMatch
            && template.get(i + 1).matches(string, cursor) == slength);
      }
      // A run of '?' can step past the end, and that is a failure.
      if (cursor > slength) {
        return false;
      }
    }
    // Leaving the loop means the text was not used up or the template is empty. Only an empty
    // template with empty text matches.
    return (i == 0 && slength == 0);
  }

  public static List<Match> compile(String pattern) {
    AList<Match> list = new AList<Match>();
    // previous receives the next add call and may merge the new matcher, keep it as a wildcard
    // terminator, or append it. For example "*a??" compiles to [wildcard(terminator a), single*2].
    Match previous = INIT;

    int i, length;
    for (i = 0, length = pattern.length(); i < length; i++) {
      char ch = pattern.charAt(i);
      if (ch == '?') {
        previous = previous.add(list, new SingleCharacterMatch());
      } else if (ch == '*') {
        previous = previous.add(list, new WildcardMatch());
      } else if (ch == '[') {
        int end = pattern.indexOf(']', i);
        if (end < 0) {
          throw new IllegalArgumentException("ClassMatch not terminated");
        }
        previous = previous.add(list, new ClassMatch(pattern.substring(i + 1, end)));
        // The loop then resumes after the ']'.
        i = end;
      } else {
        previous = previous.add(list, new CharacterMatch(ch));
      }
    }

    return list;
  }

  /**
   * matches takes a cursor and returns the cursor after what it consumed, or REJECTED. add returns
   * the matcher that gets the next add.
   */
  public static abstract class Match {
    public static final int REJECTED = -1;

    public abstract int matches(String string, int cursor);

    public abstract Match add(List<Match> list, Match next);
  }

  public static class ExactMatch extends Match {
    private final String match;
    private final int length;

    public ExactMatch(String match) {
      this.match = match;
      length = match.length();
    }

    /**
     * Returns the cursor past the whole match, or -1 at the first differing character. charAt
     * throws if the string ends first.
     */
    public int matches(String string, int cursor) {
      int i;
      for (i = 0; i < length; i++) {
        if (string.charAt(cursor) != match.charAt(i)) {
          return -1;
        }
        cursor++;
      }

      return cursor;
    }

    public String toString() {
      return "[exact:" + match + "]";
    }

    public Match add(List<Match> list, Match next) {
      list.add(next);
      return next;
    }
  }

  public static class CharacterMatch extends Match {
    private char ch;

    public CharacterMatch(char ch) {
      this.ch = ch;
    }

    public int matches(String string, int cursor) {
      // charAt throws at the end of the string, and the String overload of _sm turns that into
      // false.
      return (string.charAt(cursor) == ch ? cursor + 1 : REJECTED);
    }

    public String toString() {
      return "[char:" + ch + "]";
    }

    public Match add(List<Match> list, Match next) {
      list.add(next);
      return next;
    }
  }

  public static class SingleCharacterMatch extends Match {
    /**
     * count is how many consecutive '?' this one matcher stands for.
     */
    private int count = 1;

    public int matches(String string, int cursor) {
      // Characters are skipped without being read, so the cursor may pass the end; _sm rejects
      // that.
      return cursor + count;
    }

    public Match add(List<Match> list, Match next) {
      // "??" merges into one matcher with a count of 2.
      if (next instanceof SingleCharacterMatch) {
        ++count;
        return this;
      }
      list.add(next);
      return next;
    }

    public String toString() {
      return count > 1 ? "[single*" + count + "]" : "[single]";
    }
  }

  public static class ClassMatch extends Match {
    private String pattern;

    public ClassMatch(String pattern) {
      this.pattern = pattern;
    }

    public int matches(String string, int cursor) {
      // After a '^', later matching entries reject instead of accept, while entries before it
      // still accept. If nothing matches, it accepts only in reject mode. For example "^a-c"
      // rejects 'b' and accepts 'x'.
      boolean reject = false;
      char ch = string.charAt(cursor);

      int i, length;

      for (i = 0, length = pattern.length(); i < length; i++) {
        char rch = pattern.charAt(i);
        // An entry is a range only when another character follows the '-'. A trailing '-' is a
        // plain character.
        if (i + 2 < length && pattern.charAt(i + 1) == '-') { // it's a range
          if (ch >= rch && ch <= pattern.charAt(i + 2)) {
            return (!reject ? cursor + 1 : REJECTED);
          }

          // Together with the loop increment, this skips the whole "x-y" range.
          i += 2;
        } else {
          if (rch == '^') {
            reject = true;
          } else if (pattern.charAt(i) == ch) {
            return (!reject ? cursor + 1 : REJECTED);
          }
        }
      }

      return (reject ? cursor + 1 : REJECTED);
    }

    public String toString() {
      return "[class:" + pattern + "]";
    }

    public Match add(List<Match> list, Match next) {
      list.add(next);
      return next;
    }
  }

  public static class WildcardMatch extends Match {
    /**
     * terminator is the matcher right after the '*'. It is null when '*' ends the pattern.
     */
    Match terminator;

    public WildcardMatch() {
      this(null);
    }

    public WildcardMatch(Match terminator) {
      this.terminator = terminator;
    }

    public int matches(String string, int cursor) {
      // catchall
      int end, length = string.length();
      // With nothing after the '*', it takes the rest of the string.
      if (terminator == null) {
        return length;
      }

      // Returns the cursor after the first position, from the current one on, where the terminator
      // matches, or -1 if none does.
      for (int i = cursor; i < length; i++) {
        end = terminator.matches(string, i);
        if (end != -1) {
          return end;
        }
      }
      return -1;
    }

    public Match add(List<Match> list, Match next) {
      // Consecutive '*' collapse into one, and a '?' right after is placed before it, since "*?"
      // matches what "?*" does.
      if (next instanceof WildcardMatch) {
        return this;
      }
      if (next instanceof SingleCharacterMatch) {
        list.add(list.size() - 1, next);
        return this;
      }

      // next becomes the terminator and is returned so later matchers chain onto it. It is never
      // put in the list and runs only through this wildcard.
      terminator = next;
      return next;
    }

    public String toString() {
      return "[wildcard]";
    }
  }

  public static class InitializeMatch extends Match {
    public int matches(String string, int cursor) {
      return cursor;
    }

    public Match add(List<Match> list, Match next) {
      list.add(next);
      return next;
    }

    public String toString() {
      return "[init]";
    }
  }

  /**
   * One "start-end" range of a Java character class.
   */
  private static class Range {
    public final String start;
    public final String end;

    public Range(String start, String end) {
      this.start = start;
      this.end = end;
    }

    @Override
    public String toString() {
      return this.start + "-" + this.end;
    }
  }

  /**
   * Encapsulates a K compatible character class expression, consisting of a prefix, one or more contiguous ranges (as defined by Pattern), and a suffix. There are rules
   * around what is and is not acceptable within a character set, but K supports all of the following examples:
   * <ul>
   * <li>[a-c]</li>
   * <li>[c-a]</li>
   * <li>[c]</li>
   * <li>[]</li>
   * <li>[(-]</li>
   * <li>[^)-_]</li>
   * <li>[a-a-z]</li>
   * <li>[a-b-cde-fg-h12i-jkl]</li>
   * <li>[a-bcd]</li>
   * <li>[abc-d]</li>
   * <li>[-]</li>
   * <li>[abc-]</li>
   * <li>[a-c-d]</li>
   * </ul>
   */
  private static class KCharacterClass {

  /**
   * Group 1 is the characters before a '-', group 2 is one or more "-x" pairs and group 4 is the
   * rest. For "a-b-cde-f" these are "a", "-b-c" and "de-f".
   */
  public static final Pattern RANGE_PATTERN = Pattern.compile("([^-]+)((-.)+)(.*)");

    public final List<Range> ranges;
    public final String prefix;
    public final String suffix;

    public KCharacterClass(String prefix, List<Range> ranges, String suffix) {
      this.prefix = prefix;
      this.ranges = ranges;
      this.suffix = suffix;
    }

    /**
     * Converts a K compatible character class expression into a legal Pattern equivalent to allow using Pattern
     */
    public static String asKCompatibleCharacterClass(String patternString) {
      Matcher matcher = RANGE_PATTERN.matcher(patternString);
      // Class text without an "x-y" shape, such as "-", "abc-" or "c", is returned unchanged.
      if(matcher.matches()) {
        return fromRangePattern(matcher).toString();
      }
      return patternString;
    }

  private static KCharacterClass fromRangePattern(Matcher rangeMatcher) {
    String group2 = rangeMatcher.group(2);
    // Dropping the leading '-' lets the split give the range ends, so "-b-c" gives ["b", "c"].
    group2 = group2.substring(1);
    String[] splitGroup = group2.split("-");

    String firstGroup = rangeMatcher.group(1);

    // The last character of group 1 starts the first range, and the characters before it go to the
    // prefix as literals.
    String prev = firstGroup.substring(firstGroup.length() - 1);

    StringBuilder prefixBuilder = new StringBuilder();
    // Append all but the last character for start of prefix
    if(firstGroup.length() > 1) {
      prefixBuilder.append(firstGroup.substring(0,firstGroup.length() - 1));
    }
    List<Range> ranges = Lists.newArrayList();
    boolean invalidRange = false;
    // Check each character to parse valid ranges, and generate valid prefix from remaining
    for(int i = 0; i< splitGroup.length; i++) {
      String end = splitGroup[i];
      // Each range is tested by compiling it as a one-range class. A rejected one, such as "c-a",
      // keeps only its start in the prefix, once per run of rejected ranges.
      if(!isPatternSyntaxValid(wrapInBrackets(prev + "-" + end))) {
          if(!invalidRange) {
            prefixBuilder.append(prev);
          }
          invalidRange = true;
      } else {
        if(invalidRange) {
          // After a rejected range, the next one starts one code point past the shared end, so
          // "c-a-z" gives "cb-z".
          prev = new String(Character.toChars(prev.codePointAt(0) + 1));
        }
        // Valid ranges that share an end repeat it, so "a-a-z" gives "a-aa-z".
        Range r = new Range(prev, end);
        ranges.add(r);
        invalidRange = false;

      }
      prev = end;
    }

    String group4 = rangeMatcher.group(4);


    // The rest is parsed the same way, so ranges after literals are handled too. In "a-bcd-e",
    // "a-b" is kept and "cd-e" is parsed on its own.
    Matcher matcher = RANGE_PATTERN.matcher(group4);
    String suffix = group4;
    if(matcher.matches()) {
      suffix = fromRangePattern(matcher).toString();
    }
    return new KCharacterClass(prefixBuilder.toString(), ranges, suffix);
  }

  /**
   * The regex is compiled only to see whether Pattern accepts it.
   */
  private static boolean isPatternSyntaxValid(String regexString) {
    try {
        Pattern.compile(regexString);
    } catch (PatternSyntaxException pse) {
        return false;
    }
    return true;
  }

    @Override
    public String toString() {
        // The prefix literals, the ranges and the suffix together form the inside of one class.
        StringBuilder sb = new StringBuilder();
        sb.append(this.prefix);
        for(Range r : this.ranges) {
            sb.append(r.toString());
        }
        sb.append(this.suffix);
        return sb.toString();
    }
  }
}
