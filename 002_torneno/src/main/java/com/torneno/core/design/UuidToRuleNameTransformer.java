/*
 * Turns a stored expression back into its readable form through Expression.retrieveExpression,
 * always with the exact id-to-namespace mode and an optional datatype mapper.
 */
package com.torneno.core.design;

import com.torneno.core.Expression;
import com.torneno.core.design.validation.Location;
import com.torneno.suiteapi.process.ProcessVariable;

import java.util.Set;

public class UuidToRuleNameTransformer extends Transformer<String> {
    private final TypeTransformer typeTransformer;
    private final ProcessModelDatatypeMapper typeMapper;

    /**
     * Leaves the mapper null, and that null is passed on to Expression as is.
     */
    public UuidToRuleNameTransformer() {
        this(TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT, null);
    }


    public UuidToRuleNameTransformer(ProcessModelDatatypeMapper typeMapper) {
        this(TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT, typeMapper);
    }

    private UuidToRuleNameTransformer(TypeTransformer typeTransformer, ProcessModelDatatypeMapper typeMapper) {
        super(Type.EXPR);
        this.typeTransformer = typeTransformer;
        this.typeMapper = typeMapper;
    }

    @Override
    protected String transform(String input, Set<ProcessVariable> validVariables, Location location) throws Exception {
        // The valid variables and the location are not used here.
        return Expression.retrieveExpression(input, typeTransformer, typeMapper);
    }
}
