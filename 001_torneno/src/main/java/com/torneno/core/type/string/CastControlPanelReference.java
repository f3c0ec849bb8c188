/*
 * Renders a control panel reference as its name. It also registers the dynamic casts that connect
 * the control panel reference type with text types and evaluation errors.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.ControlPanelReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.ControlPanelReferenceConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * This class handles control panel casts
 *
 */
public class CastControlPanelReference extends Cast {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
        // A null reference gives an empty string, and any other value must be a
        // ControlPanelReference.
        return value == null ? (T) "" : (T) ((ControlPanelReference)value).getName();
    }

    /**
     * This registers the same reference-to-text cast for both the CHARSTRING and STRING targets.
     * It also registers a cast from EVALUATION_ERROR to the reference type, which rethrows the
     * error through CastEvaluationError.
     */
    public static void registerCasts() {
        //String and Charstring
        registerDynamicCastSafe(Type.CHARSTRING, ControlPanelReferenceConstants.QNAME, CastControlPanelReference::new);
        registerDynamicCastSafe(Type.STRING, ControlPanelReferenceConstants.QNAME, CastControlPanelReference::new);

        //EvaluationError
        registerDynamicCastSafe(ControlPanelReferenceConstants.QNAME, Type.EVALUATION_ERROR, CastEvaluationError::new);
    }
}
