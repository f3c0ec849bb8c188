/*
 * Resolves resources through a ServletContext: streams by context path, and file-system paths
 * through getRealPath.
 */
package com.torneno.common.config;

import java.io.File;
import java.io.InputStream;

import javax.servlet.ServletContext;

public class WebResourceLoader implements ResourceLoader {

  private final ServletContext context;  
  
  public WebResourceLoader(ServletContext context) {
    this.context = context;
  }
  
  public ServletContext getServletContext() {
    return context;
  }
  
  public InputStream accessResource(String path) {
    return context.getResourceAsStream(path);
  }        

  public String getBaseFolder() {
    // The base folder is the real path of /index.jsp cut before its separator, e.g.
    // "/srv/app/index.jsp" gives "/srv/app".
    String baseFolder = context.getRealPath("/index.jsp");
    int i = baseFolder.indexOf(File.separator + "index.jsp");
    baseFolder = baseFolder.substring(0, i);
    return baseFolder;
  }
  
  public String getResource(String location) {
    return context.getRealPath(location);
  }
  
}
