/*
 * Exception raised while evaluating expressions; both constructors hand the error code, its
 * arguments and an optional cause straight to ExpressionRuntimeException.
 */
package com.torneno.core;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class BindRuntimeException extends ExpressionRuntimeException {

    public BindRuntimeException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public BindRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
