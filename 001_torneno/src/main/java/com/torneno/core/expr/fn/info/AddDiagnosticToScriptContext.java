/*
 * Reads a diagnostic key and a diagnostic record from its two arguments and, only when the
 * context's diagnostics are enabled for that key, turns the record into a Diagnostic and adds it
 * to the context. The function always returns null, so it is used for its side effect alone.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.type.Cast;

/**
 * Internal function that adds a diagnostic, given as a CDT, to the context
 * when diagnostics are enabled for the given key.
 */
public class AddDiagnosticToScriptContext extends PublicFunction {
    private static final long serialVersionUID = 1L;

    public static final String FN_NAME = "addDiagnosticToScriptContext_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Exactly two arguments are accepted: the key first, the diagnostic record second.
        check(value, 2, 2);

        String diagnosticKey = Type.STRING.castStorage(value[0], context);
        // The key is checked before the record is cast, so when diagnostics are disabled the
        // second argument is never cast or converted.
        if (context.getDiagnostics().isEnabled(diagnosticKey)) {
            Record diagnosticRecord = (Record) Type.getType(DiagnosticConstants.QNAME).castStorage(value[1], context);
            context.getDiagnostics().add(convertRecordToDiagnostic(diagnosticRecord));
        }

        return null;
    }

    private Diagnostic convertRecordToDiagnostic(Record record) {
        // The record's name, value and timestamp fields are read directly; the timestamp is
        // unboxed from a Double, so a missing timestamp throws NullPointerException here.
        return new Diagnostic((String) record.get("name"),
                (Value) record.get("value"),
                Cast.toTimestamp(((Double) record.get("timestamp")).doubleValue()));
    }
}
