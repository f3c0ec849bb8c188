/*
 * Validates ImageGalleryField components, both on their own and inside a grid. validate checks the
 * label position, hands the images list to a nested ImagesValidator subclass that supplies
 * gallery-specific error codes, and stores the result. It then fills any null alt text with an
 * empty string. validateInGrid instead checks that a column keeps one image size across rows,
 * using a map the caller passes in for the whole grid, and that a gallery cell holds at most one
 * image.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ImageSize;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ImageGalleryFieldValidator extends Validator {

    private static Set<String> COMPONENT_NAMES = Collections.singleton("ImageGalleryField");

    private final OpaqueIdMakerDriver opaqueIdMakerDriver;
    private final HasLabelPositionValidator hasLabelPosition;

    public ImageGalleryFieldValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
        this.opaqueIdMakerDriver = opaqueIdMakerDriver;
        this.hasLabelPosition = hasLabelPosition;
    }

    @Override
    public Record validate(Record record, AppianScriptContext context) {
        Session session = (context != null) ? context.getSession() : null;
        // The label is read before any changes, so error messages use the value the caller
        // supplied.
        final String label = (String) record.get("label");
        record = validateLabelPosition(record);
        Value<Variant[]> images = record.getValue("images");
        Value<Variant[]> validatedImages = validateImages(images, label);
        // The session is null when the context is null.
        record = record.set(session, "images", validatedImages);
        return setDefaults(record);
    }

    @Override
    public Set<String> getComponentNames() {
        return COMPONENT_NAMES;
    }

    /**
     * columnImageSizes maps a zero-based column to the first size seen there and must be shared
     * across all rows of one grid; the row is one-based and the column zero-based.
     */
    public void validateInGrid(Record record, HashMap columnImageSizes, int rowOneBased, int columnZeroBased, String gridLabel) {
        final String label = (String) record.get("label");
        final Variant[] images = (Variant[]) record.get("images");
        final String size = (String) record.get("size");
        validateColumnsInGrid(record, columnImageSizes, rowOneBased, columnZeroBased, size, gridLabel, label);
        validateImagesInGrid(images, label);
    }

    /**
     * True when size is THUMBNAIL or isThumbnail is true, stored as Integer 1. A null isThumbnail
     * counts as false.
     */
    public static boolean isSlideshowInGrid(Record record) {
        final Object size = record.get("size");
        final Object isThumbnail = record.get("isThumbnail");
        return ImageSize.THUMBNAIL.name().equals(size) || Integer.valueOf(1).equals(isThumbnail);
    }

    private Record validateLabelPosition(Record gallery) {
        return hasLabelPosition.validate(gallery, LabelPositions.IMAGE_GALLERY_FIELD);
    }

    private Value<Variant[]> validateImages(Value images, String label) {
        ImageGalleryImagesValidator imageGalleryImagesValidator = new ImageGalleryImagesValidator(opaqueIdMakerDriver, label);
        return imageGalleryImagesValidator.validateImages(images);
    }

    private void validateImagesInGrid(Variant[] images, String label) {
        if (images != null && images.length > 1) {
            // More than one image fails; a null or single-image list passes.
            throw Validators.fail(ErrorCode.SAIL_VALIDATION_IMAGE_GALLERY_IMAGE_COUNT, label, images.length);
        }
    }

    /**
     * DEFAULT counts as GALLERY, so a column mixing the two passes. Example: row 1, column 0
     * stores GALLERY; a later THUMBNAIL in that column fails and reports column 1, the stored
     * GALLERY, the row and THUMBNAIL.
     */
    private void validateColumnsInGrid(Record record, HashMap columnImageSizes, final int row, final int column, String size, String gridLabel, final String label) {
        size = size.equals(ImageSize.DEFAULT.name()) ? ImageSize.GALLERY.name() : size;

        if (columnImageSizes.get(column) == null) {
            columnImageSizes.put(column, size);
        } else if (!size.equals(columnImageSizes.get(column))) {
            throw Validators.fail(ErrorCode.SAIL_VALIDATION_IMAGE_GALLERY_MULTIPLE_SIZES_IN_GRID, gridLabel, column + 1, columnImageSizes.get(column), row, size);
        }
    }

    /**
     * A new images array is built only when at least one image has a null altText; otherwise the
     * record is returned untouched.
     */
    private static Record setDefaults(Record record) {
        Variant[] variants = (Variant[]) record.get("images");
        if (variants != null && invalidDefaultAltText(variants)) {
            record = record.setStorage("images", setDefaultAltText(variants));
        }
        return record;
    }

    /**
     * Returns at the first image whose alt text is null.
     */
    private static boolean invalidDefaultAltText(Variant[] variants) {
        for (Variant variant : variants) {
            Record image = (Record) variant.getValue();
            if (image.getValue("altText").isNull()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Images that have alt text keep their original Variant; the others are rebuilt with an
     * empty-string altText and rewrapped in their original type.
     */
    private static Variant[] setDefaultAltText(Variant[] variants) {
        int length = variants.length;
        Variant[] target = new Variant[length];
        for (int i = 0; i < length; i++) {
            Variant variant = variants[i];
            Record image = (Record) variant.getValue();
            if (image.getValue("altText").isNull()) {
                int altTextIndex = image.getIndex("altText");
                image = image.set(DefaultSession.getDefaultSession(), altTextIndex, Type.STRING.valueOf(""));
                target[i] = new Variant(variant.getType().valueOf(image));
            } else {
                target[i] = variant;
            }
        }
        return target;
    }

    /**
     * Maps each failure hook of the base validator to a gallery error code, and every index is
     * reported one-based.
     */
    private static class ImageGalleryImagesValidator extends ImagesValidator {

        private final String label;

        public ImageGalleryImagesValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, String label) {
            super(opaqueIdMakerDriver);
            this.label = label;
        }

        /**
         * Left empty, so this hook raises no error for the gallery.
         */
        @Override
        void failImagesNull() {
        }

        @Override
        void maybeFailContainsNullImage(int i) {
            throw Validators.fail(ErrorCode.SAIL_VALIDATION_IMAGE_GALLERY_IMAGE_NULL, label, i + 1);
        }

        @Override
        void failContainsInvalidImageType(int i) {
            throw Validators.fail(ErrorCode.SAIL_VALIDATION_IMAGE_GALLERY_IMAGE_TYPE, label, i + 1);
        }

        @Override
        void failNullDocumentImageDocument(int i) {
            throw Validators.fail(ErrorCode.SAIL_VALIDATION_DOCUMENT_IMAGE_DOCUMENT_NULL, label, i + 1);
        }

        @Override
        void failListType(int i, String type) {
            // This hook and the link hooks below pass the position before the label, unlike the
            // image hooks above.
            throw Validators.fail(ErrorCode.TYPE_VALIDATION_IMAGE_LINK_IS_NONEMPTY_LIST, i + 1, label, type);
        }

        @Override
        void failInvalidLinkType(int i, String type) {
            throw Validators.fail(ErrorCode.TYPE_VALIDATION_INVALID_IMAGE_LINK_TYPE, i + 1, label, type);
        }

        @Override
        void failThumbnailWithLink(int i) {
            throw Validators.fail(ErrorCode.IMAGE_FIELD_THUMBNAIL_LINK, i + 1, label);
        }

        @Override
        void failProcessTaskLinkTaskNull(int i) {
            throw Validators.fail(ErrorCode.IMAGE_FIELD_TASK_LINK_TASK_NULL, i + 1, label);
        }

        @Override
        void failSafeLinkUriNull(int i) {
            throw Validators.fail(ErrorCode.IMAGE_FIELD_SAFE_LINK_URI_NULL, i + 1, label);
        }

    }
}
