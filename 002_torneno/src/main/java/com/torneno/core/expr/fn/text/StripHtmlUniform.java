/*
 * Strips HTML from a string in four stages. The text goes through FromHtmlUniform.fromhtml and
 * FromHtmlUniform.bodyOf, then every balanced run of angle brackets is deleted along with its
 * contents, and finally entity references are decoded against a fixed name table. op is the only
 * entry point and hands the string straight to striphtml, which sets the order of the stages. The
 * HTML_ESCAPES table is static: the register calls in the static initializer fill it once, it is
 * only read afterwards, and all instances share it. Text that cannot be matched is kept as
 * written, such as a '<' with no '>' after it or an unknown entity name.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Strips html and replaces html escape values with the corresponding string
 */
public class StripHtmlUniform extends UniformStringNoNullCheck {
  /**
   * Keys are entity names without the surrounding '&' and ';', such as "amp" or "#65", and values
   * are one-character strings. Several names share a value; for example, "sp" and "blank" both map
   * to a space. A later register call with an existing key would overwrite the earlier value.
   */
  private static Map<String, String> HTML_ESCAPES = new HashMap<String, String>();

  /**
   * Builds a one-character string from the code, so each code must fit in a single char. Every
   * code registered here is below 0x10000, for example 0x20AC for "euro".
   */
  private static void register(final String escape, final int code) {
    final String value = new String(new char[] {
      (char) code
    });
    HTML_ESCAPES.put(escape, value);
  }

