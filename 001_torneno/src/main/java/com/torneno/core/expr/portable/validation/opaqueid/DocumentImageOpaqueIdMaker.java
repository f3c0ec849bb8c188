/*
 * Fills in the opaque id of a record's "image" field by passing any image record found there to
 * OpaqueIdMakerDriver and storing the returned record back under "image". Variants are unwrapped
 * recursively and rewrapped with their original type, so an image nested inside one or more
 * variants is still reached. Values that are neither variants nor records with a "document" key
 * pass through unchanged.
 */
package com.torneno.core.expr.portable.validation.opaqueid;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Document images (see {@link com.torneno.core.data.Record}) save their opaque id to the @attributes dictionary of the image.
 *
 * This class populates the opaque id of the image held in the "image" field of a record.
 */

public class DocumentImageOpaqueIdMaker {

    private final OpaqueIdMakerDriver opaqueIdMakerDriver;

    public DocumentImageOpaqueIdMaker(OpaqueIdMakerDriver opaqueIdMakerDriver) {
        this.opaqueIdMakerDriver = opaqueIdMakerDriver;
    }


    public Record populateOpaqueId(Record record) {
        Value image = record.getValue("image");
        // A null or missing image returns the record untouched, so the driver is never called for
        // it.
        if (Value.isNull(image)) {
            return record;
        }
        // The caller must use the returned record, which holds the populated image under "image".
        return record.setStorage("image", populateImage(image.getValue()));
    }

    private Object populateImage(Object possibleImageRecord) {
        if (possibleImageRecord instanceof Variant) {
            Variant variantHoldingPossibleImageRecord = (Variant) possibleImageRecord;
            Type variantType = variantHoldingPossibleImageRecord.getType();
            Object variantValue = variantHoldingPossibleImageRecord.getValue();
            return new Variant(variantType.valueOf(populateImage(variantValue)));
        } else if (possibleImageRecord instanceof Record) {
            Record imageRecord = (Record) possibleImageRecord;
            if (imageRecord.containsKey("document")) {
                return populateImageRecord(imageRecord);
            }
        }
        return possibleImageRecord;
    }

    public Record populateImageRecord(Record imageRecord) {
        OpaqueIdMakerDriver.RecordAndOpaqueId recordAndOpaqueId = opaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId(imageRecord);

        // A null driver result becomes a null image value in the calling record.
        if (recordAndOpaqueId == null) {
            return null;
        }
        return recordAndOpaqueId.getRecord();
    }
}
