package com.torneno.core.expr.portable;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.PortableDatatypeImpl;
import com.torneno.environments.core.DefaultThunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Converts CDTs to and from list-of-map values keyed by the constants below. Each key written in
 * serialization is read back in deserialization.
 */
public final class CdtSerializer {
    private static final String LOCAL_PART_KEY = "localPart";
    private static final String DESCRIPTION_KEY = "description";
    private static final String BASE_KEY = "base";
    private static final String FOUNDATION_KEY = "foundation";
    private static final String TYPEOF_KEY = "typeof";
    private static final String LIST_KEY = "list";
    private static final String FLAGS_KEY = "flags";
    private static final String INSTANCE_PROPERTIES_KEY = "instanceProperties";
    private static final String TYPE_PROPERTIES_KEY = "typeProperties";
    private static final String NAMESPACE_KEY = "namespace";
    private static final String ID_KEY = "id";
    private static final String NAME_WITHIN_NAMESPACE_KEY = "nameWithinNamespace";
    private static final String IS_LATEST_VERSION_MODE_ON_FOR_RULES_KEY = "isLatestVersionModeOnForRules";
    private static final String MASK_KEY = "mask";
    private static final String NAME_KEY = "name";
    private static final String VALUE_KEY = "value";
    private static final String TYPE_KEY = "type";

    private CdtSerializer() {
    }

    /**
     * Stringify the provided CDTs using the locale of the default session.
     *
     * @param cdts the list of cdts to be stringified
     * @return the stringified CDTs in JSON format
     */
    public static String serializeDatatypes(List<PortableDatatype> cdts) {
        final Value<ImmutableDictionary[]> serializedCdts = serializeDatatypesToValue(cdts);
        return serializedCdts.toJson();
    }

    /**
     * Serializes an {@link Iterable} of {@link PortableDatatype}s to a {@link Value} containing a {@link ImmutableDictionary}[] based on the input CDTs.
     * This method uses the current default session for getting the locale to perform localization logic with {@link PortableDatatype#getLocalizedName(Locale)}.
     *
     * @param cdts to serialize
     * @return {@link Value} containing a {@link ImmutableDictionary}[]
     */
    public static Value<ImmutableDictionary[]> serializeDatatypesToValue(final Iterable<PortableDatatype> cdts) {
        return serializeDatatypesToValue(StreamSupport.stream(cdts.spliterator(), false));
    }

    /**
     * Serializes a {@link Stream} of {@link PortableDatatype}s to a {@link Value} containing a {@link ImmutableDictionary}[] based on the input CDTs.
     * This method uses the current default session for getting the locale to perform localization logic with {@link PortableDatatype#getLocalizedName(Locale)}.
     *
     * @param cdts to serialize
     * @return {@link Value} containing a {@link ImmutableDictionary}[]
     */
    public static Value<ImmutableDictionary[]> serializeDatatypesToValue(final Stream<PortableDatatype> cdts) {
        // The locale is read once per call, so every datatype in the stream is localized the same
        // way.
        final Locale defaultLocale = DefaultSession.getDefaultSession()
                .getLocale();
        // This is the terminal operation, so the passed stream is consumed and cannot be reused.
        final ImmutableDictionary[] immutableDictionaries = cdts.map(t -> typeToImmutableDictionary(defaultLocale, t))
                .toArray(ImmutableDictionary[]::new);
        return Type.LIST_OF_MAP.valueOf(immutableDictionaries);
    }

    /**
     * Converts a {@link PortableDatatype} to an {@link ImmutableDictionary}.
     * Only converts and bundles the relevant fields of the CDT.
     *
     * @param locale    user's current locale for localizing {@link PortableDatatype#getLocalizedName(Locale)}
     * @param datatype to serialize
     * @return {@link ImmutableDictionary}
     */
    private static ImmutableDictionary typeToImmutableDictionary(final Locale locale, final PortableDatatype datatype) {
        final Map<String, Value> contents = new HashMap<>();
        contents.put(LOCAL_PART_KEY, Type.STRING.valueOf(datatype.getLocalizedName(locale)));
        contents.put(DESCRIPTION_KEY, Type.STRING.valueOf(datatype.getDescription()));
        // Long ids are narrowed to int. Values beyond the int range wrap, for example 2147483648
        // becomes -2147483648. The same narrowing applies to foundation, typeof and id.
        contents.put(BASE_KEY, Type.INTEGER.valueOf((int) datatype.getBase()
                .longValue()));
        contents.put(FOUNDATION_KEY, Type.INTEGER.valueOf((int) datatype.getFoundation()
                .longValue()));
        contents.put(TYPEOF_KEY, Type.INTEGER.valueOf((int) datatype.getTypeof()
                .longValue()));
        // A null list is kept as null rather than unboxed, so it can be read back as a null Long.
        contents.put(LIST_KEY, Type.INTEGER.valueOf(nullableLongToIntegerValue(datatype.getList())));
        contents.put(FLAGS_KEY, Type.INTEGER.valueOf(datatype.getFlags()));
        // Property arrays are nested as list-of-map values. Deserialization casts them back to
        // ImmutableDictionary[].
        contents.put(INSTANCE_PROPERTIES_KEY, instancePropertiesToMap(datatype.getInstanceProperties()));
        contents.put(TYPE_PROPERTIES_KEY, typePropertiesToMap(datatype.getTypeProperties()));
        contents.put(NAMESPACE_KEY, Type.STRING.valueOf(datatype.getNamespace()));
        contents.put(ID_KEY, Type.INTEGER.valueOf((int) datatype.getId()
                .longValue()));
        contents.put(MASK_KEY, Type.STRING.valueOf(datatype.getMask()));
        contents.put(NAME_KEY, Type.STRING.valueOf(datatype.getName()));
        contents.put(NAME_WITHIN_NAMESPACE_KEY, Type.STRING.valueOf(datatype.getNameWithinNamespace()));
        contents.put(IS_LATEST_VERSION_MODE_ON_FOR_RULES_KEY,
                datatype.isLatestVersionModeOnForRules() ? Value.TRUE : Value.FALSE);

        return ImmutableDictionary.of(contents);
    }

