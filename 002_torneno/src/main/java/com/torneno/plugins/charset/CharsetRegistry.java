/*
 * Keeps a list of charsets with no duplicates and a list of listeners, both copy-on-write, so
 * reads and iteration need no lock. Add and remove tell every listener, on the calling thread,
 * only when the list actually changed.
 */
package com.torneno.plugins.charset;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The charsets that plugins make known beyond the configured ones, in the order they were added.
 * Listeners hear of each later change.
 */
public class CharsetRegistry {
  /**
   * Declared as List, but add casts it to CopyOnWriteArrayList for addIfAbsent, so it must stay
   * that class.
   */
  private final List<Charset> charsets = new CopyOnWriteArrayList<Charset>();
  private final List<CharsetRegistryListener> listeners = new CopyOnWriteArrayList<CharsetRegistryListener>();

  public List<Charset> getCharsets() {
    // Returns a snapshot copy, so callers cannot change the registry through it.
    return new ArrayList<Charset>(charsets);
  }

  public void addListener(CharsetRegistryListener listener) {
    listeners.add(listener);
  }

  public void removeListener(CharsetRegistryListener listener) {
    listeners.remove(listener);
  }

  public void add(Charset charset) {
    // A duplicate add is a no-op, and no listener hears of it.
    if (!((CopyOnWriteArrayList<Charset>) charsets).addIfAbsent(charset)) {
      return;
    }
    for (CharsetRegistryListener listener : listeners) {
      listener.charsetAdded(charset);
    }
  }

  public void remove(Charset charset) {
    // Removing an unknown charset returns here without telling listeners.
    if (!charsets.remove(charset)) {
      return;
    }
    for (CharsetRegistryListener listener : listeners) {
      listener.charsetRemoved(charset);
    }
  }
}
