/*
 * Decrypts password-based OpenPGP data whose passphrase is only known as raw bytes, trying many
 * character forms of those bytes until one yields verified plaintext. decrypt Base64-decodes the
 * input, then for each truncation of the passphrase decodes it as UTF-8 and asks the helpers for
 * every variant with some replacement characters removed, trying each as a PGP passphrase. The
 * encryption methods throw UnsupportedOperationException. The instance holds only a private copy
 * of the passphrase and no state that changes between calls.
 */
package com.torneno.common.crypto;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.operator.PBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * A decrypt-only {@link com.torneno.common.crypto.Cryptographer} for a {@code byte[]} passphrase that may not decode
 * to valid UTF-8. The passphrase is decoded as UTF-8, and decryption is attempted with successively truncated
 * passphrases and, for each, every combination of removing the unicode replacement characters from the decoded form.
 *
 */
public class ByteEatingCryptographer implements Cryptographer {
  private static final Base64Codec urlSafeCodec = new Base64UrlSafe();
  private static final Base64Codec standardCodec = new Base64Standard();
  private final static char REPLACEMENT_CHAR = '\uFFFD';
  private final byte[] passphrase;

  public ByteEatingCryptographer(byte[] passphrase) {
    // Copied so later changes to the caller's array do not alter the passphrase; a null argument
    // throws NullPointerException here.
    this.passphrase = Arrays.copyOf(passphrase, passphrase.length);
  }

  @Override
  public String encrypt(String plaintext) throws Exception {
    throw new UnsupportedOperationException();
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
    throw new UnsupportedOperationException();
  }

  @Override
  public String decrypt(String ciphertext, boolean urlSafe) throws Exception {
    // Null or empty input returns null without trying any passphrase.
    if (Strings.isNullOrEmpty(ciphertext)) {
      return null;
    }
    // urlSafe picks the URL-safe or standard codec; decrypt(String) always uses the URL-safe one.
    final byte[] cipherBytes = getCodec(urlSafe).decode(ciphertext);
    // i counts bytes dropped from the end: a 3-byte passphrase is tried at lengths 3, 2 and 1; a
    // zero-length passphrase skips the loop and reaches the exception.
    for (int i = 0; i < passphrase.length; i++) {
      byte[] truncatedPassphrase = Arrays.copyOfRange(passphrase, 0, passphrase.length - i);
      // Cutting bytes can split a multi-byte UTF-8 sequence, which the decoder turns into a
      // replacement character, so each truncation gets its own candidates.
      char[] utf8EncodedChars = new String(truncatedPassphrase, StandardCharsets.UTF_8).toCharArray();
      for (char[] charArray : generateAllCombinationsWithoutReplacementChars(utf8EncodedChars)) {
        // The PGP objects are rebuilt from the decoded bytes for every candidate, and only the
        // first entry of the encrypted data list is tried.
        PGPObjectFactory pgpFactory = new PGPObjectFactory(cipherBytes, new BcKeyFingerprintCalculator());
        PGPEncryptedDataList encryptedDataList = (PGPEncryptedDataList)pgpFactory.nextObject();
        PGPPBEEncryptedData pbeEncryptedData = (PGPPBEEncryptedData)encryptedDataList.get(0);
        PBEDataDecryptorFactory factory = new BcPBEDataDecryptorFactory(charArray, new BcPGPDigestCalculatorProvider());
        try (InputStream clear = pbeEncryptedData.getDataStream(factory)) {
          byte[] decryptedBytes = ByteStreams.toByteArray(clear);
          // The stream is read fully before the integrity flag and check are consulted; returning
          // only after both pass means a passphrase that merely decodes is not accepted.
          if (!pbeEncryptedData.isIntegrityProtected() || !pbeEncryptedData.verify()) {
            // move on to the next truncation of the passphrase
            break;
          }
          return new String(decryptedBytes, Charsets.UTF_8);
        } catch (PGPException ignored) {
          // try the next permutation of replacement characters
        }
      }
    }
    // Reached when every truncation and variant failed, including the zero-length passphrase case.
    throw new InvalidCipherTextException();
  }

  protected Base64Codec getCodec(boolean urlSafe){
    return urlSafe ? urlSafeCodec : standardCodec;
  }

  /**
   * Builds one char array per subset of replacement-character positions. Example: five chars with
   * replacement characters at 1 and 3 give subsets {}, {1}, {3} and {1,3}, producing arrays of
   * length 5, 4, 4 and 3.
   */
  private Set<char[]> generateAllCombinationsWithoutReplacementChars(char[] characters) {
    Set<char[]> combinations = Sets.newHashSet();
    for (Set<Integer> indices : findIndicesWithReplacementChars(characters)) {
      int decrementBy = 0;
      List<Character> combination = Lists.newArrayList(ArrayUtils.toObject(characters));
      for (Integer i : indices) {
        // Indices come in ascending order, so each earlier removal shifts later positions left by
        // one; subtracting decrementBy corrects for that, e.g. {1,3} removes index 1 then index 2.
        // The int argument selects List.remove by index, not by value.
        combination.remove(i - decrementBy);
        decrementBy++;
      }
      combinations.add(ArrayUtils.toPrimitive(combination.toArray(new Character[0])));
    }
    return combinations;
  }

  private Set<Set<Integer>> findIndicesWithReplacementChars(char[] chars) {
    Set<Integer> indices = Sets.newTreeSet();
    // The scan stops before the last character, so only earlier positions are collected; n such
    // positions give 2^n subsets, the empty one keeping the string unchanged.
    for (int i = 0; i < chars.length - 1; i++) {
      if (chars[i] == REPLACEMENT_CHAR) {
        indices.add(i);
      }
    }
    return Sets.powerSet(indices);
  }
}