    /**
     * Converts a {@link PropertyDescriptor}[] to a serialized {@link ImmutableDictionary}[].
     *
     * @param descriptors to convert and serialize
     * @return {@link Value} of {@link ImmutableDictionary}[]
     */
    private static Value<ImmutableDictionary[]> instancePropertiesToMap(final PropertyDescriptor[] descriptors) {
        // The descriptor array must not be null. An empty array gives an empty list.
        final ImmutableDictionary[] maps = Arrays.stream(descriptors)
                .map(descriptor -> {
                    final Map<String, Value> objectMap = new HashMap<>();
                    objectMap.put(NAME_KEY, Type.STRING.valueOf(descriptor.getName()));
                    // The type is stored as an int id. Deserialization casts it straight to int,
                    // so it must stay an Integer value.
                    objectMap.put(TYPE_KEY,
                            Type.INTEGER.valueOf((int) descriptor.getType()
                                    .getTypeId()
                                    .longValue()));

                    return ImmutableDictionary.of(objectMap);
                })
                .toArray(ImmutableDictionary[]::new);

        return Type.LIST_OF_MAP.valueOf(maps);
    }

    /**
     * Converts a {@link PropertyDescriptorValue}[] to a serialized {@link ImmutableDictionary}[].
     *
     * @param descriptors to convert and serialize
     * @return {@link Value} of {@link ImmutableDictionary}[]
     */
    private static Value<ImmutableDictionary[]> typePropertiesToMap(final PropertyDescriptorValue[] descriptors) {
        final ImmutableDictionary[] mapValues = Arrays.stream(descriptors)
                .map(descriptor -> {
                    final Map<String, Value> objectMap = new HashMap<>();
                    objectMap.put(NAME_KEY, Type.STRING.valueOf(descriptor.getName()));
                    // The value is stored as-is with no conversion, and deserialization reads it
                    // back unchanged.
                    objectMap.put(VALUE_KEY, descriptor.getValue());

                    return ImmutableDictionary.of(objectMap);
                })
                .toArray(ImmutableDictionary[]::new);

        return Type.LIST_OF_MAP.valueOf(mapValues);
    }

    /**
     * Reinflate a list of {@link PortableDatatype}s from a serialized instance.
     *
     * @param serializedCdts serialized CDTs
     * @return the inflated CDTs
     */
    public static Stream<PortableDatatype> deserializeDatatypes(final String serializedCdts) {
        // Parses the JSON into dictionaries, then wraps them so the Value-based path can do the
        // work.
        final ImmutableDictionary[] dictionaries = Type.LIST_OF_MAP.fromJson(serializedCdts);
        final Value<ImmutableDictionary[]> value = Type.LIST_OF_MAP.valueOf(dictionaries);
        return deserializeDatatypesFromValue(value);
    }

