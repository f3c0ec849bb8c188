/*
 * Models the runtime data types of an expression engine and converts raw Java values into the
 * storage form each type expects. Types are resolved by numeric id or qualified name. System types
 * come from the static constants and a map that never evicts entries, and other types go into a
 * configurable cache, both filled by getType through TypeMetadata, which asks the extended type
 * service for the Datatype and works out the Java storage class. Per-type information taken from
 * the Datatype (base chain, instance properties, UI kind, default and null values) is computed
 * lazily into transient fields and discarded again by resetTransientFields. Static helpers
 * null-check values, pick null sentinels per foundation type, and condense a mix of value types
 * into one common type.
 */
package com.torneno.core.expr.portable;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheManager;
import com.torneno.common.AList;
import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.BigRational;
import com.torneno.core.data.Complex;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.CoreData;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ExternalKey;
import com.torneno.core.data.ExternalKeyUnbound;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Range;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.op.TypeCast;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.core.type.TypeException;
import com.torneno.core.type.UserId;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.TypeDataType;
import com.torneno.type.cdt.Component;
import com.torneno.type.config.plugin.SystemDatatypeProvider;
import com.torneno.type.refs.XmlTypeRefAdapter;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * The runtime representation of an Appian data type.
 * 
 * <p>Constants such as INTEGER represent the system types; other types are obtained through
 * the getType methods.
 * 
 * <p>
 * Type delegates most methods to the Datatype instance returned by getDatatype. There are also
 * methods {@link #isBulk} and {@link #nonBulk} which handle negative (bulk) type identities.
 */
@TypeDataType
@XmlJavaTypeAdapter(value = XmlTypeRefAdapter.class)
@XmlType(name = "Type", namespace="http://www.appian.com/ae/types/2009")
@XmlAccessorType(XmlAccessType.NONE) 
final public class Type<T> implements Constants, Serializable, DeepCloneable, CoreData {
    private static final Logger LOG = Logger.getLogger(Type.class);

    static final long serialVersionUID = 1L;

    /**
     * Returned by getInstancePropertyIndex when the name is null or matches no property.
     */
    public static final int NOT_FOUND_INDEX=-1;
    /**
     * Marker namespace that getQualifiedName puts on a name given without a "{namespace}" prefix.
     * TypeMetadata treats it like an empty namespace when reporting lookup failures, so the error
     * names only the local part.
     */
    public static final String WILDCARD_NS = "!WILDCARD!";
    
    /**
     * Numeric identity of the type; equals and hashCode compare only its int value, so two
     * instances with the same id are interchangeable. Null only for types built without an id,
     * such as LIST_OF_DIRECT.
     */
    private final Long typeId;
    /**
     * Type this one is exposed as externally; the main constructor substitutes the type itself
     * when none is given, so it is non-null for every type built through that constructor.
     */
    private final Type externalType;
    /**
     * Java class that values of this type are stored as. storageValueOf, validate and newArray all
     * depend on it, and it is assigned only in the constructor.
     */
    private Class storageClass;
    /**
     * Numeric ranking used for arithmetic promotion; define derives it from the storage class
     * unless one is passed explicitly.
     */
    private final NumericClass numericClass;

    // Information derived from the datatype, cached lazily on the type and
    // cleared again by resetTransientFields().
    
    private transient Datatype datatype;
    private transient Type[] baseChain;
    private transient PropertyDescriptor[] instanceProperties;
    private transient Value defaultValue;
    private transient Value nullValue;
    /**
     * True once getDefault or getNull has filled defaultValue and nullValue from the datatype.
     * setDatatype and resetTransientFields clear it so the next call derives both again.
     */
    private transient boolean defaultAndNullValueSet;
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="SE_TRANSIENT_FIELD_NOT_RESTORED", 
            justification="On deserialization, we want default (null), so it's set lazily")
    private transient UI ui;


    /**
     * Numeric categories ranked by order, from NON at -1 up to COMPLEX at 6. widen and narrow
     * compare only these orders, so combining two operands picks the richer or the poorer
     * category.
     */
    public enum NumericClass implements Serializable, Cloneable {
        NON(-1,Type.INTEGER), INTEGER(0,Type.INTEGER), LONG(1,Type.INTEGER), FIXED(2,Type.FIXED), FLOAT(3,Type.DOUBLE), DOUBLE(4,Type.DOUBLE), FRACTION(5, Type.FRACTION), COMPLEX(6, Type.COMPLEX);
        private int order;
        private Type castType;
        NumericClass(final int order, final Type castType){
            this.order = order;
            this.castType = castType;
        }
        private int getOrder() {
            return order;
        }
        /**
         * Returns the argument only when its order is strictly higher. For example
         * INTEGER.widen(DOUBLE) gives DOUBLE because 4 > 0, and NON widened with anything gives
         * the other class because NON ranks -1.
         */
        public NumericClass widen(final NumericClass nc) {
            return (nc.getOrder() > getOrder()) ? nc : this;
        }
        /**
         * Mirror of widen: keeps this constant when the argument ranks higher, so
         * INTEGER.narrow(DOUBLE) gives INTEGER, and on equal order the argument is returned.
         */
        public NumericClass narrow(final NumericClass nc) {
            return (nc.getOrder() > getOrder()) ? this : nc;
        }
        public Type getCastType(){
            return castType;
        }
    }
    
    /**
     * Name and type pair for one field of a record type; instanceProperties builds one per
     * NamedTypedValue of the datatype, in datatype order, and storageValueOf and blankOf read
     * fields by that same index.
     */
    public static class PropertyDescriptor implements DeepCloneable, Serializable {
        
        static final long serialVersionUID = 1L;
        private Type type;
        private String name;
        
        public PropertyDescriptor(final Type type, final String name) {
            this.type = type;
            this.name = name;
        }
    
        public Type getType() {return type;}
        public String getName() {return name; }
    
        @Override
            public PropertyDescriptor clone() {
            try {
                return (PropertyDescriptor) super.clone();
            } catch (final CloneNotSupportedException e) {
                return null;
            }
        }
    
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("type", type)
                    .add("name", name)
                    .toString();
        }
    }
    
    /**
     * UI kind computed by getUi0: UI for a component type or a subtype of one, LIST_OF_UI for a
     * list of such, NON_UI otherwise.
     */
    public enum UI {
        UI,
        LIST_OF_UI,
        NON_UI
    }
    
    /**
     * Load Once cache
     */
    private static final Map<Long, Type> SYSTEM_TYPES_CACHE = new ConcurrentHashMap<Long, Type>() {

        // Removal and clearing are refused so system types are never evicted; clearTypeCaches and
        // removeTypeFromCache reset their transient fields instead.
        @Override
        public Type remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }
    };
    
    /**
     * Holder class so that the cache factory is reached, and the non-system cache created, only
     * when getNonSystemTypeCache is first called; the JVM initializes a nested class on first use.
     * The cache is configured under the key types.core.nonSystemTypes.
     */
    private static class TypeCacheHolder {
        private static final CacheFactory CACHE_FACTORY = CacheManager.getInstance().getCacheFactory();
        private static final String NON_SYSTEM_TYPE_CACHE_CONFIG_KEY = "types.core.nonSystemTypes";
        private static final Cache NON_SYSTEM_TYPE_CACHE = CACHE_FACTORY.createCache(NON_SYSTEM_TYPE_CACHE_CONFIG_KEY);
    }

    /**
     * Returns the shared cache for types that are not system types; getType stores into it and
     * clearNonSystemTypesCache and removeTypeFromCache evict from it.
     */
    private static Map<Long, Type> getNonSystemTypeCache () {
        return TypeCacheHolder.NON_SYSTEM_TYPE_CACHE;
    }
    
    /**
     * Computes the UI kind once per datatype and caches it. Types from define start with NON_UI
     * already set, and resetTransientFields clears it so it is recomputed from the current
     * datatype.
     */
    public UI getUI() {
        if (ui == null) {
            ui = getUi0(getDatatype());
        }
        return ui;
    }
    
    /**
     * For a list type, the element type from typeOf is tested instead of the list itself.
     * Assignability to the Component datatype, looked up by its QName, uses the static type
     * service field ts directly rather than getTypeService. Example: a list whose element type
     * extends Component yields LIST_OF_UI.
     */
    private UI getUi0(Datatype datatype) {
        final Long componentDtId = getType(Component.QNAME).getTypeId();
        
        // for a list type, check its element type instead
        final boolean isListType = datatype.isListType();
        final Datatype scalarDt = isListType ? typeOf().getDatatype() : datatype;
        
        // a component or any of its subtypes is UI; a list of them is LIST_OF_UI
        if (DatatypeUtils.isAssignableFrom(scalarDt, componentDtId, ts)) {
            return isListType ? UI.LIST_OF_UI : UI.UI;
        }
        
        return UI.NON_UI;
    }
    
    /**
     * True only for UI itself; a list of components (LIST_OF_UI) returns false.
     */
    public boolean isUI() {
        return getUI() == UI.UI;
    }
    
    /**
     * Clear both the system and non system type caches.
     * Note: This presumes the install is locked down.
     */
    public static void clearTypeCaches() {
        // System types are reset in place, because their map refuses clear, while non-system types
        // are simply dropped and will be rebuilt by the next getType.
        resetSystemTypes();
        clearNonSystemTypesCache();
    }
    
    /**
     * To reset the system types without mem leaking, instead of removing from cache and
     * then reloading, we reset the transient fields. We don't need to remove the types from the
     * cache, since we're saying that this installation is "locked-down". In other words, system
     * types don't change, in an installed engine.
     */
    private static void resetSystemTypes() {
        // Each cached system type keeps its identity and storage class; only the lazily derived
        // datatype information is cleared, so the next access refetches it from the type service.
        for (Type type : SYSTEM_TYPES_CACHE.values()) {
            type.resetTransientFields();
        }
    }
    
    /**
     * Cleared entries are rebuilt on demand by getType, which creates new Type instances; they
     * still compare equal to the old ones because equality is by id.
     */
    public static void clearNonSystemTypesCache () {
        getNonSystemTypeCache().clear();
    }
    
    /**
     * Removes a particular type from the type cache. This allows for us to remove
     * types from the cache without clearing all of them.
     *
     * @param dt the datatype description that contains the type to remove
     */
    public static void removeTypeFromCache(Datatype dt) {
        // A datatype with flag 8 is looked up in the system map and reset in place, since that map
        // refuses removal; any other datatype is evicted from the non-system cache by id. A
        // system-map miss does nothing.
        if (dt.hasFlag(8)) {
            Type type = SYSTEM_TYPES_CACHE.get(dt.getId());
            if (type != null) {
                type.resetTransientFields();
            }
        } else {
            getNonSystemTypeCache().remove(dt.getId());
        }
    }
    
    /**
     * Java-only types keep everything because their datatypes exist only in memory and the type
     * service has nothing to refetch them from.
     */
    private void resetTransientFields() {
        // we want to reset all transient fields, but if the type is one of our java-only types
        // it should not change, so let's return instead of setting to null
        if (JAVA_ONLY_TYPE_IDS.contains(typeId)) {
            return;
        }
        // defaultValue and nullValue are left as they are. Clearing defaultAndNullValueSet makes
        // getDefault and getNull derive them again from a freshly fetched datatype.
        defaultAndNullValueSet = false;
        datatype = null;
        baseChain = null;
        instanceProperties = null;
        ui = null;
    }
    
    /**
     * The copy shares the id, storage class and numeric class, and fetches its datatype, base
     * chain, properties and UI kind again lazily on first use.
     */
    @Override
    public Type clone() {
        try {
            Type clone = (Type) super.clone();
            // Reset the transient fields on the copy.
            clone.datatype = null;
            clone.baseChain = null;
            clone.instanceProperties = null;
            clone.ui = null;

            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * Prefers the datatype name, then the description as "Type <id> (<description>)", then "Type
     * <id>". Any exception while fetching the datatype is swallowed so that logging and error
     * messages can always print a type.
     */
    @Override
    public String toString() {
        try {
            Datatype datatype = getDatatype();
            String typeName = datatype.getName();
            if (typeName != null && typeName.length() > 0) {
                return typeName;
            }
            String description = datatype.getDescription();
            if (description != null && description.length() > 0) {
                return "Type " + typeId + " (" + description + ")";
            }
        } catch (Exception e) {
           // Do nothing 
        } 
        return "Type " + typeId;
    }

    /**
     * Leaves id, numeric class and external type null and sets no storage class; such an instance
     * hashes to 0 and equals only other types with a null id.
     */
    public Type() {
        this.typeId = null;
        this.numericClass = null;
        this.externalType = null;
    }
    
    /**
     * Main constructor used by define and getType; a datatype passed here is kept as given, so the
     * type service is never asked for it.
     */
    protected Type(final Long typeId, final Class storageClass, final Datatype datatype, final NumericClass numericClass, final Type externalType, final UI ui) {
        this.typeId = typeId;
        this.storageClass = storageClass;
        this.numericClass = numericClass;
        this.datatype = datatype;

        // Defaulting to this means getExternalType never returns null for a type built here.
        this.externalType = (externalType == null) ? this : externalType;
        
        this.ui = ui;
    }
    
    /**
     * Used by getType for types resolved through the type service; the numeric class is NON and
     * the UI kind is left to be computed lazily.
     */
    protected Type(final Long typeId, final Class storageClass, Datatype datatype) {
        this(typeId, storageClass, datatype, NumericClass.NON, null, null);
    }

    protected Type(final Long typeId, final Class storageClass) {
        this(typeId, storageClass, null, NumericClass.NON, null, null);
    }

    public Long getTypeId() {
        return typeId;
    }

    public Type getExternalType() {
        return externalType;
    }
    
    public NumericClass getNumericClass() {
        return numericClass;
    }
    
    /**
     * Exposes the id narrowed to an Integer with intValue, or null when the type has no id.
     */
    @Override
    public Object asParameter() {
        return (typeId != null) ? Integer.valueOf(typeId.intValue()) : null;
    }

    /**
     * Wraps a value after converting it to this type's storage form with storageValueOf. The
     * generic RECORD type gets special handling because it carries no fields of its own.
     */
    public Value<T> valueOf(T value) {
        // A Record whose own type is a specific record type is redirected to that type's valueOf,
        // with an error logged; a Record typed as generic RECORD is wrapped as is, yielding no
        // fields. A Record with no type falls through to the generic path without logging.
        if (this == RECORD) {
            TypeException typeException =  new TypeException("Cannot construct a Value directly from Record; use the proper Type");
            if (value instanceof Record) {
                Record recordValue = (Record) value;
                Type recordValueType = recordValue.getType();
                if (recordValueType != null) {
                    if (recordValueType == RECORD) {
                        LOG.error("type!Record() or Type.RECORD.valueOf(...) has no actual record type, so this yields a value without any fields.");
                        return new Value<T>(this, storageValueOf(value));
                    }
                    LOG.error("Type.RECORD.valueOf(...) must be replaced by Type." + recordValueType + ".valueOf(...)", typeException);
                    return (Value<T>) recordValueType.valueOf(recordValue);
                } 
            }
            else if (value == null) {
                // null and non-record values only log the misuse and then continue to the generic
                // path below.
                LOG.error("Type.RECORD.valueOf(null) must be replaced by Type.PROPER_TYPE.valueOf(null)", typeException);
            } else {
                LOG.error("Type.RECORD.valueOf(notARecordValue) must be replaced by Type.PROPER_TYPE.valueOf(aRecordValue)", typeException);
            }
        }
        return new Value<T>(this, storageValueOf(value));
    }

    /**
     * Same conversion as valueOf but the result also carries the evaluation path; the RECORD
     * redirection of valueOf is not applied here.
     */
    public Value<T> valueOf(EvalPath evalPath, T value) {
        return new ValueWithEvalPath<T>(evalPath, this, storageValueOf(value));
    }

    /**
     * Converts an arbitrary Java value to this type's storage class by trying cases in order:
     * null, already the right class, BigRational and bean conversions, array decoding by
     * foundation and length, then scalar wrappers for LocaleString, date, timestamp, user id, type
     * and id reference. Anything left over raises IllegalArgumentException naming the expected and
     * received classes.
     */
    private T storageValueOf(T value) {
        // Shortcut: If our value is null, return null.
        if (value == null) {
            return null;
        }
        
        // Shortcut: If our value is already the correct class, return it directly.
        if (storageClass.isAssignableFrom(value.getClass())) {
            return value;
        }
        
        // Special cases for storage types that Types can't understand
        
        if (BIG_RATIONAL == this) {
            if (value instanceof BigRational) {
                // Already a BigRational, so we return it as it is.
                return value;
            }
            return (T) BigRational.valueOf(value.toString());
        }
        
        // Bean and list-of-bean values are converted through API.coreToJava; an
        // InvalidTypeException there is reported as the same IllegalArgumentException used for any
        // unsupported class.
        if (BEAN == this) {
            try {
                return (T) API.coreToJava(AppianTypeLong.BEAN, value);
            } catch (final InvalidTypeException e) {
                throw new IllegalArgumentException("Invalid class for Value of type " + toString() + ": expected " + storageClass.getName() + ", received " + value.getClass().getName());                
            }
        }
        
        
        if (LIST_OF_BEAN == this) {
            try {
                return (T) API.coreToJava(AppianTypeLong.LIST_OF_BEAN, value);
            } catch (final InvalidTypeException e) {
                throw new IllegalArgumentException("Invalid class for Value of type " + toString() + ": expected " + storageClass.getName() + ", received " + value.getClass().getName());                
            }
        }
        
        // If our stored value is an array, we need to detect the true type of what we have.
        try {
            // Arrays are decoded by the type's foundation, and for several foundations by the
            // array length, so the same Object[] shape means different things for different types.
            if (value.getClass().isArray()) {
                int length = Array.getLength(value);

                Type foundation = getFoundation();
                
                if (foundation == null) {
                    throw new IllegalArgumentException("Invalid class for Value of type with no foundation");
                }
                
                // A byte[] offered to a type whose foundation is STRING is decoded as UTF-8 text.
                // If the encoding is unsupported, conversion continues to the later cases.
                if (STRING.equals(foundation) && value instanceof byte[]) {
                    try {
                        String v = new String((byte[])value, "UTF-8");
                        return (T) v;
                    } catch (UnsupportedEncodingException e) {
                        /* No action */
                    }
                }
                
                // Builds a new array of the element type's storage class and converts each element
                // recursively through the element type, so nested lists and records are converted
                // at every level.
                if (LIST.equals(foundation)) {
                    Type componentType = typeOf();
                    Object target = componentType.newArray(length);
                    for (int i = 0; i < length; i++) {
                        Object item = Array.get(value, i);
                        item = componentType.storageValueOf(item);
                        Array.set(target, i, item);
                    }
                    return (T) target;
                }
                
                // Two-element arrays are pairs: [value, typeId] for variants and unions, [real,
                // imaginary] for complex, [numerator, denominator] for fractions, or range bounds.
                // Example: a complex type given {1.5, 2.0} yields new Complex(1.5, 2.0).
                if (length == 2) {
                    if (VARIANT.equals(foundation) || UNION.equals(foundation)) {
                        Object t = Array.get(value, 1);
                        // A missing type id, or the Integer.MIN_VALUE sentinel, produces a Variant
                        // holding the NULL type's null value; otherwise the first element is
                        // wrapped by the type whose id is the second element, and that id must be
                        // an Integer.
                        if (t == null || t.equals(Integer.MIN_VALUE)) {
                            return (T) new Variant(NULL.valueOf(null));
                        }
                        Type type = getType((Integer) t);
                        Object v = Array.get(value, 0);
                        return (T) new Variant(type.valueOf(v));
                    }
                    else if (COMPLEX.equals(foundation)) {
                        Double real = Array.getDouble(value, 0);
                        Double imaginary = Array.getDouble(value, 1);
                        return (T) new Complex(real, imaginary);
                    }
                    else if (FRACTION.equals(foundation)) {
                        Integer num = Array.getInt(value, 0);
                        Integer den = Array.getInt(value, 1);
                        return (T) new Fraction(num, den);
                    }
                    else if (RANGE.equals(foundation)) {
                        return (T) new Range(value);
                    }
                } else if (length == 3) {
                    // Three-element dictionary arrays are [keys, keyTypes, values]. Each value is
                    // converted through the element type from typeOf, and each key type must be an
                    // Integer; a null values entry gives a dictionary whose parts are all null.
                    if (DICTIONARY.equals(foundation)) {
                        Object[] keys = (Object[]) Array.get(value, 0);
                        Object keyTypesObject = Array.get(value, 1);
                        Object values = Array.get(value, 2);
                        // Java null is used for null Appian Dictionary. 
                        if (values != null) {
                            int count = Array.getLength(values);
                            Type typeOf = typeOf();
                            Object[] target = new Object[count];
                            Integer[] keyTypes = new Integer[count];
                            for (int i = 0; i < count; i++) {
                                Object keyTypeItem = Array.get(keyTypesObject, i);
                                keyTypes[i] = (Integer) keyTypeItem;
                                Object item = Array.get(values, i);
                                item = typeOf.valueOf(item).getValue();
                                Array.set(target, i, item);
                            }
                            values = target;
                            return (T) new Dictionary(keys, keyTypes, values);
                        }
                        // This is a null dictionary.
                        return (T) new Dictionary((Object[])null, (Integer[])null, null);                        
                    }

                    // Dates and timestamps with time zone are built from the three-element
                    // Object[] by their own constructors; ranges accept either two or three
                    // elements.
                    if (DATE_WITH_TZ.equals(foundation)) {
                        return (T)new DateWithTimezone((Object[]) value);
                    }
                    
                    if (TIMESTAMP_WITH_TZ.equals(foundation)) {
                        return (T)new TimestampWithTimezone((Object[]) value);
                    }
                    
                    if (RANGE.equals(foundation)) {
                        return (T) new Range(value);
                    }

                    if (EXTERNAL_KEY_UNBOUND.equals(foundation)) {
                        return (T) new ExternalKeyUnbound(value);
                    }
                } else if (length == 5 && EXTERNAL_KEY.equals(foundation)) {
                    return (T) new ExternalKey(value);
                }
                
                // The array must hold one entry per instance property, in property order; each
                // entry is converted through that property's type. Example: a record type with
                // fields (Integer, String) given {7, "a"} produces a Record with those two
                // converted fields.
                if (RECORD.equals(foundation)) {
                    PropertyDescriptor[] instanceProperties = instanceProperties();
                    int count = instanceProperties.length;
                    Object[] target = new Object[count];
                    for (int i = 0; i < count; i++) {
                        Object field = Array.get(value, i);
                        target[i] = (instanceProperties[i].getType().valueOf(field)).getValue();
                    }
                    return (T) new Record(this, target, instanceProperties);
                }
            }
        } catch (InvalidTypeException e) {
            /* No action */
        }

        // We handle some special cases for types that Type can't really resolve to.
        
        // A String value can be wrapped when the storage class is LocaleString.
        if (LocaleString.class == storageClass && value instanceof String) {
            return (T) new LocaleString((String)value);
        }

        
        // DateWithTimezone can be used when we have a type integer, or when using the
        // DateWithTimezone ArrayList constructor.
        if (DateWithTimezone.class == storageClass) {
            // An ArrayList is passed to the list constructor, and any Number is truncated with
            // intValue, so 3.9 becomes the date value 3.
            if (value instanceof ArrayList) {
                return (T) new DateWithTimezone((ArrayList)value);
            }
            if (value instanceof Number) {
                return (T) new DateWithTimezone(((Number)value).intValue());
            }
        }
        
        // Timestamps with time zone take any Number as a double, keeping fractions unlike the date
        // case.
        if (TimestampWithTimezone.class == storageClass) {
            if (value instanceof ArrayList) {
                return (T) new TimestampWithTimezone((ArrayList)value);
            }
            if (value instanceof Number) {
                return (T) new TimestampWithTimezone(((Number)value).doubleValue());
            }
        }

        // Otherwise ...
        
        String typeName = null;
        try {
            typeName = toString();
        } catch (Exception e) {
            typeName = "Type " + typeId; // toString() relies on the type service to get the type name
        }
        
        // A user id accepts a String unchanged, and a Number is treated as an int id resolved to a
        // user name by UserId.getUserName.
        if (USERID.equals(this)) {
            if (value instanceof String) {
                return value;
            }
            
            if(value instanceof Number) {
                return (T) UserId.getUserName(((Number) value).intValue());
            }
        }
        
        // A type value may be given as a qualified-name String, resolved with getType(String), or
        // as a numeric id.
        if (TYPE.equals(this)) {
            if (value instanceof String) {
                return (T) getType((String) value);
            }
            
            if(value instanceof Number) {
                return (T) getType((Number) value);
            }
        } 
        
        // An id reference accepts only a String, which is wrapped in an Id.
        if (ID_REFERENCE.equals(this) && value instanceof String) {
            return (T) new Id((String) value);
        }
        // The type name for this message is taken from toString, which falls back to "Type <id>"
        // when the datatype cannot be read.
        throw new IllegalArgumentException("Invalid class for Value of type " + typeName + ": expected " + storageClass.getName() + ", received " + value.getClass().getName());
    }
    
    /**
     * Get the instance properties for a Type. <b>The caller must not modify any items in the returned
     * List, since the items in the array are represented in the shared cache.</b>
     * 
     * @return an instance of an array containing the instance properties of this type
     */
    public PropertyDescriptor[] getInstanceProperties() {
        // Returns a copy of the array so callers cannot reorder the cached array; the descriptors
        // themselves are the shared instances.
        return instanceProperties().clone();
    }

    /**
     * Builds one PropertyDescriptor per instance property of the datatype, resolving each
     * property's type by id; a datatype without properties gives an empty array. If the datatype
     * lookup throws InvalidTypeException the result is null.
     */
    private PropertyDescriptor[] instanceProperties() {
        if (this.instanceProperties != null) {
            return this.instanceProperties;
        }
        PropertyDescriptor[] localInstanceProperties = null;
        try {
            NamedTypedValue[] ntv = getDatatype().getInstanceProperties();
            if (ntv == null) {
                localInstanceProperties = new PropertyDescriptor[0];
            } else {
                int length = ntv.length;
                PropertyDescriptor[] instanceProperties = new PropertyDescriptor[length];
                for (int i = 0; i < length; i++) {
                    instanceProperties[i] = new PropertyDescriptor(getType(ntv[i].getInstanceType()), ntv[i]
                            .getName());
                }
                localInstanceProperties =  instanceProperties;
            }
        } catch (final InvalidTypeException e) {
            // Return a null array value.   
        }
        // Caches only when the datatype field is set; getDatatype leaves it unset for datatypes
        // with flag 16 or 64, so those types rebuild their properties on every call.
        if (datatype != null) this.instanceProperties = localInstanceProperties;
        return localInstanceProperties;
    }

    /**
     * Given a property name, return the index of the corresponding property
     * 
     * @param property the property name
     * @return the index of the corresponding property or NOT_FOUND_INDEX if the property cannot be found
     */
    public int getInstancePropertyIndex(String property) {
        // Linear search by exact, case-sensitive name; if two properties share a name, the first
        // index wins.
        if (property == null) {
            return NOT_FOUND_INDEX;
        }
        
        PropertyDescriptor[] instanceProperties = instanceProperties();
        int length = instanceProperties.length;
        for (int i = 0; i < length; i++) {
            if (property.equals(instanceProperties[i].getName())) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }
    
    /**
     * Returns the raw storage value from TypeCast.cast without wrapping, unlike cast which goes
     * through Data.cast and valueOf.
     */
    public T castStorage(Value value, Session session) throws InvalidTypeException {
        return TypeCast.cast(this, value.getType(), value.getValue(), session);
    }
    
    /**
     * The cast result is passed back through valueOf, so it is also converted to this type's
     * storage class.
     */
    public Value<T> cast(Value value, Session session) throws InvalidTypeException {
        return valueOf((T) Data.cast(this, value.getType(), value.getValue(), session));
    }
    
    /**
     * Any exception, including runtime ones, becomes absent; a cast that legitimately yields null
     * also becomes absent, so callers cannot tell the two apart.
     */
    @Nonnull
    public Optional<T> tryCastStorage(final Value value, final Session session) {
        try {
            return Optional.fromNullable(castStorage(value, session));
        } catch (Exception e) {}
        return Optional.absent();
    }

    /**
     * Class used by storageValueOf, validate and newArray; for a list type found through getType
     * it is the array class of the element type's foundation storage.
     */
    public Class getStorageClass() {
        return storageClass;
    }

    /**
     * Registers a system type with no separate external type; the numeric class is inferred from
     * the storage class.
     */
    private static Type define(final Long typeId, final Class storageClass){
        return define(typeId, storageClass, (Type) null);
    }
    
    /**
     * Infers the numeric class from the storage class, treating an array of a numeric class like
     * its scalar: Integer and Integer[] give INTEGER, Double and Double[] give DOUBLE, and the
     * same for Fraction and Complex. Every other class, including String and byte[], gives NON.
     */
    private static Type define(final Long typeId, final Class storageClass, final Type externalType){
        NumericClass numericClass = null;
        if (Integer.class.equals(storageClass)) {
            numericClass = NumericClass.INTEGER;
        } else if (Double.class.equals(storageClass)) {
            numericClass = NumericClass.DOUBLE;
        } else if (Fraction.class.equals(storageClass)) {
            numericClass = NumericClass.FRACTION;
        } else if (Complex.class.equals(storageClass)) {
            numericClass = NumericClass.COMPLEX;
        } else if (Integer[].class.equals(storageClass)) {
            numericClass = NumericClass.INTEGER;
        } else if (Double[].class.equals(storageClass)) {
            numericClass = NumericClass.DOUBLE;
        } else if (Fraction[].class.equals(storageClass)) {
            numericClass = NumericClass.FRACTION;
        } else if (Complex[].class.equals(storageClass)) {
            numericClass = NumericClass.COMPLEX;
        } else {
            numericClass = NumericClass.NON;
        }
        return define(typeId, storageClass, numericClass, null, externalType);
    }

    /**
     * Overload taking an explicit numeric class; this is how STRING and CHARSTRING get DOUBLE and
     * DATE_WITH_TZ gets INTEGER despite non-numeric storage classes.
     */
    private static Type define(final Long typeId, final Class storageClass, final NumericClass numericClass){
        return define(typeId, storageClass, numericClass, null, null);
    }

    private static Type define(final Long typeId, final Class storageClass, final NumericClass numericClass, final Datatype datatype){
        return define(typeId, storageClass, numericClass, datatype, null);
    }
    
    /**
     * A non-null id must be new to the system map, otherwise IllegalArgumentException, so each
     * constant in this class has a distinct id. Every type made here starts as NON_UI.
     */
    private static Type define(final Long typeId, final Class storageClass, final NumericClass numericClass, final Datatype datatype, final Type externalType){
    	if (typeId != null) {
            Type existingType = SYSTEM_TYPES_CACHE.get(typeId);
            if (existingType != null) {
                throw new IllegalArgumentException("Cannot define type " + typeId + ", as it's already defined as type " + existingType);
            }
            final Type r = new Type(typeId, storageClass, datatype, numericClass, externalType, UI.NON_UI);
            SYSTEM_TYPES_CACHE.put(typeId, r);
            return r;
    	}
    	// Without an id the type is not registered and the externalType argument is ignored, so
    	// the type is its own external type.
    	return new Type(null, storageClass, datatype, numericClass, null, UI.NON_UI);
    }

    /**
     * Resolves by id without prepared metadata; TypeMetadata is then built from the type service
     * only on a cache miss.
     */
    public static <T> Type<T> getType(final Long typeId) throws InvalidTypeException {
        return getType(typeId, null);
    }
    
    /**
     * Looks in the system map, then the non-system cache, and only then builds a Type from
     * metadata. A null id returns null rather than throwing.
     */
    public static <T> Type<T> getType(final Long typeId, TypeMetadata typeMetadata) throws InvalidTypeException {
        if (typeId == null) {
            return null;
        }
        // Check if we're a system type. If so, that's our cache and we've got it.
        Type type = SYSTEM_TYPES_CACHE.get(typeId);
        if (type != null) {
            return type;
        }
        // Check to see if we're already cached. If so, don't recreate it.
        type = getNonSystemTypeCache().get(typeId);
        if (type != null) {
            return type;
        }
        
        // Metadata may be supplied by the qualified-name path, which has already fetched the
        // datatype, to avoid a second fetch.
        if (typeMetadata == null) typeMetadata = new TypeMetadata(typeId);

        final Datatype dt = typeMetadata.getDatatype();
        // The datatype obtained here is stored on the new type through the constructor, so it will
        // not be refetched on first use.
        type = new Type(typeId, typeMetadata.getStorageClass(), dt);

        // A deactivated/template type or Media Value datatype is not cached.
        if (dt.hasFlag(16) || dt.hasFlag(64)) {
            return type;
        }
        // System types go to the system cache, all others to the non system cache.
        if (dt.isSystemType()) {
          SYSTEM_TYPES_CACHE.put(typeId, type);
        }
        else {
          getNonSystemTypeCache().put(typeId, type);
        }
        return type;
    }

    /**
     * Widens any Number with longValue, so an Integer 5 and a Long 5 resolve to the same type. A
     * null argument is not accepted.
     */
    public static <T> Type<T> getType(final Number typeId) throws InvalidTypeException {
        return getType(typeId.longValue());
    }
    
    /**
     * Parses "{ns}local" into namespace and local part. A leading brace with no closing brace
     * gives a QName whose local part is the whole string, and a name without a leading brace is
     * placed in WILDCARD_NS. Example: "{ns}Foo" gives ("ns", "Foo"); "Foo" gives (WILDCARD_NS,
     * "Foo"); "{}" is too short and gives (WILDCARD_NS, "{}").
     */
    public static QName getQualifiedName(String qualifiedTypeName) {
        if (qualifiedTypeName == null) {
            return null;
        }
        if ((qualifiedTypeName.length() > 2) && (qualifiedTypeName.charAt(0) == '{')) {
            int index = qualifiedTypeName.indexOf('}', 1);
            if (index >= 0) {
                String ns = qualifiedTypeName.substring(1, index);
                String nwns = qualifiedTypeName.substring(index + 1);
                return new QName(ns, nwns);
            }
            else {
                return new QName(qualifiedTypeName);
            }
        }
        else {
            return new QName(WILDCARD_NS, qualifiedTypeName);
        }
    }
    
    /**
     * Gets the type for the provided qualified name, given as '{namespace}localName' or as a
     * bare local name, which is looked up in the wildcard namespace.
     * <p/>
     * 
     * @param qualifiedTypeName
     * @return A type for the provided type name, null if the type name is null
     * @throws InvalidTypeException
     */
    public static <T> Type<T> getType(String qualifiedTypeName) throws InvalidTypeException {
        return getType(qualifiedTypeName, getTypeService());
    }
    
    public static <T> Type<T> getType(QName qualifiedTypeName) throws InvalidTypeException {
        return getType(qualifiedTypeName, getTypeService());
    }
    
    /**
     * An empty or null name returns null before any parsing or service call.
     */
    public static <T> Type<T> getType(final String qualifiedTypeName, final ExtendedTypeService typeService) throws InvalidTypeException {
        if (Strings.isNullOrEmpty(qualifiedTypeName)) return null;
        return getType(getQualifiedName(qualifiedTypeName), typeService);
    }
   
    public static <T> Type<T> getType(final QName qualifiedTypeName, final ExtendedTypeService typeService) throws InvalidTypeException {
        return getType(qualifiedTypeName, typeService, false);
    }
    
    /**
     * Gets the type for the provided qualified name.
     * If the type is flagged as deactivated when using this method, we will return the latest historical (version) type defined by that
     * qualified name for all entities that reference it. Use this only when fetching a template type referenced by another type.
     *
     * @param qualifiedTypeName
     * @return A type for the provided type name or null if the type name is null or a empty string
     * @throws InvalidTypeException
     */
    public static <T> Type<T> getTypeFallingBackToLatestDeactivatedVersion(String qualifiedTypeName) throws InvalidTypeException {
        if (Strings.isNullOrEmpty(qualifiedTypeName)) {
            return null;
        }
        return getType(getQualifiedName(qualifiedTypeName), getTypeService(), true);
    }

    /**
     * Builds metadata from the name first, which fetches the datatype, then reuses it for the id
     * lookup so caching follows the same rules as getType by id.
     */
    private static <T> Type<T> getType (QName qualifiedTypeName, ExtendedTypeService typeService, boolean fallBackToLatestDeactivatedVersion) {
        TypeMetadata typeMetadata;
        if (fallBackToLatestDeactivatedVersion) {
            typeMetadata = new TypeMetadata(qualifiedTypeName, typeService, true);
        }
        else {
            typeMetadata = new TypeMetadata(qualifiedTypeName, typeService);
        }
        return getType(typeMetadata.getDatatype().getId(), typeMetadata);
    }
    
    /**
     * Get either the active type of {@code qualifiedTypeName}, or the latest inactive type definition.
     * 
     * @param qualifiedTypeName the name of the cdt we want to fetch, represented as a string in format {namespace}localname
     * @return the type corresponding to {@code qualifiedTypeName} if active, or else the latest inactive version if one exists
     * @throws InvalidTypeException
     */
    public static <T> Type<T> getActiveTypeOrLatestDeactivatedTypeByQualifiedName(String qualifiedTypeName) throws InvalidTypeException {
        if (Strings.isNullOrEmpty(qualifiedTypeName)) {
            return null;
        }
        // Any InvalidTypeException from the normal lookup leads to a query for the last
        // deactivated version; the original exception is rethrown when there is none. Runtime
        // exceptions, such as the ambiguous-name error, are not caught here.
        try {
            return getType(qualifiedTypeName);
        }
        catch (InvalidTypeException e) {
            // At this point, the cdt is either inactive or it doesn't exist
            Datatype deactivatedType = getTypeService().getLastVersionOfDeactivatedTypeByQualifiedName(getQualifiedName(qualifiedTypeName));
            if (deactivatedType == null) {
                throw e;
            }
            return getType(deactivatedType.getId());
        }
    }
    
    /**
     * Looks up a local name in the fixed system namespace used in the class XML annotation; a null
     * name returns null.
     */
    public static <T> Type<T> getTypeFromSystemTypename(final String systemTypename) {
        if (systemTypename != null) {
            return getType(new QName("http://www.appian.com/ae/types/2009", systemTypename));
        }
        return null;
    }
    
    // Datatype and storage class resolved for a type id or qualified name
    private static class TypeMetadata {
        
        /**
         * Storage class and datatype are both final and set by every constructor before it
         * returns; a failed lookup throws instead.
         */
        private final Class storageClass;
        private final Datatype datatype;
        
        /**
         * A foundation equal to the type's own id makes the storage class Object. A list
         * foundation makes it the array class of the element type's foundation storage, and any
         * other foundation copies that foundation type's storage class. Example: a custom type
         * whose foundation is INTEGER stores Integer; a list of it stores Integer[].
         */
        public TypeMetadata(final Long longTypeId) throws InvalidTypeException {
            final TypeService typeService = getTypeService();
            datatype = typeService.getType(longTypeId);
            // The foundation must be non-null
            final Long foundation = datatype.getFoundation();
            if (foundation == null) throw new InvalidTypeException("Cannot getType for type with null foundation");          
            // Resolving the foundation and element types calls getType recursively; for system
            // foundations this is served from the system map.
            if (!foundation.equals(longTypeId)) {
                final Type foundationType = getType(foundation);
                if(foundationType.equals(LIST)) {
                    final Long typeofLong = datatype.getTypeof();
                    final Type typeof = getType(typeofLong); 
                    storageClass = typeof.getFoundation().newArray(0).getClass();
                } else {
                    storageClass = foundationType.getStorageClass();
                }
            } else {
                storageClass = Object.class;
            }
        }

        public TypeMetadata(QName qualifiedTypeName) throws InvalidTypeException {
            this(qualifiedTypeName, getTypeService());
        }
        
        public TypeMetadata(QName qualifiedTypeName, ExtendedTypeService typeService) throws InvalidTypeException {
            this(qualifiedTypeName, typeService, false);
        }

        /**
         * Service exceptions are mapped to InvalidTypeException, or, when the namespace is empty
         * or the wildcard, to a runtime exception with the TYPE_AMBIGUOUS error code naming the
         * local part. A name with no local part reports the original cause.
         */
        public TypeMetadata(QName qualifiedTypeName, ExtendedTypeService typeService, boolean fallBackToLatestDeactivatedVersion)
                throws InvalidTypeException {
            // Kept before the lookup so the catch block and the null check below can decide how to
            // report a failure.
            String ns = qualifiedTypeName.getNamespaceURI();
            try {
                Datatype tempDt = typeService.getTypeByQualifiedName(qualifiedTypeName);
                // optionally fall back to the latest deactivated version
                if (tempDt == null && fallBackToLatestDeactivatedVersion && !DatatypeUtils.isDeactivated(qualifiedTypeName)) {
                    tempDt = typeService.getLastVersionOfDeactivatedTypeByQualifiedName(qualifiedTypeName);
                }
                datatype = tempDt;
            } catch (Exception e) {
                String localPart = qualifiedTypeName.getLocalPart();
                
                // if there is no local part, there is no type to throw an exception for
                // handle this differently
                if (localPart == null || localPart.length() == 0) {
                    throw new InvalidTypeException(e);
                } else if (Strings.isNullOrEmpty(ns) || WILDCARD_NS.equals(ns)) {
                    // If either there is no namespace information or this is a wildcard namespace
                    // we want to return a more specific exception that indicates we have found
                    // the requested type, but it is ambiguous because there are multiple types
                    // with the same localPart
                    throw new AppianRuntimeException(e, ErrorCode.TYPE_AMBIGUOUS, localPart);
                } else {
                    throw new InvalidTypeException(qualifiedTypeName.toString(), e);
                }
            }
            // A lookup that returns no datatype is reported by the local part alone for wildcard
            // or empty namespaces, and by the full "{ns}local" form otherwise.
            if (datatype == null) {
                if (Strings.isNullOrEmpty(ns) || WILDCARD_NS.equals(ns)) {
                    throw new InvalidTypeException(qualifiedTypeName.getLocalPart());
                }
                throw new InvalidTypeException(qualifiedTypeName.toString());
            }
            // Without a foundation, the type's own id is used
            Long foundation = datatype.getFoundation();
            // Unlike the id-based constructor, a missing foundation falls back to the type's own
            // id before failing.
            if(foundation == null) foundation = datatype.getId();
            if (foundation == null) throw new InvalidTypeException("Cannot getType for type with null foundation");          
            final Type foundationType = getType(foundation);
            if(foundationType.equals(LIST)) {
                final Long typeofLong = datatype.getTypeof();
                final Type typeof = getType(typeofLong); 
                storageClass = typeof.getFoundation().newArray(0).getClass();
            } else {
                storageClass = foundationType.getStorageClass();
            }
        }
        
        
        public Class getStorageClass() {
            return storageClass;
        }
        
        public Datatype getDatatype() {
            return datatype;
        }
    }
    

    /**
     * Resolves each id in order and returns null for a null array; one failing id aborts the whole
     * call with its InvalidTypeException.
     */
    public static Type[] getType(final Number[] typeId) throws InvalidTypeException {
        if (typeId == null) return null;
        int length = typeId.length;
        Type[] type = new Type[length];
        for (int i = 0; i < typeId.length; i++) {
            type[i] = getType(typeId[i]);
        }
        return type;
    }
    
    /**
     * Each int is boxed to Integer and resolved through getType(Number).
     */
    public static Type[] getType(final int[] typeId) throws InvalidTypeException {
        if (typeId == null) return null;        
        int length = typeId.length;
        Type[] type = new Type[length];
        for (int i = 0; i < typeId.length; i++) {
            type[i] = getType(typeId[i]);
        }
        return type;
    }

    public static Type[] getType(final long[] typeId) throws InvalidTypeException {
        if (typeId == null) return null;
        int length = typeId.length;
        Type[] type = new Type[length];
        for (int i = 0; i < typeId.length; i++) {
            type[i] = getType(typeId[i]);
        }
        return type;
    }
    
    /**
     * Extended type service fetched from the service locator on first use and then reused; getUi0
     * reads this field directly without calling getTypeService.
     */
    private static ExtendedTypeService ts;
    private static ExtendedTypeService getTypeService(){
        if (ts == null) {
            ts = (ExtendedTypeService) ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(), "extended-type-service");
        }
        return ts;
    }
    
    /**
     * These type IDs do not have regular datatypes that represent them. They cannot therefore be created
     * via the regular process.
     */
    private static final Set<Long> JAVA_ONLY_TYPE_IDS = 
            ImmutableSet.of(CoreTypeLong.CONTEXT_REFERENCE, CoreTypeLong.LIST_OF_CONTEXT_REFERENCE, 
                    CoreTypeLong.EVALUATION_ERROR, CoreTypeLong.LIST_OF_EVALUATION_ERROR, 
                    CoreTypeLong.SIGNAL, CoreTypeLong.LIST_OF_SIGNAL);

// Declare java-only (does not correspond to server) Datatype constants and their corresponding Type<T> constants.
    
    private static final Datatype CONTEXT_REFERENCE_DATATYPE = new Datatype();
    private static final Datatype LIST_OF_CONTEXT_REFERENCE_DATATYPE = new Datatype();
    /**
     * The six java-only types have no datatype on the type service, so their Datatype objects are
     * built in memory below and passed to define. Because resetTransientFields skips their ids,
     * those datatypes are never dropped.
     */
    public static final Type<ContextReference> CONTEXT_REFERENCE;
    public static final Type<ContextReference[]> LIST_OF_CONTEXT_REFERENCE;

    private static final Datatype EVALUATION_ERROR_DATATYPE;
    private static final Datatype LIST_OF_EVALUATION_ERROR_DATATYPE;
    public static final Type<ExpressionRuntimeException> EVALUATION_ERROR;
    public static final Type<ExpressionRuntimeException[]> LIST_OF_EVALUATION_ERROR;

    private static final Datatype SIGNAL_DATATYPE;
    private static final Datatype LIST_OF_SIGNAL_DATATYPE;
    public static final Type<Signal> SIGNAL;
    public static final Type<Signal[]> LIST_OF_SIGNAL;
    
    static{
        
        // The scalar datatype names itself as base, foundation and element type and points to its
        // list id; the list datatype below uses LIST as base and foundation with the scalar as
        // element type, so typeOf and listOf navigate between the pair without the type service.
        CONTEXT_REFERENCE_DATATYPE.setBase(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setCreationTime(new Timestamp(System.currentTimeMillis()));
        CONTEXT_REFERENCE_DATATYPE.setCreator("Administrator");
        CONTEXT_REFERENCE_DATATYPE.setDescription("Context Reference");
        CONTEXT_REFERENCE_DATATYPE.setFoundation(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setId(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setLocalDescription(new LocaleString("Context Reference"));
        CONTEXT_REFERENCE_DATATYPE.setName("Context Reference");
        CONTEXT_REFERENCE_DATATYPE.setTypeof(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setList(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setFlags(8); 
        
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setCreationTime(new Timestamp(System.currentTimeMillis()));
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setCreator("Administrator");
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setDescription("List of Context Reference");
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setId(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setLocalDescription(new LocaleString("List of Context Reference"));
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setName("List of Context Reference");
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setTypeof(CoreTypeLong.CONTEXT_REFERENCE);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setFlags(8); 
        
        
        // Define must run after the datatype fields are filled, because the Type keeps the same
        // Datatype object.
        CONTEXT_REFERENCE = define(CoreTypeLong.CONTEXT_REFERENCE, ContextReference.class, NumericClass.NON, CONTEXT_REFERENCE_DATATYPE);
        LIST_OF_CONTEXT_REFERENCE = define(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE, ContextReference[].class, NumericClass.NON, LIST_OF_CONTEXT_REFERENCE_DATATYPE);
        
        EVALUATION_ERROR_DATATYPE = new Datatype();
        LIST_OF_EVALUATION_ERROR_DATATYPE = new Datatype();
        
        EVALUATION_ERROR_DATATYPE.setBase(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setCreationTime(new Timestamp(System.currentTimeMillis()));
        EVALUATION_ERROR_DATATYPE.setCreator("Administrator");
        EVALUATION_ERROR_DATATYPE.setDescription("Evaluation Error");
        EVALUATION_ERROR_DATATYPE.setFoundation(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setId(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setLocalDescription(new LocaleString("Evaluation Error"));
        EVALUATION_ERROR_DATATYPE.setName("Evaluation Error");
        EVALUATION_ERROR_DATATYPE.setTypeof(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setList(CoreTypeLong.LIST_OF_EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setFlags(8); 

        LIST_OF_EVALUATION_ERROR_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setCreationTime(new Timestamp(System.currentTimeMillis()));
        LIST_OF_EVALUATION_ERROR_DATATYPE.setCreator("Administrator");
        LIST_OF_EVALUATION_ERROR_DATATYPE.setDescription("List of Evaluation Error");
        LIST_OF_EVALUATION_ERROR_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setId(CoreTypeLong.LIST_OF_EVALUATION_ERROR);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setLocalDescription(new LocaleString("List of Evaluation Error"));
        LIST_OF_EVALUATION_ERROR_DATATYPE.setName("List of Evaluation Error");
        LIST_OF_EVALUATION_ERROR_DATATYPE.setTypeof(CoreTypeLong.EVALUATION_ERROR);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setFlags(8); 
        
        EVALUATION_ERROR = define(CoreTypeLong.EVALUATION_ERROR, ExpressionRuntimeException.class, NumericClass.NON, EVALUATION_ERROR_DATATYPE);
        LIST_OF_EVALUATION_ERROR = define(CoreTypeLong.LIST_OF_EVALUATION_ERROR, ExpressionRuntimeException[].class, NumericClass.NON, LIST_OF_EVALUATION_ERROR_DATATYPE);
        
        SIGNAL_DATATYPE = new Datatype();
        LIST_OF_SIGNAL_DATATYPE = new Datatype();
        
        SIGNAL_DATATYPE.setBase(CoreTypeLong.SIGNAL);
        SIGNAL_DATATYPE.setCreationTime(new Timestamp(System.currentTimeMillis()));
        SIGNAL_DATATYPE.setCreator("Administrator");
        SIGNAL_DATATYPE.setDescription("Signal");
        SIGNAL_DATATYPE.setFoundation(CoreTypeLong.SIGNAL);
        SIGNAL_DATATYPE.setId(CoreTypeLong.SIGNAL);
        SIGNAL_DATATYPE.setLocalDescription(new LocaleString("Signal"));
        SIGNAL_DATATYPE.setName("Signal");
        SIGNAL_DATATYPE.setTypeof(CoreTypeLong.SIGNAL);
        SIGNAL_DATATYPE.setList(CoreTypeLong.LIST_OF_SIGNAL);
        SIGNAL_DATATYPE.setFlags(8); 
        
        LIST_OF_SIGNAL_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_SIGNAL_DATATYPE.setCreationTime(new Timestamp(System.currentTimeMillis()));
        LIST_OF_SIGNAL_DATATYPE.setCreator("Administrator");
        LIST_OF_SIGNAL_DATATYPE.setDescription("List of Signal");
        LIST_OF_SIGNAL_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_SIGNAL_DATATYPE.setId(CoreTypeLong.LIST_OF_SIGNAL);
        LIST_OF_SIGNAL_DATATYPE.setLocalDescription(new LocaleString("List of Signal"));
        LIST_OF_SIGNAL_DATATYPE.setName("List of Signal");
        LIST_OF_SIGNAL_DATATYPE.setTypeof(CoreTypeLong.SIGNAL);
        LIST_OF_SIGNAL_DATATYPE.setFlags(8); 
        
        SIGNAL = define(CoreTypeLong.SIGNAL, Signal.class, NumericClass.NON, SIGNAL_DATATYPE);
        LIST_OF_SIGNAL = define(CoreTypeLong.LIST_OF_SIGNAL, Signal[].class, NumericClass.NON, LIST_OF_SIGNAL_DATATYPE);
    }
  
    static {
        // Sets the one-element base chain directly, so getBaseChain returns it without walking
        // datatypes.
        CONTEXT_REFERENCE.baseChain = new Type[] {CONTEXT_REFERENCE};
        EVALUATION_ERROR.baseChain = new Type[] {EVALUATION_ERROR};
        SIGNAL.baseChain = new Type[] {SIGNAL};
    }

// Declare server-originated Datatype constants and their corresponding Type constants.
    
    public static final Type<Object> DEFERRED = define(AppianTypeLong.DEFERRED, Object.class);
    /**
     * Server-originated system types. Each id may be defined only once, and a constant used as an
     * external type must be declared above its first use, or its value would still be null when
     * the later define runs.
     */
    public static final Type<Integer> INTEGER = define(AppianTypeLong.INTEGER, Integer.class);
    public static final Type<Double> DOUBLE = define(AppianTypeLong.DOUBLE, Double.class);
    /**
     * String-stored types such as STRING and CHARSTRING are given numeric class DOUBLE explicitly
     * rather than the NON that the storage class would produce.
     */
    public static final Type<String> STRING = define(AppianTypeLong.STRING, String.class, NumericClass.DOUBLE);
    public static final Type<String> USERNAME = define(AppianTypeLong.USERNAME, String.class);
    public static final Type<Integer> GROUP = define(AppianTypeLong.GROUP, Integer.class);
    /**
     * Currency is stored as a String with numeric class DOUBLE and exposed externally as STRING.
     */
    @Deprecated
    public static final Type<String> CURRENCY = define(AppianTypeLong.CURRENCY, String.class, NumericClass.DOUBLE, null, STRING);
    public static final Type<Integer> DATE = define(AppianTypeLong.DATE, Integer.class);
    public static final Type<Integer> TIME = define(AppianTypeLong.TIME, Integer.class);
    public static final Type<Double> TIMESTAMP = define(AppianTypeLong.TIMESTAMP, Double.class);
    /**
     * Binary data is stored as byte[] but exposed externally as STRING.
     */
    public static final Type<byte[]> BINARY = define(AppianTypeLong.BINARY, byte[].class, STRING);
    public static final Type<Integer> FOLDER = define(AppianTypeLong.FOLDER, Integer.class);
    public static final Type<Integer> DOCUMENT = define(AppianTypeLong.DOCUMENT, Integer.class);
    public static final Type<Integer> PORTLET = define(AppianTypeLong.PORTLET, Integer.class);
    public static final Type<Integer> PAGE = define(AppianTypeLong.PAGE, Integer.class);
    public static final Type<Integer> FORUM = define(AppianTypeLong.FORUM, Integer.class);
    public static final Type<Integer> DISCUSSION_THREAD = define(AppianTypeLong.DISCUSSION_THREAD, Integer.class);
    public static final Type<Integer> MESSAGE = define(AppianTypeLong.MESSAGE, Integer.class);
    public static final Type<Integer> KNOWLEDGE_CENTER = define(AppianTypeLong.KNOWLEDGE_CENTER, Integer.class);
    public static final Type<Integer> COMMUNITY = define(AppianTypeLong.COMMUNITY, Integer.class);
    public static final Type<Integer> TASK = define(AppianTypeLong.TASK, Integer.class);
    public static final Type<Integer> PROCESS = define(AppianTypeLong.PROCESS, Integer.class);
    public static final Type<Integer> PROCESS_MODEL = define(AppianTypeLong.PROCESS_MODEL, Integer.class);
    public static final Type<Integer> ATTACHMENT = define(AppianTypeLong.ATTACHMENT, Integer.class);
    public static final Type<Integer> BOOLEAN = define(AppianTypeLong.BOOLEAN, Integer.class);
    public static final Type<Variant> USER_OR_GROUP = define(AppianTypeLong.USER_OR_GROUP, Variant.class);
    public static final Type<Variant> DOCUMENT_OR_FOLDER = define(AppianTypeLong.DOCUMENT_OR_FOLDER, Variant.class);
    public static final Type<Double> INTERVAL_D_S = define(AppianTypeLong.INTERVAL_D_S, Double.class);
    public static final Type<Integer> NOTE = define(AppianTypeLong.NOTE, Integer.class);
    public static final Type<String> PASSWORD = define(AppianTypeLong.PASSWORD, String.class);
    public static final Type<String> EVENT = define(AppianTypeLong.EVENT, String.class);
    public static final Type<String> EMAIL_ADDRESS = define(AppianTypeLong.EMAIL_ADDRESS, String.class);
    public static final Type<Variant> EMAIL_RECIPIENT = define(AppianTypeLong.EMAIL_RECIPIENT, Variant.class);
    /**
     * Content types passed INTEGER here are stored as Integer and exposed externally as INTEGER.
     */
    public static final Type<Integer> CONTENT_RULE = define(AppianTypeLong.CONTENT_RULE, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_ITEM = define(AppianTypeLong.CONTENT_ITEM, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_CUSTOM = define(AppianTypeLong.CONTENT_CUSTOM, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_FREEFORM_RULE = define(AppianTypeLong.CONTENT_FREEFORM_RULE, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_CONSTANT = define(AppianTypeLong.CONTENT_CONSTANT, Integer.class);
    public static final Type<Integer> GROUP_TYPE = define(AppianTypeLong.GROUP_TYPE, Integer.class);
    /**
     * Fixed-point values are stored as Strings with numeric class FIXED and exposed as STRING.
     */
    public static final Type<String> FIXED = define(AppianTypeLong.FIXED, String.class, NumericClass.FIXED, null, STRING);
    public static final Type<Integer> INTEGER_KEY = define(AppianTypeLong.INTEGER_KEY, Integer.class, INTEGER);
    public static final Type<String> STRING_KEY = define(AppianTypeLong.STRING_KEY, String.class, STRING);
    public static final Type<Object> NULL = define(AppianTypeLong.NULL, Object.class);
    public static final Type<Integer> CONTENT_DOCUMENT = define(AppianTypeLong.CONTENT_DOCUMENT, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_FOLDER = define(AppianTypeLong.CONTENT_FOLDER, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_KNOWLEDGE_CENTER = define(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, Integer.class, INTEGER);
    public static final Type<Integer> CONTENT_COMMUNITY = define(AppianTypeLong.CONTENT_COMMUNITY, Integer.class, INTEGER);
    /**
     * Ranges are stored as Range objects and exposed externally as INTEGER; storageValueOf builds
     * them from two- or three-element arrays.
     */
    public static final Type<Range> RANGE = define(AppianTypeLong.RANGE, Range.class, INTEGER);
    public static final Type<Integer> PROCESS_MODEL_FOLDER = define(AppianTypeLong.PROCESS_MODEL_FOLDER, Integer.class);
    public static final Type<Integer> LINKS_CHANNEL_FOLDER = define(AppianTypeLong.LINKS_CHANNEL_FOLDER, Integer.class);
    public static final Type<Type> TYPE = define(AppianTypeLong.TYPE, Type.class);
    public static final Type<Object> EXTERNAL_REFERENCE = define(AppianTypeLong.EXTERNAL_REFERENCE, Object.class);
    public static final Type<Object> EXTERNAL_REFERENCE_WITH_INDICES = define(AppianTypeLong.EXTERNAL_REFERENCE_WITH_INDICES, Object.class);
    public static final Type<ActivityClassParameter> BEAN = define(AppianTypeLong.BEAN, ActivityClassParameter.class);
    public static final Type<Object> ALIAS = define(AppianTypeLong.ALIAS, Object.class);
    public static final Type<Object> ARRAY = define(AppianTypeLong.ARRAY, Object.class);
    /**
     * LIST is the foundation of every list type; TypeMetadata and storageValueOf test for it to
     * decide on array storage and element-wise conversion.
     */
    public static final Type<Object> LIST = define(AppianTypeLong.LIST, Object.class);
    public static final Type<Dictionary> DICTIONARY = define(AppianTypeLong.DICTIONARY, Dictionary.class);
    public static final Type<Record> RECORD = define(AppianTypeLong.RECORD, Record.class);
    public static final Type<Variant> UNION = define(AppianTypeLong.UNION, Variant.class);
    public static final Type<Variant> VARIANT = define(AppianTypeLong.VARIANT, Variant.class);
    public static final Type<Object> DATATYPE = define(AppianTypeLong.DATATYPE, Object.class);
    public static final Type<String> DATA_STORE_ENTITY = define(AppianTypeLong.DATA_STORE_ENTITY, String.class);
    public static final Type<Integer> DATA_STORE = define(AppianTypeLong.DATA_STORE, Integer.class);
    public static final Type<Integer> QUERY_RULE = define(AppianTypeLong.QUERY_RULE, Integer.class);
    public static final Type<Integer> DECISION_TABLE = define(AppianTypeLong.DECISION_TABLE, Integer.class);
    public static final Type<Integer> RULE_FOLDER = define(AppianTypeLong.RULE_FOLDER, Integer.class);
    /**
     * Id references are stored as Id objects, and storageValueOf also accepts a plain String for
     * them.
     */
    public static final Type<Id> ID_REFERENCE = define(AppianTypeLong.ID_REFERENCE, Id.class, NumericClass.NON);
    public static final Type<Integer> APPLICATION = define(AppianTypeLong.APPLICATION, Integer.class);
    public static final Type<Integer> TEMPO_REPORT = define(AppianTypeLong.TEMPO_REPORT, Integer.class);
    public static final Type<Integer[]> LIST_OF_TEMPO_REPORT = define(AppianTypeLong.LIST_OF_TEMPO_REPORT, Integer[].class);
    public static final Type<Integer> TASK_REPORT = define(AppianTypeLong.TASK_REPORT, Integer.class);
    public static final Type<Integer[]> LIST_OF_TASK_REPORT = define(AppianTypeLong.LIST_OF_TASK_REPORT, Integer[].class);
    public static final Type<Integer[]> LIST_OF_APPLICATION = define(AppianTypeLong.LIST_OF_APPLICATION, Integer[].class);
    public static final Type<Integer> RECORD_TYPE_ID = define(AppianTypeLong.RECORD_TYPE_ID, Integer.class);
    public static final Type<Integer[]> LIST_OF_RECORD_TYPE_ID = define(AppianTypeLong.LIST_OF_RECORD_TYPE_ID, Integer[].class);
    public static final Type<Integer> TEMPO_FEED = define(AppianTypeLong.TEMPO_FEED, Integer.class);
    public static final Type<Integer[]> LIST_OF_TEMPO_FEED = define(AppianTypeLong.LIST_OF_TEMPO_FEED, Integer[].class);
    
    /**
     * Types from here on use ids from CoreTypeLong instead of AppianTypeLong, but are registered
     * in the same system map.
     */
    public static final Type<Integer> INTERVAL_Y_M = define(CoreTypeLong.INTERVAL_Y_M, Integer.class, INTEGER);
    public static final Type<DateWithTimezone> DATE_WITH_TZ = define(CoreTypeLong.DATE_WITH_TZ, DateWithTimezone.class, NumericClass.INTEGER);
    public static final Type<TimestampWithTimezone> TIMESTAMP_WITH_TZ = define(CoreTypeLong.TIMESTAMP_WITH_TZ, TimestampWithTimezone.class, NumericClass.DOUBLE);
    public static final Type<String> CHARSTRING = define(CoreTypeLong.CHARSTRING, String.class, NumericClass.DOUBLE);
    public static final Type<Integer> OPAQUE_INTEGER_KEY = define(CoreTypeLong.OPAQUE_INTEGER_KEY, Integer.class);
    public static final Type<String> OPAQUE_STRING_KEY = define(CoreTypeLong.OPAQUE_STRING_KEY, String.class);
    public static final Type<Integer> OPAQUE_PROCESS = define(CoreTypeLong.OPAQUE_PROCESS, Integer.class);
    /**
     * Complex and fraction types are exposed externally as DOUBLE and carry their own numeric
     * classes, which rank above DOUBLE for widening.
     */
    public static final Type<Complex> COMPLEX = define(CoreTypeLong.COMPLEX, Complex.class, NumericClass.COMPLEX, null, DOUBLE);
    public static final Type<Fraction> FRACTION = define(CoreTypeLong.FRACTION, Fraction.class, NumericClass.FRACTION, null, DOUBLE);
    public static final Type<String> USERID = define(CoreTypeLong.USERID, String.class, USERNAME);
    public static final Type<LocaleString> LOCALE_STRING = define(CoreTypeLong.LOCALE_STRING, LocaleString.class, STRING);
    public static final Type<ExternalKey> EXTERNAL_KEY = define(CoreTypeLong.EXTERNAL_KEY, ExternalKey.class);
    public static final Type<ExternalKeyUnbound> EXTERNAL_KEY_UNBOUND = define(CoreTypeLong.EXTERNAL_KEY_UNBOUND, ExternalKeyUnbound.class);
    public static final Type<Object> IGNORE = define(CoreTypeLong.IGNORE, Object.class);
    public static final Type<Integer> REFERENCE = define(CoreTypeLong.REFERENCE, Integer.class, INTEGER);
    public static final Type<Integer> EVENT_ID = define(AppianTypeLong.EVENT_ID, Integer.class);
    public static final Type<Integer> START_EVENT_ID = define(AppianTypeLong.START_EVENT_ID, Integer.class);
    public static final Type<String> BLOB = define(CoreTypeLong.BLOB, String.class, STRING);
    public static final Type<String> SECURE_DATA = define(CoreTypeLong.SECURE_DATA, String.class, STRING);
    
//    Aliases for the System Types
    
    public static final Type<Integer> DT = DISCUSSION_THREAD;
    /**
     * Aliases are the same instances as their targets, so identity, equals and cache lookups are
     * shared.
     */
    public static final Type<Integer> KC = KNOWLEDGE_CENTER;
    public static final Type<Integer> CONTENT_KC = CONTENT_KNOWLEDGE_CENTER;
    public static final Type<Integer> RULE = CONTENT_RULE;
    public static final Type<String> USER = USERID;
    public static final Type<Integer> PROCESSMODEL_FOLDER = PROCESS_MODEL_FOLDER;
    public static final Type<Object> DEFAULT = DEFERRED;
    
//    Java-only types
    
    public static final Type<Object> OPERATION = define(CoreTypeLong.OPERATION, Object.class);
    /**
     * Types used only inside the engine, registered in the system map like the others.
     */
    public static final Type<Object> INTERNAL_KEY = define(CoreTypeLong.INTERNAL_KEY, Object.class);
    public static final Type<Object> ENUM = define(CoreTypeLong.ENUM, Object.class);
    public static final Type<Tree> TREE = define(CoreTypeLong.TREE, Tree.class);
    public static final Type<Object> WEAK = define(CoreTypeLong.WEAK, Object.class);
    /**
     * Built without an id, so it is never cached, hashes to 0 and equals only other types without
     * an id; getType(null) returns null rather than this.
     */
    public static final Type<Object[]> LIST_OF_DIRECT = define(null, Object[].class);
    
//    Arrays types
    
    public static final Type<Object[]> LIST_OF_DEFERRED = define(AppianTypeLong.LIST_OF_DEFERRED, Object[].class);
    /**
     * List types: arrays of the scalar storage class, with numeric class inferred from the array
     * class by define.
     */
    public static final Type<Integer[]> LIST_OF_INTEGER = define(AppianTypeLong.LIST_OF_INTEGER, Integer[].class);
    public static final Type<Double[]> LIST_OF_DOUBLE = define(AppianTypeLong.LIST_OF_DOUBLE, Double[].class);
    public static final Type<String[]> LIST_OF_STRING = define(AppianTypeLong.LIST_OF_STRING, String[].class, NumericClass.DOUBLE);
    public static final Type<String[]> LIST_OF_USERNAME = define(AppianTypeLong.LIST_OF_USERNAME, String[].class);
    public static final Type<Integer[]> LIST_OF_GROUP = define(AppianTypeLong.LIST_OF_GROUP, Integer[].class);
    /**
     * External types for lists point to the matching list constant, which therefore has to be
     * declared earlier.
     */
    @Deprecated
    public static final Type<String[]> LIST_OF_CURRENCY = define(AppianTypeLong.LIST_OF_CURRENCY, String[].class, NumericClass.DOUBLE, null, LIST_OF_STRING);
    public static final Type<Integer[]> LIST_OF_DATE = define(AppianTypeLong.LIST_OF_DATE, Integer[].class);
    public static final Type<Integer[]> LIST_OF_TIME = define(AppianTypeLong.LIST_OF_TIME, Integer[].class);
    public static final Type<Double[]> LIST_OF_TIMESTAMP = define(AppianTypeLong.LIST_OF_TIMESTAMP, Double[].class);
    public static final Type<byte[][]> LIST_OF_BINARY = define(AppianTypeLong.LIST_OF_BINARY, byte[][].class, LIST_OF_STRING);
    public static final Type<Integer[]> LIST_OF_FOLDER = define(AppianTypeLong.LIST_OF_FOLDER, Integer[].class);
    public static final Type<Integer[]> LIST_OF_DOCUMENT = define(AppianTypeLong.LIST_OF_DOCUMENT, Integer[].class);
    public static final Type<Integer[]> LIST_OF_PORTLET = define(AppianTypeLong.LIST_OF_PORTLET, Integer[].class);
    public static final Type<Integer[]> LIST_OF_PAGE = define(AppianTypeLong.LIST_OF_PAGE, Integer[].class);
    public static final Type<Integer[]> LIST_OF_FORUM = define(AppianTypeLong.LIST_OF_FORUM, Integer[].class);
    public static final Type<Integer[]> LIST_OF_DISCUSSION_THREAD = define(AppianTypeLong.LIST_OF_DISCUSSION_THREAD, Integer[].class);
    public static final Type<Integer[]> LIST_OF_MESSAGE = define(AppianTypeLong.LIST_OF_MESSAGE, Integer[].class);
    public static final Type<Integer[]> LIST_OF_KNOWLEDGE_CENTER = define(AppianTypeLong.LIST_OF_KNOWLEDGE_CENTER, Integer[].class);
    public static final Type<Integer[]> LIST_OF_COMMUNITY = define(AppianTypeLong.LIST_OF_COMMUNITY, Integer[].class);
    public static final Type<Integer[]> LIST_OF_TASK = define(AppianTypeLong.LIST_OF_TASK, Integer[].class);
    public static final Type<Integer[]> LIST_OF_PROCESS = define(AppianTypeLong.LIST_OF_PROCESS, Integer[].class);
    public static final Type<Integer[]> LIST_OF_PROCESS_MODEL = define(AppianTypeLong.LIST_OF_PROCESS_MODEL, Integer[].class);
    public static final Type<Integer[]> LIST_OF_ATTACHMENT = define(AppianTypeLong.LIST_OF_ATTACHMENT, Integer[].class);
    public static final Type<Integer[]> LIST_OF_BOOLEAN = define(AppianTypeLong.LIST_OF_BOOLEAN, Integer[].class);
    public static final Type<Variant[]> LIST_OF_USER_OR_GROUP = define(AppianTypeLong.LIST_OF_USER_OR_GROUP, Variant[].class);
    public static final Type<Variant[]> LIST_OF_DOCUMENT_OR_FOLDER = define(AppianTypeLong.LIST_OF_DOCUMENT_OR_FOLDER, Variant[].class);
    public static final Type<Integer[]> LIST_OF_INTERVAL_D_S = define(AppianTypeLong.LIST_OF_INTERVAL_D_S, Double[].class);
    public static final Type<Integer[]> LIST_OF_NOTE = define(AppianTypeLong.LIST_OF_NOTE, Integer[].class);
    public static final Type<String[]> LIST_OF_PASSWORD = define(AppianTypeLong.LIST_OF_PASSWORD, String[].class);
    public static final Type<String[]> LIST_OF_EVENT = define(AppianTypeLong.LIST_OF_EVENT, String[].class);
    public static final Type<String[]> LIST_OF_EMAIL_ADDRESS = define(AppianTypeLong.LIST_OF_EMAIL_ADDRESS, String[].class);
    public static final Type<Variant[]> LIST_OF_EMAIL_RECIPIENT = define(AppianTypeLong.LIST_OF_EMAIL_RECIPIENT, Variant[].class);
    public static final Type<Integer[]> LIST_OF_CONTENT_RULE = define(AppianTypeLong.LIST_OF_CONTENT_RULE, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_ITEM = define(AppianTypeLong.LIST_OF_CONTENT_ITEM, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_CUSTOM = define(AppianTypeLong.LIST_OF_CONTENT_CUSTOM, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_FREEFORM_RULE = define(AppianTypeLong.LIST_OF_CONTENT_FREEFORM_RULE, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_CONSTANT = define(AppianTypeLong.LIST_OF_CONTENT_CONSTANT, Integer[].class);
    public static final Type<Integer[]> LIST_OF_GROUP_TYPE = define(AppianTypeLong.LIST_OF_GROUP_TYPE, Integer[].class);
    public static final Type<String[]> LIST_OF_FIXED = define(AppianTypeLong.LIST_OF_FIXED, String[].class, LIST_OF_STRING);
    public static final Type<Integer[]> LIST_OF_INTEGER_KEY = define(AppianTypeLong.LIST_OF_INTEGER_KEY, Integer[].class, LIST_OF_INTEGER);
    public static final Type<String[]> LIST_OF_STRING_KEY = define(AppianTypeLong.LIST_OF_STRING_KEY, String[].class, LIST_OF_STRING);
    public static final Type<Object[]> LIST_OF_NULL = define(AppianTypeLong.LIST_OF_NULL, Object[].class, LIST_OF_STRING);
    public static final Type<Integer[]> LIST_OF_CONTENT_DOCUMENT = define(AppianTypeLong.LIST_OF_CONTENT_DOCUMENT, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_FOLDER = define(AppianTypeLong.LIST_OF_CONTENT_FOLDER, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_KNOWLEDGE_CENTER = define(AppianTypeLong.LIST_OF_CONTENT_KNOWLEDGE_CENTER, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_CONTENT_COMMUNITY = define(AppianTypeLong.LIST_OF_CONTENT_COMMUNITY, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Range[]> LIST_OF_RANGE = define(AppianTypeLong.LIST_OF_RANGE, Range[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_PROCESS_MODEL_FOLDER = define(AppianTypeLong.LIST_OF_PROCESS_MODEL_FOLDER, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Integer[]> LIST_OF_LINKS_CHANNEL_FOLDER = define(AppianTypeLong.LIST_OF_LINKS_CHANNEL_FOLDER, Integer[].class, LIST_OF_INTEGER);
    public static final Type<Type[]> LIST_OF_TYPE = define(AppianTypeLong.LIST_OF_TYPE, Type[].class);
    public static final Type<ActivityClassParameter> LIST_OF_BEAN = define(AppianTypeLong.LIST_OF_BEAN, ActivityClassParameter.class);
    public static final Type<Dictionary[]> LIST_OF_DICTIONARY = define(AppianTypeLong.LIST_OF_DICTIONARY, Dictionary[].class);
    public static final Type<Object[]> LIST_OF_RECORD = define(AppianTypeLong.LIST_OF_RECORD, Object[].class);
    public static final Type<Variant[]> LIST_OF_UNION = define(AppianTypeLong.LIST_OF_UNION, Variant[].class);
    public static final Type<Variant[]> LIST_OF_VARIANT = define(AppianTypeLong.LIST_OF_VARIANT, Variant[].class);
    public static final Type<Object[]> LIST_OF_DATATYPE = define(AppianTypeLong.LIST_OF_DATATYPE, Object[].class);
    public static final Type<Object[]> LIST_OF_DATA_STORE_ENTITY = define(AppianTypeLong.LIST_OF_DATA_STORE_ENTITY, Object[].class);
    public static final Type<Object[]> LIST_OF_DATA_STORE = define(AppianTypeLong.LIST_OF_DATA_STORE, Object[].class);
    public static final Type<Object[]> LIST_OF_QUERY_RULE = define(AppianTypeLong.LIST_OF_QUERY_RULE, Object[].class);
    public static final Type<Object[]> LIST_OF_DECISION_TABLE = define(AppianTypeLong.LIST_OF_DECISION_TABLE, Object[].class);
    public static final Type<Integer[]> LIST_OF_RULE_FOLDER = define(AppianTypeLong.LIST_OF_RULE_FOLDER, Integer[].class);
    public static final Type<Integer[]> LIST_OF_EVENT_ID = define(AppianTypeLong.LIST_OF_EVENT_ID, Integer[].class);
    public static final Type<Integer[]> LIST_OF_START_EVENT_ID = define(AppianTypeLong.LIST_OF_START_EVENT_ID, Integer[].class);
    public static final Type<Integer[]> LIST_OF_ID_REFERENCE = define(AppianTypeLong.LIST_OF_ID_REFERENCE, Id[].class);

    public static final Type<String> SAVE = define(AppianTypeLong.SAVE, String.class);
    public static final Type<String[]> LIST_OF_SAVE = define(AppianTypeLong.LIST_OF_SAVE, String[].class);
    
    public static final Type<String> SAFE_URI = define(AppianTypeLong.SAFE_URI, String.class);
    public static final Type<String[]> LIST_OF_SAFE_URI = define(AppianTypeLong.LIST_OF_SAFE_URI, String[].class);
    
    public static final Type<String> CHART_COLOR = define(AppianTypeLong.CHART_COLOR, String.class);
    public static final Type<String[]> LIST_OF_CHART_COLOR = define(AppianTypeLong.LIST_OF_CHART_COLOR, String[].class);

    public static final Type<String> ENCRYPTED_TEXT = define(AppianTypeLong.ENCRYPTED_TEXT, String.class);
    public static final Type<String[]> LIST_OF_ENCRYPTED_TEXT = define(AppianTypeLong.LIST_OF_ENCRYPTED_TEXT, String[].class);
    public static final Type<String> DECRYPTED_TEXT = define(AppianTypeLong.DECRYPTED_TEXT, String.class);
    public static final Type<String[]> LIST_OF_DECRYPTED_TEXT = define(AppianTypeLong.LIST_OF_DECRYPTED_TEXT, String[].class);
    
    public static final Type<ReactionTree> REACTION_TREE = define(CoreTypeLong.REACTION_TREE, ReactionTree.class);
    public static final Type<ReactionTree[]> LIST_OF_REACTION_TREE = define(CoreTypeLong.LIST_OF_REACTION_TREE, ReactionTree[].class);

    public static final Type<String> RECORD_REFERENCE = define(AppianTypeLong.RECORD_REFERENCE, String.class);
    public static final Type<String[]> LIST_OF_RECORD_REFERENCE = define(AppianTypeLong.LIST_OF_RECORD_REFERENCE, String[].class); 
    public static final Type<String> RECORDTYPE_UUID = define(CoreTypeLong.RECORDTYPE_UUID, String.class);
    public static final Type<String[]> LIST_OF_RECORDTYPE_UUID = define(CoreTypeLong.LIST_OF_RECORDTYPE_UUID, String[].class);
    
    public static final Type<Integer[]> LIST_OF_INTERVAL_Y_M = define(CoreTypeLong.LIST_OF_INTERVAL_Y_M, Integer[].class);
    /**
     * Lists of dates and timestamps with time zone take explicit numeric classes and are exposed
     * as the plain date and timestamp lists.
     */
    public static final Type<DateWithTimezone[]> LIST_OF_DATE_WITH_TZ = define(CoreTypeLong.LIST_OF_DATE_WITH_TZ, DateWithTimezone[].class, NumericClass.INTEGER, null, LIST_OF_DATE);
    public static final Type<TimestampWithTimezone[]> LIST_OF_TIMESTAMP_WITH_TZ = define(CoreTypeLong.LIST_OF_TIMESTAMP_WITH_TZ, TimestampWithTimezone[].class, NumericClass.DOUBLE, null, LIST_OF_TIMESTAMP);
    public static final Type<String[]> LIST_OF_CHARSTRING = define(CoreTypeLong.LIST_OF_CHARSTRING, String[].class);
    public static final Type<Integer[]> LIST_OF_OPAQUE_INTEGER_KEY = define(CoreTypeLong.LIST_OF_OPAQUE_INTEGER_KEY, Integer[].class);
    public static final Type<String[]> LIST_OF_OPAQUE_STRING_KEY = define(CoreTypeLong.LIST_OF_OPAQUE_STRING_KEY, String[].class);
    public static final Type<Integer[]> LIST_OF_OPAQUE_PROCESS = define(CoreTypeLong.LIST_OF_OPAQUE_PROCESS, Integer[].class);
    public static final Type<Complex[]> LIST_OF_COMPLEX = define(CoreTypeLong.LIST_OF_COMPLEX, Complex[].class, LIST_OF_DOUBLE);
    public static final Type<Fraction[]> LIST_OF_FRACTION = define(CoreTypeLong.LIST_OF_FRACTION, Fraction[].class, LIST_OF_DOUBLE);
    public static final Type<String[]> LIST_OF_USERID = define(CoreTypeLong.LIST_OF_USERID, String[].class, LIST_OF_USERNAME);
    public static final Type<LocaleString[]> LIST_OF_LOCALE_STRING = define(CoreTypeLong.LIST_OF_LOCALE_STRING, LocaleString[].class, LIST_OF_STRING);
    public static final Type<ExternalKey[]> LIST_OF_EXTERNAL_KEY = define(CoreTypeLong.LIST_OF_EXTERNAL_KEY, ExternalKey[].class, LIST_OF_INTEGER);
    public static final Type<ExternalKeyUnbound[]> LIST_OF_EXTERNAL_KEY_UNBOUND = define(CoreTypeLong.LIST_OF_EXTERNAL_KEY_UNBOUND, ExternalKeyUnbound[].class, LIST_OF_INTEGER);
    public static final Type<Object[]> LIST_OF_IGNORE = define(CoreTypeLong.LIST_OF_IGNORE, Object[].class);
    public static final Type<Integer[]> LIST_OF_REFERENCE = define(CoreTypeLong.LIST_OF_REFERENCE, Integer[].class, LIST_OF_INTEGER);
    
    //    Aliases for Arrays of System Types
    public static final Type<Integer[]> LIST_OF_DT = LIST_OF_DISCUSSION_THREAD;
    /**
     * List aliases share instances with their targets, like the scalar aliases above.
     */
    public static final Type<Integer[]> LIST_OF_KC = LIST_OF_KNOWLEDGE_CENTER;
    public static final Type<Integer[]> LIST_OF_CONTENT_KC = LIST_OF_CONTENT_KNOWLEDGE_CENTER;
    public static final Type<Integer[]> LIST_OF_RULE = LIST_OF_CONTENT_RULE;
    public static final Type<String[]> LIST_OF_USER = LIST_OF_USERID;
    public static final Type<Integer[]> LIST_OF_PROCESSMODEL_FOLDER = LIST_OF_PROCESS_MODEL_FOLDER;
    public static final Type<Object[]> LIST_OF_DEFAULT = LIST_OF_DEFERRED;

    /**
     * Both BigRational types carry numeric class FIXED; storageValueOf converts non-BigRational
     * values to BigRational by parsing their toString form.
     */
    public static final Type<BigRational> BIG_RATIONAL = define(AppianTypeLong.BIG_RATIONAL, BigRational.class, NumericClass.FIXED);
    public static final Type<BigRational[]> LIST_OF_BIG_RATIONAL = define(AppianTypeLong.LIST_OF_BIG_RATIONAL, BigRational[].class, NumericClass.FIXED);
    
    public static final Type<Integer> WEB_API = define(AppianTypeLong.WEB_API, Integer.class);
    public static final Type<Integer[]> LIST_OF_WEB_API = define(AppianTypeLong.LIST_OF_WEB_API, Integer[].class);

    public static final Type<Integer> SITE = define(AppianTypeLong.SITE, Integer.class);
    public static final Type<Integer[]> LIST_OF_SITE = define(AppianTypeLong.LIST_OF_SITE, Integer[].class);

    public static final Type<String> EXPRESSION = define(AppianTypeLong.EXPRESSION, String.class);

    public static final Type<String> ADMINISTERED_PROPERTY = define(AppianTypeLong.ADMINISTERED_PROPERTY, String.class);
    public static final Type<String> LIST_OF_ADMINISTERED_PROPERTY = define(AppianTypeLong.LIST_OF_ADMINISTERED_PROPERTY, String[].class);

    public static final Type<Integer> QUICK_APP = define(AppianTypeLong.QUICK_APP, Integer.class);
    public static final Type<Integer[]> LIST_OF_QUICK_APP = define(AppianTypeLong.LIST_OF_QUICK_APP, Integer[].class);

    public static final Type<Integer> EXTERNAL_SYSTEM_ID = define(AppianTypeLong.EXTERNAL_SYSTEM_ID, Integer.class);
    public static final Type<Integer[]> LIST_OF_EXTERNAL_SYSTEM_ID = define(AppianTypeLong.LIST_OF_EXTERNAL_SYSTEM_ID, Integer[].class);
    
    public static final Type<Integer> DATA_SOURCE = define(AppianTypeLong.DATA_SOURCE, Integer.class);
    public static final Type<Integer[]> LIST_OF_DATA_SOURCE = define(AppianTypeLong.LIST_OF_DATA_SOURCE, Integer[].class);
    
//    lookup for the null value of each foundation type.
    
    private static Map<Type, Object> NULL_OF = new HashMap<Type, Object>();
    
    /**
     * Groups used by condenseOrFlattenType: a set of distinct types that fits entirely inside one
     * group condenses to that group's representative type.
     */
    private static final Set<Type> CONDENSE_TYPE_DATE = new HashSet<Type>();
    private static final Set<Type> CONDENSE_TYPE_TIMESTAMP = new HashSet<Type>();
    private static final Set<Type> CONDENSE_TYPE_USER_OR_GROUP = new HashSet<Type>();
    private static final Set<Type> CONDENSE_TYPE_DOCUMENT_OR_FOLDER = new HashSet<Type>();
    private static final Set<Type> CONDENSE_TYPE_STRING = new HashSet<Type>();
    private static final Set<Type> CONDENSE_TYPE_DOUBLE = new HashSet<Type>();
    private static final Set<Type> CONDENSE_TYPE_BIG_RATIONAL = new HashSet<Type>();
    
    /**
     * Maps a value to its type, letting condenseValueType feed values lazily into the type-based
     * condensing.
     */
    private static Function<Value<?>, Type<?>> getType = new Function<Value<?>, Type<?>>() {
        @Override
        public Type<?> apply(Value<?> input) {
            return input.getType();
        }
    };
    
    static {
        
        // Filled after all constants exist, since the sets hold those instances; INTEGER appears
        // in both the double and the big-rational groups.
        CONDENSE_TYPE_DATE.add(Type.DATE);
        CONDENSE_TYPE_DATE.add(Type.DATE_WITH_TZ);
        
        CONDENSE_TYPE_TIMESTAMP.add(Type.DATE);
        CONDENSE_TYPE_TIMESTAMP.add(Type.DATE_WITH_TZ);
        CONDENSE_TYPE_TIMESTAMP.add(Type.TIMESTAMP);
        CONDENSE_TYPE_TIMESTAMP.add(Type.TIMESTAMP_WITH_TZ);
        
        CONDENSE_TYPE_USER_OR_GROUP.add(Type.GROUP);
        CONDENSE_TYPE_USER_OR_GROUP.add(Type.USERNAME);
        CONDENSE_TYPE_USER_OR_GROUP.add(Type.USER_OR_GROUP);
        
        CONDENSE_TYPE_DOCUMENT_OR_FOLDER.add(Type.DOCUMENT);
        CONDENSE_TYPE_DOCUMENT_OR_FOLDER.add(Type.FOLDER);
        CONDENSE_TYPE_DOCUMENT_OR_FOLDER.add(Type.DOCUMENT_OR_FOLDER);

        CONDENSE_TYPE_STRING.add(Type.STRING);
        CONDENSE_TYPE_STRING.add(Type.CHARSTRING);
        
        CONDENSE_TYPE_DOUBLE.add(Type.DOUBLE);
        CONDENSE_TYPE_DOUBLE.add(Type.BIG_RATIONAL);
        CONDENSE_TYPE_DOUBLE.add(Type.INTEGER);

        CONDENSE_TYPE_BIG_RATIONAL.add(Type.BIG_RATIONAL);
        CONDENSE_TYPE_BIG_RATIONAL.add(Type.INTEGER);

        // Must run after NULL is defined, because the variant and union entries call NULL.valueOf.
        initializeNullOf();
    }
    
    
//    Various Methods
    
    public String getJavaExpression(){
        // Searches the public static fields for one holding this exact instance and returns its
        // qualified field reference. When an alias shares the instance, whichever field getFields
        // lists first is used, and a type with no constant is rendered as a getType call on its
        // qualified name.
        Class c = getClass();
        Field[] fields = c.getFields();
        for (Field field : fields) {
            try {
                Object o = field.get(null);
                if (o!= this) continue;
                return "com.torneno.core.expr.portable.Type." + field.getName();
            } catch (Exception e) {
                
            }
        }
        return "com.torneno.core.expr.portable.Type.getType(\"" + getQName().toString() + "\")";
    }
    
    /**
     * Unlike toString, this does not fall back to the description, and only InvalidTypeException
     * is swallowed.
     */
    public String getTypeName(){
        try {
            String typeName = getDatatype().getName();
            if (typeName == null || typeName.length() == 0) {
                return "Type " + typeId;
            }
            return typeName;
        } catch (InvalidTypeException e) {
            // Do nothing.
        }
        return "Type " + typeId;
    }
    /**
     * Reads the qualified name from the datatype, so it throws InvalidTypeException when the
     * datatype cannot be fetched.
     */
    public QName getQName() {
        final Datatype datatype = getDatatype();
        return datatype.getQualifiedName();
    }

    public String getQNameAsString() {
      return getQName().toString();
    }
    
    /**
     * Falls back to "Type <id>" only when the datatype cannot be fetched; a datatype with no
     * description returns whatever getDescription gives.
     */
    public String getDescription(){
        try {
            return getDatatype().getDescription();
        } catch (InvalidTypeException e) {
            return "Type " + typeId;
        }
    }
    
    /**
     * Fetches the datatype from the type service on first use. An IllegalArgumentException from
     * the service counts as not found, and not found raises InvalidTypeException.
     */
    public Datatype getDatatype() throws InvalidTypeException {
        Datatype localDatatype = datatype;
        if (localDatatype == null) {
            try {
                // CHARSTRING and its list have no datatype of their own and borrow those of STRING
                // and LIST_OF_STRING.
                if (CoreTypeLong.CHARSTRING.equals(typeId)) {
                    localDatatype = getTypeService().getType(AppianTypeLong.STRING);
                } else if (CoreTypeLong.LIST_OF_CHARSTRING.equals(typeId)) {
                    localDatatype = getTypeService().getType(AppianTypeLong.LIST_OF_STRING);
                } else {
                    localDatatype = getTypeService().getType(typeId);
                }
            } catch (IllegalArgumentException e) {
                // Do nothing.
            }
            if (localDatatype == null) throw new InvalidTypeException("Datatype returned by getType(" + typeId + ") is null");
            // Datatypes with flag 16 or 64 are returned without being stored, so every later call
            // fetches them again, matching getType, which does not cache such types either.
            if (localDatatype.hasFlag(16) ||
                localDatatype.hasFlag(64)
            ) {
                return localDatatype;
            }
            setDatatype(localDatatype);
        }
        return localDatatype;
    }

    /**
     * Storing a new datatype clears the default and null values so they are derived from it next
     * time.
     */
    private void setDatatype(Datatype datatype) {
        this.datatype = datatype;
        defaultAndNullValueSet = false;
        defaultValue = null;
        nullValue = null;
    }
    
    /**
     * Null means Java null, a Nullable reporting null, an Integer or Long whose int value is
     * Integer.MIN_VALUE, a Double NaN, or an empty String or LocaleString. Other number classes
     * such as Float are never null here.
     */
    public boolean isNull(Object value) {
        if (value == null) return true;
        if (value instanceof Nullable) {
            return ((Nullable)value).isNull();
        }
        if (value instanceof Number) {
            if ((value instanceof Integer) || (value instanceof Long)) {
                return Integer.MIN_VALUE == ((Number)value).intValue();
            } else if (value instanceof Double) {
                return Double.isNaN(((Number)value).doubleValue());
            }
        }
        if (value instanceof LocaleString) {
            String localeString = value.toString();
            return (localeString == null) || "".equals(localeString);
        }
        if (value instanceof String) {
            return "".equals(value);
        }
        return false;
    }

    /**
     * Sentinel null value per foundation type, read by nullOf: Integer.MIN_VALUE for integer-like
     * types, NaN for doubles, "" for strings, empty objects for time zone, complex and fraction
     * types, NULL for TYPE, and a Variant of NULL for variants and unions.
     */
    private static void initializeNullOf(){
        NULL_OF.put(DEFERRED, null);
        NULL_OF.put(INTEGER, Integer.MIN_VALUE);
        NULL_OF.put(DOUBLE, Double.NaN);
        NULL_OF.put(STRING, "");
        NULL_OF.put(USERNAME, "");
        NULL_OF.put(INTEGER_KEY, Integer.MIN_VALUE);
    	NULL_OF.put(DATE, Integer.MIN_VALUE);
    	NULL_OF.put(TIME, Integer.MIN_VALUE);
    	NULL_OF.put(TIMESTAMP, Double.NaN);
    	NULL_OF.put(BINARY, null);
    	NULL_OF.put(BEAN, null);
    	NULL_OF.put(BOOLEAN, Integer.MIN_VALUE);
    	NULL_OF.put(INTERVAL_D_S, Double.NaN);
    	NULL_OF.put(PASSWORD, "");
    	NULL_OF.put(STRING_KEY, "");
    	NULL_OF.put(INTERVAL_Y_M, Integer.MIN_VALUE);
    	NULL_OF.put(DATE_WITH_TZ, new DateWithTimezone());
    	NULL_OF.put(TIMESTAMP_WITH_TZ, new TimestampWithTimezone());
    	NULL_OF.put(NULL, null);
    	NULL_OF.put(SECURE_DATA, null);
    	NULL_OF.put(OPAQUE_INTEGER_KEY, Integer.MIN_VALUE);
    	NULL_OF.put(OPAQUE_STRING_KEY, "");
    	NULL_OF.put(COMPLEX, new Complex());
    	NULL_OF.put(FRACTION, new Fraction());

    	NULL_OF.put(CHARSTRING, "");

    	NULL_OF.put(USERID, "");
        NULL_OF.put(REFERENCE, Integer.MIN_VALUE);
        
        NULL_OF.put(RECORD, null);
        NULL_OF.put(LIST, null);
        NULL_OF.put(IGNORE, null);
        NULL_OF.put(ID_REFERENCE, null);
        NULL_OF.put(ALIAS, null);
        NULL_OF.put(ENUM, Integer.MIN_VALUE);
        NULL_OF.put(ARRAY, null);
        NULL_OF.put(DICTIONARY, null);
        NULL_OF.put(TREE, null);
        NULL_OF.put(WEAK, null);
        
        NULL_OF.put(TYPE, Type.NULL);
        NULL_OF.put(VARIANT, new Variant(NULL.valueOf(null)));
        NULL_OF.put(UNION, new Variant(NULL.valueOf(null)));
    	
    }

    /**
     * Looks up the sentinel by the foundation type, so a custom type with foundation INTEGER gets
     * Integer.MIN_VALUE. Foundations missing from the map give null. Entries that are Value or
     * ActivityClassParameter are cloned; other entries, such as the Complex or Variant sentinels,
     * are returned as the map's own instances.
     */
    public T nullOf() {
        Type foundation = getFoundation();
        Object o =  NULL_OF.get(foundation);
        if (o instanceof Value) {
            return (T)((Value)o).clone();
        }
        if (o instanceof ActivityClassParameter) {
            return (T)((ActivityClassParameter)o).clone();
        }
        return (T)o;
    }
    
    /**
     * Wraps the foundation sentinel through valueOf, so it is converted to this type's storage
     * class.
     */
    public Value nullValue(){
        return valueOf(nullOf());
    }
    
    /**
     * Differs from nullOf only for record types whose sentinel is null: it builds a Record whose
     * fields each hold their own type's nullOf. Example: fields (Integer, String) give
     * [Integer.MIN_VALUE, ""].
     */
    public T blankOf() throws InvalidTypeException {
        Object value = nullOf();
        if (value != null) return (T)value;
        if (isRecordType()) {
            PropertyDescriptor[] instanceProperties = instanceProperties(); 
            int length= instanceProperties.length;
            Object[] result = new Object[length];
            for (int i = 0; i < length; i++) {
                Type itype = instanceProperties[i].getType();
                result[i] = itype.nullOf();
            }
            return (T) new Record(this, result, instanceProperties);
        }
        return (T)value;
    }
    
    public boolean isExternal() throws InvalidTypeException {
        return false;
    }

    
    /**
     * Converts the datatype's declared default and null typed values into Values and marks both as
     * set together, so getDefault and getNull share one fetch.
     */
    private void setDefaultAndNull() {
        Datatype datatype = getDatatype();
        defaultValue = API.typedValueToValue(datatype.getDefault());
        nullValue = API.typedValueToValue(datatype.getNull());
        defaultAndNullValueSet = true;
    }
    
    public Value getDefault() throws InvalidTypeException {
        if (!defaultAndNullValueSet) {
            setDefaultAndNull();
        }
        return defaultValue;
    }
    
    public Value getNull() throws InvalidTypeException {
        if (!defaultAndNullValueSet) {
            setDefaultAndNull();
        }
        return nullValue;
    }
    
    /**
     * Returns the datatype's declared null value, computed lazily like getNull.
     */
    public Value getElidedParameter() {
        return getNull();
    }
    
    /**
     * Negative ids mark bulk types; the matching non-bulk type has the absolute id.
     */
    public static boolean isBulk(Long type) {
        return type < 0;
    }
    
    public boolean isBulk() {
        return typeId < 0;
    }
    
    /**
     * Takes the absolute int value of the id, so -12 resolves to type 12, and a non-bulk id maps
     * to itself.
     */
    public static Type nonBulk(Long type) throws InvalidTypeException {
        int nonBulk = Math.abs(type.intValue());
        return getType((long) nonBulk);
    }

    public Type nonBulk() throws InvalidTypeException {
        int nonBulk = Math.abs(typeId.intValue());
        return getType((long) nonBulk);
    }

    public static Type[] getBaseChain(Long type) throws InvalidTypeException {
        return getType(type).getBaseChain();
    }
    
    /**
     * Starts at this type's id and follows each datatype's base link, stopping when a type is its
     * own base or the base is missing. Example: type C with base B, where B is its own base, gives
     * [C, B]. The result is cached until resetTransientFields, and a type without an id gets an
     * empty chain.
     */
    public Type[] getBaseChain() throws InvalidTypeException {
        if (baseChain != null) {
          return baseChain;
        }
        final AList<Type> chain = new AList<Type>();
        Type element = null, nextElement = getType(typeId);
        while ((nextElement != null) && !nextElement.equals(element)) {
            element = nextElement;
            chain.add(element);
            nextElement = getType(element.getDatatype().getBase());
        }        
        baseChain = chain.toArray(new Type[chain.size()]);
        return baseChain;
    }
    
    public static Type[] getUnionTypes(Long type) throws InvalidTypeException {
        return getType(type).unionTypes();
    }
    
    /**
     * Reads the "types" type property of the datatype as a Long[] of member type ids and resolves
     * each in order.
     */
    public Type[] unionTypes() throws InvalidTypeException {
        final NamedTypedValue ntv = getDatatype().getTypeProperty("types");
        final Long[] longUnionTypes = (Long[]) ntv.getValue();
        int length = longUnionTypes.length;
        final Type[] unionTypes = new Type[length];
        for (int i = 0; i < length; i++) {
            unionTypes[i] = getType(longUnionTypes[i]);
        }
        return unionTypes;
    }
    
    public static Object[] emptyOf(Long type) throws InvalidTypeException {
        return nonBulk(type).emptyOf();
    }
    
    /**
     * Zero-length array whose class is the element type's storage class, such as Integer[0] for a
     * list of integers.
     */
    public Object[] emptyOf() throws InvalidTypeException {
        return typeOf().newArray(0);
    }
    
    /**
     * Array of the storage class; for list types this produces an array of arrays.
     */
    public T[] newArray(int length) {
        return (T[])Array.newInstance(storageClass, length);
    }
    
    /**
     * Static forms first map a bulk id to its non-bulk type, then follow the datatype's list or
     * element link.
     */
    public static Type listOf(Long typeId) throws InvalidTypeException {
        return nonBulk(typeId).listOf();
    }
    
    public Type listOf() throws InvalidTypeException {
        return getType(getDatatype().getList());
    }
    
    public static Type typeOf(Long typeId) throws InvalidTypeException {
        return nonBulk(typeId).typeOf();
    }
    
    public Type typeOf() throws InvalidTypeException {
        return getType(getDatatype().getTypeof());
    }
    
    /**
     * These tests compare the datatype's foundation id, so custom list, record and dictionary
     * types qualify as well as the base constants.
     */
    public boolean isListType() throws InvalidTypeException {
        return AppianTypeLong.LIST.equals(getDatatype().getFoundation());
    }
    
    public boolean isRecordType() throws InvalidTypeException {
        return AppianTypeLong.RECORD.equals(getDatatype().getFoundation());
    }
    
    public boolean isDictionaryType() throws InvalidTypeException {
        return AppianTypeLong.DICTIONARY.equals(getDatatype().getFoundation());
    }
    
    /**
     * Decided by the system datatype provider from the qualified name, not from the datatype's
     * foundation.
     */
    public boolean isEnumType() throws InvalidTypeException{
    	return SystemDatatypeProvider.hasEnumCdt(getQName());
    }
    
    /**
     * The three groups are combined below so isLValueType covers all six types, while the narrower
     * checks test one group each.
     */
    private static final ImmutableSet L_VALUE_CONTEXT_REFERENCE_TYPES = ImmutableSet.of(CONTEXT_REFERENCE, LIST_OF_CONTEXT_REFERENCE);
    private static final ImmutableSet L_VALUE_SAVE_TYPES = ImmutableSet.of(SAVE, LIST_OF_SAVE);
    private static final ImmutableSet L_VALUE_REACTION_TREE_TYPES = ImmutableSet.of(REACTION_TREE, LIST_OF_REACTION_TREE);
    private static final ImmutableSet L_VALUE_NO_CONTEXT_REFERENCE_TYPES = ImmutableSet.builder().addAll(L_VALUE_REACTION_TREE_TYPES).addAll(L_VALUE_SAVE_TYPES).build();
    private static final ImmutableSet L_VALUE_TYPES = ImmutableSet.builder().addAll(L_VALUE_CONTEXT_REFERENCE_TYPES).addAll(L_VALUE_NO_CONTEXT_REFERENCE_TYPES).build();
    
    public boolean isLValueType() {
        return L_VALUE_TYPES.contains(this);
    }
    
    public boolean isLValueNoContextReferenceType(){
        return L_VALUE_NO_CONTEXT_REFERENCE_TYPES.contains(this);
    }
    
    public boolean isLValueContextReferenceType() {
        return L_VALUE_CONTEXT_REFERENCE_TYPES.contains(this);
    }
    
    public boolean isLValueReactionTreeType(){
        return L_VALUE_REACTION_TREE_TYPES.contains(this);
    }
    
    public boolean isLValueSaveType(){
        return L_VALUE_SAVE_TYPES.contains(this);
    }
    
    /**
     * Pairs of scalar and list constants for the java-only signal and evaluation-error types, used
     * for membership tests by identity of id.
     */
    private static final ImmutableSet SIGNAL_TYPES = ImmutableSet.of(SIGNAL, LIST_OF_SIGNAL);    
    private static final ImmutableSet EVALUATION_ERROR_TYPES = ImmutableSet.of(EVALUATION_ERROR, LIST_OF_EVALUATION_ERROR);   
    
    public boolean isSignalType() {
        return SIGNAL_TYPES.contains(this);
    }

    public boolean isEvaluationErrorType() {
        return EVALUATION_ERROR_TYPES.contains(this);
    }
    
    /**
     * Arguments are reversed relative to the instance method: this asks whether againstTypeId has
     * checkTypeId in its base chain.
     */
    public static boolean isType(Type checkTypeId, Type againstTypeId) throws InvalidTypeException {
        return againstTypeId.isType(checkTypeId);
    }
    
    /**
     * True when the given type is this type or any type in its base chain, compared by id.
     */
    public boolean isType(Type checkType) throws InvalidTypeException {
        final Type[] baseChain = getBaseChain();
        for (final Type base : baseChain) {
            if (base.equals(checkType)) return true;
        }
        return false;
    }
    
    public Type getBase() throws InvalidTypeException {
        return getType(getDatatype().getBase());
    }
    
    /**
     * Throws InvalidTypeException when the datatype cannot be fetched; a null foundation id gives
     * null.
     */
    public Type getFoundation() throws InvalidTypeException {
        final Long foundation = getDatatype().getFoundation();
        return getType(foundation);
    }

    /**
     * Consistent with equals: both use only the int value of the id, and types without an id hash
     * to 0.
     */
    @Override
    public int hashCode(){
        return typeId != null ? typeId.intValue() : 0;
    }
    
    /**
     * Identity is the id alone, so a clone, or an uncached instance built for the same id, equals
     * the cached one.
     */
    @Override
    public boolean equals(final Object other){
        if (!(other instanceof Type)) return false;
        final Long otherTypeId = ((Type)other).getTypeId();
        if (typeId == null) return otherTypeId == null;
        if (otherTypeId == null) return false;
        return (typeId.intValue() == otherTypeId.intValue());
    }
    
    public Object validate(Object storageValue) {
        return validate(storageValue, false);
    }

    /**
     * Returns values that already match the storage class unchanged. In non-strict mode numbers
     * are converted to the numeric storage class and anything is rendered as text for String
     * storage, while strict mode rejects every mismatch with TypeException. Example: non-strict
     * Integer storage given 3.7 returns 3.
     */
    public Object validate(Object storageValue, boolean strict) {
        if (storageValue == null) {
            return null;
        }
        
        if (storageClass.isInstance(storageValue)) {
            return storageValue;
        }
        
        if (!strict) {
            if (storageValue instanceof Number) {
                final Number number = (Number) storageValue;
                try {
                    if (storageClass.equals(Integer.class)) {
                        return Integer.valueOf(number.intValue());
                    }
                    if (storageClass.equals(Double.class)) {
                        return Double.valueOf(number.doubleValue());
                    }
                    if (storageClass.equals(Long.class)) {
                        return Long.valueOf(number.longValue());
                    }
                    if (storageClass.equals(Byte.class)) {
                        return Byte.valueOf(number.byteValue());
                    }
                    if (storageClass.equals(Short.class)) {
                        return Short.valueOf(number.shortValue());
                    }
                    if (storageClass.equals(Float.class)) {
                        return Float.valueOf(number.floatValue());
                    }
                } catch (final NullPointerException e) {
                    return null;
                }
            }
    
            // Arrays are flattened to text, so {1, {2, 3}} becomes "1, [2, 3]" and a scalar
            // becomes its toString.
            if (storageClass.equals(String.class)) {
                final StringBuilder sb = new StringBuilder();
                appendArrayAsString(storageValue, sb, false);
                return sb.toString();
            }
        }

        throw new TypeException("Invalid " +
                getTypeName() +
                ": Cannot validate type (value in wrong format).  Expected " +
                storageClass +
                ", but received " +
                storageValue.getClass());
    }
    
    /**
     * Top-level elements are joined by ", " without brackets, nested arrays are bracketed, and
     * null elements add nothing but keep their separators, so {"a", null, "b"} gives "a, , b".
     */
    private final static void appendArrayAsString(final Object value, final StringBuilder sb, final boolean nested) {
        if (value == null) return;
        
        if (!value.getClass().isArray()) {
            sb.append(value.toString());
            return;
        }
        
        if (nested) {
            sb.append('[');
        }
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
            if (i != 0) sb.append(", ");
            appendArrayAsString(Array.get(value, i), sb, true);
        }
        if (nested) {
            sb.append(']');
        }
        
    }
    
    /**
     * Null entries in the array count as the NULL type.
     */
    public static Type condenseType(Value...values) {
        Type[] types = new Type[values.length];
        int length = values.length;
        for (int i = 0; i < length; i++) {
            types[i] = values[i] == null ? NULL : values[i].getType();
        }
        return condenseType(types);
    }
    
    /**
     * Types are taken from the values lazily through the shared getType function, then condensed
     * like any type list.
     */
    public static Type condenseValueType(Iterable<Value<?>> values) {
        return condenseType(Iterables.transform(values, getType));
    }
    
    public static Type condenseType(Type<?>...types) {
        return condenseType(Arrays.asList(types));
    }
    
    public static Type condenseType(Iterable<Type<?>> types) {
        return condenseOrFlattenType(types, false);
    }
    
    /**
     * Flattening keeps only the date and string merges; any other mix of types becomes VARIANT.
     */
    public static Type flattenType(Iterable<Type<?>> types){
        return condenseOrFlattenType(types, true);
    }
    
    /**
     * Picks one type for a collection: duplicates collapse, a single distinct type wins, then NULL
     * is removed and a single remaining type wins. After that the first group containing every
     * remaining type decides, checked in the order date, timestamp, user or group, document or
     * folder, string, big rational, double, and VARIANT is the fallback.
     */
    private static Type condenseOrFlattenType(Iterable<Type<?>> types, boolean flattenOnly) {
        final Set<Type> utypes = new HashSet<>();
        for(Type type : types) {
            utypes.add(type);
        }
        if (utypes.size() == 1) {
            Iterator iterator = utypes.iterator();
            if (iterator.hasNext()) return (Type) iterator.next();
        }
        // NULL stays removed even when more than one type remains, so {NULL, DATE, DATE_WITH_TZ}
        // condenses to DATE.
        if (utypes.remove(NULL) && (utypes.size() == 1)) {
            Iterator iterator = utypes.iterator();
            if (iterator.hasNext()) return (Type) iterator.next();
        }
        if (isAll(utypes, CONDENSE_TYPE_DATE)) {
            return DATE; 
        }
        if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_TIMESTAMP)) {
            return TIMESTAMP; 
        }
        if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_USER_OR_GROUP)) {
            return USER_OR_GROUP; 
        }
        if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_DOCUMENT_OR_FOLDER)) {
            return DOCUMENT_OR_FOLDER; 
        }
        if (isAll(utypes, CONDENSE_TYPE_STRING)) {
            return Type.STRING; 
        }
        // Big rational is tried before double, so {INTEGER, BIG_RATIONAL} gives BIG_RATIONAL while
        // {INTEGER, DOUBLE} gives DOUBLE.
        if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_BIG_RATIONAL)) {
            return Type.BIG_RATIONAL; 
        }
        if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_DOUBLE)) {
            return Type.DOUBLE; 
        }
        // Reached for an empty input, since isAll rejects empty sets, and for any mix that fits no
        // single group.
        return VARIANT;
    }
    
    /**
     * Subset test: true only when every type in utypes is in against; an empty utypes is false.
     */
    private static boolean isAll(Set<Type> utypes, Set<Type> against){
        if (utypes.isEmpty()) {
            return false;
        }
        Set<Type> test = new HashSet<Type>();
        test.addAll(utypes);
        test.removeAll(against);
        return test.size() == 0;
    }
    
    /**
     * Compares by id, so custom types are never variants here even if their foundation is VARIANT.
     */
    public boolean isVariant() {
        return (this.equals(VARIANT) || this.equals(UNION));
    }
    
    public boolean isVariantOrListOfVariant() {
        return (isVariant()|| this.equals(LIST_OF_VARIANT) || this.equals(LIST_OF_UNION));
    }
    
    /**
     * True only for a save or list-of-save target paired with a reaction-tree or
     * list-of-reaction-tree source, in any scalar and list combination.
     */
    public static boolean isCastReactionTreeToSave(final Type targetType, final Type sourceType) {
        if (!((SAVE.equals(targetType) || LIST_OF_SAVE.equals(targetType))
                        && (REACTION_TREE.equals(sourceType) || LIST_OF_REACTION_TREE.equals(sourceType)))) {
            return false;
        }
        return true;
    }
    
    /**
     * Set through the XML attribute accessors; it is not part of equals or hashCode, and clone
     * copies it to the new instance.
     */
    private String uuid;
    
    @XmlAttribute(name="uuid", namespace="http://www.appian.com/ae/types/2009")
    public String getUuid(){
        return uuid;
    }
    
    public void setUuid(final String uuid){
        this.uuid = uuid;
    }
    
    /**
     * Boolean values are integers; the true and false values come from the Constants interface.
     */
    public static Value<Integer> getBooleanValue(boolean value) {
        return BOOLEAN.valueOf(value ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }
}
