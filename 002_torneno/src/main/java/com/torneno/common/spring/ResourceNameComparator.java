/*
 * Orders Spring resources by file name, using the description when there is no file name, with
 * null names sorting first.
 */
package com.torneno.common.spring;

import java.util.Comparator;

import org.springframework.core.io.Resource;

public class ResourceNameComparator implements Comparator<Resource> {

  @Override
  public int compare(Resource o1, Resource o2) {
    String o1Name = getResourceName(o1);
    String o2Name = getResourceName(o2);
    // Reference equality covers the case where both names are null; equal non-null strings are
    // settled by compareTo below.
    if (o1Name == o2Name) {
      return 0;
    }
    if (o1Name == null) {
      return -1;
    }
    if (o2Name == null) {
      return 1;
    }
    return o1Name.compareTo(o2Name);
  }
  
  /**
   * If getFilename throws IllegalStateException or returns null, the description is compared
   * instead.
   */
  protected String getResourceName(Resource resource) {
    try {
      String name = resource.getFilename();
      return name == null ? resource.getDescription() : name;
    } catch (IllegalStateException e) {
      // In the event the filename cannot be determined
      return resource.getDescription();
    }
  }

}
