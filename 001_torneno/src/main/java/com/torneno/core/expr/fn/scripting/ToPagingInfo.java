/*
 * Builds a PagingInfo record value from a start index and a batch size passed as expression
 * arguments. Because supportsKeywords returns true, calls arrive at eval0, which casts both
 * arguments to integers and puts them into a new record of the PagingInfo type, while plain eval
 * only throws.
 */
package com.torneno.core.expr.fn.scripting;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.util.FluentRecord;

import java.util.Set;

public class ToPagingInfo extends PublicFunction {
    public static final String FN_NAME = "toPagingInfo";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    public boolean supportsKeywords() {
        return true;
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context)
            throws ScriptException {
        // Both bounds are 2, so the start index and the batch size must each be given.
        check(value, 2, 2);
        // Casting lets an argument of another type supply the integer value the record field
        // holds.
        int startIndex = Type.INTEGER.castStorage(value[0], context).intValue();
        int batchSize = Type.INTEGER.castStorage(value[1], context).intValue();

        Type CDTType = Type.getType(PagingInfoConstants.QNAME);
        // No sort field is put, so the record describes paging only.
        return FluentRecord.create(CDTType)
            .put("startIndex", startIndex)
            .put("batchSize", batchSize)
            .toValue();
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // This method should never be called given that the function supports keywords
        throw new UnsupportedOperationException("Eval should never be called on " + FN_ID);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
