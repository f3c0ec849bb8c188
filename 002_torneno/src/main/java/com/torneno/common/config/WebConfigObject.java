/*
 * Lets subclasses store values as servlet context attributes; when the loader isn't a
 * WebResourceLoader, setAttribute does nothing.
 */
package com.torneno.common.config;

import javax.servlet.ServletContext;

public class WebConfigObject extends ConfigObject {

  private ServletContext getServletContext() {
    if (getLoader() instanceof WebResourceLoader) {
      return ((WebResourceLoader)getLoader()).getServletContext();
    }
    return null;
  }

  protected void setAttribute(String key, Object value) {
    ServletContext ctx = getServletContext();
    if ( ctx != null) {
      ctx.setAttribute(key, value);
    } 
  }
}
