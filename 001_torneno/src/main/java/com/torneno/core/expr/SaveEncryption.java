/*
 * Turns a save target into an opaque token for the client and checks that token when it comes
 * back. On the way out, prepareSaveForClient puts the context's salt in front of the target,
 * encrypts the result and wraps it in the two markers. On the way in, prepareSaveForServer removes
 * the markers, decrypts, checks the salt prefix and strips it. For example, salt "s1" and target
 * "x" go out as "<<" + encrypt("s1x") + ">>" and come back as "x". One lazily created
 * cryptographer is shared across all calls until resetStatics clears it.
 */
package com.torneno.core.expr;

import static com.torneno.core.util.PortablePreconditions.checkNotNull;
import static com.torneno.core.util.PortableStrings.isNullOrEmpty;

import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.CryptographerSupplier;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SaveEncryption {
  private static final Logger LOG = LoggerFactory.getLogger(SaveEncryption.class);
  /**
   * The two markers tell an encrypted token apart from a raw target. Both directions rely on them.
   */
  private static final String ENCRYPTED_SAVE_MARKER_BEFORE = "<<";
  private static final String ENCRYPTED_SAVE_MARKER_AFTER = ">>";

  /**
   * Cached for the life of the class. The supplier passed on later calls is ignored until
   * resetStatics sets this back to null.
   */
  private static Cryptographer cryptographer;

  private SaveEncryption() {
    // Static methods only, do not instantiate.
  }

  /**
   * Asks the supplier for the save-value key only on the first call. Later calls return the cached
   * instance, whatever supplier they pass.
   */
  private static Cryptographer getCryptographer(CryptographerSupplier cryptographerSupplier) {
    if (cryptographer == null) {
      cryptographer = cryptographerSupplier.getCryptographer(KeyAlias.SAVE_VALUE);
    }
    return cryptographer;
  }

  /**
   * For a target that is already coded. The salt and cryptographer supplier come from the context,
   * and the context is passed through so the offline bypass can apply.
   */
  public static String prepareSaveForClient(String codedEvalPath, AppianScriptContext context) {
    checkNotNull(codedEvalPath);
    return prepareSaveForClient(codedEvalPath,
        context.getSaveEncryptionSalt(),
        context.getExpressionEnvironment().getCryptographerSupplier(),
        context);
  }

  /**
   * Codes the eval path against the context first, then follows the same path as the coded-string
   * overload.
   */
  public static String prepareSaveForClient(EvalPath evalPath, AppianScriptContext context) {
    checkNotNull(evalPath);
    return prepareSaveForClient(evalPath.toCodedString(context),
        context.getSaveEncryptionSalt(),
        context.getExpressionEnvironment().getCryptographerSupplier(),
        context);
  }

  /**
   * Uses the binding's name as the target. It passes a null context, so the offline bypass never
   * applies and the result is always encrypted.
   */
  public static String prepareSaveForClient(Id globalBinding,
                                            String saveEncryptionSalt,
                                            CryptographerSupplier cryptographerSupplier) {
    return prepareSaveForClient(globalBinding.getName(), saveEncryptionSalt, cryptographerSupplier, null);
  }

  /**
   * The salt is required even when the target turns out to be empty and null is returned.
   */
  private static String prepareSaveForClient(String decryptedSaveInto,
                                             String saveEncryptionSalt,
                                             CryptographerSupplier cryptographerSupplier,
                                             AppianScriptContext context) {
    checkNotNull(saveEncryptionSalt);

    // Null or empty targets produce null rather than an empty token.
    if (isNullOrEmpty(decryptedSaveInto)) {
      return null;
    }

    // A target that already carries both markers would be encrypted twice. It is rejected, and the
    // offending value goes into the error.
    if (decryptedSaveInto.startsWith(ENCRYPTED_SAVE_MARKER_BEFORE) &&
        decryptedSaveInto.endsWith(ENCRYPTED_SAVE_MARKER_AFTER)) {
      throw new AppianRuntimeException(
          ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION,
          String.valueOf(KeyAlias.SAVE_VALUE),
          decryptedSaveInto);
    }
    // With dynamic offline enabled, the client gets the raw target with no markers.
    // prepareSaveForServer accepts the same unmarked form under that setting.
    if (context != null && context.isDynamicOfflineSupportedAndEnabled()) {
      return decryptedSaveInto;
    }
    Cryptographer cryptographer = getCryptographer(cryptographerSupplier);
    try {
      // The salt goes in front, before encryption, so that decryption can later prove the token
      // was made for a context with the same salt.
      String encryptedSaveInto = cryptographer.encrypt(saveEncryptionSalt + decryptedSaveInto, false);

      // Sized exactly for the two markers plus the ciphertext, for example 2 + n + 2 characters.
      StringBuilder saveIntoBuilder = new StringBuilder(
          ENCRYPTED_SAVE_MARKER_BEFORE.length()
              + encryptedSaveInto.length()
              + ENCRYPTED_SAVE_MARKER_AFTER.length());
      saveIntoBuilder.append(ENCRYPTED_SAVE_MARKER_BEFORE);
      saveIntoBuilder.append(encryptedSaveInto);
      saveIntoBuilder.append(ENCRYPTED_SAVE_MARKER_AFTER);
      return saveIntoBuilder.toString();
    } catch (Exception e) {
      throw new ExpressionRuntimeException(
          ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION,
          String.valueOf(KeyAlias.SAVE_VALUE));
    }
  }

  /**
   * The context must be non-null here, because it supplies the salt, the cryptographer supplier,
   * the illegal-state observer and the offline setting.
   */
  public static String prepareSaveForServer(String encryptedSaveInto, AppianScriptContext context) {
    checkNotNull(context);
    String saveEncryptionSalt = context.getSaveEncryptionSalt();
    checkNotNull(saveEncryptionSalt);
    try {
      ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
      CryptographerSupplier cryptographerSupplier = expressionEnvironment.getCryptographerSupplier();
      IllegalStatesMetricsObserver observer =
          expressionEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver();
      return prepareSaveForServer0(encryptedSaveInto,
          saveEncryptionSalt,
          cryptographerSupplier,
          observer,
          context);
    } catch (SaveOperatorRuntimeException e) {
      // Already in the save-operator form, so it is passed on unchanged rather than wrapped a
      // second time.
      throw e;
    } catch (AppianRuntimeException e) {
      // Every other AppianRuntimeException, such as a missing marker or a failed decryption, is
      // wrapped so that callers see one save-operator exception type.
      throw new SaveOperatorRuntimeException(e, null);
    }
  }

  /**
   * Reverses prepareSaveForClient for a token whose markers, salt and key all match. A null or
   * empty token yields null.
   */
  private static String prepareSaveForServer0(String saveInto,
                                              String saveEncryptionSalt,
                                              CryptographerSupplier cryptographerSupplier,
                                              IllegalStatesMetricsObserver observer,
                                              AppianScriptContext context) {
    if (isNullOrEmpty(saveInto)) {
      return null;
    }

    // Raw targets are accepted only under dynamic offline. Otherwise they are logged and rejected
    // as not encrypted.
    if (!saveInto.startsWith(ENCRYPTED_SAVE_MARKER_BEFORE) && !saveInto.endsWith(ENCRYPTED_SAVE_MARKER_AFTER)) {
      if (context.isDynamicOfflineSupportedAndEnabled()) {
        return saveInto;
      }
      LOG.error("Save data being prepared for server is not encrypted: " + saveInto);
      throw new AppianRuntimeException(
          ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_NOT_ENCRYPTED,
          String.valueOf(KeyAlias.SAVE_VALUE), saveInto);
    }
    // Removes the two-character marker from each end. For example, "<<abc>>" leaves "abc" for
    // decryption.
    String encryptedString = saveInto.substring(
        ENCRYPTED_SAVE_MARKER_BEFORE.length(),
        saveInto.length() - ENCRYPTED_SAVE_MARKER_AFTER.length());

    Cryptographer cryptographer = getCryptographer(cryptographerSupplier);
    try {
      String result = cryptographer.decrypt(encryptedString, false);

      // A prefix other than this context's salt means the token was issued for another context.
      // That case is logged and counted as INVALID_SAVE_SALT_PREFIX.
      if (!result.startsWith(saveEncryptionSalt)) {
        LOG.error("Received an encrypted save which is not associated with the context provided by the request.\nSaveInto: " + saveInto);
        observer.observe(IllegalStateMetric.INVALID_SAVE_SALT_PREFIX);
        throw new AppianRuntimeException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION);
      }
      // Drops the salt, so that "s1x" with salt "s1" returns "x".
      return result.substring(saveEncryptionSalt.length());
    } catch (Exception e) {
      // Every exception inside the try ends here, including the salt-mismatch error thrown just
      // above. It is rethrown as a generic decryption failure, after the metric has already been
      // recorded.
      LOG.error("Save data being prepared for server is incorrectly encrypted: " + saveInto);
      throw new AppianRuntimeException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION);
    }
  }

  /**
   * Clears the cached cryptographer, so the next call builds a new one from whatever supplier it
   * is given.
   */
  public static void resetStatics() {
    cryptographer = null;
  }
}
