/*
 * Validates a process model folder id through a static entry point; the annotation-driven override
 * does nothing and returns null. The static validate first calls validateClass for
 * ProcessModelFolder. It stops for a null id or for MY_MODELS_FOLDER_ID, and otherwise checks the
 * id against the PROCESS_MODEL_FOLDER table. ValidationParams carries the folder id into that
 * call.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.ProcessModelFolder;

import java.lang.annotation.Annotation;

/**
 * Validator for {@link ProcessModelFolder}.
 */
public class ProcessModelFolderValidator extends Validator<ProcessModelFolder> {

    public static class ValidationParams {
        private Long folderId;
        public ValidationParams(Long folderId) {
            this.folderId = folderId;
        }
        public Long getFolderId() {
            return folderId;
        }
    }

    public ProcessModelFolderValidator() {
        super(Validate.class, ProcessModelFolder.class); 
    }

    @Override
    public Object validate(final ValidationContext validationContext, final Annotation annotation, final Location msg, final Object containingObject, final ProcessModelFolder objectToValidate, final Object contextFromParent) {
        //use validate(ValidationContext, Location, ValidationParams)
        return null;
    }

    public static void validate(final ValidationContext vc, final Location msg, final ValidationParams  validationParams) {
        vc.validateClass(ProcessModelFolder.class);
        Long folderId = validationParams.getFolderId();
        if (folderId == null) {
            return;
        }
        // Comparing longValue results means two distinct Long objects with equal values still
        // match.
        if(ProcessModelFolder.MY_MODELS_FOLDER_ID.longValue() == folderId.longValue()) {
            return;
        }
        vc.validateId(ValidationContext.Table.PROCESS_MODEL_FOLDER, folderId);
    }
}
