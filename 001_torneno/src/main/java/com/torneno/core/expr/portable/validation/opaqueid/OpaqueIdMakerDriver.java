/*
 * Builds an opaque id for a document image or download link and writes it into the record's
 * "@attributes" → "@anyAttribute" dictionary. Each public entry point creates a new
 * OpaqueIdMakerDriverTemplateImpl for the call, carrying the record, an optional map of known
 * latest versions and the image flag. makeAndSaveIdOpaque then asks the template for the id, wraps
 * checked failures in AppianRuntimeException and rebuilds the attributes record around the id. The
 * result pairs the rebuilt record with the id, so callers can use either.
 */
package com.torneno.core.expr.portable.validation.opaqueid;

import com.torneno.core.Constants;
import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.Iterator;
import java.util.Map;

public class OpaqueIdMakerDriver {
    private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;
    private final PortableContentVersionService portableContentVersionService;
    private final PortableAppianCacheFactory appianCacheFactory;
    private final SettingsProvider settingsProvider;

    public OpaqueIdMakerDriver(PortableOpaqueUrlBuilder portableOpaqueUrlBuilder, PortableContentVersionService portableContentVersionService,
            PortableAppianCacheFactory appianCacheFactory, SettingsProvider settingsProvider) {
        this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
        this.portableContentVersionService = portableContentVersionService;
        this.appianCacheFactory = appianCacheFactory;
        this.settingsProvider = settingsProvider;
    }

    /**
     * specialized content link that ends up saving to document image attributes
     *
     * @param image a document image
     * @see DocumentImageOpaqueIdMaker
     * @return the image with the opaque id saved in its attributes field, together with the opaque id.
     */
    public RecordAndOpaqueId makeAndSaveDocumentImageOpaqueId(Record image) {
        // No latest-version map is passed, so a record without its own version gets it from the
        // template's cache or the content service.
        return makeAndSaveDocumentOpaqueId(image, null, true);
    }

    /**
     * Marked as not an image, so a record without a version links to the current version and the
     * id is stored under the download-link attribute.
     */
    public RecordAndOpaqueId makeAndSaveDocumentLinkOpaqueId(Record link) {
        return makeAndSaveDocumentOpaqueId(link, null, false);
    }

    /**
     * Entries in latestVersions, keyed by document id, are used before any cache or service lookup
     * when the record carries no version of its own.
     */
    public RecordAndOpaqueId makeAndSaveDocumentImageOpaqueId(Record image, Map<Long, Integer> latestVersions) {
        return makeAndSaveDocumentOpaqueId(image, latestVersions, true);
    }

    private RecordAndOpaqueId makeAndSaveDocumentOpaqueId(Record record, Map<Long, Integer> latestVersions, boolean isImage) {
        // A new template per call keeps its cache flag from carrying over between records.
        OpaqueIdMakerDriverTemplate driverTemplate = new OpaqueIdMakerDriverTemplateImpl(this.portableContentVersionService,
                this.portableOpaqueUrlBuilder, record, latestVersions, isImage, this.appianCacheFactory, this.settingsProvider);
        return makeAndSaveIdOpaque(record, driverTemplate);
    }

    /**
     * Reads the "document" field as a Number and widens it, e.g. an Integer 42 becomes 42L. A
     * missing or null field throws NullPointerException, and a non-number value fails the cast.
     */
    public static Long documentId(Record hasDocument) {
        Value document = hasDocument.getValue("document");
        if (document == null || document.isNull()) {
            throw new NullPointerException("Null document");
        } else {
            return ((Number) document.getValue()).longValue();
        }
    }

    public static class RecordAndOpaqueId {
        private final Record record;
        private final String opaqueId;

        public RecordAndOpaqueId(Record record, String opaqueId) {
            this.record = record;
            this.opaqueId = opaqueId;
        }

        public Record getRecord() {
            return record;
        }

        public String getOpaqueId() {
            return opaqueId;
        }
    }

