/*
 * An empty interface with an empty nested implementation; ImageHelperImpl takes one in its
 * constructor.
 */
package com.torneno.tempo.util;

public interface StaticUriPrefixBuilder {

  class StaticUriPrefixBuilderImpl implements StaticUriPrefixBuilder {
  }
}
