/*
 * Supplies typed values and datatype lookups for a minimal environment. Construction reads a
 * serialized list of datatypes from a classpath resource and indexes it twice, by numeric id and
 * by qualified name; every datatype lookup afterwards reads only these two maps, which are filled
 * once and never changed. Typed values are plain holders of a type id and a value, and Type turns
 * them into Values. Local objects, activity-class storage, typed variables and internal or
 * deactivated datatypes throw UnsupportedOperationException.
 */
package com.torneno.environments.minimal;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableLocalObject;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageArray;
import com.torneno.core.type.PortableDatatype;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinimalThunk implements Thunk {
    private static final Logger LOG = LoggerFactory.getLogger(MinimalThunk.class);
    public static final String DATATYPES_RESOURCE = "/datatypes.ser";
    private final Map<Long, PortableDatatype> datatypesById = new HashMap<Long, PortableDatatype>();
    private final Map<QName, PortableDatatype> datatypesByQName = new HashMap<QName, PortableDatatype>();

    public MinimalThunk() {
        loadDatatypes();
    }

    private void loadDatatypes() {
        // Try-with-resources closes the stream whether or not reading succeeds.
        try (ObjectInputStream ois = new ObjectInputStream(getClass().getResourceAsStream(DATATYPES_RESOURCE))) {
            // The resource must hold one serialized List; other content fails with
            // ClassCastException, which the catches below do not wrap.
            List<PortableDatatype> datatypes = (List<PortableDatatype>) ois.readObject();
            // When two datatypes share an id or a qualified name, the later one in the list
            // replaces the earlier in that map.
            for (PortableDatatype datatype : datatypes) {
                datatypesById.put(datatype.getId(), datatype);
                datatypesByQName.put(datatype.getQualifiedName(), datatype);
            }
        } catch (InvalidClassException e) {
            LOG.error("Invalid datatypes.ser - regenerate using com.torneno.core.DatatypeSerializer in the test module.", e);
            throw new IllegalStateException("Exception loading datatypes");
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Exception loading datatypes", e);
        }
    }

    @Override
    public PortableTypedValue newTypedValue() {
        // An empty typed value carries the NULL type's id and a null value.
        return new MinimalTypedValue(Type.NULL.getTypeId(), null);
    }

    @Override
    public PortableTypedValue newTypedValue(Long instanceTypeId) {
        return new MinimalTypedValue(instanceTypeId, null);
    }

    @Override
    public PortableTypedValue newTypedValue(Long instanceTypeId, Object value) {
        return new MinimalTypedValue(instanceTypeId, value);
    }

    @Override
    public PortableTypedValue newTypedValue(PortableTypedValue portableTypedValue) {
        // Shallow copy: the new holder shares the same value object as the source.
        return new MinimalTypedValue(portableTypedValue.getInstanceType(), portableTypedValue.getValue());
    }

    @Override
    public Value fromTypedValue(PortableTypedValue typedValue) {
        // A null input and a null type id both map to the NULL type's null value; otherwise the
        // Type registered for the id does the conversion.
        if (typedValue == null)
            return Type.NULL.valueOf(null);
        Long typeId = typedValue.getInstanceType();
        if (typeId == null)
            return Type.NULL.valueOf(null);
        Type type = Type.getType(typeId);
        return type.fromTypedValue(typedValue);
    }

    @Override
    public PortableTypedValue newTypedVariable(PortableTypedValue portableTypedValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableTypedValue[] newTypedValueArray(int size) {
        return new PortableTypedValue[size];
    }

    @Override
    public PortableDatatype getDatatype(Long typeId) {
        return datatypesById.get(typeId);
    }

    /**
     * Builds a new array on each call; HashMap key order is unspecified, so the sort alone fixes
     * the order.
     */
    @Override
    public Long[] getValidDatatypeIds() {
        // Ascending, like the ids of the serialized datatype list.
        return datatypesById.keySet().stream().sorted().toArray(Long[]::new);
    }

    @Override
    public PortableDatatype getDatatype(QName qName) {
        // A wildcard namespace is looked up in one fixed types namespace, keeping only the local
        // part.
        if ("!WILDCARD!".equals(qName.getNamespaceURI())) {
            return datatypesByQName.get(new QName("http://www.appian.com/ae/types/2009", qName.getLocalPart()));
        } else {
            PortableDatatype portableDatatype = datatypesByQName.get(qName);
            if (portableDatatype != null)
                return portableDatatype;
            // On a name miss the namespace is read as a datatype id, so a namespace of "42" looks
            // up id 42; a non-numeric namespace gives null, as does an unknown id.
            try {
                return getDatatype(Long.parseLong(qName.getNamespaceURI()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    @Override
    public PortableDatatype getInternalDatatype(Long typeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableDatatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Storage getStorageActivityClassParameter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageArray getStorageActivityClassParameterArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Storage getStorageActivityClassPseudoArrayParameter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableLocalObject newLocalObject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableLocalObject newNullLocalObject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableLocalObject newLocalObject(Integer type, String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableLocalObject newLocalObject(Integer type, Long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Variant convertLocalObjectToVariant(PortableLocalObject portableLocalObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an array of nulls for the caller to fill.
     */
    @Override
    public PortableLocalObject[] newLocalObjectArray(int size) {
        return new PortableLocalObject[size];
    }

    @Override
    public PortableLocalObject[][] newLocalObjectArrayArray(int size) {
        // Only the outer array is created; every inner array stays null.
        return new PortableLocalObject[size][];
    }

    /**
     * Immutable holder pairing a type id with a raw value; either may be null.
     */
    public static class MinimalTypedValue implements PortableTypedValue, Serializable {
        private static final long serialVersionUID = 1L;
        private final Long instanceType;
        private final Object value;

        public MinimalTypedValue(Long instanceType, Object value) {
            this.instanceType = instanceType;
            this.value = value;
        }

        @Override
        public Long getInstanceType() {
            return instanceType;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    /**
     * Immutable holder of a type, a numeric id and a string id.
     */
    public static class MinimalLocalObject implements PortableLocalObject, Serializable {
        private static final long serialVersionUID = 1L;
        private final Integer type;
        private final Long id;
        private final String stringId;

        public MinimalLocalObject(Integer type, Long id, String stringId) {
            this.type = type;
            this.id = id;
            this.stringId = stringId;
        }

        @Override
        public Integer getType() {
            return this.type;
        }

        @Override
        public Long getId() {
            return this.id;
        }

        @Override
        public String getStringId() {
            return this.stringId;
        }
    }

    @Override
    public Map newImmutableMap(Map sourceMap) {
        // Returns a read-only view, not a copy, so later changes to sourceMap show through; null
        // gives a new empty read-only map.
        return sourceMap != null ? Collections.unmodifiableMap(sourceMap) : Collections.unmodifiableMap(new HashMap<>());
    }

    @Override
    public List newImmutableList(Object[] elements) {
        // Arrays.asList is backed by the given array, so later writes into elements are visible in
        // the list.
        return elements != null ? Collections.unmodifiableList(Arrays.asList(elements)) : Collections.unmodifiableList(new ArrayList<>());
    }

    @Override
    public List newImmutableList(List list) {
        return list != null ? Collections.unmodifiableList(list) : Collections.unmodifiableList(new ArrayList<>());
    }
}