    /**
     * Both arguments must be non-null. The id is made before the record is touched, so a failure
     * leaves the record as it was. Callers must take the record from the result, because the
     * attributes are rebuilt into the value that set returns.
     */
    public static RecordAndOpaqueId makeAndSaveIdOpaque(Record record, OpaqueIdMakerDriverTemplate template) throws AppianRuntimeException {
        PortablePreconditions.checkNotNull(record, "record");
        PortablePreconditions.checkNotNull(template, "template");

        String opaqueId = makeIdOpaqueAndWrap(template);

        record = saveOpaqueIdInAttributes(opaqueId, template, record);

        return new RecordAndOpaqueId(record, opaqueId);
    }

    /**
     * Runtime exceptions pass through unchanged and AppianException is wrapped directly. Any other
     * checked exception is wrapped with the template's failure code, with its message as the
     * parameter.
     */
    private static String makeIdOpaqueAndWrap(OpaqueIdMakerDriverTemplate template) throws AppianRuntimeException {
        try {
            return template.makeOpaqueId();
        } catch (RuntimeException rt) {
            throw rt;
        } catch (AppianException a) {
            throw new AppianRuntimeException(a);
        } catch (Exception ex) {
            throw new AppianRuntimeException(ex, template.operationFailure(), new Object[] { ex.getMessage() });
        }
    }

    private static Record saveOpaqueIdInAttributes(String opaqueId, OpaqueIdMakerDriverTemplate template, Record record) {
        // fetch attributes from record
        int attributesIndex = record.getIndex(ATTRIBUTES);
        if (attributesIndex < 0)
            return record;
        String cId = null;
        // An existing "_cId" entry is kept so it can be written back next to the new id.
        Record initialAttributes = (Record) record.get(ATTRIBUTES);
        Dictionary initialAnyAttributes = null;
        if (initialAttributes != null) {
            initialAnyAttributes = (Dictionary) initialAttributes.get(ANY_ATTRIBUTE);
            if (initialAnyAttributes != null) {
                Variant cIdVariant = initialAnyAttributes.get(CID);
                if (cIdVariant != null)
                    cId = (String) cIdVariant.getValue();
            }
        }

        Session session = DefaultSession.getDefaultSession();
        // fetch attribute ids
        Type<Record> attributesRecordType = record.getType(attributesIndex);
        Record attributes = attributesRecordType.blankOf();
        int anyAttributeIndex = attributes.getIndex(ANY_ATTRIBUTE);
        if (anyAttributeIndex < 0)
            return record;

        // set the attribute code
        Dictionary dictionary = dictionary(template, opaqueId, cId);
        // set all attributes other than CID and the opaque id from INITIAL anyAttributes
        if (initialAnyAttributes != null && (initialAnyAttributes.size() + 1) > dictionary.size()) {
            Iterator i = initialAnyAttributes.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                // The cId and the opaque id attribute are skipped so that stale old values do not
                // overwrite the new ones.
                if (!CID.equals(key) && !template.saveAttributeId().foreignAttributeName().equals(key))
                    dictionary = dictionary.set(session, key, initialAnyAttributes.get(key));
            }
        }
        // convert dictionary back into the attributes record
        attributes = attributes.set(session, anyAttributeIndex, Type.DICTIONARY.valueOf(dictionary));
        Value<Record> attributesRecordValue = attributesRecordType.valueOf(attributes);
        record = record.set(session, attributesIndex, attributesRecordValue);
        return record;
    }

    private static String ATTRIBUTES = "@attributes";
    private static String ANY_ATTRIBUTE = "@anyAttribute";
    private static String CID = "_cId";

    /**
     * The template's attribute name maps to the opaque id, and "_cId" is added only when one was
     * found in the old attributes.
     */
    private static Dictionary dictionary(OpaqueIdMakerDriverTemplate template, String opaqueId, String cId) {
        if (cId != null)
            return new Dictionary(new String[] {
                    template.saveAttributeId().foreignAttributeName(),
                    CID },
                    new Value[] { Type.STRING.valueOf(opaqueId), Type.STRING.valueOf(cId) });
        else
            return new Dictionary(new String[] {
                    template
                            .saveAttributeId().foreignAttributeName() },
                    new Value[] { Type.STRING
                            .valueOf(opaqueId) });
    }

    private Integer getCurrentVersion(Long id) {
        return Constants.VERSION_CURRENT;
    }
}