  static {
    // Lookup is an exact HashMap match, so names are case-sensitive: "Auml" and "auml" give
    // different letters, and "AUML" matches nothing.
    register("euro", 0x20AC);
    register("sp", 32);
    register("blank", 32);
    register("excl", 33);
    register("quot", 34);
    register("num", 35);
    register("dollar", 36);
    register("percnt", 37);
    register("percent", 37);
    register("amp", 38);
    register("apos", 39);
    register("lpar", 40);
    register("rpar", 41);
    register("ast", 42);
    register("plus", 43);
    register("comma", 44);
    register("hyphen", 45);
    register("period", 46);
    register("sol", 47);
    register("colon", 58);
    register("semi", 59);
    register("lt", 60);
    register("equals", 61);
    register("gt", 62);
    register("quest", 63);
    register("commat", 64);
    register("lsqb", 91);
    register("bsol", 92);
    register("rsqb", 93);
    register("caret", 94);
    register("lowbar", 95);
    register("lcub", 123);
    register("verbar", 124);
    register("rcub", 125);
    register("tilde", 126);
    register("sim", 126);
    register("nbsp", 160);
    register("iexcl", 161);
    register("cent", 162);
    register("pound", 163);
    register("curren", 164);
    register("yen", 165);
    register("brvbar", 166);
    register("brkbar", 166);
    register("sect", 167);
    register("uml", 168);
    register("die", 168);
    register("copy", 169);
    register("ordf", 170);
    register("laquo", 171);
    register("not", 172);
    register("shy", 173);
    register("reg", 174);
    register("macr", 175);
    register("hibar", 175);
    register("deg", 176);
    register("plusmn", 177);
    register("sup2", 178);
    register("sup3", 179);
    register("acute", 180);
    register("micro", 181);
    register("para", 182);
    register("middot", 183);
    register("cedil", 184);
    register("sup1", 185);
    register("ordm", 186);
    register("raquo", 187);
    register("frac14", 188);
    register("frac12", 189);
    register("frac34", 190);
    register("iquest", 191);
    register("Agrave", 192);
    register("Aacute", 193);
    register("Acirc", 194);
    register("Atilde", 195);
    register("Auml", 196);
    register("Aring", 197);
    register("AElig", 198);
    register("Ccedil", 199);
    register("Egrave", 200);
    register("Eacute", 201);
    register("Ecirc", 202);
    register("Igrave", 204);
    register("Iacute", 205);
    register("Icirc", 206);
    register("Iuml", 207);
    register("ETH", 208);
    register("Ntilde", 209);
    register("Ograve", 210);
    register("Oacute", 211);
    register("Ocirc", 212);
    register("Otilde", 213);
    register("Ouml", 214);
    register("times", 215);
    register("Oslash", 216);
    register("Ugrave", 217);
    register("Uacute", 218);
    register("Ucirc", 219);
    register("Uuml", 220);
    register("Yacute", 221);
    register("THORN", 222);
    register("szlig", 223);
    register("agrave", 224);
    register("aacute", 225);
    register("acirc", 226);
    register("atilde", 227);
    register("auml", 228);
    register("aring", 229);
    register("aelig", 230);
    register("ccedil", 231);
    register("egrave", 232);
    register("eacute", 233);
    register("ecirc", 234);
    register("euml", 235);
    register("igrave", 236);
    register("iacute", 237);
    register("icirc", 238);
    register("iuml", 239);
    register("eth", 240);
    register("ntilde", 241);
    register("ograve", 242);
    register("oacute", 243);
    register("ocirc", 244);
    register("otilde", 245);
    register("ouml", 246);
    register("divide", 247);
    register("oslash", 248);
    register("ugrave", 249);
    register("uacute", 250);
    register("ucirc", 251);
    register("uuml", 252);
    register("yacute", 253);
    register("thorn", 254);
    // Numeric forms are listed one by one rather than parsed, so only the exact decimal text
    // matches: "&#65;" becomes "A", but "&#065;" and hex forms stay as written. Codes 0-31 and
    // 127-159 are not registered and pass through unchanged.
    register("#32", 32);
    register("#33", 33);
    register("#34", 34);
    register("#35", 35);
    register("#36", 36);
    register("#37", 37);
    register("#38", 38);
    register("#39", 39);
    register("#40", 40);
    register("#41", 41);
    register("#42", 42);
    register("#43", 43);
    register("#44", 44);
    register("#45", 45);
    register("#46", 46);
    register("#47", 47);
    register("#48", 48);
    register("#49", 49);
    register("#50", 50);
    register("#51", 51);
    register("#52", 52);
    register("#53", 53);
    register("#54", 54);
    register("#55", 55);
    register("#56", 56);
    register("#57", 57);
    register("#58", 58);
    register("#59", 59);
    register("#60", 60);
    register("#61", 61);
    register("#62", 62);
    register("#63", 63);
    register("#64", 64);
    register("#65", 65);
    register("#66", 66);
    register("#67", 67);
    register("#68", 68);
    register("#69", 69);
    register("#70", 70);
    register("#71", 71);
    register("#72", 72);
    register("#73", 73);
    register("#74", 74);
    register("#75", 75);
    register("#76", 76);
    register("#77", 77);
    register("#78", 78);
    register("#79", 79);
    register("#80", 80);
    register("#81", 81);
    register("#82", 82);
    register("#83", 83);
    register("#84", 84);
    register("#85", 85);
    register("#86", 86);
    register("#87", 87);
    register("#88", 88);
    register("#89", 89);
    register("#90", 90);
    register("#91", 91);
    register("#92", 92);
    register("#93", 93);
    register("#94", 94);
    register("#95", 95);
    register("#96", 96);
    register("#97", 97);
    register("#98", 98);
    register("#99", 99);
    register("#100", 100);
    register("#101", 101);
    register("#102", 102);
    register("#103", 103);
    register("#104", 104);
    register("#105", 105);
    register("#106", 106);
    register("#107", 107);
    register("#108", 108);
    register("#109", 109);
    register("#110", 110);
    register("#111", 111);
    register("#112", 112);
    register("#113", 113);
    register("#114", 114);
    register("#115", 115);
    register("#116", 116);
    register("#117", 117);
    register("#118", 118);
    register("#119", 119);
    register("#120", 120);
    register("#121", 121);
    register("#122", 122);
    register("#123", 123);
    register("#124", 124);
    register("#125", 125);
    register("#126", 126);
    register("#160", 160);
    register("#161", 161);
    register("#162", 162);
    register("#163", 163);
    register("#164", 164);
    register("#165", 165);
    register("#166", 166);
    register("#167", 167);
    register("#168", 168);
    register("#169", 169);
    register("#170", 170);
    register("#171", 171);
    register("#172", 172);
    register("#173", 173);
    register("#174", 174);
    register("#175", 175);
    register("#176", 176);
    register("#177", 177);
    register("#178", 178);
    register("#179", 179);
    register("#180", 180);
    register("#181", 181);
    register("#182", 182);
    register("#183", 183);
    register("#184", 184);
    register("#185", 185);
    register("#186", 186);
    register("#187", 187);
    register("#188", 188);
    register("#189", 189);
    register("#190", 190);
    register("#191", 191);
    register("#192", 192);
    register("#193", 193);
    register("#194", 194);
    register("#195", 195);
    register("#196", 196);
    register("#197", 197);
    register("#198", 198);
    register("#199", 199);
    register("#200", 200);
    register("#201", 201);
    register("#202", 202);
    register("#203", 203);
    register("#204", 204);
    register("#205", 205);
    register("#206", 206);
    register("#207", 207);
    register("#208", 208);
    register("#209", 209);
    register("#210", 210);
    register("#211", 211);
    register("#212", 212);
    register("#213", 213);
    register("#214", 214);
    register("#215", 215);
    register("#216", 216);
    register("#217", 217);
    register("#218", 218);
    register("#219", 219);
    register("#220", 220);
    register("#221", 221);
    register("#222", 222);
    register("#223", 223);
    register("#224", 224);
    register("#225", 225);
    register("#226", 226);
    register("#227", 227);
    register("#228", 228);
    register("#229", 229);
    register("#230", 230);
    register("#231", 231);
    register("#232", 232);
    register("#233", 233);
    register("#234", 234);
    register("#235", 235);
    register("#236", 236);
    register("#237", 237);
    register("#238", 238);
    register("#239", 239);
    register("#240", 240);
    register("#241", 241);
    register("#242", 242);
    register("#243", 243);
    register("#244", 244);
    register("#245", 245);
    register("#246", 246);
    register("#247", 247);
    register("#248", 248);
    register("#249", 249);
    register("#250", 250);
    register("#251", 251);
    register("#252", 252);
    register("#253", 253);
    register("#254", 254);
    register("#255", 255);
    register("#338", 338);
    register("#339", 339);
    register("#352", 352);
    register("#353", 353);
    register("#376", 376);
    register("#402", 402);
    register("#8211", 8211);
    register("#8212", 8212);
    register("#8216", 8216);
    register("#8217", 8217);
    register("#8218", 8218);
    register("#8220", 8220);
    register("#8221", 8221);
    register("#8222", 8222);
    register("#8224", 8224);
    register("#8225", 8225);
    register("#8226", 8226);
    register("#8230", 8230);
    register("#8240", 8240);
    register("#8364", 8364);
    register("#8482", 8482);
  }

