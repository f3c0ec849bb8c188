/*
 * Replaces the metadata stored for one uploaded file in the flow-uploads binding of the top-level
 * context. eval casts the first argument to a string key and looks that key up in the current
 * uploads value. It writes the second argument at that key and stores the updated uploads back
 * into the bindings, returning true. It returns false when there is no uploads binding or no entry
 * for the key.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.UiSource;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * This function updates the metadata of an uploaded file in the flow uploads of the sail bindings.
 */
public final class UpdateFileUploadMetadataAppianInternal extends Function implements Constants {

    public static final String FN_NAME = "updatefileuploadmetadata_appian_internal";
    private static final Logger LOG = Logger.getLogger(UpdateFileUploadMetadataAppianInternal.class);
    private static final Value TRUE = BOOLEAN.valueOf(BOOLEAN_TRUE);
    private static final Value FALSE = BOOLEAN.valueOf(BOOLEAN_FALSE);

    @Override
    public boolean hideFromTrace() {
        return true;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2, 2);

        // The key goes through a string cast, so any argument that casts to a non-null string is
        // accepted; a null result throws.
        Value fileUploadKey = STRING.cast(value[0], context);
        if (fileUploadKey.isNull()) {
            throw new IllegalArgumentException("Key cannot be null");
        }


        AppianBindings bindings = context.getAppianTopParent().getBindings();

        // get flow uploads
        Value uploads = (Value) bindings.get(UiSource.FLOW_UPLOADS);
        // A missing binding is logged with the call's arguments and answered with false, not an
        // exception.
        if (uploads == null) {
            LOG.error(UpdateFileUploadMetadataAppianInternal.class.getSimpleName()
                  + " should not be called outside of UI SAIL expressions. Called with args: "
                  + Arrays.toString(value));
            return FALSE;
        }

        // check if file upload metadata exists already and bail if not
        Value[] indices = new Value[] {fileUploadKey};
        Value fileToUpdate = uploads.select(context, indices);
        // Only existing entries are updated; an unknown key leaves the bindings untouched.
        if (fileToUpdate.isNull()) {
            return FALSE;
        }

        uploads = uploads.update(context, value[1], indices);

        // The value returned by update is written back, so later reads of FLOW_UPLOADS from these
        // bindings see the change.
        bindings.put(UiSource.FLOW_UPLOADS, uploads);
        return TRUE;
    }
}
