package com.torneno.core.type.encrypted;

import com.torneno.core.crypto.EncryptionStringService;
import com.torneno.core.crypto.ExecutionContext;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;

/**
 * Casts between encrypted and null-encrypted versions of a field
 **/
public abstract class EncryptedCast extends Cast {

  /**
   * The service comes from the evaluation environment in force, for the SAIL component execution
   * context, on every call.
   */
  protected EncryptionStringService getEncryptionService() {
    return EvaluationEnvironment.getEncryptionStringServiceProvider()
        .getEncryptionStringService(ExecutionContext.SAIL_COMPONENT);
  }

}
