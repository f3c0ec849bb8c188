package com.torneno.core.expr;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.log4j.Logger;

/** Class used to encrypt and decrypt save values. */
public final class SaveEncryption {
  private static final Logger LOG = Logger.getLogger(SaveEncryption.class);
  /**
   * These markers wrap the ciphertext so the server can tell encrypted save data from plain text.
   */
  private static final String ENCRYPTED_SAVE_MARKER_BEFORE = "<<";
  private static final String ENCRYPTED_SAVE_MARKER_AFTER = ">>";
  private static Cryptographer cryptographer = null;

  /**
   * The cryptographer is looked up on first use and cached for later calls.
   */
  private static Cryptographer getCryptographer() {
    if (cryptographer == null) {
      KeyStoreConfig config = ApplicationContextHolder.getBean(KeyStoreConfig.class);
      cryptographer = config.getCryptographer(Cryptographer.KeyAlias.SAVE_VALUE);
    }
    return cryptographer;
  }

  /**
   * Prepares data to be sent to the client. The parseContext is prepended to the save data before encryption.
   *
   * @param evalPath path whose string form is the save data. Must not be null.
   * @param parseContext context prepended to the save data. Must not be null.
   * @return The secure form of the save data that can be safely sent to the client, or null if the save data is empty.
   * @throws NullPointerException if evalPath or parseContext is null
   * @throws AppianRuntimeException if the save data starts and ends with marker strings.
   * @throws ExpressionRuntimeException if the save data was unable to be encrypted with the server encryption key.
   */
  public static String prepareSaveForClient(final EvalPath evalPath, final String parseContext) {
    Preconditions.checkNotNull(evalPath);
    return prepareSaveForClient(evalPath.toString(), parseContext);
  }

  /**
   * Prepares data to be sent to the client. The parseContext is prepended to the save data before encryption.
   *
   * @param globalBinding binding whose name is the save data. Must not be null.
   * @param parseContext context prepended to the save data. Must not be null.
   * @return The secure form of the save data that can be safely sent to the client, or null if the save data is empty.
   * @throws NullPointerException if globalBinding or parseContext is null
   * @throws AppianRuntimeException if the save data starts and ends with marker strings.
   * @throws ExpressionRuntimeException if the save data was unable to be encrypted with the server encryption key.
   */
  public static String prepareSaveForClient(final Id globalBinding, final String parseContext) {
    return prepareSaveForClient(globalBinding.getName(), parseContext);
  }

  private static String prepareSaveForClient(String decryptedSaveInto, final String parseContext) {
    Preconditions.checkNotNull(parseContext);
    if (Strings.isNullOrEmpty(decryptedSaveInto)) {
      return null;
    } else if (decryptedSaveInto.startsWith(ENCRYPTED_SAVE_MARKER_BEFORE)
        && decryptedSaveInto.endsWith(ENCRYPTED_SAVE_MARKER_AFTER)) {
      throw new AppianRuntimeException(ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION,
              String.valueOf(Cryptographer.KeyAlias.SAVE_VALUE), decryptedSaveInto);
    }
    Cryptographer cryptographer = getCryptographer();
    try {
      // Prefixing parseContext lets decryption check the context. Example: context "c:" and data
      // "x" encrypt "c:x"; on return "c:" is checked and removed, giving "x".
      String encryptedSaveInto = cryptographer.encrypt(parseContext + decryptedSaveInto, false);
      return new StringBuilder(
              ENCRYPTED_SAVE_MARKER_BEFORE.length() + encryptedSaveInto.length() + ENCRYPTED_SAVE_MARKER_AFTER.length())
              .append(ENCRYPTED_SAVE_MARKER_BEFORE).append(encryptedSaveInto).append(ENCRYPTED_SAVE_MARKER_AFTER).toString();
    } catch (final Exception e) {
      throw new ExpressionRuntimeException(ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION, String.valueOf(Cryptographer.KeyAlias.SAVE_VALUE));
    }
  }

  /**
   * Prepares data sent from the client. The decrypted data must start with the parseContext, which is removed.
   *
   * @param encryptedSaveInto The save data in its encrypted form. If null or empty, this function will return null.
   * @param parseContext context expected at the start of the decrypted data. Must not be null.
   * @return The plain text save data that can be parsed and handled by the server processor.
   * @throws NullPointerException if parseContext is null
   * @throws SaveOperatorRuntimeException if the save data is not encrypted or could not be decrypted.
   */
  public static String prepareSaveForServer(final String encryptedSaveInto, final String parseContext) {
    Preconditions.checkNotNull(parseContext);
    try {
      return prepareSaveForServer0(encryptedSaveInto, parseContext);
    } catch (SaveOperatorRuntimeException saveEx) {
      throw saveEx;
    } catch (AppianRuntimeException e) {
      throw new SaveOperatorRuntimeException(e, null);
    }
  }

  private static String prepareSaveForServer0(String encryptedSaveInto, final String parseContext) {
    // Null or empty input gives null, matching prepareSaveForClient.
    if (Strings.isNullOrEmpty(encryptedSaveInto)) {
      return null;
    } else if (encryptedSaveInto.startsWith(ENCRYPTED_SAVE_MARKER_BEFORE)
        && encryptedSaveInto.endsWith(ENCRYPTED_SAVE_MARKER_AFTER)) {
      // Strips the markers before decrypting.
      String encryptedString = encryptedSaveInto.substring(ENCRYPTED_SAVE_MARKER_BEFORE.length(),
              encryptedSaveInto.length() - ENCRYPTED_SAVE_MARKER_AFTER.length());
      Cryptographer cryptographer = getCryptographer();
      try {
        String result = cryptographer.decrypt(encryptedString, false);
        // the decrypted value must carry the same parse context it was encrypted with
        if (!result.startsWith(parseContext)) {
          throw new AppianRuntimeException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION,
                  String.valueOf(Cryptographer.KeyAlias.SAVE_VALUE));
        }
        return result.substring(parseContext.length());
      } catch (Exception e) {
        LOG.error("Save data being prepared for server is incorrectly encrypted: " + encryptedSaveInto);
        throw new AppianRuntimeException(e, ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION,
                String.valueOf(Cryptographer.KeyAlias.SAVE_VALUE));
      }
    } else {
      // Unmarked input is rejected rather than used as plain text.
      LOG.error("Save data being prepared for server is not encrypted: " + encryptedSaveInto);
      throw new AppianRuntimeException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_NOT_ENCRYPTED,
              String.valueOf(Cryptographer.KeyAlias.SAVE_VALUE), encryptedSaveInto);
    }
  }
}
