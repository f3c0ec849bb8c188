/*
 * Turns one string or a list of strings into a list of record references that all point at the
 * record type looked up under the key SYSTEM_RECORD_TYPE_USER. eval checks the single argument,
 * maps null and empty-list input to typed nulls, and normalises the rest into a string array.
 * toIdentifiers then builds one reference id per string, using the record type reference that
 * userRecordTypeRef looks up through the record type service and keeps in a static field.
 */
package com.torneno.core.expr.fn.record;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.service.RecordTypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.handlers.PrimitiveTypeHandler;
import com.torneno.type.handlers.TypeHandlerFactory;
import com.torneno.type.refs.RecordReferenceRefImpl;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.RecordTypeRefImpl;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;

/**
 * Converts user identifiers to RecordReference values of the user record type.
 */
public class UserRecordIdentifier extends PublicFunction implements Constants {

    /**
     * Each incoming id is converted to its XSD lexical string form before it is placed in a
     * reference.
     */
    public static final PrimitiveTypeHandler PRIMITIVE_TYPE_HANDLER = TypeHandlerFactory
            .getPrimitiveTypeHandler(AppianTypeLong.STRING);

    /**
     * Filled on the first successful call to userRecordTypeRef and returned by later calls.
     */
    private static RecordTypeRef userRecordTypeRef;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);
        Value rawValue = value[0];
        // A null argument yields a null single reference, while an empty list yields a null list
        // of references.
        if (rawValue.isNull()) {
            return Type.RECORD_REFERENCE.valueOf(null);
        }
        if (Value.isEmptyList(rawValue)) {
            return Type.LIST_OF_RECORD_REFERENCE.valueOf(null);
        }
        Type rawType = rawValue.getType();
        String[] ids;
        // A single string becomes a one-element array, so scalar input still returns a list
        // holding one reference.
        if (Type.STRING.equals(rawType)) {
            ids = new String[] { (String) rawValue.getValue() };
        } else if (Type.LIST_OF_STRING.equals(rawType)) {
            ids = (String[]) rawValue.getValue();
        } else {
            // Any other argument type is rejected.
            throw new IllegalArgumentException("Invalid type input: " + rawValue);
        }

        String[] userRecords = toIdentifiers(ids);
        return Type.LIST_OF_RECORD_REFERENCE.valueOf(userRecords);
    }

    private String[] toIdentifiers(String[] ids) {
        QName recordInstanceIdType = Type.STRING.getQName();
        // Order and length are kept: element i of the result comes from ids[i], and each instance
        // id is typed as a string.
        return IntStream.range(0, ids.length)
                .mapToObj(index -> {
                    String recordInstanceId = ids[index];
                    String lexicalString = PRIMITIVE_TYPE_HANDLER.convertToXsdLexicalString(recordInstanceId);
                    return (new RecordReferenceRefImpl(userRecordTypeRef(), recordInstanceIdType, lexicalString).getId());
                })
                .collect(Collectors.toList())
                .toArray(new String[ids.length]);
    }

    public static RecordTypeRef userRecordTypeRef() {
        try {
            // The assignment happens only after the lookup succeeds, so a failed lookup leaves the
            // field null and the next call tries again.
            if (userRecordTypeRef == null) {
                RecordTypeService rts = ApplicationContextHolder.getBean(RecordTypeService.class);
                Long recordId = rts.get("SYSTEM_RECORD_TYPE_USER").getId();
                userRecordTypeRef = new RecordTypeRefImpl(recordId, "SYSTEM_RECORD_TYPE_USER");
            }
            return userRecordTypeRef;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot access the user record type!");
        }
    }

}
