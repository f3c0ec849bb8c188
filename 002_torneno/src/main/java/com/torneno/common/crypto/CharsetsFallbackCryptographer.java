package com.torneno.common.crypto;

import com.torneno.plugins.charset.CharsetRegistryListener;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.MethodNotSupportedException;

/**
 * A decrypt-only {@link Cryptographer} that bundles together instances of {@link Cryptographer} classes where each one
 * is initialized with the passphrase decoded using a different charset. Decryption is attempted with each of them in
 * turn until one succeeds.
 *
 */
public class CharsetsFallbackCryptographer implements Cryptographer, CharsetRegistryListener {

  /**
   * LinkedHashMap keeps the constructor's charset order, and charsets added later are tried last.
   * Re-adding a charset replaces its cryptographer but keeps its place.
   */
  private final Map<Charset, Cryptographer> cryptographers = new LinkedHashMap<Charset, Cryptographer>();
  private final CryptographerFactory<char[]> cryptographerFactory;
  private final boolean isConsistent;
  private final byte[] passphrase;
  /**
   * Decrypts share the read lock and can run together. Registry callbacks take the write lock
   * while changing the map.
   */
  private final ReadWriteLock cryptographersLock = new ReentrantReadWriteLock();

  public CharsetsFallbackCryptographer(byte[] passphrase, List<Charset> charsets, CryptographerFactory<char[]> cryptographerFactory,
      boolean isConsistent) {
    this.passphrase = Arrays.copyOf(passphrase, passphrase.length);
    this.cryptographerFactory = cryptographerFactory;
    this.isConsistent = isConsistent;

    // Runs during construction, so no lock is taken here.
    createAndAddCharsetCryptographers(charsets);
  }

  private void createAndAddCharsetCryptographers(List<Charset> charsets) {
    for (Charset charset : charsets) {
      createAndAddCharsetCryptographer(charset);
    }
  }

  /**
   * The same bytes can decode to different characters per charset, which is why one cryptographer
   * is kept per charset.
   */
  private void createAndAddCharsetCryptographer(Charset charset) {
    // We get the passphrase as bytes and convert them to chars with the given charset.
    char[] passphraseChars = new String(passphrase, charset).toCharArray();

    // Build either a consistent or a regular cryptographer, as configured.
    if (isConsistent) {
      cryptographers.put(charset, cryptographerFactory.buildConsistentCryptographer(passphraseChars));
    } else {
      cryptographers.put(charset, cryptographerFactory.buildCryptographer(passphraseChars));
    }
  }

  /**
   * Encryption fails with the checked MethodNotSupportedException from javax.mail, while the
   * stream variant throws UnsupportedOperationException.
   */
  @Override
  public String encrypt(String plaintext) throws Exception {
    throw new MethodNotSupportedException("Encryption not supported");
  }

  @Override
  public String decrypt(String ciphertext) throws Exception {
    return decrypt(ciphertext, true);
  }

  @Override
  public OutputStream encryptOutputStream(OutputStream outputStream) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String encrypt(String plaintext, boolean urlSafe) throws Exception {
    throw new MethodNotSupportedException("Encryption not supported");
  }

  /**
   * Tries each cryptographer in order, and a null result counts as failure. If none succeeds, the
   * last exception is rethrown and earlier ones are lost. With no cryptographers, or only null
   * results, null is returned.
   */
  @Override
  public String decrypt(String ciphertext, boolean urlSafe) throws Exception {
    String plaintext = null;
    Exception lastException = null;

    // lock all of our cryptographers
    cryptographersLock.readLock().lock();
    try {
      Iterator<Cryptographer> cryptographerIterator = cryptographers.values().iterator();

      // Go through our cryptographers until one doesn't blow up
      while (plaintext == null && cryptographerIterator.hasNext()) {
        Cryptographer fallback = cryptographerIterator.next();
        try {
          plaintext = fallback.decrypt(ciphertext, urlSafe);
        } catch (Exception fallbackCryptographerException) {
          // Don't care, keep trying
          lastException = fallbackCryptographerException;
        }
      }
    } finally {
      cryptographersLock.readLock().unlock();
    }

    if (plaintext != null) {
      return plaintext;
    } else {
      // Hm, none of them seemed to work
      if (lastException != null) {
        throw lastException;
      } else {
        return null;
      }
    }
  }

  /**
   * @see com.torneno.plugins.charset.CharsetRegistryListener#charsetAdded(java.nio.charset.Charset)
   */
  @Override
  public void charsetAdded(Charset charset) {
    cryptographersLock.writeLock().lock();
    try {
      createAndAddCharsetCryptographer(charset);
    } finally {
      cryptographersLock.writeLock().unlock();
    }
  }

  /**
   * @see com.torneno.plugins.charset.CharsetRegistryListener#charsetRemoved(java.nio.charset.Charset)
   */
  @Override
  public void charsetRemoved(Charset charset) {
    cryptographersLock.writeLock().lock();
    try {
      cryptographers.remove(charset);
    } finally {
      cryptographersLock.writeLock().unlock();
    }
  }
}
