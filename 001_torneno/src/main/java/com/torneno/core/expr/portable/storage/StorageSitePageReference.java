/*
 * Adapts site page references for the portable expression engine, covering conversion, selection,
 * hashing and JSON. Incoming values are turned into SitePageReference objects by one helper. Plain
 * strings are decoded into two UUIDs and then built by the environment's literal storage type
 * factory. Typed-value storage keeps the reference object itself, so it needs no conversion.
 * Selection supports the "uuid" property and underscore-prefixed special properties.
 * StorageSitePageReferenceArray is this type's array storage and names this class as its component
 * storage, so the two refer to each other.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.SitePageReference;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.function.BiFunction;

/*
 * Portable type implementation to support Site Page References
 */
public class StorageSitePageReference extends StorageLiteralObjectReference<SitePageReference> {
    private static final long serialVersionUID = 1L;

    /**
     * Shared stateless singleton; getInstance and StorageSitePageReferenceArray both hand out this
     * one object.
     */
    private static final StorageSitePageReference INSTANCE = new StorageSitePageReference();

    private static final SitePageReference[] EMPTY_ARRAY = new SitePageReference[0];
    private static final String UUID_PROPERTY = "uuid";

    public static StorageSitePageReference getInstance() {
        return INSTANCE;
    }

    @Override
    public long getMemoryWeight(SitePageReference storageValue) {
        // Null counts as 1; otherwise the weight is the combined length of the site UUID and page
        // UUID strings, e.g. two 36-character UUIDs give 72.
        return storageValue == null ? 1 : (storageValue.getSiteUuid().length() + storageValue.getUuid().length());
    }

    @Override
    public StorageArray getArrayStorage() {
        return StorageSitePageReferenceArray.getInstance();
    }

    @Override
    public Class<SitePageReference> getStorageClass() {
        return SitePageReference.class;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof SitePageReference;
    }

    @Override
    public SitePageReference[] newArray(int size) {
        // Any size of zero or less, including a negative one, returns the shared empty array
        // instead of allocating or throwing.
        return size > 0 ? new SitePageReference[size] : EMPTY_ARRAY;
    }

    @Override
    public Object toTypedValueStorage(Type<SitePageReference> expectedType, Object storageValue) {
        // Unlike StorageSiteReference, typed-value storage here is the SitePageReference itself,
        // which is why newArrayTypedValueStorage returns a SitePageReference array.
        if (storageValue == null) {
            return null;
        } else if (storageValue instanceof SitePageReference) {
            return (SitePageReference) storageValue;
        } else {
            throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
        }
    }

    @Override
    public Object fromTypedValueStorage(Type<SitePageReference> expectedType, Object typedValueStorage) {
        return getSitePageReferenceFromJavaObject(expectedType, typedValueStorage, FROM_TYPED_VALUE_EXCEPTION_PROVIDER,
                true);
    }

    @Override
    public SitePageReference storageValueOf(Type expectedType, Object value) {
        return getSitePageReferenceFromJavaObject(expectedType, value, STORAGE_VALUE_OF_EXCEPTION_PROVIDER, false);
    }

    /**
     * Both conversion entry points share this helper and differ only in the exception factory and
     * the empty-string flag: fromTypedValueStorage passes true, storageValueOf passes false.
     */
    private SitePageReference getSitePageReferenceFromJavaObject(
            Type expectedType,
            Object value,
            BiFunction<Type, Object, RuntimeException> exceptionProvider,
            boolean shouldEmptyStringsReturnNull) {
        SitePageReference sitePageReference;
        if (value == null) {
            sitePageReference = null;
        } else if (value instanceof SitePageReference) {
            sitePageReference = (SitePageReference) value;
        } else if (value instanceof String) {
            // With the flag set, "" becomes null; without it, "" still goes to decodeUuid like any
            // other string.
            if ("".equals(value) && shouldEmptyStringsReturnNull) {
                return null;
            }
            // The string is decoded into an object UUID and an object property UUID, and both go
            // to the factory in that order.
            LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUuid =
                    LiteralObjectReferencePropertyEncoder.decodeUuid((String) value);

            sitePageReference = EvaluationEnvironment.getLiteralStorageTypeFactory()
                    .createSitePageReference(decodedUuid.getObjectUuid(), decodedUuid.getObjectPropertyUuid());

        } else {
            // Any type other than null, SitePageReference or String fails with the exception built
            // by the caller's provider.
            throw exceptionProvider.apply(expectedType, value);
        }
        return sitePageReference;
    }

