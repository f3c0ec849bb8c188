/*
 * Wraps another Cryptographer so text is compressed before encryption and decompressed after
 * decryption, in mirrored order; the default and urlSafe variants follow the same pattern, while
 * stream encryption is rejected.
 */
package com.torneno.common.crypto;

import com.torneno.common.io.Compression;

import java.io.OutputStream;

/**
 * All passed data is compressed before it is passed into the delegate {@link Cryptographer} and decompressed when coming out.
 */
final class CompressionDecorator implements Cryptographer {
  private final Cryptographer delegate;

  CompressionDecorator(Cryptographer delegate) {
    this.delegate = delegate;
  }

  @Override
  public String encrypt(String plaintext) throws Exception {
    return delegate.encrypt(Compression.compress(plaintext));
  }

  @Override
  public String decrypt(String ciphertext) throws Exception {
    // The delegate must run first: it returns the compressed form, which only then can be
    // expanded.
    return Compression.decompress(delegate.decrypt(ciphertext));
  }

  @Override
  public OutputStream encryptOutputStream(OutputStream outputStream) {
    // NYI
    throw new UnsupportedOperationException();
  }

  @Override
  public String encrypt(String plaintext, boolean urlSafe) throws Exception {
    return delegate.encrypt(Compression.compress(plaintext), urlSafe);
  }

  @Override
  public String decrypt(String ciphertext, boolean urlSafe) throws Exception {
    // Same order as above, with the urlSafe choice passed through to the delegate unchanged.
    return Compression.decompress(delegate.decrypt(ciphertext, urlSafe));
  }

  public Cryptographer getDelegate() {
    return delegate;
  }
}
