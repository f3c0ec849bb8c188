/*
 * Checks the ciphers built by PGPCryptographerFactory. The plain cryptographer round-trips text
 * and gives different ciphertext on each call. The consistent one gives the same ciphertext for
 * the same input, even behind a CompressionDecorator. A different passphrase cannot decrypt. All
 * tests share one factory built from a fixed byte array.
 */
package com.torneno.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PGPCryptographerFactoryTest {
  private final PGPCryptographerFactory factory = new PGPCryptographerFactory(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});

  @Test
  public void encryptedTextDecryptsBack() throws Exception {
    Cryptographer cryptographer = factory.buildCryptographer("secret".toCharArray());
    String first = cryptographer.encrypt("hello w\u00f6rld");
    // Two encryptions of the same text must differ, yet each one decrypts to the original.
    assertNotEquals(first, cryptographer.encrypt("hello w\u00f6rld"));
    assertEquals("hello w\u00f6rld", cryptographer.decrypt(first));
    // The boolean given to encrypt is matched in decrypt; only the false pair is covered here.
    assertEquals("hello", cryptographer.decrypt(cryptographer.encrypt("hello", false), false));
  }

  @Test
  public void consistentCryptographerRepeatsAndCompressionDecoratorRoundTrips() throws Exception {
    Cryptographer consistent = new CompressionDecorator(factory.buildConsistentCryptographer("secret".toCharArray()));
    String ciphertext = consistent.encrypt("a value to save");
    // Encrypting the same input again must give identical ciphertext, unlike the cryptographer in
    // the first test.
    assertEquals(ciphertext, consistent.encrypt("a value to save"));
    assertEquals("a value to save", consistent.decrypt(ciphertext));
  }

  @Test
  public void wrongPassphraseFails() throws Exception {
    String ciphertext = factory.buildCryptographer("secret".toCharArray()).encrypt("hello");
    try {
      factory.buildCryptographer("other".toCharArray()).decrypt(ciphertext);
      // Any exception passes, so the test does not pin down which type a wrong passphrase raises.
      fail();
    } catch (Exception expected) {
    }
  }
}
