package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates the User-Friendly name for a record field or record metadata reference technical name
 * within a reference string in the form of 'recordType!{UUID}.fields.{UUID}' or
 * 'recordType!{UUID}.fields.{UUID}.ui.{UUID}' or more.
 */
public class GetDisplayStringForLiteralObjectReferenceString extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "getDisplayStringForLiteralObjectReferenceString");
  /**
   * Text captured by these named groups lies outside the reference itself. It is copied with
   * doubled symbols turned into literal placeholders instead of being kept as parsed text.
   */
  private static final String NOT_LOR1_GROUP_NAME = "notLor1";
  private static final String NOT_LOR2_GROUP_NAME = "notLor2";
  private static final String NOT_LOR3_GROUP_NAME = "notLor3";

  /*
   Raw regexes to parse the genericized record LOR structure: recordType!{UUID}[.part]. Excludes optional inputs
   in these initial regexes, which are included in the named group regexes built from these.
   */
  private static final String FIRST_SEGMENT_STRICT_REGEX = "[^']*'?(recordType!)\\{[^.']*\\}([^.']*)'?([^.']*)";
  /**
   * Keeps "recordType!" and the name after the braced UUID and drops the UUID. For example,
   * "'recordType!{abc}Customer" yields "recordType!Customer".
   */
  private static final String FIRST_SEGMENT_REGEX = String.format("(?<%s>[^']*)'?(recordType!)\\{[^.']*\\}([^.']*)'?(?<%s>[^.']*)",
      NOT_LOR1_GROUP_NAME, NOT_LOR2_GROUP_NAME);
  /**
   * An empty segment matches here but yields "", which callers treat as no match.
   */
  private static final String REFERENCE_TYPE_REGEX = "([A-Za-z]*)";
  private static final String REFERENCE_PIECE_REGEX = "\\{[^.']*\\}([^.']*)";
  /**
   * Matches a final piece such as "{def}name'" and takes the name, with optional text after the
   * quote, then may start another reference in the same segment.
   */
  private static final String LAST_SEGMENT_REGEX = String.format("\\{[^.']*\\}([^.']*)'?(?<%s>[^.']*)(?:" + FIRST_SEGMENT_REGEX + ")?", NOT_LOR3_GROUP_NAME);

  private static final String FIELD_PART_REGEX = "fields\\.\\{.*\\}([^.']*)";
  private static final String UI_PART_REGEX = "ui\\.\\{[a-zA-Z0-9-]*\\}([^.']*)";
  /**
   * Optional trailing text ending in ")" after the closing quote. It is captured but never used in
   * the display string.
   */
  private static final String CONSTRUCTOR_PART_REGEX = "([^.']+\\)){0,1}$";

  public static final String RECORD_FIELD_METADATA_REGEX = "'recordType!.*\\.%s.%s'%s";

  /**
   * Doubled periods and quotes are escapes inside names. They are swapped for tokens before
   * splitting on "." so an escaped period never splits a segment.
   */
  private static final String DOUBLE_PERIOD_TOKEN = "DOUBLE_PERIODS";
  private static final String DOUBLE_SINGLE_QUOTE_TOKEN = "DOUBLE_SINGLE_QUOTES";
  /**
   * Placeholders for doubled symbols in text outside a reference. They survive unescapeName and
   * are restored only afterwards.
   */
  private static final String LITERAL_DOUBLE_PERIOD = "LITERAL_DOUBLE_PERIOD";
  private static final String LITERAL_DOUBLE_SINGLE_QUOTE = "LITERAL_DOUBLE_SINGLE_QUOTE";


  /**
   * @param args
   *          The argument to be converted to display mode for one or more record field references
   * @return A string representing the record field references in display form
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check(args, 1, 1);
    String referenceString = args[0].getValue().toString();
    String displayName = getDisplayString(referenceString);

    // An empty display string becomes a null string value rather than "".
    if (Strings.isNullOrEmpty(displayName)) {
      return Type.STRING.nullValue();
    } else {
      return Type.STRING.valueOf(displayName);
    }
  }

  public static boolean containsLiteralObjectReference(String value) {
    // Uses strict mode, so any non-empty result counts as containing a reference.
    return !"".equals(getDisplayString(value, true));
  }

  /*
   * LOR display string logic in the lazy version, which tries to convert individual segments if a
   * full string doesn't work.
   *
   * Steps:
   * 1. Record field metadata references are captured with a single regex. Otherwise split the
   * input string by newlines.
   *
   * 2. Split all other fragments by the '.' delimiter. Special care needs to be taken, because the
   * field or metadata piece of the regex may include an "escaped period" or literal period in its
   * name.
   *
   * STATE MACHINE TIME
   * 3. Beginning with LOR_START, try to collect a LOR1+LOR2+LOR3 triplet. If this succeeds, move to
   * mode LOR_TYPE. If this does not succeed, put the segment on the string as is and stay in mode
   * LOR_START.
   *
   * 4. In mode LOR_TYPE, try to extract a reference type. If this works, go to mode REST_OF_LOR,
   * otherwise go back to mode LOR_START.
   *
   * 5. In mode REST_OF_LOR, try to obtain the rest of a reference. If we succeed, stay in mode. If
   * we wind up tripping, go back to mode LOR_START (we could be in a case where a LOR1 does not end
   * with a LOR3, and we need to start over.)
   */
  public static String getDisplayString(final String literalReferenceString) {
    return getDisplayString(literalReferenceString, false);
  }

  public static String getDisplayString(final String literalReferenceString, boolean isStrict) {
    if (Strings.isNullOrEmpty(literalReferenceString)) {
      return "";
    }

    // Special case - record metadata references can have newlines, so we trim out newlines if this
    // is a record field metadata reference only
    Matcher matcher = getDisplayStringForRecordFieldMetadataMatcher(getRecordFieldMetadataRegex(), literalReferenceString.replace("\n", ""));
    if (matcher.matches()) {
      return getDisplayStringForRecordFieldMetadata(matcher, isStrict);
    }

    // Must run before the split on ".", or escaped periods would break segments apart.
    String doubleEscapedLiteralReferenceString = doubleEscape(literalReferenceString);

    // Each line is parsed independently. processSegments ends each line with "\n", so the line
    // structure is kept, and trim removes the final newline.
    String[] lines = doubleEscapedLiteralReferenceString.split("\n");
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      // Java's split drops trailing empty strings, so "a." yields the single segment "a".
      String[] segments = line.split("\\.");
      sb.append(processSegments(segments, isStrict));
    }
    // Order matters here. Tokens go back to ".." and "''" before unescapeName handles escapes in
    // names, and text outside a reference is restored to doubled symbols only after that.
    return replaceLiteralSymbolPlaceholdersWithLiteralSymbols(LiteralObjectReference.unescapeName(unDoubleEscape(sb.toString()).trim()));
  }

  public static String getRecordFieldMetadataRegex() {
    return String.format(RECORD_FIELD_METADATA_REGEX, FIELD_PART_REGEX, UI_PART_REGEX, CONSTRUCTOR_PART_REGEX);
  }

  private static Matcher getDisplayStringForRecordFieldMetadataMatcher(String regex, String literalString) {
    Pattern pattern = Pattern.compile(regex);
    return pattern.matcher(literalString);
  }

  /**
   * Example: ".fields.{u}name.ui.{v}label'" yields "name.label". Non-strict mode yields "" if
   * either name is empty.
   */
  private static String getDisplayStringForRecordFieldMetadata(Matcher matcher, boolean isStrict) {
    String fieldName = matcher.group(1);
    String metadataName = matcher.group(2);
    return (!isStrict && (fieldName.isEmpty() || metadataName.isEmpty())) ? "" : fieldName + "." + metadataName;
  }

  private enum LiteralObjectReferenceParseStage {
    LOR_START, LOR_TYPE, REST_OF_LOR
  }

  private static String processSegments(String[] segments, boolean isStrict) {
    StringBuilder sb = new StringBuilder();
    LiteralObjectReferenceParseStage referenceParseStage = LiteralObjectReferenceParseStage.LOR_START;
    for (int x = 0; x < segments.length; x++) {
      String matches = "";
      String referenceStringSegment = segments[x];
      // Lets the join skip a trailing period after the final segment.
      boolean isLastSegment = (x == segments.length - 1);

      switch (referenceParseStage) {
        case LOR_START:
          // Special case - in strict mode, we should return nothing if this isn't a partial-valid LOR
          // This helps in situations like `a!localVariables().abc.cTest` where we really don't want
          // `.cTest` to be somehow parsed as a display name.
          if (isStrict && "".equals(getDisplayStringFromSegment(referenceStringSegment, "[^']*'?(recordType!)\\{[^.']*\\}([^.']*)'?([^.']*)"))) {
            return "";
          } else {
            matches = getDisplayStringFromSegment(referenceStringSegment, FIRST_SEGMENT_REGEX);
          }

          if ("".equals(matches)) {
            break;
          } else {
            referenceParseStage = LiteralObjectReferenceParseStage.LOR_TYPE;
          }
          break;
        case LOR_TYPE:
          matches = getDisplayStringFromSegment(referenceStringSegment, REFERENCE_TYPE_REGEX);

          if ("".equals(matches)) {
            // The failing segment is not retried as a new reference start. It is copied as is
            // below.
            referenceParseStage = LiteralObjectReferenceParseStage.LOR_START;
            break;
          } else {
            referenceParseStage = LiteralObjectReferenceParseStage.REST_OF_LOR;
          }
          break;
        case REST_OF_LOR:
          // The patterns are tried in this order, and the first full match wins.
          matches = getDisplayStringFromSegment(referenceStringSegment, REFERENCE_PIECE_REGEX, REFERENCE_TYPE_REGEX, LAST_SEGMENT_REGEX);

          if ("".equals(matches)) {
            referenceParseStage = LiteralObjectReferenceParseStage.LOR_START;
          }
          break;
      }

      if ("".equals(matches)) {
        // Unparsed segments are copied verbatim, with doubled symbols turned into literal
        // placeholders.
        matches = replaceDoubleEscapeWithLiteralSymbolPlaceholders(referenceStringSegment);
      }
      sb.append(matches);

      if (!isLastSegment) {
        sb.append(".");
      }
    }
    sb.append("\n");
    return sb.toString();
  }

  private static String getDisplayStringFromSegment(String referenceStringSegment, String... patterns) {
    for (String pattern : patterns) {
      Pattern regex = Pattern.compile(pattern);
      Matcher matcher = regex.matcher(referenceStringSegment);
      if (matcher.matches()) {
        StringBuilder sb = new StringBuilder();
        // Unmatched optional groups are skipped. Text outside groups, such as braced UUIDs, is
        // dropped by joining only the captured groups.
        for (int x = 1; x <= matcher.groupCount(); x++) {
          if (matcher.group(x) != null) {
            if (matchesGroupName(matcher, matcher.group(x), NOT_LOR1_GROUP_NAME)
                || matchesGroupName(matcher, matcher.group(x), NOT_LOR2_GROUP_NAME)
                || matchesGroupName(matcher, matcher.group(x), NOT_LOR3_GROUP_NAME)) {
              sb.append(replaceDoubleEscapeWithLiteralSymbolPlaceholders(matcher.group(x)));
            } else {
              sb.append(matcher.group(x));
            }
          }
        }
        return sb.toString();
      }
    }
    return "";
  }

  private static boolean matchesGroupName(Matcher matcher, String groupValue, String groupName) {
    try {
      // Throws IllegalArgumentException when the pattern has no group by this name, for example
      // notLor3 in FIRST_SEGMENT_REGEX. That case counts as no match. The comparison is by text,
      // not by group position.
      String namedGroupValue = matcher.group(groupName);
      return groupValue.equals(namedGroupValue);
    } catch (IllegalArgumentException iae) {
      return false;
    }
  }

  private static String doubleEscape(String literalReferenceString) {
    // ".." is replaced before "''", and "..." becomes a token followed by one ".".
    return literalReferenceString.replaceAll("\\.\\.", DOUBLE_PERIOD_TOKEN).replaceAll("''", DOUBLE_SINGLE_QUOTE_TOKEN);
  }

  private static String unDoubleEscape(String doubleEscapedString) {
    return doubleEscapedString.replaceAll(DOUBLE_PERIOD_TOKEN, "..").replaceAll(DOUBLE_SINGLE_QUOTE_TOKEN, "''");
  }

  private static String replaceDoubleEscapeWithLiteralSymbolPlaceholders(String referenceStringSegment) {
    return referenceStringSegment.replaceAll(DOUBLE_PERIOD_TOKEN, LITERAL_DOUBLE_PERIOD).replaceAll(DOUBLE_SINGLE_QUOTE_TOKEN,
        LITERAL_DOUBLE_SINGLE_QUOTE);
  }

  private static String replaceLiteralSymbolPlaceholdersWithLiteralSymbols(String placeholderedString) {
    return placeholderedString.replaceAll(LITERAL_DOUBLE_PERIOD, "..").replaceAll(LITERAL_DOUBLE_SINGLE_QUOTE, "''");
  }
}
