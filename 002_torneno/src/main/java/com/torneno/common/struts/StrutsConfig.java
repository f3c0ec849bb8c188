/*
 * Records the path of each config resource it is handed, closing the stream unread, and joins the
 * collected paths into one comma-separated string.
 */
package com.torneno.common.struts;

import com.torneno.common.config.ConfigObject;

import java.io.InputStream;
import java.util.SortedSet;
import java.util.TreeSet;

public class StrutsConfig
    extends ConfigObject {
  /**
   * Case-insensitive ordering treats paths differing only in letter case as one entry and keeps
   * the joined list sorted.
   */
  private final SortedSet<String> configFiles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  @Override
  public void parse(InputStream resource, String path) throws Exception {
    configFiles.add(path);
    resource.close();
  }

  public SortedSet<String> getConfigFiles() {
    return configFiles;
  }

  public String getCommaSeparatedFiles() {
    StringBuilder buffer = new StringBuilder();
    for (String s : configFiles) {
      if (buffer.length() > 0)
        buffer.append(",");
      buffer.append(s);
    }
    return buffer.toString();
  }

}