  private static final Pattern FIND_BRACKETS = Pattern.compile("([^<]*)<(.*)");

  @Override
  public String op(String s) {
    // Delegates without any checks of its own.
    return striphtml(s);
  }

  /**
   * Unescaping runs after tag removal on purpose: "&lt;b&gt;" survives as the literal text "<b>".
   * Swapping the last two steps would turn it into a tag and strip it.
   */
  private static String striphtml(String x) {
    // Runs before body extraction and tag removal, so both later steps work on its output.
    x = FromHtmlUniform.fromhtml(x, true);

    // Return the contents of the body
    x = FromHtmlUniform.bodyOf(x);

    // remove anything that matches <xxxxxxxxx>
    x = removeMatchingAngleBracketsBrackets(x);

    // replace any html escape values with the character
    x = unescapeHtmlTags(x);
    return x;
  }

  /**
   * Scans left to right and copies the text before each '<'. A depth counter that starts at 1 then
   * rises on every further '<' and falls on every '>' until it reaches zero, and everything from
   * the opening '<' through that '>' is dropped. Example: in "a<b<c>d>e" the counter goes 2, 1, 0
   * and the result is "ae"; "x<br>y" gives "xy".
   */
  private static String removeMatchingAngleBracketsBrackets(final String s) {
    String z = s;
    final StringBuilder sb = new StringBuilder();
    while (true) {
      final int indexFirstOpenBracket = z.indexOf('<');
      if (indexFirstOpenBracket == -1) {
        sb.append(z);
        break;
      }
      sb.append(z.substring(0, indexFirstOpenBracket));

      String remaining = z.substring(indexFirstOpenBracket + 1);
      final int indexFirstClosedBracket = remaining.indexOf('>');
      if (indexFirstClosedBracket == -1) { // no closed bracket, skip out of loop
        // The substring above consumed the '<', so it is appended again to leave "a<b" unchanged.
        sb.append('<').append(remaining);
        break;
      } else {
        // Counting starts just after the opening '<', which is why the counter begins at 1 rather
        // than 0.
        int leftToMatch = 1;
        int indexLastCloseBracket = -1;
        // attempt to match the open brackets to the close brackets
        final int length = remaining.length();
        for (int i = 0; i < length; i++) {
          final char c = remaining.charAt(i);
          if (c == '<') {
            leftToMatch++;
          } else if (c == '>') {
            leftToMatch--;
            // Updated on every '>', so when the count reaches zero it marks the closing bracket of
            // the outermost tag.
            indexLastCloseBracket = i;
            if (leftToMatch == 0) {
              break;
            }
          }
        }
        if (leftToMatch == 0) {
          // Both branches keep only the text after the matching '>'. That text becomes z for the
          // next pass, so later tags in the string are stripped as well.
          if (indexLastCloseBracket + 1 == length) {
            remaining = "";
          } else {
            remaining = remaining.substring(indexLastCloseBracket + 1, length);
          }
          z = remaining;
        } else { // brackets do not match (eg <<<<>), skip out of loop
          sb.append(remaining.substring(indexLastCloseBracket + 1, length));
          z = "";
          continue;
        }
      }
    }
    return sb.toString();
  }

