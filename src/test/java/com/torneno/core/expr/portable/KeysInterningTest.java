package com.torneno.core.expr.portable;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KeysInterningTest {

  @Test
  public void equalKeyListsShareOneInstance() {
    KeysConfig shared = new KeysConfig(KeysConfig.KeysConfigAttr.CASE_SENSITIVE);
    KeysOptimized first = KeysOptimized.of(new String[] {"id", "name"}, shared);
    assertSame(first, KeysOptimized.of(new String[] {"id", "name"}, shared));
    // Another order is another key list.
    assertNotSame(first, KeysOptimized.of(new String[] {"name", "id"}, shared));
  }

  @Test
  public void anInternedKeyListIsCheckedAgainstEachRequestsConfig() {
    // Interned under a case-sensitive config, then asked for by a config that forbids keys
    // differing only in case.
    KeysOptimized.of(new String[] {"Key", "key"}, new KeysConfig(KeysConfig.KeysConfigAttr.CASE_SENSITIVE));
    try {
      KeysOptimized.of(new String[] {"Key", "key"}, new KeysConfig());
      fail("keys that differ only in case must be refused");
    } catch (IllegalArgumentException expected) {
      // refused
    }
  }
}
