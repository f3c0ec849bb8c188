/*
 * Checks an Attachment's attaching user, then which of its object or named URL is set, and routes
 * each combination to its own checks. Objects of one type code are validated by string username;
 * other objects go through pm_valAttachment's type list and then need a usable numeric id;
 * URL-only attachments also pass through pm_valAttachment. Findings are reported to the
 * ValidationContext, and validate always returns null.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.process.Attachment;

import java.lang.annotation.Annotation;

/**
 * An attachment must set exactly one of attachedObject and attachedUrl. Every failure marks illegal
 * ids, and all but an unlisted object type report the shared message; validation does not throw.
 */
public class AttachmentValidator extends Validator<Attachment> {

  public AttachmentValidator() {
    super(Validate.class, Attachment.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         Attachment objectToValidate, Object contextFromParent) {

    if (objectToValidate == null) {
      vc.pm_val_amsg("At least one attachment bean is invalid.");
      vc.setIllegalIds(true);
      return null;
    }

    // The attaching user is checked before anything else, so this runs for every non-null
    // attachment whatever it contains.
    vc.validateUsername(objectToValidate.getAttachedBy());
    LocalObject attachedObject = objectToValidate.getAttachedObject();
    Attachment.NamedUrl attachedUrl = objectToValidate.getAttachedUrl();

    if (attachedObject != null) {
      if (attachedUrl != null) {
        vc.pm_val_amsg("At least one attachment bean is invalid.");
        vc.error("Attachment object and url are both set");
        vc.setIllegalIds(true);
      } else {
        Integer type = attachedObject.getType();
        if (type == null) {
          vc.pm_val_amsg("At least one attachment bean is invalid.");
          vc.error("Attachment object type is null");
          vc.setIllegalIds(true);
        } else if (4097 == type.intValue()) {
          // this object type is identified by username rather than by numeric id
          String username = attachedObject.getStringId();
          // An empty string counts as missing, the same as null.
          boolean valid = username != null && !username.equals("");
          if(!valid) {
            vc.pm_val_amsg("At least one attachment bean is invalid.");
            vc.error("Attachment object is null or empty username");
            vc.setIllegalIds(true);
          } else {
            vc.validateUsername(username);
          }
        } else {
          // The type check runs before the id check and does not stop it, so an object with an
          // unlisted type and a bad id gets both errors.
          pm_valAttachment(vc, objectToValidate);
          Long id = attachedObject.getId();
          // -2147483648L equals Integer.MIN_VALUE widened to long; an id with that value is
          // rejected exactly like a null id.
          boolean valid = id != null && !id.equals(-2147483648L);
          if(!valid) {
            vc.pm_val_amsg("At least one attachment bean is invalid.");
            vc.error("Attachment object id is null");
            vc.setIllegalIds(true);
          }
        }
      }
    } else if (attachedUrl != null) {
      pm_valAttachment(vc, objectToValidate);
    } else {
      vc.pm_val_amsg("At least one attachment bean is invalid.");
      vc.error("Attachment object and named url are both null");
      vc.setIllegalIds(true);
    }
    return null;
  }

  /**
   * Accepts an attached object only if its type is one of five listed codes, and a null type
   * fails. With no object it only requires a URL, so when called from validate's URL-only branch
   * it adds nothing. Failures log an error and flag illegal ids but add no pm_val_amsg message.
   */
  private void pm_valAttachment(ValidationContext vc, Attachment attachment) {
    LocalObject obj = attachment.getAttachedObject();
    if (obj != null) {
      Integer ty = obj.getType();
      boolean validAttachmentType = false;
      if (ty != null) {
        // ty is tested for null first because switching on a null Integer would throw
        // NullPointerException.
        switch (ty) {
        case 1:
        case 4097:
        case 8193:
        case 12288:
        case 12289:
          validAttachmentType = true;
          break;
        default:
          break;
        }
      }
      if (!validAttachmentType) {
        vc.error("Invalid attachment type specified in attachedObjects.");
        vc.setIllegalIds(true);
        return;
      }
    } else {
      Attachment.NamedUrl url = attachment.getAttachedUrl();
      if (url == null) {
        vc.error("Either attachedObject or attachedUrl must be non-null for an attachment object.");
        vc.setIllegalIds(true);
        return;
      }
    }
  }
}
