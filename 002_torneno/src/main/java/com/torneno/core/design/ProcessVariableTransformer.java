/*
 * Repoints each process variable's type reference to the version chosen by a
 * ProcessModelDatatypeMapper, acting only when the pass is in PROCESS_VARIABLE mode.
 */
package com.torneno.core.design;

import com.torneno.core.design.validation.Location;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.type.Datatype;

import java.util.Objects;
import java.util.Set;

public class ProcessVariableTransformer extends Transformer<ProcessVariable> {
    private final ProcessModelDatatypeMapper typeMapper;

    public ProcessVariableTransformer(ProcessModelDatatypeMapper typeMapper) {
        super(Type.PROCESS_VARIABLE);
        this.typeMapper = Objects.requireNonNull(typeMapper, "Process Model Datatype Mapper cannot be null");
    }

    @Override
    protected ProcessVariable transform(ProcessVariable pv, Set<ProcessVariable> validVariables, Location location) throws Exception {
        // The variable is changed in place and the same object is returned; ids absent from the
        // mapper leave the type reference untouched.
        Long originalDtId = pv.getTypeRef().getId();
        Datatype latestDtId = typeMapper.getLatestDatatype(originalDtId);
        if (latestDtId != null) {
            pv.getTypeRef().setId(latestDtId.getId());
        }
        return pv;
    }
}
