/*
 * Walks a list of images, checks each one and rebuilds the list from the checked results. A null
 * list, null entries, wrong image or link types and missing required link fields are each reported
 * through an abstract fail hook, so a subclass picks the error and whether to throw. Document
 * images are also swapped for a copy carrying an opaque id from the shared driver before their
 * link is checked. The index passed to every hook is the zero-based position in the list.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DocumentImageConstants;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;

import javax.xml.namespace.QName;

abstract class ImagesValidator {

  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  ImagesValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }

  /**
   * Returns a new list of the same type built from the checked images, so callers must use the
   * returned value. If failImagesNull returns instead of throwing, the null parameter comes back
   * unchanged.
   */
  final Value<Variant[]> validateImages(Value<Variant[]> imagesParam) {
    if (null == imagesParam || imagesParam.isNull()) {
      failImagesNull();
    } else {
      Variant[] images = imagesParam.getValue();
      int count = images.length;
      Variant[] validatedImages = new Variant[count];
      for (int i = 0; i < count; ++i) {
        validatedImages[i] = validateImage(images[i], i);
      }
      imagesParam = imagesParam.getType().valueOf(validatedImages);
    }
    return imagesParam;
  }

  private Variant validateImage(Variant image, int index) {
    // A null entry skips every other check. maybeFailContainsNullImage decides whether it is
    // allowed, and an allowed null is copied into the result as is.
    if (image.isNull()) {
      maybeFailContainsNullImage(index);
    } else {
      failIfImagesContainsWrongType(image, index);
      // We may have to transform the image, and so we can't use it after this.
      image = maybeValidateDocumentImage(image, index);
      validateLinks(image, index);
    }
    return image;
  }

  private void validateLinks(Variant image, int i) {
    // The link field holds a Variant whose own value is the link record, or a list when several
    // were given, so it is unwrapped twice.
    Variant linkVariant = (Variant) record(image).getValue("link").getValue();
    if (isNull(linkVariant) || isEmpty(linkVariant.getValue())) {
      // A link is not required, only validated if present.
      return;
    }
    failIfImageContainsWrongLinkType(linkVariant, i);
    Record linkRecord = record(linkVariant);
    maybeValidateProcessTaskLink(linkRecord, i);
    maybeValidateSafeLink(linkRecord, i);
  }

  abstract void failImagesNull();

  abstract void maybeFailContainsNullImage(int i);

  private void failIfImagesContainsWrongType(Variant image, int i) {
    if (!Validators.isImageKind(image)) {
      failContainsInvalidImageType(i);
    }
  }

  abstract void failContainsInvalidImageType(int i);

  /**
   * Only records whose type QName equals the document image QName are touched. For them the
   * document is checked first, then the record returned by the driver is wrapped in a new Variant
   * of the original type.
   */
  private Variant maybeValidateDocumentImage(Variant image, int i) {
    if (isDocumentLink(image)) {
      validateDocumentImage(image, i);
      return new Variant(
        image.getType().valueOf(
          generateDocumentImageOpaqueIdAndSaveInAttributes((Record) image.getValue())
        )
      );
    }
    return image;
  }

  private static boolean isDocumentLink(Variant image) {
    return isSameType(DocumentImageConstants.QNAME, image);
  }

  private void validateDocumentImage(Variant image, int i) {
    Record documentRecord = record(image);
    Value<Object> document = documentRecord.getValue("document");
    if (document.isNull()) {
      failNullDocumentImageDocument(i);
    }
  }

  abstract void failNullDocumentImageDocument(int index);

  private Record generateDocumentImageOpaqueIdAndSaveInAttributes(Record documentImageCdt) {
    return opaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId(documentImageCdt).getRecord();
  }

  abstract void failThumbnailWithLink(int index);

  @SuppressWarnings("unused")/* thumbnail images can't have links */
  private void failIfImageIsThumbnail(boolean isThumbnail, int i) {
    if (isThumbnail) {
      failThumbnailWithLink(i);
    }
  }

  abstract void failListType(int index, String linkKind);

  abstract void failInvalidLinkType(int index, String linkKind);

  /**
   * Both checks run in order, so if failListType returns without throwing, a list can be reported
   * again by failInvalidLinkType. The kind name in either message is the local part of the link
   * type's QName.
   */
  private void failIfImageContainsWrongLinkType(Variant linkVariant, int i) {
    if (isNonEmptyList(linkVariant.getValue())) {
      failListType(i, linkVariant.getType().getQName().getLocalPart());
    }
    if (!Validators.isNonCustomLinkKind(linkVariant)) {
      failInvalidLinkType(i, linkVariant.getType().getQName().getLocalPart());
    }
  }

  abstract void failProcessTaskLinkTaskNull(int index);

  /**
   * A process task link must name a task, and other link kinds pass untouched.
   * maybeValidateSafeLink applies the same rule to a safe link's uri.
   */
  private void maybeValidateProcessTaskLink(Record linkRecord, int i) {
    if (Validators.isProcessTaskLink(linkRecord)) {
      Value task = Validators.value(linkRecord, "task");
      if (isNull(task)) {
        failProcessTaskLinkTaskNull(i);
      }
    }
  }

  abstract void failSafeLinkUriNull(int index);

  private void maybeValidateSafeLink(Record linkRecord, int i) {
    if (Validators.isSafeLink(linkRecord)) {
      Value uri = Validators.value(linkRecord, "uri");
      if (isNull(uri)) {
        failSafeLinkUriNull(i);
      }
    }
  }

  private static boolean isNull(Nullable element) {
    return (null == element) || element.isNull();
  }

  /**
   * Only an Object[] of length zero counts as empty, so a scalar link is never treated as empty,
   * and isNonEmptyList is false for every non-array.
   */
  private static boolean isEmpty(Object value) {
    return (value instanceof Object[]) && (((Object[]) value).length == 0);
  }

  private static boolean isNonEmptyList(Object value) {
    return (value instanceof Object[]) && (((Object[]) value).length > 0);
  }

  private static boolean isSameType(QName qname, Variant value) {
    return qname.equals(value.getType().getQName());
  }

  private static Record record(Variant value) {
    return (Record) value.getValue();
  }

}
