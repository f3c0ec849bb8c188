package com.torneno.common.struts;

import com.torneno.common.config.ConfigObject;

import java.io.InputStream;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collects the Tiles definition files named in the configuration, in name order, for the Tiles
 * plug-in.
 */
public class TilesConfig extends ConfigObject {
  private final SortedSet<String> definitionFiles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  @Override
  public void parse(InputStream resource, String path) throws Exception {
    definitionFiles.add(path);
    resource.close();
  }

  public String getCommaSeparatedFiles() {
    return String.join(",", definitionFiles);
  }
}
