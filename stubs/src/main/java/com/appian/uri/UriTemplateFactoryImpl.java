package com.appian.uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the maker's URI template library (com.appian.uri), which no registry serves.
 * Templates are literal text with variables in braces, e.g. "/records/{recordId}/view"; a
 * variable matches one path segment, and "{name*}" matches the rest of the path.
 */
public class UriTemplateFactoryImpl implements UriTemplateFactory {

  private static final Pattern VARIABLE_NAME = Pattern.compile("[A-Za-z0-9_.]+");

  @Override
  public UriTemplate build(String uriTemplate) throws UriParseException {
    if (uriTemplate == null) {
      throw new UriParseException("A URI template cannot be null.");
    }
    StringBuilder regex = new StringBuilder("^");
    List<String> names = new ArrayList<>();
    int position = 0;
    while (position < uriTemplate.length()) {
      int open = uriTemplate.indexOf('{', position);
      int close = uriTemplate.indexOf('}', position);
      if (open < 0) {
        if (close >= 0) {
          throw new UriParseException("Unmatched '}' in URI template: " + uriTemplate);
        }
        regex.append(Pattern.quote(uriTemplate.substring(position)));
        break;
      }
      if (close >= 0 && close < open) {
        throw new UriParseException("Unmatched '}' in URI template: " + uriTemplate);
      }
      if (close < 0) {
        throw new UriParseException("Unmatched '{' in URI template: " + uriTemplate);
      }
      if (open > position) {
        regex.append(Pattern.quote(uriTemplate.substring(position, open)));
      }
      String name = uriTemplate.substring(open + 1, close);
      boolean rest = name.endsWith("*");
      if (rest) {
        name = name.substring(0, name.length() - 1);
      }
      if (!VARIABLE_NAME.matcher(name).matches()) {
        throw new UriParseException("Invalid variable '" + name + "' in URI template: " + uriTemplate);
      }
      names.add(name);
      regex.append(rest ? "(.*)" : "([^/]+)");
      position = close + 1;
    }
    Pattern pattern = Pattern.compile(regex.append("$").toString());
    return path -> {
      if (path == null) {
        return null;
      }
      Matcher matcher = pattern.matcher(path);
      if (!matcher.matches()) {
        return null;
      }
      Map<String, Object> values = new LinkedHashMap<>();
      for (int i = 0; i < names.size(); i++) {
        values.put(names.get(i), matcher.group(i + 1));
      }
      return values;
    };
  }
}
