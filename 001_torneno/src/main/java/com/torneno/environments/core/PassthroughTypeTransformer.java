/*
 * Makes type transformation a no-op: both overloads return false and leave the steps, errors and
 * unknownTypes arguments untouched.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.DatatypeMapper;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.TypeTransformation;
import com.torneno.core.expr.TypeTransformer;

import java.util.Set;

import javax.xml.namespace.QName;

public class PassthroughTypeTransformer implements TypeTransformer {

    @Override
    public boolean transformType(Id ruleId, TokenText type, TypeTransformation steps, TokenCollection errors, Set<QName> unknownTypes) {
        return false;
    }

    @Override
    public boolean transformType(Id ruleId, TokenText type, TypeTransformation steps, DatatypeMapper typeMapper, TokenCollection errors, Set<QName> unknownTypes) {
        // The extra typeMapper is ignored too, so both overloads behave the same for any input.
        return false;
    }
}
