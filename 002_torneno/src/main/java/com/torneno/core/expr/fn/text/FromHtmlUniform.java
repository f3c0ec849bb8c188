package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FromHtmlUniform extends UniformStringNoNullCheck {
  private final static Pattern OPEN_BODY = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);
  private final static Pattern CLOSE_BODY = Pattern.compile("</body", Pattern.CASE_INSENSITIVE);
  private final static Pattern BR = Pattern.compile("<br>", Pattern.CASE_INSENSITIVE);
  private final static Pattern OPEN_P = Pattern.compile("<p>", Pattern.CASE_INSENSITIVE);
  private final static Pattern CLOSE_P = Pattern.compile("</p>", Pattern.CASE_INSENSITIVE);
  private final static Pattern DIV = Pattern.compile("<div>", Pattern.CASE_INSENSITIVE);
  private final static Pattern LT = Pattern.compile("&lt;", Pattern.CASE_INSENSITIVE);
  private final static Pattern GT = Pattern.compile("&gt;", Pattern.CASE_INSENSITIVE);
  private final static Pattern NBSP = Pattern.compile("&nbsp;", Pattern.CASE_INSENSITIVE);
  private final static Pattern AMP = Pattern.compile("&amp;", Pattern.CASE_INSENSITIVE);

  /**
   * Each is a backslash followed by the control character. As a regex it matches that character,
   * and as a replaceAll replacement it inserts it, so NL serves both uses.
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
    x = bodyOf(x);

    //(1) Remove all newlines.
    x = x.replaceAll(NL, "");

    //(2) Remove carriage returns
    if (strip) {
      x = x.replaceAll(CR, "");
    } else {
      x = x.replaceAll(CR, "");
    }

    //(3) Convert <br> to \n
    Matcher m = BR.matcher(x);
    x = m.replaceAll(NL);

    //(4) Convert <p> to \n\n
    m = OPEN_P.matcher(x);
    x = m.replaceAll(NLNL);

    //(5) Eliminate </p>
    m = CLOSE_P.matcher(x);
    x = m.replaceAll("");

    //(6) Convert <div> to \n\n
    m = DIV.matcher(x);
    x = m.replaceAll(NLNL);

    //(7) Unless stripping, replace any remaining html literals with
    //the literal values
    if (!strip) {
      //(a) &lt;
      m = LT.matcher(x);
      x = m.replaceAll("<");

      //(b) &gt;
      m = GT.matcher(x);
      x = m.replaceAll(">");

      //(c) &nbsp;
      m = NBSP.matcher(x);
      x = m.replaceAll(" ");

      //(d) &amp;
      m = AMP.matcher(x);
      x = m.replaceAll("&");
    }

    return x;
  }

  public static String bodyOf(String x) {
    //find the opening <BODY> (if any) and closing </BODY> (if any)
    //and strip out everything except the body text
    Matcher m = OPEN_BODY.matcher(x);
    int index = 0;
    if (m.find()) {
      index = m.end(); //the char after the <BODY
      // If no '>' follows "<body", indexOf returns -1 and substring(0) leaves the text unchanged.
      index = x.indexOf('>', index); //the > char itself (if any)
      x = x.substring(index + 1); //start with the char after the >
    }
    // The closing tag is searched in the already-trimmed text.
    m = CLOSE_BODY.matcher(x);
    if (m.find()) {
      index = m.start(); //the char before the </BODY
      x = x.substring(0, index); //end with the char before the </
    }
    return x;
  }
}
