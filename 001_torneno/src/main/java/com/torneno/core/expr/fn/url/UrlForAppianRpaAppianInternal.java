package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.info.IsRemoteDevEnvironment;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for the Appian RPA web application. In remote dev, the port for the RPA UI
 *         differs from the base port, so the port is adjusted accordingly.
 */
public final class UrlForAppianRpaAppianInternal extends PublicFunction {

  public static final String FN_NAME = "urlforappianrpa_appian_internal";

  private final SettingsProvider settingsProvider;

  public UrlForAppianRpaAppianInternal(SettingsProvider settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);
    String baseUri;

    // Unlike the other URL functions, this one starts from getBaseUri rather than getSuiteBaseUri.
    if (IsRemoteDevEnvironment.isRunningInRemoteDev(settingsProvider)) {
      // In remote dev, every ":8080" in the URI becomes ":8082". A URI without ":8080" passes
      // through unchanged. The pattern has no regex metacharacters, so replaceAll behaves as a
      // literal replace.
      baseUri = settingsProvider.getBaseUri().replaceAll(":8080", ":8082");
    } else {
      baseUri = settingsProvider.getBaseUri();
    }
    return Type.STRING.valueOf(baseUri + "/rpa");
  }
}
