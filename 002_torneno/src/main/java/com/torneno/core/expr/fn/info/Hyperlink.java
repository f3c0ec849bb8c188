package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 *
 *
 * ??? Hyperlink(web) :: String String -> String
 *
 * Creates an HTML A tag with the web URL and the optional friendly display
 * text.
 */
public class Hyperlink extends Signature implements Constants {

    public Hyperlink() {
        super(Type.STRING, new Type[] {Type.STRING, Type.STRING});
        // The display text defaults to an empty string, which gives an empty anchor body. The link
        // has no default.
        setDefaultParameters(null, Type.STRING.valueOf(""));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        // Present values from the user in the form <a href="link">friendly</a>
        String link = (String) params[0].getValue();
        if (isScriptLink(link)) {
            link = "#";
        }
        String friendly = (String) params[1].getValue();
        return Type.STRING.valueOf("<a href=\"" + escapeHtml(link) + "\">" + escapeHtml(friendly) + "</a>");
    }

    /**
     * Returns true when the link uses a scheme that runs script when followed.
     * Whitespace and control characters are ignored, as browsers do when reading the scheme.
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
     * Escapes the five HTML-special characters so values cannot close the attribute or inject
     * tags. Null comes back as null and prints as "null" when concatenated.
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
