/*
 * Never transforms a type: both overloads return false for any token, transformation, mapper or
 * set of valid datatypes, and neither touches its arguments, so every type is left as written.
 */
package com.torneno.environments.minimal;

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
    public boolean transformType(Id id, TokenText tokenText, TypeTransformation typeTransformation, TokenCollection tokenCollection, Set<QName> validDts) {
        return false;
    }

    @Override
    public boolean transformType(Id id, TokenText tokenText, TypeTransformation typeTransformation, DatatypeMapper datatypeMapper, TokenCollection tokenCollection, Set<QName> validDts) {
        return false;
    }
}
