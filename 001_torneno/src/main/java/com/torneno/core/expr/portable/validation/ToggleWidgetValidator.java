/*
 * Validates ToggleWidget records in three ways. First, each icon identifier must be a non-empty
 * string found in a bundled Font Awesome stylesheet. Second, choiceLabels, choiceTooltips and
 * choiceIconIdentifiers must have equal counts, where a null array counts as 0. Third, value, when
 * set, must be a 1-based index within those choices. The stylesheet is read once per validator
 * instance, at the first real identifier, and every "fa-"-prefixed token in it forms the allowed
 * set. Failures are thrown through Validators.fail, and a valid record is returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.io.Closeables;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ToggleWidgetValidator extends Validator {

  private static final String TOGGLE_WIDGET = "ToggleWidget";
  static private Set<String> COMPONENT_NAMES = Collections.singleton(TOGGLE_WIDGET);
  /**
   * css file as text, to load and examine to find font-awesome identifiers.
   */
  private static final String FONT_AWESOME_MIN_CSS = "/resources/torneno/uidesigner/conf/validation/ToggleWidget-font-awesome.min.css";
  /**
   * The allowed identifier set, loaded lazily by the inner validator and then kept for this
   * instance's later calls.
   */
  private Set<String> identifiers;

  /**
   * The path begins with '/', so it resolves from the classpath root whatever class is passed. A
   * missing resource fails at once with IllegalStateException, instead of producing an empty set
   * that would reject every identifier.
   */
  static Set<String> loadAndFindEmbeddedIconIdentifiersAsCssClassNames(final Class<?> from) {
    InputStream is = from.getResourceAsStream(FONT_AWESOME_MIN_CSS);
    if (null == is) {
      throw new IllegalStateException("Unable to find \"" + FONT_AWESOME_MIN_CSS
          + "\" which will be used to validate iconIdentifiers.");
    }
    return loadAndFindEmbeddedIconIdentifiersAsCssClassNames(is);

  }

  /**
   * Reads the whole stream as UTF-8, joining lines with no separator, and then scans the text. Any
   * failure is rethrown as RuntimeException, and the finally block closes the stream quietly on
   * both the success and failure paths.
   */
  private static Set<String> loadAndFindEmbeddedIconIdentifiersAsCssClassNames(final InputStream is) {
    try {
      StringBuilder sb = new StringBuilder();
      BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      String line;
      while (null != (line = r.readLine())) {
        sb.append(line);
      }
      return findEmbeddedIconIdentifiersAsCssClassNames(sb.toString());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      Closeables.closeQuietly(is);
    }
  }

  /**
   * Collects every token that starts with "fa-" and runs over the following letters, digits and
   * hyphens, with the prefix kept. For example, '.fa-meh-o:before{' yields 'fa-meh-o'. Repeated
   * tokens collapse in the set.
   */
  private static Set<String> findEmbeddedIconIdentifiersAsCssClassNames(final String source) {
    Set<String> matches = new HashSet<>();
    // Example:
    // ".fa-meh-o",

    final String pre = "fa-"; // identifier prefix
    int from = 0;
    int to;
    int x;
    int y;
    char c;

    // Each pass resumes where the previous token ended. Because that end is at least three
    // characters past the match, the loop always advances and stops when no further prefix is
    // found.
    for (y = source.length(); from < y; from = to) {
      if (-1 == (x = source.indexOf(pre, from))) {
        break;
      }
      // look for the first char in source that does not match the "word" pattern.
      // "fa-meh-o",
      for (to = x + pre.length(); to < y; to++) {
        c = source.charAt(to);
        // Any other character, such as ':' or '{' in CSS, ends the token. If one follows the
        // prefix directly, the token is just "fa-".
        if (!Character.isLetterOrDigit(c) && '-' != c) {
          break;
        }
      }
      //identifier is the whole thing.
      String identifier = source.substring(x, to);
      matches.add(identifier);
    }
    return matches;
  }

  @Override
  public Record validate(final Record in, final AppianScriptContext evalContext) {
    // A null label or tooltip array counts as 0 here, which matches the TextArrayValidator
    // convention for icons.
    final int labelCount = arrayLength(in, "choiceLabels");
    final int tooltipCount = arrayLength(in, "choiceTooltips");
    // The icon elements are checked before the counts are compared, so a null, empty or unknown
    // identifier is reported even when the counts also differ.
    final int iconIdentifierCount = validateIconIdentifiers(in.getValue("choiceIconIdentifiers"));

    // Labels, tooltips and icon identifiers must all have the same count.
    checkLabelsAndTooltipsAndIconIdentifierCount(labelCount, tooltipCount, iconIdentifierCount);

    // "value" is a 1-based index which, if present, must be within range.
    checkValue(in.getValue("value"), tooltipCount);

    return in;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private int arrayLength(final Record in, final String key) {
    return arrayLength(in.<String[]> getValue(key));
  }

  private int arrayLength(final Value<String[]> v) {
    return isNull(v) ? 0 : v.getValue().length;
  }

  private boolean isNull(final Value<String[]> v) {
    return null == v || v.isNull();
  }

  private int validateIconIdentifiers(final Value<String[]> iconIdentifiers) {
    // A new inner validator is created for each call. The loaded identifier set lives on the
    // enclosing instance, so it is reused across calls.
    return new IconIdentifiersTextArrayValidator().validate(iconIdentifiers);
  }

  /**
   * Hooks for the icon array. A null array is allowed. A null or empty entry fails with its index.
   * Any other entry must appear in the stylesheet set.
   */
  private final class IconIdentifiersTextArrayValidator extends TextArrayValidator {

    @Override
    void nullArray() {
      // nothing to do - it was null, we don't need to validate.
    }

    @Override
    void nullElement(final int index) {
      failNullOrEmptyItem(index);
    }

    @Override
    void emptyItem(final int index) {
      failNullOrEmptyItem(index);
    }

    private void failNullOrEmptyItem(final int index) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_TOGGLE_WIDGET_CHOICE_ICON_IDENTIFIER_NULL_OR_EMPTY, index);
    }

    @Override
    void validateNonNullElement(final String element, final int index) {
      // Loading waits for the first real identifier, so records without icons never read the
      // stylesheet. getClass() is this inner class, and because the path is absolute the lookup
      // still starts at the classpath root.
      if (identifiers == null) {
        identifiers = loadAndFindEmbeddedIconIdentifiersAsCssClassNames(getClass());
      }
      // The match is exact and case-sensitive and includes the prefix, so 'fa-meh-o' passes and
      // 'meh-o' fails.
      if (!identifiers.contains(element)) {
        throw Validators.fail(ErrorCode.SAIL_VALIDATION_TOGGLE_WIDGET_CHOICE_ICON_IDENTIFIER_INVALID, index, element);
      }
    }

    @Override
    public String toString() {
      return TOGGLE_WIDGET + ".choiceIconIdentifiers";
    }
  }

  private void checkLabelsAndTooltipsAndIconIdentifierCount(final int label, final int tooltips,
      final int iconIdentifiers) {
    // Example: 3 labels, 3 tooltips and no icon array give the counts 3, 3 and 0, which fails.
    // Icons are therefore required whenever labels are given, while three null arrays pass as 0,
    // 0, 0.
    if (label == tooltips && label == iconIdentifiers) {
      return;
    }
    throw Validators.fail(ErrorCode.SAIL_VALIDATION_TOGGLE_WIDGET_CHOICE_LABEL_TOOLTIPS_ICON_IDENTIFIERS_DIFFERENT_COUNTS,
        label, tooltips, iconIdentifiers);
  }

  /**
   * A null Value, a null payload or a null Integer means no selection and is accepted.
   */
  private void checkValue(final Value v, final int tooltipCount) {
    if (null != v && !v.isNull()) {
      Integer iv = (Integer)v.getValue();
      if (null != iv) {
        checkValue(iv, tooltipCount);
      }
    }
  }

  private void checkValue(final int v, final int tooltipCount) {
    // The range is 1 to tooltipCount inclusive, and tooltipCount stands for every count because
    // equality was checked first. With 2 tooltips, 1 and 2 pass while 0 and 3 fail.
    if (v >= 1 && v < (tooltipCount + 1)) {
      return;
    }
    throw Validators.fail(ErrorCode.SAIL_VALIDATION_TOGGLE_WIDGET_VALUE_INVALID_INDEX, v, tooltipCount);
  }

  @Override
  public String toString() {
    return TOGGLE_WIDGET;
  }

}
