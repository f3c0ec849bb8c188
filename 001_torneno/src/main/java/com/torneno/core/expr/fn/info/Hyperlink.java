package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Hyperlink extends PublicSignature {
  public static final String FN_NAME = "hyperlink";

  public Hyperlink() {
    super(Type.STRING, new Type[] {Type.STRING, Type.STRING});
    // The link text defaults to an empty string, so a one-argument call produces a link with no
    // text. The link itself has no default.
    setDefaultParameters(null, Type.STRING.valueOf(""));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String link = (String)params[0].getValue();
    if (isScriptLink(link)) {
      link = "#";
    }
    String friendly = (String)params[1].getValue();
    return Type.STRING.valueOf("<a href=\"" + escapeHtml(link) + "\">" + escapeHtml(friendly) + "</a>");
  }

  /**
   * Returns true when the link uses a scheme that runs script when followed. Whitespace and control
   * characters are ignored, as browsers do when reading the scheme.
   */
  private static boolean isScriptLink(String link) {
    if (link == null) {
      return false;
    }
    StringBuilder sb = new StringBuilder(link.length());
    for (int i = 0; i < link.length(); i++) {
      char c = link.charAt(i);
      if (c > ' ') {
        sb.append(Character.toLowerCase(c));
      }
    }
    String s = sb.toString();
    return s.startsWith("javascript:") || s.startsWith("vbscript:");
  }

  /**
   * Escapes the five HTML-special characters, including both quote kinds, so values stay inside
   * the quoted attribute. For example, a"b becomes a&quot;b.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
