package com.torneno.process.admin;

import com.torneno.common.config.ConfigObject;
import com.torneno.suiteapi.process.Palette;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The palettes offered to process designers, by id, in the order they were added.
 */
public class LoadPalettes extends ConfigObject {

  private final Map<Long, Palette> palettes = Collections.synchronizedMap(new LinkedHashMap<>());

  /**
   * Adds a palette, replacing the one with the same id.
   */
  public void addPalette(Palette palette) {
    palettes.put(palette.getId(), palette);
  }

  public Map<Long, Palette> getPalettes() {
    synchronized (palettes) {
      return Collections.unmodifiableMap(new LinkedHashMap<>(palettes));
    }
  }
}