  /**
   * Decodes one level only. Each replacement is appended and scanning resumes after its ';', so
   * "&amp;lt;" yields "&lt;" and not "<".
   */
  private static String unescapeHtmlTags(final String s) {
    String z = s;
    final StringBuilder sb = new StringBuilder();
    while (true) {
      final int firstIndexOfAmpersand = z.indexOf('&');
      // The search for ';' starts at the ampersand, so a ';' before the first '&' is ignored. When
      // there is no '&', the check below ends the loop whatever this search returned.
      final int firstIndexOfSemiColon = z.indexOf(';', firstIndexOfAmpersand);
      // With no '&', or no ';' after it, the loop stops and the rest of z is appended unchanged
      // after the loop.
      if (firstIndexOfAmpersand == -1 || firstIndexOfSemiColon == -1) {
        break;
      }
      sb.append(z.substring(0, firstIndexOfAmpersand));
      // The name is everything between the first '&' and the next ';', spaces and further '&'
      // included. So in "a & b &amp;" the name is " b &amp" and nothing is decoded.
      final String tag = z.substring(firstIndexOfAmpersand + 1, firstIndexOfSemiColon);
      // Example: "x &lt; y" yields the name "lt" and appends "<", giving "x < y". An unknown name
      // such as "&foo;" is rebuilt exactly as it was.
      if (HTML_ESCAPES.containsKey(tag)) {
        sb.append(HTML_ESCAPES.get(tag));
      } else {
        sb.append("&").append(tag).append(";");
      }
      z = z.substring(firstIndexOfSemiColon + 1);
    }
    sb.append(z);
    return sb.toString();
  }
}
