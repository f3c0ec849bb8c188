package com.torneno.process.expression;

import com.torneno.common.config.ConfigObject;
import com.torneno.suiteapi.expression.Function;
import com.torneno.suiteapi.expression.FunctionCategory;
import com.torneno.suiteapi.expression.FunctionParameter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The documentation of the expression functions, grouped in categories, read from its configured
 * resources. Each line of a resource documents one function as
 * {@code category: domain!name(parameter, parameter)}, the domain and its '!' being optional;
 * blank lines and lines starting with '#' are skipped.
 */
public class ExpressionFunctionsConfig extends ConfigObject {

  private final Map<String, List<Function>> functionsByCategory = new LinkedHashMap<>();

  @Override
  public void parse(InputStream resource) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      int colon = line.indexOf(':');
      int open = line.indexOf('(');
      if (line.isEmpty() || line.startsWith("#") || colon < 0 || open < colon || !line.endsWith(")")) {
        continue;
      }
      String category = line.substring(0, colon).trim();
      String qualifiedName = line.substring(colon + 1, open).trim();
      int bang = qualifiedName.indexOf('!');
      String domain = bang < 0 ? null : qualifiedName.substring(0, bang);
      String name = qualifiedName.substring(bang + 1);
      List<FunctionParameter> parameters = new ArrayList<>();
      for (String parameter : line.substring(open + 1, line.length() - 1).split(",")) {
        if (!parameter.trim().isEmpty()) {
          parameters.add(new FunctionParameter(parameter.trim(), null));
        }
      }
      functionsByCategory.computeIfAbsent(category, key -> new ArrayList<>())
          .add(new Function(domain, name, null, parameters.toArray(new FunctionParameter[0])));
    }
  }

  /**
   * Every documented function, by category. The documentation is not translated, so every locale
   * gets the same.
   */
  public FunctionCategory[] getAllExpressionFunctions(Locale locale) {
    List<FunctionCategory> categories = new ArrayList<>();
    for (Map.Entry<String, List<Function>> entry : functionsByCategory.entrySet()) {
      categories.add(new FunctionCategory(entry.getKey(), entry.getValue().toArray(new Function[0])));
    }
    return categories.toArray(new FunctionCategory[0]);
  }
}
