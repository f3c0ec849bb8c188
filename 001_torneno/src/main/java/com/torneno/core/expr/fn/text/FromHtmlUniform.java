package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the body of an HTML document to plain text. Line breaks, paragraph and div markers become
 * newlines.
 */
public class FromHtmlUniform extends UniformStringNoNullCheck {
  public static final String FN_NAME = "fromhtmluniform";
  private final static Pattern OPEN_BODY = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);
  private final static Pattern CLOSE_BODY = Pattern.compile("</body", Pattern.CASE_INSENSITIVE);
  /**
   * Tags match only in these exact forms, ignoring case; "<br/>" or "<p class=x>" stay as written.
   */
  private final static Pattern BR = Pattern.compile("<br>", Pattern.CASE_INSENSITIVE);
  private final static Pattern OPEN_P = Pattern.compile("<p>", Pattern.CASE_INSENSITIVE);
  private final static Pattern CLOSE_P = Pattern.compile("</p>", Pattern.CASE_INSENSITIVE);
  private final static Pattern DIV = Pattern.compile("<div>", Pattern.CASE_INSENSITIVE);
  private final static Pattern LT = Pattern.compile("&lt;", Pattern.CASE_INSENSITIVE);
  private final static Pattern GT = Pattern.compile("&gt;", Pattern.CASE_INSENSITIVE);
  private final static Pattern NBSP = Pattern.compile("&nbsp;", Pattern.CASE_INSENSITIVE);
  private final static Pattern AMP = Pattern.compile("&amp;", Pattern.CASE_INSENSITIVE);

  /**
   * Backslash-escaped control characters. They work both as a regex and as replacement text, where
   * the backslash yields the literal character.
   */
  private final static String CR = "\\\r";
  private final static String NL = "\\\n";
  private final static String NLNL = NL + NL;

  @Override
  public String op(String item) {
    return fromhtml(item);
  }

  public static String fromhtml(String x) {
    return fromhtml(x, false);
  }

  public static String fromhtml(String x, boolean strip) {
    // returns only the body
    x = bodyOf(x);
    // remove NL, which is only whitespace in html
    x = x.replaceAll(NL, "");

    // remove CR as well, which is only whitespace in html too
    x = x.replaceAll(CR, "");

    // Source newlines are already gone, so only <br>, <p> and <div> produce line breaks:
    // "a\n<br>b" becomes "a\nb".
    Matcher m = BR.matcher(x);
    x = m.replaceAll(NL);
    m = OPEN_P.matcher(x);
    x = m.replaceAll(NLNL);
    m = CLOSE_P.matcher(x);
    x = m.replaceAll("");
    m = DIV.matcher(x);
    x = m.replaceAll(NLNL);

    // Entities are decoded only when not stripping. &amp; goes last, so "&amp;lt;" ends as "&lt;"
    // rather than "<".
    if (!strip) {
      m = LT.matcher(x);
      x = m.replaceAll("<");
      m = GT.matcher(x);
      x = m.replaceAll(">");
      m = NBSP.matcher(x);
      x = m.replaceAll(" ");
      m = AMP.matcher(x);
      x = m.replaceAll("&");
    }
    return x;
  }

  /**
   * Keeps the text after the '>' that closes the opening body tag and before the first "</body";
   * either tag may be absent. If the opening tag has no '>', k is -1 and the whole text is kept.
   */
  public static String bodyOf(String x) {
    Matcher b = OPEN_BODY.matcher(x);
    int k = 0;
    if (b.find()) {
      k = b.end();
      k = x.indexOf('>', k);
      x = x.substring(k + 1);
    }
    b = CLOSE_BODY.matcher(x);
    if (b.find()) {
      k = b.start();
      x = x.substring(0, k);
    } // else it has no <body>...</body>, and the text is returned as is
    return x;
  }
}
