package com.torneno.common.urlrewrite;

import java.util.regex.Pattern;

/**
 * Serves the page of the loaded configuration objects under the address without the Struts
 * extension: .../config-objects forwards to the config-objects action.
 */
public class ConfigObjectsFilterForwarder extends AbstractFilterForwarder {
  private static final Pattern HTML5_PATTERN = Pattern.compile(".*/(config-objects)/?");

  @Override
  protected boolean isValidUri(String uri) {
    return HTML5_PATTERN.matcher(uri).matches();
  }

  @Override
  protected String getForwardUrl() {
    return "/config-objects.do";
  }

  @Override
  protected String getBaseUrl() {
    return SUITE_CONFIGURATION.getBaseUri();
  }

  @Override
  protected Pattern getHtml5Pattern() {
    return HTML5_PATTERN;
  }
}
