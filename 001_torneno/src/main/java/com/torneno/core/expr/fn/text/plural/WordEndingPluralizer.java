/*
 * Applies one suffix-replacement rule parsed from a line of the form ending=replacement.
 */
package com.torneno.core.expr.fn.text.plural;

class WordEndingPluralizer implements Pluralizer {
  private final String line;
  private final String suffix;
  private final String replacement;

  WordEndingPluralizer(String line) {
    // Expecting lines such as "s=es" to replace "s" with "es".

    if (line.indexOf("=") == -1) {
      throw new IllegalArgumentException("Line should have suffix and replacement as in 's=ses'. " + line);
    }

    // split drops trailing empty strings, so "y=" gives one element and an empty replacement;
    // "a=b=c" gives three elements and is rejected.
    String[] splits = line.split("=");
    if (splits.length > 2) {
      throw new IllegalArgumentException("Line should have suffix and replacement as in 's=ses'. " + line);
    }

    this.line = line;
    this.suffix = splits[0].trim();
    this.replacement = splits.length > 1 ?
        splits[1].trim() :
        "";
  }

  @Override
  public String pluralOrNull(String singularName) {
    int textLength = singularName.length();
    int suffixLength = suffix.length();
    int i = textLength - suffixLength;
    // i > 0 requires at least one character before the suffix, so a word equal to the suffix is
    // left alone. With rule y=ies, "City" gives i = 3, "y" matches ignoring case, and the result
    // is "Cities".
    if (i > 0 && singularName.substring(i, textLength).equalsIgnoreCase(suffix)) {
      return singularName.substring(0, i) + replacement;
    }

    return null;
  }

  @Override
  public String toString() {
    return line;
  }
}
