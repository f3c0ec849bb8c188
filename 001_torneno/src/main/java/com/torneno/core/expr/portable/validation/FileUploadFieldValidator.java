/*
 * Checks a file upload component by running only the shared label position check, with
 * FILE_UPLOAD_FIELD as the default when the property is null. The context argument is not used.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.LabelPositions;

import java.util.Collections;
import java.util.Set;

public class FileUploadFieldValidator extends Validator {

    /**
     * This single name is the only datatype this validator is keyed under in DefaultValidation.
     */
    private static Set<String> COMPONENT_NAMES = Collections.singleton("FileUploadField");

    private final HasLabelPositionValidator hasLabelPosition;

    public FileUploadFieldValidator(HasLabelPositionValidator hasLabelPosition) {
        this.hasLabelPosition = hasLabelPosition;
    }

    @Override
    public Record validate(Record record, AppianScriptContext context) {
        return validateLabelPosition(record);
    }

    @Override
    public Set<String> getComponentNames() {
        return COMPONENT_NAMES;
    }

    private Record validateLabelPosition(Record has) {
        return hasLabelPosition.validate(has, LabelPositions.FILE_UPLOAD_FIELD);
    }
}
