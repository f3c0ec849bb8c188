/*
 * Replaces the metadata stored for one upload key and writes the changed uploads value back to the
 * binding. It returns false without changing anything when the binding is missing or the key has
 * no entry.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This function updates the file upload metadata stored under the flow uploads binding of the top-level context,
 * keyed by the given upload key.
 */
public final class UpdateFileUploadMetadataAppianInternal extends PublicFunction {

  public static final String FN_NAME = "updatefileuploadmetadata_appian_internal";
  private static final Logger LOG = LoggerFactory.getLogger(UpdateFileUploadMetadataAppianInternal.class);
  private static final Value TRUE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  private static final Value FALSE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);


  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);

    // The key is cast to text first, and a null key is rejected with an exception rather than a
    // false result.
    Value fileUploadKey = Type.STRING.cast(value[0], context);
    if (fileUploadKey.isNull()) {
      throw new IllegalArgumentException("Key cannot be null");
    }

    // Bindings come from the topmost parent context, so a call from a nested context still changes
    // the shared root binding.
    AppianBindings bindings = context.getAppianTopParent().getBindings();
    Value uploads = bindings.get(UiSourceBindings.FLOW_UPLOADS);
    if (uploads == null) {
      // This method should not be called outside of UI SAIL types currently.
      LOG.error(UpdateFileUploadMetadataAppianInternal.class.getSimpleName() +
          " should not be called outside of UI SAIL expressions. Called with args: " +
          Arrays.toString(value));
      return FALSE;
    }

    // The same one-element index array is used for the lookup and the update, so both address the
    // same entry.
    Value[] indices = new Value[] { fileUploadKey };
    // A missing entry returns false, so existing uploads can be changed but new ones are never
    // added.
    if (uploads.select(indices, context).isNull()) {
      return FALSE;
    }
    // The result of update is stored back with set, so later reads of the binding see the new
    // metadata.
    uploads = uploads.update(context, value[1], indices);
    bindings.set(UiSourceBindings.FLOW_UPLOADS, uploads);
    return TRUE;
  }

}
