/*
 * Error type for the object expression functions: both constructors tag the failure with
 * ErrorCode.APPIAN_OBJECT_ERROR and pass the cause text as its only message argument, the second
 * also keeping the underlying throwable.
 */
package com.torneno.core.expr.fn.object;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class AppianObjectRuntimeException extends AppianRuntimeException {
    private static final long serialVersionUID = 1L;

    public AppianObjectRuntimeException(String cause) {
        super(ErrorCode.APPIAN_OBJECT_ERROR, new Object[] { cause });
    }

    public AppianObjectRuntimeException(String cause, Throwable throwable) {
        super(throwable, ErrorCode.APPIAN_OBJECT_ERROR, new Object[] { cause });
    }

}