    @Override
    public Object asParameter(Type expectedType, Object storageValue) {
        if (storageValue == null) {
            return null;
        } else {
            SitePageReference sitePageReference = (SitePageReference) storageValue;
            return sitePageReference.asParameter();
        }
    }

    @Override
    public SitePageReference[] newArrayTypedValueStorage(Type expectedType, int size) {
        return newArray(size);
    }

    @Override
    protected Value doSelect(
            Value<SitePageReference> value,
            Select.SelectIndex[] indices,
            Value defaultValue,
            Session session,
            boolean isInsideSysRule) {

        // The inherited select step runs only outside system rules; its return value is discarded
        // here.
        if (!isInsideSysRule) {
            super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
        }

        // A null reference selects to the supplied default, or to a typed NULL when none is given.
        if (value.isNull()) {
            return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
        }
        SitePageReference sitePageReference = value.getValue();

        // Expects at least one index; only the first is handled here, and the rest are passed to
        // the selected value.
        String index = indices[0].getIndexValue().toString();
        boolean isSpecialProp = index.startsWith("_");

        // Underscore-prefixed names may use any index style, but ordinary property names must use
        // dot indexing.
        if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
            throw new UnsupportedOperationException("Site Pages can only be indexed into using dot indexing");
        }
        Select.SelectIndex[] remainingIndices =
                PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

        if (isSpecialProp) {
            return doSelect_fromSpecialProperties(value, index, remainingIndices, defaultValue, session,
                    isInsideSysRule);
        }

        try {

            // Only "uuid" resolves; it yields a STRING of the page UUID and applies the remaining
            // indices to it, so "x.uuid" works while "x.name" throws.
            if (UUID_PROPERTY.equals(index)) {
                Value selected = Type.STRING.valueOf(sitePageReference.getUuid());
                return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
            } else {
                throw new IllegalArgumentException("Invalid index " + index);
            }
        } catch (IllegalArgumentException e) {
            Storage.FallbackToDefault.signalIfNotNull(defaultValue);
            throw e;
        }

    }

    @Override
    public void writeBytesOfValue(
            ByteProcessingOutputStream outputStream,
            Type<SitePageReference> type,
            SitePageReference value) {
        // Only the reference's hashCode is written, as a single int, instead of its UUID fields.
        outputStream.writeInt(value.hashCode());
    }

    @Override
    public void toJson(JsonContext jsonContext, Writer writer, SitePageReference value, Type type)
            throws IOException {
        if (value == null) {
            writer.write("null");
        } else {
            // The JSON form is the reference's asParameter() value written as a JSON string.
            StorageString.toJsonWriter(writer, value.asParameter());
        }
    }

    @Override
    public SitePageReference fromJson(Type type, JsonReader reader) throws IOException {
        // fromJson expects that string form; a JSON null yields null, and anything else is decoded
        // with the same decodeUuid path used for strings.
        String sitePageReference = reader.nextString();
        if (sitePageReference == null) {
            return null;
        }
        LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUuid =
                LiteralObjectReferencePropertyEncoder.decodeUuid(sitePageReference);

        return EvaluationEnvironment.getLiteralStorageTypeFactory()
                .createSitePageReference(decodedUuid.getObjectUuid(), decodedUuid.getObjectPropertyUuid());
    }
}
