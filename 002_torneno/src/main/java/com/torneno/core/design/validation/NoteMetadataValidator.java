/*
 * Checks a NoteMetadata value: when both the value and its author are non-null, the author string
 * is passed to the context's validateUsername. The method always returns null, so no transformed
 * value is written back to the containing object.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.NoteMetadata;

import java.lang.annotation.Annotation;

public class NoteMetadataValidator extends Validator<NoteMetadata> {

    public NoteMetadataValidator() {
        super(Validate.class, NoteMetadata.class); 
    }

    @Override
    public Object validate(final ValidationContext vc,final Annotation annotation, final Location msg, final Object containingObject, final NoteMetadata objectToValidate, final Object contextFromParent) {
        if (objectToValidate == null) {
            return null;
        }
        
        String author = objectToValidate.getAuthor();
        if (author != null) {
            vc.validateUsername(author);
        }
        return null;
    }
}