    /**
     * Reinflates a stream of {@link PortableDatatype}s from a serialized instance. Assumes the provided {@link ImmutableDictionary}[] value is well-formed,
     * and does not perform extensive validation.
     *
     * @param serializedCdts serialized CDTs
     * @return the inflated CDTs
     */
    @SuppressWarnings("unchecked")
    public static Stream<PortableDatatype> deserializeDatatypesFromValue(final Value serializedCdts) {
        final Object value = serializedCdts.getValue();

        // Rejects anything but a list of maps before casting.
        if (!(value instanceof ImmutableDictionary[])) {
            throw new IllegalArgumentException("Serialized CDTs must be a List of Map");
        }

        final ImmutableDictionary[] immutableDictionaries = (ImmutableDictionary[]) value;

        // The mapping is lazy. A malformed entry only fails when the returned stream is consumed,
        // not when this method returns.
        return Arrays.stream(immutableDictionaries)
                .map(item -> {
                    // Foundation and id are read up front because both are used again to build the
                    // null and default thunks.
                    final long foundationId = item.get(FOUNDATION_KEY)
                            .longValue();
                    final long id = item.get(ID_KEY)
                            .longValue();

                    final PortableDatatypeImpl portableDatatype = new PortableDatatypeImpl();
                    // String fields tolerate an absent entry through getStringValue. The numeric
                    // and boolean reads below dereference the entry directly.
                    portableDatatype.setLocalizedName(getStringValue(item.get(LOCAL_PART_KEY)));
                    portableDatatype.setDescription(getStringValue(item.get(DESCRIPTION_KEY)));
                    portableDatatype.setBase(item.get(BASE_KEY)
                            .longValue());
                    portableDatatype.setFoundation(foundationId);
                    portableDatatype.setTypeof(item.get(TYPEOF_KEY)
                            .longValue());
                    // List is the only numeric field that may come back null.
                    portableDatatype.setList(integerValueToNullableLong(item.get(LIST_KEY)));
                    portableDatatype.setFlags(item.get(FLAGS_KEY)
                            .intValue());
                    portableDatatype.setNamespace(getStringValue(item.get(NAMESPACE_KEY)));
                    portableDatatype.setId(id);
                    portableDatatype.setName(getStringValue(item.get(NAME_KEY)));
                    portableDatatype.setNameWithinNamespace(getStringValue(item.get(NAME_WITHIN_NAMESPACE_KEY)));
                    portableDatatype.setLatestVersionModeOnForRules(item.get(IS_LATEST_VERSION_MODE_ON_FOR_RULES_KEY)
                            .booleanValue());
                    portableDatatype.setMask(getStringValue(item.get(MASK_KEY)));

                    // Null and default values come from the foundation type. They are wrapped with
                    // this datatype's own id, so the datatype carries its id with its foundation's
                    // values.
                    Object nullValue = Type.getType(Long.valueOf(foundationId))
                            .getNull()
                            .getValue();
                    Object defaultValue = Type.getType(Long.valueOf(foundationId))
                            .getDefault()
                            .getValue();
                    portableDatatype.setDefault(new DefaultThunk.MinimalTypedValue(id, defaultValue));
                    portableDatatype.setNull(new DefaultThunk.MinimalTypedValue(id, nullValue));

                    final PropertyDescriptorValue[] typeProperties = Arrays.stream((ImmutableDictionary[]) item.get(TYPE_PROPERTIES_KEY)
                            .getValue())
                            .map(typeProperty -> new PropertyDescriptorValue((String) typeProperty.get(NAME_KEY)
                                    .getValue(),
                                    typeProperty.get(VALUE_KEY)))
                            .toArray(PropertyDescriptorValue[]::new);
                    portableDatatype.setTypeProperties(typeProperties);

                    // The PropertyDescriptor constructor takes the type id before the name, the
                    // reverse of the serialized key order.
                    final PropertyDescriptor[] instanceProperties = Arrays.stream((ImmutableDictionary[]) item.get(INSTANCE_PROPERTIES_KEY)
                            .getValue())
                            .map(instanceProperty -> new PropertyDescriptor((int) instanceProperty.get(TYPE_KEY)
                                    .getValue(),
                                    (String) instanceProperty.get(NAME_KEY)
                                            .getValue()))
                            .toArray(PropertyDescriptor[]::new);
                    portableDatatype.setInstanceProperties(instanceProperties);

                    return portableDatatype;
                });
    }

    /**
     * Converts a {@link Value} to a nullable {@link Long}
     *
     * @param value with type {@link Type#LONG} or {@link Type#INTEGER}
     * @return a nullable {@link Long}
     */
    private static Long integerValueToNullableLong(final Value value) {
        // Mirrors nullableLongToIntegerValue, so a null list survives a round trip.
        if (value == null) {
            return null;
        }

        return value.longValue();
    }

    /**
     * Converts a {@link Long} type to a nullable {@link Integer} type
     *
     * @param value with type {@link Type#INTEGER}
     * @return a nullable {@link Integer}
     */
    private static Integer nullableLongToIntegerValue(final Long value) {
        // Narrows to int. Values outside the int range wrap, as with the other ids.
        return (value == null)
                ? null
                : Integer.valueOf((int) value.longValue());
    }

    /**
     * Helper method to resolve null values of keys that should reasonably be of Type.STRING
     *
     * @param value string input
     * @return empty string or value
     */
    private static String getStringValue(final Value value) {
        // A null entry becomes "". A non-String value throws ClassCastException.
        return value == null
                ? ""
                : (String) value.getValue();
    }
}
