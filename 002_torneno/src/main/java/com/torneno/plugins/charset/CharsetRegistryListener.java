package com.torneno.plugins.charset;

import java.nio.charset.Charset;

/**
 * Told when a charset is added to or removed from the {@link CharsetRegistry}.
 */
public interface CharsetRegistryListener {
  void charsetAdded(Charset charset);

  void charsetRemoved(Charset charset);
}
