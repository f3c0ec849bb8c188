/*
 * Represents one datatype as a shared object that pairs a numeric type id with a Storage strategy,
 * and turns raw storage objects into Values through valueOf, which reuses one Value for nulls and
 * for storages the strategy can intern. Static getType lookups by id or QName check the system
 * types cache first, then a coupled non-system cache whose entries are reachable by id, qualified
 * name or external id, and otherwise build a new Type from TypeMetadata and cache it. Descriptive
 * data (datatype, base chain, keys, type properties, UI kind) is fetched lazily from the
 * evaluation environment into transient fields, which resetTransientFields clears and getEpoch
 * counts. The long run of static constants builds the built-in types in order, so a constant may
 * only use constants declared above it as its external type or default value.
 */
package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledCache;
import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledKey;
import com.torneno.cache.CoupledKeyIndependent;
import com.torneno.cache.CoupledKeyShared;
import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.Actor;
import com.torneno.core.data.BigNumber;
import com.torneno.core.data.Complex;
import com.torneno.core.data.CoreData;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ExternalKey;
import com.torneno.core.data.ExternalKeyUnbound;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.KeywordData;
import com.torneno.core.data.PortalPageReference;
import com.torneno.core.data.PortalReference;
import com.torneno.core.data.Range;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordAction;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.SitePageReference;
import com.torneno.core.data.SiteReference;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.TranslationStringReference;
import com.torneno.core.data.TranslationVariableReference;
import com.torneno.core.data.UserFilter;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.cdt.ComponentConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.LensGenerator;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageActivityClassParameter;
import com.torneno.core.expr.portable.storage.StorageActivityClassPseudoArrayParameter;
import com.torneno.core.expr.portable.storage.StorageActor;
import com.torneno.core.expr.portable.storage.StorageActorArray;
import com.torneno.core.expr.portable.storage.StorageAsyncValue;
import com.torneno.core.expr.portable.storage.StorageAsyncValueArray;
import com.torneno.core.expr.portable.storage.StorageAtomicInteger;
import com.torneno.core.expr.portable.storage.StorageAtomicIntegerArray;
import com.torneno.core.expr.portable.storage.StorageBigRational;
import com.torneno.core.expr.portable.storage.StorageBigRationalArray;
import com.torneno.core.expr.portable.storage.StorageComplex;
import com.torneno.core.expr.portable.storage.StorageComplexArray;
import com.torneno.core.expr.portable.storage.StorageContextReference;
import com.torneno.core.expr.portable.storage.StorageContextReferenceArray;
import com.torneno.core.expr.portable.storage.StorageDataPointer;
import com.torneno.core.expr.portable.storage.StorageDataPointerArray;
import com.torneno.core.expr.portable.storage.StorageDateWithTimezone;
import com.torneno.core.expr.portable.storage.StorageDateWithTimezoneArray;
import com.torneno.core.expr.portable.storage.StorageDeferred;
import com.torneno.core.expr.portable.storage.StorageDictionary;
import com.torneno.core.expr.portable.storage.StorageDictionaryArray;
import com.torneno.core.expr.portable.storage.StorageDouble;
import com.torneno.core.expr.portable.storage.StorageDoubleArray;
import com.torneno.core.expr.portable.storage.StorageDoubleTimestamp;
import com.torneno.core.expr.portable.storage.StorageDoubleTimestampArray;
import com.torneno.core.expr.portable.storage.StorageExpressionRuntimeExceptionArray;
import com.torneno.core.expr.portable.storage.StorageExpressionRuntimeExceptionAtom;
import com.torneno.core.expr.portable.storage.StorageExternalKey;
import com.torneno.core.expr.portable.storage.StorageExternalKeyArray;
import com.torneno.core.expr.portable.storage.StorageExternalKeyUnbound;
import com.torneno.core.expr.portable.storage.StorageExternalKeyUnboundArray;
import com.torneno.core.expr.portable.storage.StorageFraction;
import com.torneno.core.expr.portable.storage.StorageFractionArray;
import com.torneno.core.expr.portable.storage.StorageId;
import com.torneno.core.expr.portable.storage.StorageIdArray;
import com.torneno.core.expr.portable.storage.StorageImmutableDictionary;
import com.torneno.core.expr.portable.storage.StorageImmutableDictionaryArray;
import com.torneno.core.expr.portable.storage.StorageInteger;
import com.torneno.core.expr.portable.storage.StorageIntegerArray;
import com.torneno.core.expr.portable.storage.StorageIntegerBoolean;
import com.torneno.core.expr.portable.storage.StorageIntegerBooleanArray;
import com.torneno.core.expr.portable.storage.StorageIntegerDate;
import com.torneno.core.expr.portable.storage.StorageIntegerDateArray;
import com.torneno.core.expr.portable.storage.StorageIntegerKey;
import com.torneno.core.expr.portable.storage.StorageIntegerKeyArray;
import com.torneno.core.expr.portable.storage.StorageIntegerTime;
import com.torneno.core.expr.portable.storage.StorageIntegerTimeArray;
import com.torneno.core.expr.portable.storage.StorageKeyword;
import com.torneno.core.expr.portable.storage.StorageKeywordArray;
import com.torneno.core.expr.portable.storage.StorageLambda;
import com.torneno.core.expr.portable.storage.StorageLambdaArray;
import com.torneno.core.expr.portable.storage.StorageLocaleString;
import com.torneno.core.expr.portable.storage.StorageLocaleStringArray;
import com.torneno.core.expr.portable.storage.StorageObject;
import com.torneno.core.expr.portable.storage.StorageObjectArray;
import com.torneno.core.expr.portable.storage.StorageObjectError;
import com.torneno.core.expr.portable.storage.StorageObjectErrorArray;
import com.torneno.core.expr.portable.storage.StorageObjectNull;
import com.torneno.core.expr.portable.storage.StorageParseTree;
import com.torneno.core.expr.portable.storage.StorageParseTreeArray;
import com.torneno.core.expr.portable.storage.StoragePortalPageReference;
import com.torneno.core.expr.portable.storage.StoragePortalPageReferenceArray;
import com.torneno.core.expr.portable.storage.StoragePortalReference;
import com.torneno.core.expr.portable.storage.StoragePortalReferenceArray;
import com.torneno.core.expr.portable.storage.StoragePrimitiveByteArray;
import com.torneno.core.expr.portable.storage.StoragePrimitiveByteArrayArray;
import com.torneno.core.expr.portable.storage.StorageRange;
import com.torneno.core.expr.portable.storage.StorageRangeArray;
import com.torneno.core.expr.portable.storage.StorageReactionTree;
import com.torneno.core.expr.portable.storage.StorageReactionTreeArray;
import com.torneno.core.expr.portable.storage.StorageRecord;
import com.torneno.core.expr.portable.storage.StorageRecordAction;
import com.torneno.core.expr.portable.storage.StorageRecordActionArray;
import com.torneno.core.expr.portable.storage.StorageRecordArray;
import com.torneno.core.expr.portable.storage.StorageRecordField;
import com.torneno.core.expr.portable.storage.StorageRecordFieldArray;
import com.torneno.core.expr.portable.storage.StorageRecordMap;
import com.torneno.core.expr.portable.storage.StorageRecordMapArray;
import com.torneno.core.expr.portable.storage.StorageRecordReference;
import com.torneno.core.expr.portable.storage.StorageRecordReferenceArray;
import com.torneno.core.expr.portable.storage.StorageRecordRelationship;
import com.torneno.core.expr.portable.storage.StorageRecordRelationshipArray;
import com.torneno.core.expr.portable.storage.StorageRecordSearchResult;
import com.torneno.core.expr.portable.storage.StorageRecordSearchResultArray;
import com.torneno.core.expr.portable.storage.StorageRecordTypeReference;
import com.torneno.core.expr.portable.storage.StorageRecordTypeReferenceArray;
import com.torneno.core.expr.portable.storage.StorageSitePageReference;
import com.torneno.core.expr.portable.storage.StorageSitePageReferenceArray;
import com.torneno.core.expr.portable.storage.StorageSiteReference;
import com.torneno.core.expr.portable.storage.StorageSiteReferenceArray;
import com.torneno.core.expr.portable.storage.StorageString;
import com.torneno.core.expr.portable.storage.StorageStringArray;
import com.torneno.core.expr.portable.storage.StorageStringKey;
import com.torneno.core.expr.portable.storage.StorageStringKeyArray;
import com.torneno.core.expr.portable.storage.StorageStringPassword;
import com.torneno.core.expr.portable.storage.StorageStringPasswordArray;
import com.torneno.core.expr.portable.storage.StorageStringSentinel;
import com.torneno.core.expr.portable.storage.StorageStringSentinelArray;
import com.torneno.core.expr.portable.storage.StorageTimestampWithTimezone;
import com.torneno.core.expr.portable.storage.StorageTimestampWithTimezoneArray;
import com.torneno.core.expr.portable.storage.StorageTranslationStringReference;
import com.torneno.core.expr.portable.storage.StorageTranslationStringReferenceArray;
import com.torneno.core.expr.portable.storage.StorageTranslationVariableReference;
import com.torneno.core.expr.portable.storage.StorageTranslationVariableReferenceArray;
import com.torneno.core.expr.portable.storage.StorageType;
import com.torneno.core.expr.portable.storage.StorageTypeArray;
import com.torneno.core.expr.portable.storage.StorageUnion;
import com.torneno.core.expr.portable.storage.StorageUserFilter;
import com.torneno.core.expr.portable.storage.StorageUserFilterArray;
import com.torneno.core.expr.portable.storage.StorageUserId;
import com.torneno.core.expr.portable.storage.StorageUserIdArray;
import com.torneno.core.expr.portable.storage.StorageVariableConfig;
import com.torneno.core.expr.portable.storage.StorageVariableConfigArray;
import com.torneno.core.expr.portable.storage.StorageVariant;
import com.torneno.core.expr.portable.storage.StorageVariantArray;
import com.torneno.core.expr.portable.storage.StorageVariantLocalObject;
import com.torneno.core.expr.portable.storage.StorageVariantLocalObjectArray;
import com.torneno.core.expr.portable.storage.lens.Lens;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.tree.VariableConfig;
import com.torneno.core.op.TypeCast;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.TypeException;
import com.torneno.core.type.XmlTypeRefAdapter;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.ObjectContainer;
import com.torneno.core.util.StrongObjectContainer;
import com.torneno.core.util.WeakObjectContainer;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableList;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the type of a value.
 */
@TypeDataType()
@XmlJavaTypeAdapter(XmlTypeRefAdapter.class)
@XmlType(name = "Type", namespace = "http://www.appian.com/ae/types/2009")
@XmlAccessorType(XmlAccessType.NONE)
public final class Type<T> implements CoreData, ReadOnlyType {
  /**
   * Used only by valueOf, to report calls that build a Value directly from the generic RECORD
   * type.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Type.class);

  /**
   * Only the non-transient fields are serialized; readObject recreates the interned-value map
   * after default deserialization.
   */
  static final long serialVersionUID = 1L;

  /**
   * Fallback index that getInstancePropertyIndex passes to the case-sensitive key search, so a
   * missing property yields -1 instead of null.
   */
  public static final int NOT_FOUND_INDEX = -1;

  /**
   * Namespace that getQualifiedName gives a bare name with no "{ns}" prefix, so "Person" becomes a
   * QName whose namespace is this marker and whose local part is "Person".
   */
  public static final String WILDCARD_NS = "!WILDCARD!";

  /**
   * Null Type references sort before any Type; non-null Types are ordered by their Long type id,
   * so ids 3, 1 and null sort as null, 1, 3.
   */
  public static final Comparator<Type> TYPE_BY_ID_COMPARATOR = Comparator.nullsFirst(Comparator.comparing(Type::getTypeId));

  /**
   * Keys looked up in the getTypeProperties dictionary by isXsdList,
   * getXsdNillableFlagForInstanceProperty and ixXsdChoiceGroup respectively.
   */
  private static final String TYPE_PROPERTY_IS_XSD_LIST = "isXsdList";
  private static final String TYPE_PROPERTY_IS_NILLABLE = "isNillable";
  private static final String TYPE_PROPERTY_IS_XSD_CHOICE_GROUP = "isXsdChoiceGroup";

  /**
   * Shared zero-length results, so empty answers allocate nothing; EMPTY_TYPE_ARRAY also serves as
   * the array hint for List.toArray in getBaseChain.
   */
  private static final Type[] EMPTY_TYPE_ARRAY = new Type[0];
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];

  /**
   * Identity of the type for equals, hashCode and every cache key; it is null for the no-argument
   * constructor and for LIST_OF_DIRECT, and such Types are never cached.
   */
  private final Long typeId;
  /**
   * Holds this Type itself in a weak container when no external type was given, so getExternalType
   * returns the type itself; otherwise a strong container holds the external type passed in.
   */
  private final ObjectContainer<Type> externalTypeContainer;
  /**
   * Strategy that every value operation delegates to (conversion, nulls, arrays, JSON, piecemeal
   * access, list and record checks); it is not final but is only assigned in constructors.
   */
  private Storage<T> storage;

  /**
   * Fixed at construction; built-in constants choose it through the builder and types loaded by
   * getType always get NumericClass.NON.
   */
  private final NumericClass numericClass;
  /**
   * When true, resetTransientFields returns at once, so data supplied at build time and the base
   * chains preset in the static block are never discarded.
   */
  private final boolean isJavaOnly;
  /**
   * Optional third cache key; addToCache registers it only when it is non-null and non-empty.
   */
  private String externalTypeId;
  /**
   * Decides whether addToCache uses the system types cache or the coupled non-system cache; set by
   * registerBuiltInType or, for loaded types, from the datatype's own system flag.
   */
  private boolean system;

  /**
   * Values wrapped by getDefault and getNull; taken from Defaults or from the storage in the
   * public constructor, or passed as given to the package-private one.
   */
  private transient T defaultStorageValue;
  private transient T nullStorageValue;

  /**
   * Lazily filled by getDatatype unless the datatype carries either of the flags it checks;
   * cleared by resetTransientFields, which also drops a datatype passed to the constructor.
   */
  private transient PortableDatatype datatype;

  /**
   * Caches derived from the datatype; all five are set to null by resetTransientFields and rebuilt
   * on next use, with no locking, so concurrent callers may each compute them.
   */
  private transient Type[] baseChain;
  private transient PropertyDescriptor[] instanceProperties;
  private transient KeyTypes keysTypes;
  private transient ImmutableDictionary typeProperties;
  private transient UI ui;

  /**
   * Incremented each time the transient fields of this type are reset.
   */
  private int epoch;

  /**
   * Creates the empty key holder that addToCache fills with slot 0 for the id, slot 1 for the
   * qualified name and slot 2 for the external type id.
   */
  public CoupledElements newCoupledKeys() {
    return new CoupledKeysForType();
  }

  /**
   * Creates the value holder in which addToCache stores this Type under slot 0.
   */
  public CoupledElements newCoupledValues() {
    return new CoupledValuesForType();
  }

  /**
   * Slot 0 is the value slot holding the Type, the same slot getCachedNonSystemType and
   * getKnownNonSystemDatatypeIds read back.
   */
  public int getCoupledValueType() {
    return 0;
  }

  // key types: 0 = type id, 1 = qualified name, 2 = external type id
  public boolean isKeyedBy(CoupledKey coupledKey) {
    // Each key kind is compared with equals against the matching accessor, so a type-id key
    // matches only if it is a Long with the same value; any key kind other than 0, 1 or 2 falls
    // through to false.
    switch (coupledKey.getKeyType()) {
    case 0: return coupledKey.getKey().equals(getTypeId());
    case 1: return coupledKey.getKey().equals(getQName());
    case 2: return coupledKey.getKey().equals(getExternalTypeId());
    }
    return false;
  }

  /**
   * Distinguishes types which can be used by UI components.
   */
  public enum UI {
    /**
     * Denotes UI type valid for components.
     */
    UI,
    /**
     * Returned by getUi0 for a list type whose element type descends from the component type, as
     * opposed to UI for a scalar component type.
     */
    LIST_OF_UI,
    /**
     * Denotes a non-UI type.
     */
    NON_UI
  }

  /**
   * Wrapper class that tests for identity equality, rather than structural equality, against the contained value.
   * @param <T> The storage class corresponding to the {@link Type}
   */
  private static final class IdentityKey<T> {
    /**
     * Compared by reference only, so two storage objects that are equal but distinct get separate
     * interned Values.
     */
    private final T value;

    IdentityKey(T value) {
      this.value = value;
    }

    @Override
    public int hashCode() {
      // Identity hash matches the reference comparison in equals, keeping the map's contract
      // consistent.
      return System.identityHashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
      // A key equals another only when both wrap the very same object, e.g. two separate arrays
      // with equal contents are different keys.
      return obj instanceof IdentityKey && this.value == ((IdentityKey) obj).value;
    }
  }

  /**
   * Values interned by the identity of their storage, so that the same storage is wrapped by a single Value.
   */
  private transient Map<IdentityKey<T>, Value<T>> internedValues = new ConcurrentHashMap<>();
  /**
   * Computed once from storage.isInternable(); false for the no-argument constructor, in which
   * case valueOf never consults internedValues.
   */
  private final boolean isStorageSupportsInterning;

  /**
   * A single interned value for JAVA_NULL, to avoid constantly creating and discarding these values.
   */
  private final AtomicReference<Value<T>> internedValueJavaNull = new AtomicReference<>();

  /**
   * Key under which getDatatypeCache asks the environment's cache factory for the non-system type
   * cache.
   */
  public static final String DT_CACHE_CONFIG_KEY = "appian/cache/jcs-datatype-config.ccf";

  /**
   * Static and null until getDatatypeCache first succeeds; after that every Type shares the same
   * cache instance.
   */
  private static CoupledCache datatypeCache =null;

  // Keeping system types and user types in different caches.
  private static final SystemTypesCache SYSTEM_TYPES_CACHE = SystemTypesCache.getInstance();

  /**
   * Gets the datatypeCache, grabbing a reference from the application cache factory the first
   * time this method is called.
   */
  private  static Map<CoupledKey, CoupledValuesForType> getDatatypeCache() {
    // The field is read once into a local so the null check and the return see the same reference.
    CoupledCache localDatatypeCacheFromClass = datatypeCache;
    if (localDatatypeCacheFromClass != null) {
      return localDatatypeCacheFromClass;
    }

    // Reached only while the static field is still null; the factory's cache is cast to
    // CoupledCache and then used as the Map from CoupledKey to CoupledValuesForType that this
    // method returns.
    CoupledCache localDatatypeCacheFromCacheFactory = (CoupledCache)EvaluationEnvironment.getAppianCacheFactory()
        .getCache(DT_CACHE_CONFIG_KEY);

    // A null cache means nothing is registered under the configuration key, and every later lookup
    // of non-system types would fail, so it stops here with the key in the message.
    if (localDatatypeCacheFromCacheFactory == null) {
      throw new NullPointerException("Cannot register cache " + DT_CACHE_CONFIG_KEY);
    }

    // Stored so later calls return it directly without going back to the factory.
    datatypeCache = localDatatypeCacheFromCacheFactory;
    return localDatatypeCacheFromCacheFactory;
  }

  /**
   * @return whether the type, or its element type for lists, is a UI component type
   */
  @Override
  public UI getUI() {
    // The constructor may preset the value; otherwise it is computed on first call and kept until
    // resetTransientFields clears it.
    if (ui == null) {
      ui = getUi0(this);
    }
    return ui;
  }

  private UI getUi0(Type datatype) {
    // The component type is found by its QName through the normal lookup, so this may hit the
    // caches or load and cache that type.
    Type componentDt = getType(ComponentConstants.QNAME);

    boolean isListType = isListType();

    // For a list the element type from typeOf() is tested, so a list of components is classified
    // by its elements; for a scalar the passed type, always this, is tested.
    Type scalarDt = (isListType ? typeOf() : datatype);

    // E.g. a scalar type whose base chain reaches the component type yields UI, its list type
    // yields LIST_OF_UI, and anything else yields NON_UI.
    if (isAssignableFrom(scalarDt, componentDt)) {
      return isListType ? UI.LIST_OF_UI : UI.UI;
    }

    return UI.NON_UI;
  }

  /**
   * Walks up the base chain from type until it equals superTypeId or reaches a type that is its
   * own base. With C based on B, B on A and A on itself, asking for A goes C, B, then A and
   * returns true; asking for an unrelated X stops at A and returns false.
   */
  private boolean isAssignableFrom(Type type, Type superTypeId) {
    if (superTypeId == null) {
      throw new NullPointerException();
    }

    // walk up our type's hierarchy (via its base type, if any)
    for (Type baseType; !type.equals(superTypeId); type = baseType) {
      baseType = type.getBase();
      if (type.equals(baseType)) {
        return false; // no base type, so no match
      }
    }
    return true;
  }

  @Override
  public boolean isUI() {
    // True only for scalar component types; LIST_OF_UI counts as false here.
    return getUI() == UI.UI;
  }

  /**
   * Resets the transient fields of all cached system types and clears the cache of non-system types.
   */
  public static void clearTypeCaches() {
    // System types stay cached and only lose their derived data, while non-system types are
    // removed from the coupled cache and are rebuilt on next lookup.
    SYSTEM_TYPES_CACHE.resetTransientFields();
    clearNonSystemTypesCache();
  }

  /**
   * Only the listed system types are reset; the non-system cache is left untouched.
   */
  public static void resetTransientFields(Long[] typeIds) {
    SYSTEM_TYPES_CACHE.resetTransientFields(typeIds);
  }

  public static void clearNonBuiltInTypes() {
    // Both steps are skipped when the evaluation environment is not configured, since clearing the
    // non-system cache goes through getDatatypeCache and the environment's cache factory.
    if (EvaluationEnvironment.isConfigured()) {
      SYSTEM_TYPES_CACHE.clearNonBuiltInTypes();
      clearNonSystemDatatypeCache();
    }
  }

  /**
   * Remove the entire cache of non-system datatypes.
   */
  public static void clearNonSystemTypesCache() {
    // Skipped when the environment is not configured, so getDatatypeCache is never asked to reach
    // the cache factory.
    if (EvaluationEnvironment.isConfigured()) {
      clearNonSystemDatatypeCache();
    }
  }

  private static final void clearNonSystemDatatypeCache() {
    // Collects the id, qualified-name and external-id keys of every cached non-system Type first,
    // then removes each key from the cache.
    Map<CoupledKey, CoupledValuesForType> cache = getDatatypeCache();
    for (CoupledKey coupledKey : getKnownNonSystemDatatypeIds()) {
      cache.remove(coupledKey);
    }
  }

  /**
   * Remove from the cache a group of datatypes known by their ids
   */
  public static void clearDatatypeCacheByTypeIds(Long[] typeIds) {
    // A null or empty id array does nothing; otherwise each id is turned into an id-kind key and
    // removed.
    if (typeIds != null && typeIds.length > 0) {
      Map<CoupledKey, CoupledValuesForType> cache = getDatatypeCache();
      for (Long id : typeIds) {
        CoupledKey ck = lookupKeyByTypeId(id);
        cache.remove(ck);
      }
    }
  }

  /**
   * Retrieves from the cache full list of keys associated with non-system datatypes
   */
  private static Set<CoupledKey> getKnownNonSystemDatatypeIds() {
    // Both are sets, so a Type reached through several cache entries (id, qualified name, external
    // id) is handled once, Type equality being by id.
    Set<CoupledKey> nonSystemIds = new HashSet<>();
    Set<Type> datatypePropertiesSet = new HashSet<>();

    // retrieve all the Type values in the cache into the datatypeProperties Set
    retrieveKnownValuesOfElementTypeInto(0, datatypePropertiesSet);

    for (Type datatypeProperties : datatypePropertiesSet) {
        // System types are skipped, so their entries remain wherever they are cached.
        if (!datatypeProperties.isSystemType()) {
          // Independent keys of all three kinds are built for each Type, so removal matches
          // however the entry was registered.
          nonSystemIds.add(new CoupledKeyIndependent(0, datatypeProperties.getTypeId()));
          nonSystemIds.add(new CoupledKeyIndependent(1, datatypeProperties.getQName()));
          nonSystemIds.add(new CoupledKeyIndependent(2, datatypeProperties.getExternalTypeId()));
        }
    }

    return nonSystemIds;
  }

  /**
   * Retrieves all cached values associated with the given {@code elementType} from cache into the {@code intoSet} Collection.
   *
   * @param elementType the element type to lookup
   * @param intoSet the {@link Collection} into which to copy values from the cache.
   * @return the "into" collection
   * @param <C> the type of the collected elements
   */
  private static <C> Collection<C> retrieveKnownValuesOfElementTypeInto(int elementType, Collection<C> intoSet) {

    // Iterates over the values of the non-system cache map obtained through getDatatypeCache.
    Collection<CoupledValuesForType> coupledValues = getDatatypeCache().values();

    for (CoupledValuesForType coupledValue : coupledValues) {
      // Holders without the requested slot, and slots holding null, are skipped; the rest are
      // added to the caller's collection, which is also returned.
      if (coupledValue.isElementTypePresent(elementType)) {
        @SuppressWarnings("unchecked")
        C element = (C) coupledValue.getElement(elementType);

        if (element != null) {
          intoSet.add(element);
        }
      }
    }
    return intoSet;
  }

  /**
   * Resets the transient fields of the system type with the given id, if it is cached.
   * @param typeId System Type ID to reset
   */
  @ObjectiveCName("removeSystemTypeFromCacheWithTypeId:")
  public static void removeSystemTypeFromCache(Long typeId) {
    // Only the system types cache is consulted; an unknown id does nothing, and a found type stays
    // cached with only its derived data cleared.
    Type type = SYSTEM_TYPES_CACHE.getById(typeId);
    if (type != null) {
      type.resetTransientFields();
    }
  }

  /**
   * Kind 0 is the type-id key, the same numbering used by isKeyedBy and addToCache.
   */
  private static CoupledKey lookupKeyByTypeId(Long datatypeId) {
    return new CoupledKeyIndependent(0, datatypeId);
  }

  /**
   * Kind 1 is the qualified-name key.
   */
  private static CoupledKey lookupKeyByQName(QName qname) {
    return new CoupledKeyIndependent(1, qname);
  }

  /** Removes a non-system type from the type cache by its id.
   *  @param typeId Non-System Type ID To Remove From The Cache.
   */
  @ObjectiveCName("removeNonSystemTypeFromCacheWithTypeId:")
  public static void removeNonSystemTypeFromCache(Long typeId) {
    // Removes the entry registered under the id-kind key for this type id.
    getDatatypeCache().remove(lookupKeyByTypeId(typeId));
  }

  @Override
  public boolean isSystemType() {
    // Reflects the flag set by registerBuiltInType or by getType from the datatype; it is not
    // derived from the id.
    return this.system;
  }

  @Override
  public int getEpoch() {
    return epoch;
  }

  /**
   * Clears the type-specific transient fields so that they are recomputed on next use.
   */
  void resetTransientFields() {
    // Java-only types keep their build-time datatype and preset base chain, which the Java-only
    // constants depend on.
    if (isJavaOnly)
      return;

    // Incremented before the fields are cleared, so any change in getEpoch means cached derived
    // data was discarded.
    epoch++;

    // Nulling the datatype forces getDatatype to fetch it from the environment again, even if it
    // was originally passed to the constructor.
    datatype = null;
    baseChain = null;
    instanceProperties = null;
    ui = null;
    keysTypes = null;
    typeProperties = null;
  }

  @Override
  public Type clone() {
    // Types are shared instances identified by id, so a clone is the same object.
    return this;
  }

  @ObjectiveCName("clone:")
  public T clone(T value) {
    // With cloning disabled through Value, the same storage object is returned; otherwise the
    // storage produces a deep copy.
    if (!Value.isCloningEnabled()) return value;
    return getStorage().deepCopyOf(value);
  }

  @Override
  public String toString() {
    try {
      // Prefers the datatype's name, then "Type <id> (<description>)", then "Type <id>"; any
      // exception while fetching the datatype, such as InvalidTypeException for an unknown id,
      // falls to the last form, e.g. "Type 5".
      PortableDatatype datatype = getDatatype();
      String typeName = datatype.getName();
      if(typeName != null && typeName.length() > 0) {
        return typeName;
       }

      String description = datatype.getDescription();
      if(description != null && description.length() > 0) {
         return "Type " + typeId + " (" + description + ")";
      }
    } catch (Exception e) {
      // ignore
    }
    return "Type " + typeId;
  }

  @SuppressWarnings("MissingNewCtor")
  public Type() {
    typeId = null;
    numericClass = null;
    externalTypeContainer = null;
    isJavaOnly = false;
    isStorageSupportsInterning = false;
  }

  @ObjectiveCName("initWithTypeId:storage:datatype:numericClass:externalType:ui:defaults:")
  public Type(Long typeId,
              Storage<T> storage,
              PortableDatatype datatype,
              NumericClass numericClass,
              Type externalType,
              UI ui,
              Defaults defaults) {
    // Public entry point; the type is never Java-only when built this way.
    this(typeId, storage, datatype, numericClass, externalType, ui, defaults, false);
  }

  protected Type(Long typeId,
              Storage<T> storage,
              PortableDatatype datatype,
              NumericClass numericClass,
              Type externalType,
              UI ui,
              Defaults defaults,
              boolean isJavaOnly) {
    // Fields are assigned before defaults are resolved so that the interning flag and numeric
    // class are set even when defaults come from the caller.
    this.typeId = typeId;

    this.storage = storage;

    // Storage may be null here only when defaults are supplied; otherwise the constructor throws
    // below.
    this.isStorageSupportsInterning = storage != null && storage.isInternable();
    this.numericClass = numericClass;
    this.datatype = datatype;

    // With no external type, the container holds this Type itself, so getExternalType returns the
    // type being built.
    this.externalTypeContainer = externalType == null ? new WeakObjectContainer<Type>(this) : new StrongObjectContainer<>(externalType);

    this.ui = ui;
    this.isJavaOnly = isJavaOnly;

    // Supplied defaults override the storage's own null and default values; both are cast
    // unchecked to T.
    if (defaults != null) {
      this.nullStorageValue = (T)defaults.getNullStorageValue();
      this.defaultStorageValue = (T)defaults.getDefaultStorageValue();
    } else {
      // Without defaults the storage is the only source of null and default values, so a missing
      // storage is rejected with the type id in the message.
      if (storage == null) {
        throw new NullPointerException("Invalid type definition for " + typeId + ", no storage defined.");
      }

      // E.g. a type built from integer storage without defaults takes whatever null and default
      // that storage reports.
      this.nullStorageValue = storage.getNull();
      this.defaultStorageValue = storage.getDefault();
    }
  }

  /**
   * Package private constructor that bypasses all the checks and defaults set up in the public constructor.
   * @param typeId
   * @param storage
   * @param datatype
   * @param numericClass
   * @param externalType
   * @param ui
   * @param isJavaOnly
   * @param defaultStorageValue
   * @param nullStorageValue
   */
  Type(Long typeId,
               Storage<T> storage,
               PortableDatatype datatype,
               NumericClass numericClass,
               Type externalType,
               UI ui,
               boolean isJavaOnly,
               T defaultStorageValue,
               T nullStorageValue) {
    // Unlike the protected constructor, storage must be non-null because isInternable is called
    // directly, and the null and default values are used exactly as given, null included.
    this.typeId = typeId;

    this.storage = storage;

    this.isStorageSupportsInterning = storage.isInternable();
    this.numericClass = numericClass;
    this.datatype = datatype;

    this.externalTypeContainer = externalType == null ? new WeakObjectContainer<Type>(this) : new StrongObjectContainer<>(externalType);

    this.ui = ui;
    this.isJavaOnly = isJavaOnly;
    this.defaultStorageValue = defaultStorageValue;
    this.nullStorageValue = nullStorageValue;
  }

  @Override
  public Long getTypeId() {
    return typeId;
  }

  Type getExternalType() {
    // Returns the configured external type, e.g. STRING for CURRENCY, or this Type itself when
    // none was configured.
    return externalTypeContainer.get();
  }

  @Override
  public String getExternalTypeId() {
    return externalTypeId;
  }

  @ObjectiveCName("setExternalTypeId:")
  public void setExternalTypeId(String externalTypeId) {
    this.externalTypeId = externalTypeId;
  }

  @Override
  public NumericClass getNumericClass() {
    return numericClass;
  }

  @Override
  public Object asParameter() {
    // The Long id is narrowed with intValue and boxed as Integer, e.g. 3L becomes Integer 3; a
    // null id yields null.
    return typeId != null ? Integer.valueOf(typeId.intValue()) : null;
  }

  public Value<T> valueOf(final T value) {
    // Defaults to ENABLED immutability validation and a non-serializable Value.
    return valueOf(value, WithImmutabilityValidation.ENABLED);
  }

  @ObjectiveCName("valueOf:withImmutabilityValidation:")
  public Value<T> valueOf(final T value, final WithImmutabilityValidation initializeImmutabilityValidation) {
    // Goes through the shared private path with the serializable flag off.
    return valueOf(value, false, initializeImmutabilityValidation);
  }

  /**
   * Re-create a Value from a Storage Value that was sent across the wire and deserialized.
   * Behaves like {@link Type#valueOf(Object)} except that the resulting Value is marked as serializable.
   *
   * @param value The Storage Value that is sent across the wire
   * @return a Value representing the incoming Storage Value
   */
  @ObjectiveCName("fromDeserializedStorage:")
  public Value<T> fromDeserializedStorage(final T value) {
    // Same path as valueOf, with the serializable flag set on the resulting Value.
    return valueOf(value, true, WithImmutabilityValidation.ENABLED);
  }

  private Value<T> valueOf(final T value, final boolean setSerializable, final WithImmutabilityValidation initializeImmutabilityValidation) {
    // The generic RECORD type carries no fields, so a Record value whose own type is concrete is
    // redirected to that type; a Record whose type is RECORD gets a plain Value; a Record with no
    // type, null, or a non-record value is only logged and continues down the normal path.
    if (this == RECORD) {
      // The exception is never thrown; it is passed to the logger so each log entry records the
      // calling stack.
      TypeException typeException = new TypeException("Cannot construct a Value directly from Record; use the proper Type");
      if (value instanceof Record) {
        final Record recordValue = (Record) value;
        final Type recordValueType = recordValue.getType();
        if (recordValueType != null) {
          if (recordValueType == RECORD) {
            LOG.error("type!Record() or Type.RECORD.valueOf(...) has no actual record type, so this yields a value without any fields.");
            // Built with the two-argument Value constructor, outside the interning paths below.
            return new Value<>(this, storageValueOf(value));
          }

          LOG.error("Type.RECORD.valueOf(...) must be replaced by Type." + recordValueType + ".valueOf(...)", typeException);
          // The value is rebuilt through the record's own Type, so its interning and storage rules
          // apply.
          return recordValueType.valueOf((T) recordValue);
        }
      } else if(value == null) {
        LOG.error("Type.RECORD.valueOf(null) must be replaced by Type.PROPER_TYPE.valueOf(null)", typeException);
      } else {
        LOG.error("Type.RECORD.valueOf(notARecordValue) must be replaced by Type.PROPER_TYPE.valueOf(aRecordValue)", typeException);
      }
    }

    // Null values share one single interned instance instead of being recreated each time.
    if (value == null) {
      // Returns before any storage call, so null input never reaches internedStorageValueOf or
      // storageValueOf on this path.
      return getInternedNull(setSerializable, initializeImmutabilityValidation);
    }

    // The same storage is often used multiple times, so only allocate a single Value for it
    if (isStorageSupportsInterning) {
      // The storage returns a canonical storage object for the value, or null when it cannot
      // intern it, in which case the plain path below is used.
      T internableStorageValue = storage.internedStorageValueOf(this, value);
      if (internableStorageValue != null) {
        IdentityKey<T> identityKey = new IdentityKey<>(internableStorageValue);
        // The first Value built for a given storage object is kept and returned to every later
        // caller, along with the flags it was built with.
        return internedValues.computeIfAbsent(identityKey, k -> new Value<>(this, internableStorageValue, initializeImmutabilityValidation, setSerializable));
      }
    }

    // Non-internable values are normalised by the storage and wrapped in a fresh Value on each
    // call.
    T storageValue = storageValueOf(value);
    return new Value<>(this, storageValue, initializeImmutabilityValidation, setSerializable);
  }

  /**
   * @return an interned value instance representing null of this type
   * @param setSerializable
   */
  private Value<T> getInternedNull(final boolean setSerializable, final WithImmutabilityValidation initializeImmutabilityValidation) {
    // Use one interned value representing JAVA_NULL for this type
    Value<T> internedValue = internedValueJavaNull.get();
    // Fast path without any compare-and-set once the null Value exists.
    if (internedValue != null) {
      return internedValue;
    }
    // updateAndGet may apply the function more than once under contention, but only one Value is
    // kept; storageValueOf(null) lets the storage decide how Java null is represented.
    return internedValueJavaNull.updateAndGet(existing -> existing != null ? existing
                                                                           : new Value<>(this, storageValueOf(null), initializeImmutabilityValidation, setSerializable));
  }

  /**
   * Same as {@link #valueOf(Object)}, but creates a {@link ValueWithEvalPath}.
   */
  @ObjectiveCName("valueOfEvalPath:value:")
  public Value<T> valueOf(EvalPath evalPath, T value) {
    // Never interned: each call wraps the normalised storage in a new ValueWithEvalPath that
    // carries the given path.
    return new ValueWithEvalPath<>(evalPath, this, storageValueOf(value));
  }

  public T storageValueOf(T value) {
    // Normalisation is entirely up to the storage, which also receives this Type.
    return storage.storageValueOf(this, value);
  }

  @Override
  public final PropertyDescriptor[] getInstanceProperties() {
    // A null property array becomes a new empty array, so callers never see null.
    PropertyDescriptor[] existingProperties = instanceProperties();
    if (existingProperties == null) {
      return new PropertyDescriptor[0];
    }

    int length = existingProperties.length;
    // do not return the internal array, to ensure no elements changed
    PropertyDescriptor[] instanceProperties = new PropertyDescriptor[length];
    // Only the array is copied; the PropertyDescriptor objects themselves are shared with the
    // cached array.
    System.arraycopy(existingProperties, 0, instanceProperties, 0, length);
    return instanceProperties;
  }

  public final ImmutableList<ReadOnlyPropertyDescriptor> getInstancePropertiesReadOnly() {
    // Built from the copied array, so the read-only list cannot change the cached properties.
    return ImmutableList.copyOf(getInstanceProperties());
  }

  @ObjectiveCName("instanceProperties_")
  public PropertyDescriptor[] instanceProperties() {
    // If the datatype reports null, the field stays null and the datatype is asked again on every
    // call.
    if (instanceProperties == null) {
      instanceProperties = getDatatype().getInstanceProperties();
    }
    return instanceProperties;
  }
  private KeyTypes keyTypes() {
    // Read once into a local; a concurrent caller may rebuild and overwrite the same result.
    KeyTypes localKeys = keysTypes;
    if (localKeys != null) {
      return localKeys;
    }

    // Non-record types get an empty KeyTypes, so every key accessor below sees no keys and the
    // "Or" variants return their fallback.
    if (!isRecordType()) {
      keysTypes = KeyTypes.of();
      return keysTypes;
    }

    // Record types build their keys from this Type, matching case-sensitively and allowing empty
    // keys.
    KeyTypes constructedKeys = KeyTypes.of(this, new KeysConfig(KeysConfig.KeysConfigAttr.CASE_SENSITIVE,
                                                                      KeysConfig.KeysConfigAttr.ALLOW_EMPTY));
    keysTypes = constructedKeys;
    return constructedKeys;
  }

  @ObjectiveCName("typeProperties")
  public ImmutableDictionary getTypeProperties() {
    // Read once into a local so a concurrent reset between check and return does not matter.
    ImmutableDictionary localTypeProperties = typeProperties;
    if (localTypeProperties != null) {
      return localTypeProperties;
    }

    PropertyDescriptorValue[] props = getDatatype().getTypeProperties();
    // Missing or empty properties give the shared empty dictionary rather than null.
    if (props == null || props.length == 0) {
      typeProperties = ImmutableDictionary.empty();
      return typeProperties;
    }

    int length = props.length;
    String[] keys = new String[length];
    Value[] values = new Value[length];
    // Names and values go into parallel arrays at the same index, e.g. a single isXsdList property
    // with value 1 gives keys ["isXsdList"] and values [that Value].
    for (int i = 0; i < length; i++) {
      keys[i] = props[i].getName();
      values[i] =  props[i].getValue();
    }

    typeProperties = new ImmutableDictionary(keys, values);
    return typeProperties;
  }

  @ObjectiveCName("keysList")
  public List<String> getKeysList() {
    // Returns the same key set as keys(), typed as a List.
    return keyTypes().keySet();
  }

  @Override
  public KeysOptimized keys() {
    return keyTypes().keySet();
  }

  @ObjectiveCName("typesList")
  public List<Type> getTypesList() {
    // Types are listed in the same order as the keys, so index i of both lists describes one
    // field.
    return keyTypes().getKeyTypesList();
  }

  @Override
  public int getKeyLength() {
    // Zero for every non-record type.
    return keyTypes().size();
  }

  @Override
  public String getKey(int index) {
    // Indexes into the key set; an index outside the key count fails in the key set's get.
    return keyTypes().keySet().get(index);
  }

  @Override
  public Type getKeyType(int index) {
    // Same index space as getKey.
    return keyTypes().getType(index);
  }

  @Override
  public Integer getKeyIndexCaseSensitive(String key) {
    // Returns null when no key matches exactly; the case-insensitive variants below match
    // regardless of letter case.
    return keyTypes().keySet().getKeyIndexCaseSensitive(key);
  }

  @Override
  public int getKeyIndexCaseSensitiveOr(String key, int notFoundIndex) {
    // Returns notFoundIndex instead of null when the key is absent.
    return keyTypes().keySet().getKeyIndexCaseSensitiveOr(key, notFoundIndex);
  }

  @Override
  public Integer getKeyIndexCaseInsensitive(String key) {
    return keyTypes().keySet().getKeyIndexCaseInsensitive(key);
  }

  @Override
  public int getKeyIndexCaseInsensitiveOr(String key, int notFoundIndex) {
    return keyTypes().keySet().getKeyIndexCaseInsensitiveOr(key, notFoundIndex);
  }

  @Override
  public int getInstancePropertyIndex(String property) {
    // Resolves a property name against the record keys with exact case, returning -1 when absent;
    // it does not consult instanceProperties.
    return getKeyIndexCaseSensitiveOr(property, NOT_FOUND_INDEX);
  }

  /**
   * @return value cast to this Type.
   */
  @ObjectiveCName("castStorageTypeForValue:session:")
  public T castStorage(Value value, Session session) {
    // This Type is the target and the value's own type the source; the raw cast storage is
    // returned without wrapping.
    return TypeCast.cast(this, value.getType(), value.getValue(), session);
  }

  /**
   * @return value cast to this Type.
   */
  @ObjectiveCName("castValue:session:")
  public Value<T> cast(Value value, Session session) {
    // The cast result is wrapped through valueOf, so nulls and internable storages reuse interned
    // Values.
    return valueOf(Data.cast(this, value.getType(), value.getValue(), session));
  }

  /**
   * @return the class used to store data of this Type.
   */
  @ObjectiveCName("storageClass")
  public Class getStorageClass() {
    // Whatever class the storage reports as holding values of this type.
    return storage.getStorageClass();
  }

  @ObjectiveCName("storage")
  public Storage<T> getStorage() {
    return storage;
  }

  /**
   * Helper Class for a Collection of Default Values
   */
  private static class Defaults {
    private final Object nullStorageValue;
    private final Object defaultStorageValue;

    public Defaults(Object nullStorageValue, Object defaultStorageValue) {
      this.nullStorageValue = nullStorageValue;
      this.defaultStorageValue = defaultStorageValue;
    }

    Object getNullStorageValue() {
      return this.nullStorageValue;
    }

    Object getDefaultStorageValue() {
      return this.defaultStorageValue;
    }
  }

  /**
   * Built from an id and storage alone, so the datatype is fetched lazily from the environment.
   */
  private static <T> Type<T> define(Long typeId, Storage storage) {
    return new TypeBuilder<>(typeId, storage).build();
  }

  /**
   * Same as the two-argument form, with an external type that getExternalType will return.
   */
  private static <T> Type<T> define(Long typeId,
                                Storage storage,
                                Type<?> externalType) {
    return new TypeBuilder<>(typeId, storage).externalType(externalType).build();
  }

  /**
   * Java-only types get the NON numeric class and their datatype up front, so they need no
   * environment lookup for it and keep it through resets.
   */
  private static <T> Type<T> defineJavaOnly(Long typeId,
                                            Storage storage,
                                            PortableDatatype datatype) {
    return new TypeBuilder<>(typeId, storage).isJavaOnly().numericClass(NumericClass.NON).portableDatatype(datatype).build();
  }

  static void registerBuiltInType(Type<?> t) {
    // The flag is set before registration, so later addToCache calls route this type to the system
    // types cache.
    t.system = true;
    SYSTEM_TYPES_CACHE.registerBuiltInType(t);
  }

  @ObjectiveCName("defineTypeWithId:storage:datatype:")
  public static Type defineType(Long typeId, Storage storage, PortableDatatype datatype) {
    // The supplied datatype is held from the start, so getDatatype does not ask the environment
    // for it.
    return new TypeBuilder<>(typeId, storage).portableDatatype(datatype).build();
  }

  @ObjectiveCName("defineRecordTypeForTestWithTypeId:datatype:isList:")
  public static Type defineRecordTypeForTest(Long typeId, PortableDatatype datatype, boolean isList) {
    // The storage alone decides whether the type reports itself as a list, since isListType asks
    // the storage.
    Storage storage = isList ? StorageRecordArray.getInstance() : StorageRecord.getInstance();
    return new TypeBuilder<>(typeId, storage).portableDatatype(datatype).build();
  }

  @ObjectiveCName("typeForTypeId:")
  public static <T> Type<T> getType(Long typeId) throws InvalidTypeException {
    // No preloaded metadata, so an uncached non-system id is resolved through a new TypeMetadata.
    return getType(typeId, null);
  }

  private boolean isValidToCache() {
    // Reads the datatype field directly, so a type whose datatype was never loaded or was reset is
    // not cached.
    Long typeId = getTypeId();
    if (typeId == null) {
      return false;
    }
    if (datatype == null) {
      return false;
    }
    // datatypes flagged 16 or 64 are not cached
    if (datatype.hasFlag(16) || datatype.hasFlag(64)) {
      return false;
    }
    return true;
  }

  /**
   * Add a type to the cache. Convenience method where most of the work is done by {@link #addToCache(Supplier)}
   * using default supplier get the datatypeCache.
   */
  private void addToCache() {
    addToCache(Type::getDatatypeCache);
  }

  /**
   * Add a type to the cache when all required information is present (non-null ID, non-null datatype, not dummy type or inactive)
   * @param cacheSupplier {@link Supplier} that provides the {@link CoupledKey} -&gt; {@link CoupledValuesForType} cache instance
   */
  @ObjectiveCName("addToCache:")
  public void addToCache(Supplier<Map<CoupledKey, CoupledValuesForType>> cacheSupplier) {
    // Types without an id, without a held datatype, or with a flagged datatype are silently not
    // cached.
    if (!isValidToCache()) {
      return;
    }
    Long typeId = getTypeId();

    // System types are cached in the system types cache; all others in the non-system type cache.
    if (this.system) {
      // System types are handed to the system types cache and get no coupled keys.
      SYSTEM_TYPES_CACHE.addToCache(this);
    } else {
      // One key holder receives the id, plus the external id when non-empty and the qualified name
      // when not anonymous; each add raises the given message if the element cannot be stored.
      CoupledKeysForType coupledKeysForType = (CoupledKeysForType)newCoupledKeys();
      coupledKeysForType.addCoupledElementOrError(0, typeId, "Could not add Type to new CoupledKeysForType at KEY_ID");

      String externalTypeId = getExternalTypeId();
      boolean hasExternalTypeId = externalTypeId != null && externalTypeId.length() > 0;
      if (hasExternalTypeId) {
        coupledKeysForType.addCoupledElementOrError(2, externalTypeId, "Could not add Type to new CoupledKeysForType at KEY_EXTERNAL_TYPE_ID");
      }

      QName qName = getQName();
      boolean isValidQName = isValidQNameForCache(qName);
      if (isValidQName) {
        coupledKeysForType.addCoupledElementOrError(1, qName, "Could not add Type to new CoupledKeysForType at KEY_QNAME");
      }

      CoupledValuesForType coupledValuesForType = (CoupledValuesForType)newCoupledValues();
      // The Type sits in slot 0 of a single value holder shared by every key below.
      coupledValuesForType.addCoupledElementOrError(0, this, "Could not add Type to new CoupledValuesForType at VALUE_TYPE");
      Map<CoupledKey, CoupledValuesForType> cache = cacheSupplier.get();
      // The same value holder is put once per present key kind, all sharing the key holder, e.g. a
      // type with a valid QName and no external id gets an id entry and a QName entry.
      cache.put(new CoupledKeyShared(0, coupledKeysForType), coupledValuesForType);
      if (hasExternalTypeId) {
        cache.put(new CoupledKeyShared(2, coupledKeysForType), coupledValuesForType);
      }
      if (isValidQName) {
        cache.put(new CoupledKeyShared(1, coupledKeysForType), coupledValuesForType);
      }
    }
  }

  private static <T> Type<T> getType(Long typeId, TypeMetadata typeMetadata) throws InvalidTypeException {
    // A null id yields null rather than an exception.
    if (typeId == null) {
      return null;
    }

    // Check system type cache first for system type, return it when found
    Type typeFromSystemCache = SYSTEM_TYPES_CACHE.getById(typeId);
    // System types are found first and returned without touching the non-system cache.
    if (typeFromSystemCache != null) {
      return typeFromSystemCache;
    }

    // Type not found in system cache. Lookup from in non-system cache
    CoupledKey lookupKey = lookupKeyByTypeId(typeId);
    // The coupled cache is looked up by an id-kind key.
    Type<T> typeFromCoupledCache = getCachedNonSystemType(lookupKey);

    if (typeFromCoupledCache != null) {
      return typeFromCoupledCache;
    }

    // Create an instance & add to cache
    if (typeMetadata == null) {
      // Callers that already resolved metadata, such as the QName lookup, pass it in to avoid
      // resolving it twice.
      typeMetadata = new TypeMetadata(typeId);
    }
    PortableDatatype dt = typeMetadata.getDatatype();
    // No numeric class beyond NON, no external type (so it is its own external type), no preset UI
    // and no explicit defaults, so the storage from metadata must be non-null or the constructor
    // throws.
    Type type = new Type<T>(typeId, typeMetadata.getStorage(), dt, NumericClass.NON, null,null,null);
    // The datatype decides which cache addToCache uses for this new type.
    type.system = dt.isSystemType();
    // Caching may be skipped by isValidToCache, in which case the next lookup builds another
    // instance.
    type.addToCache();

    return type;
  }

  private static <T> Type<T> getType(QName qualifiedTypeName, boolean fallBackToLatestDeactivatedVersion) {
    // The system types cache is checked by qualified name first.
    final Type typeFromSystemCache = SYSTEM_TYPES_CACHE.getByQName(qualifiedTypeName);
    if (typeFromSystemCache != null) {
      return typeFromSystemCache;
    }

    CoupledKey lookupKey = lookupKeyByQName(qualifiedTypeName);
    Type<T> typeFromCoupledCache = getCachedNonSystemType(lookupKey);
    if (typeFromCoupledCache != null) {
      return typeFromCoupledCache;
    }

    // The fallback flag goes only into TypeMetadata, which resolves the name to a datatype; the id
    // lookup then builds or finds the Type.
    TypeMetadata typeMetadata = new TypeMetadata(qualifiedTypeName, fallBackToLatestDeactivatedVersion);
    Type<T> type = getType(typeMetadata.getDatatype().getId(), typeMetadata);
    // Registers the type again so the QName key also points at it.
    type.addToCache();
    return type;
  }

  /**
   * Get an instance from non-System cache
   * @param lookupKey
   * @return the cached type, or null if not cached
   */
  private static <T> Type<T> getCachedNonSystemType(CoupledKey lookupKey) {
    // getDatatypeCache throws rather than returning null when no cache can be obtained.
    Map<CoupledKey, CoupledValuesForType> nonSystemTypeCache = getDatatypeCache();
    if (nonSystemTypeCache == null) {
      throw new NullPointerException("nonSystemTypeCache");
    }
    CoupledValuesForType coupledValuesForType = nonSystemTypeCache.get(lookupKey);
    if (coupledValuesForType != null) {
      // Slot 0 holds the Type, as stored by addToCache; the cast to Type<T> is unchecked.
      return (Type<T>)coupledValuesForType.getElement(0);
    }
    return null;
  }

  @ObjectiveCName("typeWithTypeId:")
  public static <T> Type<T> getType(Number typeId) throws InvalidTypeException {
    // The number is converted with longValue, so Integer 7 becomes 7L and a Double 7.9 becomes 7L.
    return getType(Long.valueOf(typeId.longValue()));
  }

  /**
   * Get the qname for a string representation, which is in either "{ns}name" format,
   * or as just a "name", in which case the !WILDCARD! namespace will be used to denote no namespace is used.
   * @param qualifiedTypeName
   * @return the qualified name, or null if the input is null
   */
  @ObjectiveCName("qualifiedNameWithQualifiedTypeName:")
  public static QName getQualifiedName(String qualifiedTypeName) {
    // A null name gives null rather than a QName.
    if (qualifiedTypeName == null) {
      return null;
    }

    // Only strings longer than two characters that start with '{' are parsed for a namespace, so
    // "{}" alone becomes a bare local name in the wildcard namespace.
    if (qualifiedTypeName.length() > 2 && qualifiedTypeName.charAt(0) == '{') {
      // E.g. "{urn:x}Person" gives namespace "urn:x" and local part "Person", and "{}X" gives an
      // empty namespace and local part "X".
      int index = qualifiedTypeName.indexOf('}', 1);
      if (index >= 0) {
        String ns = qualifiedTypeName.substring(1, index);
        String nwns = qualifiedTypeName.substring(index+1);
        return new QName(ns, nwns);
      }
      // Probably an invalid qualified name. Just use the whole thing as the name
      // and leave it up to the caller to raise appropriate exception.
      return new QName(qualifiedTypeName);
    }

    // E.g. "Person" becomes a QName in the WILDCARD_NS namespace with local part "Person".
    return new QName(WILDCARD_NS, qualifiedTypeName);
  }

  /** @deprecated Use {@link #getType(QName)} instead. */
  @Deprecated
  @ObjectiveCName("typeWithQualifiedName:")
  public static <T> Type<T> getType(String qualifiedTypeName) {
    // Null or empty names give null; others go through getQualifiedName, so a bare name is looked
    // up in the wildcard namespace.
    if (qualifiedTypeName == null || qualifiedTypeName.length() == 0) {
      return null;
    }

    return getType(getQualifiedName(qualifiedTypeName));
  }

  @ObjectiveCName("typeWithQName:")
  public static <T> Type<T> getType(QName qualifiedTypeName) {
    // Looks up the exact name without falling back to deactivated versions.
    return getType(qualifiedTypeName, false);
  }

  @ObjectiveCName("systemTypeWithQNameSafe:")
  public static <T> Type<T> getSystemTypeSafe(QName qualifiedTypeName) {
    // Proceeds only when the environment knows a datatype for the name, returning null otherwise
    // instead of attempting the lookup.
    if (EvaluationEnvironment.getThunk().getDatatype(qualifiedTypeName) != null) {
      return getType(qualifiedTypeName);
    }
    return null;
  }


  @ObjectiveCName("typeFallingBackToLatestDeactivatedVersionWithQualifiedName:")
  public static <T> Type<T> getTypeFallingBackToLatestDeactivatedVersion(String qualifiedTypeName) {
    // Same as the deprecated string lookup except that the metadata may resolve to the latest
    // deactivated version.
    if (qualifiedTypeName == null || qualifiedTypeName.length() == 0) {
      return null;
    }

    return getType(getQualifiedName(qualifiedTypeName), true);
  }


  /**
   * Returns type identified by {@code qualifiedName}.  If the type does not exist (though not deleted), automatically tries looking for
   * deactivated type identified by {@code qualifiedName} and returns that type.
   *
   * @param qualifiedTypeName type in a "{namespace}LocalPart" format.  Example: {http://www.appian.com/ae/types/2009}String
   * @return type with the given name, or null if the name is null or empty
   * @throws InvalidTypeException if a type cannot be found for the given qualified type name
   */
  @ObjectiveCName("activeTypeOrLatestDeactivatedTypeByQualifiedName:")
  public static <T> Type<T> getActiveTypeOrLatestDeactivatedTypeByQualifiedName(final String qualifiedTypeName) {
    // Null or empty names give null without any lookup.
    if (qualifiedTypeName == null || qualifiedTypeName.length() == 0) {
      return null;
    }

    try {
      // The normal lookup is tried first; only an InvalidTypeException leads to the fallbacks
      // below.
      return getType(qualifiedTypeName);
    } catch (InvalidTypeException e) {
      PortableDatatype deactivatedType = null;
      try {
        // Any failure while looking for a deactivated version is swallowed, leaving
        // deactivatedType null so the original exception can be rethrown.
        deactivatedType = EvaluationEnvironment.getThunk().getLastVersionOfDeactivatedTypeByQualifiedName(getQualifiedName(qualifiedTypeName));
      } catch (Exception e2) {
        // Ignore. We'll rethrow in a minute.
      }
      if (deactivatedType == null) {
        // Check for a versioned CDT name
        int index = qualifiedTypeName.lastIndexOf('^');
        // A name with '^' is retried without everything from the last '^', e.g. "{ns}Person^3"
        // becomes "{ns}Person"; if that also fails, the first exception is thrown.
        if (index >= 0) {
          try {
            return getType(qualifiedTypeName.substring(0, index));
          } catch (InvalidTypeException e3) {
            // Ignore. We'll rethrow in a minute
          }
        }
        throw e;
      } else {
        // The deactivated version is loaded by its id, which bypasses the name lookup that failed.
        return getType(deactivatedType.getId());
      }
    }
  }

  @ObjectiveCName("typeFromSystemTypename:")
  public static<T> Type<T> getTypeFromSystemTypename(String systemTypename) {
    // Builds a QName in the same namespace as this class's XmlType annotation; null gives null.
    return systemTypename != null ? getType(new QName("http://www.appian.com/ae/types/2009", systemTypename)) : null;
  }

  @ObjectiveCName("typesFromNumberIds:")
  public static Type[] getType(Number[] typeId) {
    // A null array gives null; otherwise ids are resolved one by one in order through the Number
    // overload.
    if (typeId == null) {
      return null;
    }

    final int length = typeId.length;
    final Type[] type = new Type[length];

    for (int i = 0; i < length; i++) {
      type[i] = getType(typeId[i]);
    }

    return type;
  }

  @ObjectiveCName("typesFromIntIds")
  public static Type[] getType(int[] typeId) {
    // Each int is boxed and resolved through the Number overload, so ids convert exactly.
    if (typeId == null) {
      return null;
    }

    final int length = typeId.length;
    final Type[] type = new Type[length];

    for (int i = 0; i < length; i++) {
      type[i] = getType(Integer.valueOf(typeId[i]));
    }

    return type;
  }

  @ObjectiveCName("typesFromIds")
  public static Type[] getType(long[] typeId) {
    // Each long is boxed and resolved through the Long overload.
    if (typeId == null) {
      return null;
    }

    final int length = typeId.length;
    final Type[] type = new Type[length];

    for (int i = 0; i < length; i++) {
      type[i] = getType(Long.valueOf(typeId[i]));
    }

    return type;
  }

  /**
   * Built once from a default builder and shared by the JSON overloads that take no constants.
   */
  private static final JsonConstants DEFAULT_JSON_CONSTANTS = new JsonConstants(new JsonConstantsBuilder());

  /**
   * Parse an object from the head element of a reader using Json format
   * @param reader an unclosed {@link Reader}
   * @return the object.
   */
  @ObjectiveCName("fromJsonReader:")
  public T fromJson(Reader reader) throws IOException {
    // Uses the shared default constants.
    return fromJson(reader, DEFAULT_JSON_CONSTANTS);
  }

  /**
   * Parse an object from the head element of a reader using Json format with optional constants
   * @param reader an unclosed {@link Reader}
   * @param jsonConstants uses {@link JsonConstantsBuilder} to configure {@link JsonConstants}.
   * @return the object.
   */
  @ObjectiveCName("fromJsonReader:Constants:")
  public T fromJson(Reader reader, JsonConstants jsonConstants) throws IOException {
    // The storage parses one value from the head of the wrapped reader; the reader is not closed
    // here.
    return getStorage().fromJson(this,
      new JsonReader(reader, jsonConstants));
  }

  /**
   * Convenience method for parsing an object from  Json format
   * @param json A string representing the object.
   * @return the object or null if the string is empty or null.
   */
  @ObjectiveCName("fromJsonString:")
  public T fromJson(String json) {
    return fromJson(json, DEFAULT_JSON_CONSTANTS);
  }

  /**
   * Convenience method for parsing an object from Json format with optional constants.
   * @param json A string representing the object.
   * @param jsonConstants uses {@link JsonConstantsBuilder} to configure {@link JsonConstants}.
   * @return the object or null if the string is empty or null.
   */
  @ObjectiveCName("fromJsonString:Constants:")
  public T fromJson(String json, JsonConstants jsonConstants) {
    try {
      // Null or empty input returns null without parsing; the IOException that StringReader
      // reading declares is rethrown unchecked.
      if (json == null || json.length() == 0)
        return null;

      return getStorage().fromJson(this, new JsonReader(new StringReader(json), jsonConstants));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parse an object with a datatype from the head element of a reader using Json format
   * @param reader an unclosed {@link Reader}
   * @return the object.
   */
  @ObjectiveCName("fromJsonValueReader:")
  public Value<T> fromJsonValue(Reader reader) throws IOException {
    // Parsed with the JsonReader constructor that takes no constants, then wrapped through
    // valueOf, so a null result gives the interned null Value.
    return valueOf(getStorage().fromJson(this,
      new JsonReader(reader)));
  }

  /**
   * Convenience method for parsing an object with a datatype from Json format
   * @param json A string representing the object.
   * @return the object with datatype.
   */
  @ObjectiveCName("fromJsonValueString:")
  public Value<T> fromJsonValue(String json) throws IOException {
    // Same as the reader overload, reading from a StringReader over the given text.
    return valueOf(getStorage().fromJson(this, new JsonReader(new StringReader(json))));
  }

  /**
  * Select the value of this piecemeal value using the passed in key.
  * @param readDataProtocol A way to interact with piecemeal values
  * @param key the indicator of the piece of the piecemeal value the caller wishes to retrieve
  * @param session session that can be used to evaluate expressions
  */
  public Value selectPiecemealValue(ReadDataProtocol readDataProtocol, DataProtocolKey key, Session session) {
    // Uses the default key preferences.
    return selectPiecemealValue(readDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, session);
  }

  /**
  * Select the value of this piecemeal value using the passed in key.
  * @param readDataProtocol A way to interact with piecemeal values
  * @param key the indicator of the piece of the piecemeal value the caller wishes to retrieve
  * @param keyPrefs the preferences that will be used when encoding/decoding the key
  * @param session session that can be used to evaluate expressions
  */
  public Value selectPiecemealValue(ReadDataProtocol readDataProtocol, DataProtocolKey key, KeyPrefs keyPrefs, Session session) {
    // The storage's signature takes the key preferences before the key, the reverse of this
    // method's parameter order.
    return getStorage().selectPiecemealValue(readDataProtocol, keyPrefs, key, this, session);
  }

  /**
  * Insert a piece of a piecemeal value.
  * @param writeDataProtocol A way to interact with piecemeal values
  * @param keyPrefs the preferences that will be used when encoding/decoding the key
  * @param key the indicator of the element of the piecemeal value that will be inserted
  * @param storageValue the raw value to be assigned
  */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, T storageValue, AnnotationList annotationList) {
    // This Type serves as both the value type and the cast target.
    getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, this, this, storageValue, annotationList);
  }

  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type castTo, T storageValue, AnnotationList annotationList) {
    // The value type is this Type, but the stored value is cast to castTo.
    getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, this, castTo, storageValue, annotationList);
  }

  /**
  * Update an already inserted piecemeal value.
  * @param writeDataProtocol A way to interact with piecemeal values
  * @param keyPrefs the preferences that will be used when encoding/decoding the key
  * @param key the indicator of the element of the piecemeal value that will be updated
  * @param storageValue the raw value to be assigned
  */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, T storageValue, AnnotationList annotationList) {
    // This Type serves as both the value type and the cast target.
    getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, this, this, storageValue, annotationList);
  }

  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type castTo, T storageValue, AnnotationList annotationList) {
    // The value type is this Type, cast to castTo.
    getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, this, castTo, storageValue, annotationList);
  }

  /**
  * Update an already inserted piecemeal value using the given operator.
  * @param writeDataProtocol A way to interact with piecemeal values
  * @param keyPrefs the preferences that will be used when encoding/decoding the key
  * @param key the indicator of the element of the piecemeal value that will be updated
  * @param castTo the type to cast to
  * @param storageValue the raw value to be assigned
  * @param annotationList the annotation list attached to the value
  * @param operator the operator indicating how the evaluation of this assign should proceed
  * @param session session that can be used to evaluate expressions
  */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type castTo, T storageValue, AnnotationList annotationList,
                              Lex.Token operator, Session session) {
    // Adds an operator and session so the storage can combine the new value with the existing one.
    getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, this, castTo, storageValue, annotationList, operator, session);
  }

  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<T> storageValueType, Type castTo, T storageValue,
                              AnnotationList annotationList, Lex.Token operator, Session session) {
    // Unlike the other overloads, the caller names the value's type instead of this Type being
    // used.
    getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, storageValueType, castTo, storageValue, annotationList, operator, session);
  }

  /**
  * Delete the piecemeal value associated with the passed in key
  * @param writeDataProtocol A way to interact with piecemeal values
  * @param key the indicator of the piece of the piecemeal value that will be deleted
  */
  public void deletePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key) {
    // Uses the default key preferences.
    getStorage().deletePiecemeal(writeDataProtocol, KeyPrefs.DEFAULT_KEY_PREFS, key, this);
  }

  public void deletePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key) {
    // The key is encoded and decoded with the caller's preferences.
    getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key, this);
  }

  /** Construct a {@link Lens} from this type.
   * @param dataProtocol used
   * @param keyPrefs used
   * @param key used
   * @return lens from {@link LensGenerator}
   */
  public Lens lens(ReadDataProtocol dataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, AnnotationList annotationList) {
    // A new generator is created for each call from the given preferences and annotations.
    return new LensGenerator(keyPrefs, annotationList).lens(dataProtocol, key, this);
  }

  /*
   * Utility storage types.
   */
  public static final Type<Referable> CONTEXT_REFERENCE = defineJavaOnly(CoreTypeLong.CONTEXT_REFERENCE, StorageContextReference.getInstance(), JavaOnlyType.CONTEXT_REFERENCE_DATATYPE);
  public static final Type<Referable[]> LIST_OF_CONTEXT_REFERENCE = defineJavaOnly(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE, StorageContextReferenceArray.getInstance(), JavaOnlyType.LIST_OF_CONTEXT_REFERENCE_DATATYPE);

  public static final Type<ExpressionRuntimeException> EVALUATION_ERROR = defineJavaOnly(CoreTypeLong.EVALUATION_ERROR, StorageExpressionRuntimeExceptionAtom.getInstance(), JavaOnlyType.EVALUATION_ERROR_DATATYPE);
  public static final Type<ExpressionRuntimeException[]> LIST_OF_EVALUATION_ERROR = defineJavaOnly(CoreTypeLong.LIST_OF_EVALUATION_ERROR, StorageExpressionRuntimeExceptionArray.getInstance(), JavaOnlyType.LIST_OF_EVALUATION_ERROR_DATATYPE);

  public static final Type<Tree> PARSE_TREE = defineJavaOnly(CoreTypeLong.PARSE_TREE, StorageParseTree.getInstance(), JavaOnlyType.PARSE_TREE_DATATYPE);
  public static final Type<Tree[]> LIST_OF_PARSE_TREE = defineJavaOnly(CoreTypeLong.LIST_OF_PARSE_TREE, StorageParseTreeArray.getInstance(), JavaOnlyType.LIST_OF_PARSE_TREE_DATATYPE);

  public static final Type<VariableConfig> VARIABLE_CONFIG = defineJavaOnly(CoreTypeLong.VARIABLE_CONFIG, StorageVariableConfig.getInstance(), JavaOnlyType.VARIABLE_CONFIG_DATATYPE);
  public static final Type<VariableConfig[]> LIST_OF_VARIABLE_CONFIG = defineJavaOnly(CoreTypeLong.LIST_OF_VARIABLE_CONFIG, StorageVariableConfigArray.getInstance(), JavaOnlyType.LIST_OF_VARIABLE_CONFIG_DATATYPE);

  public static final Type<AtomicInteger> UNSAFE_COUNTER = defineJavaOnly(CoreTypeLong.UNSAFE_COUNTER, StorageAtomicInteger.getInstance(), JavaOnlyType.UNSAFE_COUNTER_DATATYPE);
  public static final Type<AtomicInteger[]> LIST_OF_UNSAFE_COUNTER = defineJavaOnly(CoreTypeLong.LIST_OF_UNSAFE_COUNTER, StorageAtomicIntegerArray.getInstance(), JavaOnlyType.LIST_OF_UNSAFE_COUNTER_DATATYPE);
  public static final Type<LambdaEvaluable> LAMBDA = defineJavaOnly(CoreTypeLong.LAMBDA, StorageLambda.getInstance(), JavaOnlyType.LAMBDA);
  public static final Type<LambdaEvaluable[]> LIST_OF_LAMBDA = defineJavaOnly(CoreTypeLong.LIST_OF_LAMBDA, StorageLambdaArray.getInstance(), JavaOnlyType.LIST_OF_LAMBDA);
  public static final Type<DataPointer> DATA_POINTER = defineJavaOnly(CoreTypeLong.DATA_POINTER, StorageDataPointer.getInstance(), JavaOnlyType.DATA_POINTER_DATATYPE);
  public static final Type<DataPointer[]> LIST_OF_DATA_POINTER = defineJavaOnly(CoreTypeLong.LIST_OF_DATA_POINTER, StorageDataPointerArray.getInstance(), JavaOnlyType.LIST_OF_DATA_POINTER_DATATYPE);

  static {
    // The scalar Java-only types get a base chain containing only themselves, so getBaseChain and
    // isType never need a datatype base lookup for them; the list types and the other Java-only
    // scalars compute theirs on demand.
    CONTEXT_REFERENCE.baseChain = new Type[] {CONTEXT_REFERENCE};
    EVALUATION_ERROR.baseChain = new Type[] {EVALUATION_ERROR};
    PARSE_TREE.baseChain = new Type[] {PARSE_TREE};
    VARIABLE_CONFIG.baseChain = new Type[] {VARIABLE_CONFIG};
    UNSAFE_COUNTER.baseChain = new Type[] {UNSAFE_COUNTER};
    DATA_POINTER.baseChain = new Type[] {DATA_POINTER};
  }

  /*
   * Type definitions.
   */
  public static final Type<String> SENTINEL = define(CoreTypeLong.SENTINEL, StorageStringSentinel.getInstance());
  public static final Type<String[]> LIST_OF_SENTINEL = define(CoreTypeLong.LIST_OF_SENTINEL, StorageStringSentinelArray.getInstance());

  /*
   * Core types.
   */
  public static final Type<Object> DEFERRED = define(AppianTypeLong.DEFERRED, StorageDeferred.getInstance());

  /**
   * Explicit defaults make getNull return the shared integer null constant and getDefault return
   * 0, instead of the storage's own values.
   */
  public static final Type<Integer> INTEGER = new TypeBuilder<Integer>(AppianTypeLong.INTEGER, StorageInteger.getInstance())
        .nullStorageValue(Constants.INTEGER_NULL_OBJECT).defaultStorageValue(0).build();
  /**
   * Same pattern as INTEGER, with the shared double null constant and 0.0.
   */
  public static final Type<Double> DOUBLE = new TypeBuilder<Double>(AppianTypeLong.DOUBLE, StorageDouble.getInstance())
        .nullStorageValue(Constants.DOUBLE_NULL_OBJECT).defaultStorageValue(0.0).build();
  /**
   * Text is assigned NumericClass.DOUBLE.
   */
  public static final Type<String> STRING = new TypeBuilder<String>(AppianTypeLong.STRING, StorageString.getInstance())
        .numericClass(NumericClass.DOUBLE).build();
  public static final Type<String> USERNAME = define(AppianTypeLong.USERNAME, StorageStringKey.getInstance());
  public static final Type<Integer> GROUP = define(AppianTypeLong.GROUP, StorageIntegerKey.getInstance());
  @Deprecated
  public static final Type<String> CURRENCY = new TypeBuilder<String>(AppianTypeLong.CURRENCY, StorageString.getInstance())
        .numericClass(NumericClass.DOUBLE).externalType(STRING).defaultStorageValue(" 0.0").build();

  public static final Type<Integer> DATE = define(AppianTypeLong.DATE, StorageIntegerDate.getInstance());
  public static final Type<Integer> TIME = new TypeBuilder<Integer>(AppianTypeLong.TIME, StorageIntegerTime.getInstance()).defaultStorageValue(0).build();
  public static final Type<Double> TIMESTAMP = define(AppianTypeLong.TIMESTAMP, StorageDoubleTimestamp.getInstance());
  /**
   * Byte arrays whose external type is STRING.
   */
  public static final Type<byte[]> BINARY = define(AppianTypeLong.BINARY, StoragePrimitiveByteArray.getInstance(), STRING);
  public static final Type<Integer> FOLDER = define(AppianTypeLong.FOLDER, StorageIntegerKey.getInstance());
  public static final Type<Integer> DOCUMENT = define(AppianTypeLong.DOCUMENT, StorageIntegerKey.getInstance());
  public static final Type<Integer> PORTLET = define(AppianTypeLong.PORTLET, StorageIntegerKey.getInstance());
  public static final Type<Integer> PAGE = define(AppianTypeLong.PAGE, StorageIntegerKey.getInstance());
  public static final Type<Integer> FORUM = define(AppianTypeLong.FORUM, StorageIntegerKey.getInstance());
  public static final Type<Integer> DISCUSSION_THREAD = define(AppianTypeLong.DISCUSSION_THREAD, StorageIntegerKey.getInstance());
  public static final Type<Integer> MESSAGE = define(AppianTypeLong.MESSAGE, StorageIntegerKey.getInstance());
  public static final Type<Integer> KNOWLEDGE_CENTER = define(AppianTypeLong.KNOWLEDGE_CENTER, StorageIntegerKey.getInstance());
  public static final Type<Integer> COMMUNITY = define(AppianTypeLong.COMMUNITY, StorageIntegerKey.getInstance());
  public static final Type<Integer> TASK = define(AppianTypeLong.TASK, StorageIntegerKey.getInstance());
  public static final Type<Integer> PROCESS = define(AppianTypeLong.PROCESS, StorageIntegerKey.getInstance());
  public static final Type<Integer> PROCESS_MODEL = define(AppianTypeLong.PROCESS_MODEL, StorageIntegerKey.getInstance());
  public static final Type<Integer> ATTACHMENT = define(AppianTypeLong.ATTACHMENT, StorageIntegerKey.getInstance());
  /**
   * Default storage 0, which is the storage value this file also exposes as BOOLEAN_FALSE only if
   * the constants say so; true and false storage come from the shared constants below.
   */
  public static final Type<Integer> BOOLEAN = new TypeBuilder<Integer>(AppianTypeLong.BOOLEAN, StorageIntegerBoolean.getInstance()).defaultStorageValue(0).build();
  /**
   * The storage values of true and false in a BOOLEAN value.
   */
  public static final Integer BOOLEAN_TRUE = Constants.BOOLEAN_TRUE;
  public static final Integer BOOLEAN_FALSE = Constants.BOOLEAN_FALSE;
  /**
   * The default is a Variant holding a GROUP Value with null storage, so GROUP must be declared
   * above this line.
   */
  public static final Type<Variant> USER_OR_GROUP = new TypeBuilder<Variant>(AppianTypeLong.USER_OR_GROUP, StorageVariantLocalObject.getInstance())
        .defaultStorageValue(new Variant(new Value<Integer>(GROUP, (Integer) null))).build();
  /**
   * Default Variant holds a DOCUMENT Value with null storage, so DOCUMENT must be declared above.
   */
  public static final Type<Variant> DOCUMENT_OR_FOLDER = new TypeBuilder<Variant>(AppianTypeLong.DOCUMENT_OR_FOLDER, StorageVariantLocalObject.getInstance())
        .defaultStorageValue(new Variant(new Value<Integer>(DOCUMENT, (Integer) null))).build();

  public static final Type<Double> INTERVAL_D_S = define(AppianTypeLong.INTERVAL_D_S, StorageDouble.getInstance());

  public static final Type<Integer> NOTE = define(AppianTypeLong.NOTE, StorageIntegerKey.getInstance());
  public static final Type<String> PASSWORD = define(AppianTypeLong.PASSWORD, StorageStringPassword.getInstance());
  public static final Type<String> EVENT = define(AppianTypeLong.EVENT, StorageStringKey.getInstance());
  public static final Type<String> EMAIL_ADDRESS = define(AppianTypeLong.EMAIL_ADDRESS, StorageStringKey.getInstance());
  /**
   * Defaults to a Variant holding a null GROUP Value, like USER_OR_GROUP.
   */
  public static final Type<Variant> EMAIL_RECIPIENT = new TypeBuilder<Variant>(AppianTypeLong.EMAIL_RECIPIENT, StorageVariantLocalObject.getInstance())
        .defaultStorageValue(new Variant(new Value<Integer>(GROUP, (Integer) null))).build();
  /**
   * The content types share integer-key storage with INTEGER as their external type.
   */
  public static final Type<Integer> CONTENT_RULE = define(AppianTypeLong.CONTENT_RULE, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_ITEM = define(AppianTypeLong.CONTENT_ITEM, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_CUSTOM = define(AppianTypeLong.CONTENT_CUSTOM, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_FREEFORM_RULE = define(AppianTypeLong.CONTENT_FREEFORM_RULE, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_CONSTANT = define(AppianTypeLong.CONTENT_CONSTANT, StorageIntegerKey.getInstance());
  public static final Type<Integer> GROUP_TYPE = define(AppianTypeLong.GROUP_TYPE, StorageIntegerKey.getInstance());
  /**
   * Null storage is explicitly Java null, default storage the string " 0.0", with the FIXED
   * numeric class and STRING as external type.
   */
  public static final Type<String> FIXED = new TypeBuilder<String>(AppianTypeLong.FIXED, StorageString.getInstance())
        .numericClass(NumericClass.FIXED).externalType(STRING).nullStorageValue(null).defaultStorageValue(" 0.0").build();
  public static final Type<Integer> INTEGER_KEY = define(AppianTypeLong.INTEGER_KEY, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<String> STRING_KEY = define(AppianTypeLong.STRING_KEY, StorageStringKey.getInstance(), STRING);
  /**
   * The null type uses a storage for null objects.
   */
  public static final Type<Object> NULL = define(AppianTypeLong.NULL, StorageObjectNull.getInstance());
  public static final Type<Integer> CONTENT_DOCUMENT = define(AppianTypeLong.CONTENT_DOCUMENT, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_FOLDER = define(AppianTypeLong.CONTENT_FOLDER, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_KNOWLEDGE_CENTER = define(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> CONTENT_COMMUNITY = define(AppianTypeLong.CONTENT_COMMUNITY, StorageIntegerKey.getInstance(), INTEGER);

  public static final Type<Integer> PROCESS_MODEL_FOLDER = define(AppianTypeLong.PROCESS_MODEL_FOLDER, StorageIntegerKey.getInstance());
  public static final Type<Integer> LINKS_CHANNEL_FOLDER = define(AppianTypeLong.LINKS_CHANNEL_FOLDER, StorageIntegerKey.getInstance());
  /**
   * Values of this type are Type objects themselves.
   */
  public static final Type<Type> TYPE = define(AppianTypeLong.TYPE, StorageType.getInstance());
  public static final Type<Object> EXTERNAL_REFERENCE = define(AppianTypeLong.EXTERNAL_REFERENCE, StorageObject.getInstance());
  public static final Type<Object> LIST_OF_EXTERNAL_REFERENCE = define(AppianTypeLong.LIST_OF_EXTERNAL_REFERENCE, StorageObjectArray.getInstance());
  public static final Type<Object> EXTERNAL_REFERENCE_WITH_INDICES = define(AppianTypeLong.EXTERNAL_REFERENCE_WITH_INDICES, StorageObject.getInstance());
  public static final Type<Object> LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES = define(AppianTypeLong.LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES, StorageObjectArray.getInstance());
  public static final Type<Object> ALIAS = define(AppianTypeLong.ALIAS, StorageObjectNull.getInstance());
  public static final Type<Object> ARRAY = define(AppianTypeLong.ARRAY, StorageObjectNull.getInstance());
  /**
   * Generic lists store variants, so elements can have mixed types.
   */
  public static final Type<Object> LIST = define(AppianTypeLong.LIST, StorageVariantArray.getInstance());
  /**
   * An empty Dictionary is the default instead of whatever the storage supplies.
   */
  public static final Type<Dictionary> DICTIONARY = new TypeBuilder<Dictionary>(AppianTypeLong.DICTIONARY, StorageDictionary.getInstance()).defaultStorageValue(Dictionary.EMPTY).build();
  /**
   * The generic record type; valueOf logs and redirects any attempt to build Values directly from
   * it.
   */
  public static final Type<Record> RECORD = define(AppianTypeLong.RECORD, StorageRecord.getInstance());
  public static final Type<Variant> UNION = define(AppianTypeLong.UNION, StorageUnion.getInstance());
  public static final Type<Variant> VARIANT = define(AppianTypeLong.VARIANT, StorageVariant.getInstance());
  public static final Type<Object> DATATYPE = define(AppianTypeLong.DATATYPE, StorageIntegerKey.getInstance());
  public static final Type<String> DATA_STORE_ENTITY = define(AppianTypeLong.DATA_STORE_ENTITY, StorageStringKey.getInstance());
  public static final Type<Integer> DATA_STORE = define(AppianTypeLong.DATA_STORE, StorageIntegerKey.getInstance());
  public static final Type<Integer> QUERY_RULE = define(AppianTypeLong.QUERY_RULE, StorageIntegerKey.getInstance());
  public static final Type<Integer> DECISION_TABLE = define(AppianTypeLong.DECISION_TABLE, StorageIntegerKey.getInstance());
  public static final Type<Integer> RULE_FOLDER = define(AppianTypeLong.RULE_FOLDER, StorageIntegerKey.getInstance());
  /**
   * References by id take the NON numeric class.
   */
  public static final Type<Id> ID_REFERENCE =
      new TypeBuilder<Id>(AppianTypeLong.ID_REFERENCE, StorageId.getInstance())
          .numericClass(NumericClass.NON)
          .build();
  public static final Type<Integer> APPLICATION = define(AppianTypeLong.APPLICATION, StorageIntegerKey.getInstance());
  public static final Type<Integer> TEMPO_REPORT = define(AppianTypeLong.TEMPO_REPORT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TEMPO_REPORT = define(AppianTypeLong.LIST_OF_TEMPO_REPORT, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer> TASK_REPORT = define(AppianTypeLong.TASK_REPORT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TASK_REPORT = define(AppianTypeLong.LIST_OF_TASK_REPORT, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_APPLICATION = define(AppianTypeLong.LIST_OF_APPLICATION, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer> RECORD_TYPE_ID = define(AppianTypeLong.RECORD_TYPE_ID, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_RECORD_TYPE_ID = define(AppianTypeLong.LIST_OF_RECORD_TYPE_ID, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer> TEMPO_FEED = define(AppianTypeLong.TEMPO_FEED, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TEMPO_FEED = define(AppianTypeLong.LIST_OF_TEMPO_FEED, StorageIntegerKeyArray.getInstance());
  /**
   * Year-month intervals are plain integers with INTEGER as external type.
   */
  public static final Type<Integer> INTERVAL_Y_M = define(CoreTypeLong.INTERVAL_Y_M, StorageInteger.getInstance(), INTEGER);

  /*
   * Core time types.
   */
  public static final Type<DateWithTimezone> DATE_WITH_TZ = new TypeBuilder<DateWithTimezone>(CoreTypeLong.DATE_WITH_TZ, StorageDateWithTimezone.getInstance())
      .numericClass(NumericClass.INTEGER).build();
  public static final Type<TimestampWithTimezone> TIMESTAMP_WITH_TZ = new TypeBuilder<TimestampWithTimezone>(CoreTypeLong.TIMESTAMP_WITH_TZ, StorageTimestampWithTimezone.getInstance())
      .numericClass(NumericClass.DOUBLE).build();

  /**
   * Has its own id, but getDatatype resolves its datatype through STRING's id.
   */
  public static final Type<String> CHARSTRING = new TypeBuilder<String>(CoreTypeLong.CHARSTRING, StorageString.getInstance())
          .numericClass(NumericClass.DOUBLE).build();
  public static final Type<Integer> OPAQUE_INTEGER_KEY = define(CoreTypeLong.OPAQUE_INTEGER_KEY, StorageIntegerKey.getInstance());
  public static final Type<String> OPAQUE_STRING_KEY = define(CoreTypeLong.OPAQUE_STRING_KEY, StorageStringKey.getInstance());
  public static final Type<Integer> OPAQUE_PROCESS = define(CoreTypeLong.OPAQUE_PROCESS, StorageIntegerKey.getInstance());
  /**
   * Complex numbers take their own numeric class with DOUBLE as external type; FRACTION below
   * follows the same pattern.
   */
  public static final Type<Complex> COMPLEX = new TypeBuilder<Complex>(CoreTypeLong.COMPLEX, StorageComplex.getInstance())
        .numericClass(NumericClass.COMPLEX).externalType(DOUBLE).build();
  public static final Type<Fraction> FRACTION = new TypeBuilder<Fraction>(CoreTypeLong.FRACTION, StorageFraction.getInstance())
      .numericClass(NumericClass.FRACTION).externalType(DOUBLE).build();
  @Deprecated
  public static final Type<String> DEPRECATED_USERID = define(CoreTypeLong.DEPRECATED_USERID, StorageUserId.getInstance(), USERNAME);
  /**
   * Null storage is Java null and the default is a LocaleString built from "".
   */
  public static final Type<LocaleString> LOCALE_STRING = new TypeBuilder<LocaleString>(CoreTypeLong.LOCALE_STRING, StorageLocaleString.getInstance())
      .externalType(STRING).nullStorageValue(null).defaultStorageValue(new LocaleString("")).build();
  public static final Type<ExternalKey> EXTERNAL_KEY = define(CoreTypeLong.EXTERNAL_KEY, StorageExternalKey.getInstance());
  public static final Type<ExternalKeyUnbound> EXTERNAL_KEY_UNBOUND = define(CoreTypeLong.EXTERNAL_KEY_UNBOUND, StorageExternalKeyUnbound.getInstance());
  /**
   * Values of this type use a storage for error objects.
   */
  public static final Type<Object> IGNORE = define(CoreTypeLong.IGNORE, StorageObjectError.getInstance());
  public static final Type<Integer> REFERENCE = define(CoreTypeLong.REFERENCE, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer> EVENT_ID = define(AppianTypeLong.EVENT_ID, StorageInteger.getInstance());
  public static final Type<Integer> START_EVENT_ID = define(AppianTypeLong.START_EVENT_ID, StorageIntegerKey.getInstance());
  public static final Type<String> BLOB = define(CoreTypeLong.BLOB, StorageString.getInstance(), STRING);
  public static final Type<String> SECURE_DATA = define(CoreTypeLong.SECURE_DATA, StorageString.getInstance(), STRING);
  public static final Type<Record> DIFF = define(CoreTypeLong.DIFF, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_DIFF = define(CoreTypeLong.LIST_OF_DIFF, StorageRecordArray.getInstance());
  public static final Type<Record> PROCESS_HISTORY_ROW = define(CoreTypeLong.PROCESS_HISTORY_ROW, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_PROCESS_HISTORY_ROW = define(CoreTypeLong.LIST_OF_PROCESS_HISTORY_ROW, StorageRecordArray.getInstance());
  public static final Type<Integer> PROCESS_DELETED = define(CoreTypeLong.PROCESS_DELETED, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_PROCESS_DELETED = define(CoreTypeLong.LIST_OF_PROCESS_DELETED, StorageIntegerKeyArray.getInstance());

  /*
   * List type without a type id.
   */
  public static final Type<Object[]> LIST_OF_DIRECT = new TypeBuilder<Object[]>(null, StorageObjectArray.getInstance()).defaultStorageValue(null).build();

  /*
   * Core list types.
   */
  public static final Type<Object[]> LIST_OF_DEFERRED = define(AppianTypeLong.LIST_OF_DEFERRED, StorageObjectArray.getInstance());
  /**
   * Must be declared before RANGE, which uses it as external type.
   */
  public static final Type<Integer[]> LIST_OF_INTEGER = define(AppianTypeLong.LIST_OF_INTEGER, StorageIntegerArray.getInstance());
  /**
   * Null is a Range with Integer.MIN_VALUE as its first two arguments, not Java null; the default
   * is Range(0, 0, 1). It is defined after LIST_OF_INTEGER, its external type.
   */
  public static final Type<Range> RANGE = new TypeBuilder<Range>(AppianTypeLong.RANGE, StorageRange.getInstance()).externalType(LIST_OF_INTEGER)
        .nullStorageValue(new Range(Integer.MIN_VALUE, Integer.MIN_VALUE, 1)).defaultStorageValue(new Range(0, 0, 1)).build();
  public static final Type<Double[]> LIST_OF_DOUBLE = define(AppianTypeLong.LIST_OF_DOUBLE, StorageDoubleArray.getInstance());
  /**
   * Mirrors STRING's DOUBLE numeric class for the list.
   */
  public static final Type<String[]> LIST_OF_STRING = new TypeBuilder<String[]>(AppianTypeLong.LIST_OF_STRING, StorageStringArray.getInstance())
        .numericClass(NumericClass.DOUBLE).build();
  public static final Type<String[]> LIST_OF_USERNAME = define(AppianTypeLong.LIST_OF_USERNAME, StorageStringKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_GROUP = define(AppianTypeLong.LIST_OF_GROUP, StorageIntegerKeyArray.getInstance());
  /**
   * List counterpart of CURRENCY, with LIST_OF_STRING as external type and the DOUBLE numeric
   * class.
   */
  @Deprecated
  public static final Type<String[]> LIST_OF_CURRENCY =
      new TypeBuilder<String[]>(AppianTypeLong.LIST_OF_CURRENCY, StorageStringArray.getInstance())
          .numericClass(NumericClass.DOUBLE)
          .externalType(LIST_OF_STRING)
          .build();
  public static final Type<Integer[]> LIST_OF_DATE = define(AppianTypeLong.LIST_OF_DATE, StorageIntegerDateArray.getInstance());
  public static final Type<Integer[]> LIST_OF_TIME = define(AppianTypeLong.LIST_OF_TIME, StorageIntegerTimeArray.getInstance());
  public static final Type<Double[]> LIST_OF_TIMESTAMP = define(AppianTypeLong.LIST_OF_TIMESTAMP, StorageDoubleTimestampArray.getInstance());
  /**
   * List counterpart of BINARY, with LIST_OF_STRING as external type.
   */
  public static final Type<byte[][]> LIST_OF_BINARY = define(AppianTypeLong.LIST_OF_BINARY, StoragePrimitiveByteArrayArray.getInstance(), LIST_OF_STRING);
  public static final Type<Integer[]> LIST_OF_FOLDER = define(AppianTypeLong.LIST_OF_FOLDER, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_DOCUMENT = define(AppianTypeLong.LIST_OF_DOCUMENT, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_PORTLET = define(AppianTypeLong.LIST_OF_PORTLET, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_PAGE = define(AppianTypeLong.LIST_OF_PAGE, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_FORUM = define(AppianTypeLong.LIST_OF_FORUM, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_DISCUSSION_THREAD = define(AppianTypeLong.LIST_OF_DISCUSSION_THREAD, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_MESSAGE = define(AppianTypeLong.LIST_OF_MESSAGE, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_KNOWLEDGE_CENTER = define(AppianTypeLong.LIST_OF_KNOWLEDGE_CENTER, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_COMMUNITY = define(AppianTypeLong.LIST_OF_COMMUNITY, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_TASK = define(AppianTypeLong.LIST_OF_TASK, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_PROCESS = define(AppianTypeLong.LIST_OF_PROCESS, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_PROCESS_MODEL = define(AppianTypeLong.LIST_OF_PROCESS_MODEL, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_ATTACHMENT = define(AppianTypeLong.LIST_OF_ATTACHMENT, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_BOOLEAN = define(AppianTypeLong.LIST_OF_BOOLEAN, StorageIntegerBooleanArray.getInstance());
  public static final Type<Variant[]> LIST_OF_USER_OR_GROUP = define(AppianTypeLong.LIST_OF_USER_OR_GROUP, StorageVariantLocalObjectArray.getInstance());
  public static final Type<Variant[]> LIST_OF_DOCUMENT_OR_FOLDER = define(AppianTypeLong.LIST_OF_DOCUMENT_OR_FOLDER, StorageVariantLocalObjectArray.getInstance());
  public static final Type<Integer[]> LIST_OF_INTERVAL_D_S = define(AppianTypeLong.LIST_OF_INTERVAL_D_S, StorageDoubleArray.getInstance());
  public static final Type<Integer[]> LIST_OF_NOTE = define(AppianTypeLong.LIST_OF_NOTE, StorageIntegerKeyArray.getInstance());
  public static final Type<String[]> LIST_OF_PASSWORD = define(AppianTypeLong.LIST_OF_PASSWORD, StorageStringPasswordArray.getInstance());
  public static final Type<String[]> LIST_OF_EVENT = define(AppianTypeLong.LIST_OF_EVENT, StorageStringKeyArray.getInstance());
  public static final Type<String[]> LIST_OF_EMAIL_ADDRESS = define(AppianTypeLong.LIST_OF_EMAIL_ADDRESS, StorageStringKeyArray.getInstance());
  public static final Type<Variant[]> LIST_OF_EMAIL_RECIPIENT = define(AppianTypeLong.LIST_OF_EMAIL_RECIPIENT, StorageVariantLocalObjectArray.getInstance());
  /**
   * List counterparts of the content types, with LIST_OF_INTEGER as external type as their scalars
   * have INTEGER.
   */
  public static final Type<Integer[]> LIST_OF_CONTENT_RULE = define(AppianTypeLong.LIST_OF_CONTENT_RULE, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_ITEM = define(AppianTypeLong.LIST_OF_CONTENT_ITEM, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_CUSTOM = define(AppianTypeLong.LIST_OF_CONTENT_CUSTOM, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_FREEFORM_RULE = define(AppianTypeLong.LIST_OF_CONTENT_FREEFORM_RULE, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_CONSTANT = define(AppianTypeLong.LIST_OF_CONTENT_CONSTANT, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_GROUP_TYPE = define(AppianTypeLong.LIST_OF_GROUP_TYPE, StorageIntegerKeyArray.getInstance());
  public static final Type<String[]> LIST_OF_FIXED = define(AppianTypeLong.LIST_OF_FIXED, StorageStringArray.getInstance(), LIST_OF_STRING);
  public static final Type<Integer[]> LIST_OF_INTEGER_KEY = define(AppianTypeLong.LIST_OF_INTEGER_KEY, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<String[]> LIST_OF_STRING_KEY = define(AppianTypeLong.LIST_OF_STRING_KEY, StorageStringKeyArray.getInstance(), LIST_OF_STRING);
  /**
   * The list of nulls takes LIST_OF_STRING as its external type.
   */
  public static final Type<Object[]> LIST_OF_NULL = define(AppianTypeLong.LIST_OF_NULL, StorageObjectArray.getInstance(), LIST_OF_STRING);
  public static final Type<Integer[]> LIST_OF_CONTENT_DOCUMENT = define(AppianTypeLong.LIST_OF_CONTENT_DOCUMENT, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_FOLDER = define(AppianTypeLong.LIST_OF_CONTENT_FOLDER, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_KNOWLEDGE_CENTER =
      define(AppianTypeLong.LIST_OF_CONTENT_KNOWLEDGE_CENTER, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_CONTENT_COMMUNITY = define(AppianTypeLong.LIST_OF_CONTENT_COMMUNITY, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  /**
   * Ranges in a list take LIST_OF_INTEGER as external type, like the scalar RANGE.
   */
  public static final Type<Range[]> LIST_OF_RANGE = define(AppianTypeLong.LIST_OF_RANGE, StorageRangeArray.getInstance(), LIST_OF_INTEGER);

  public static final Type<Integer[]> LIST_OF_PROCESS_MODEL_FOLDER = define(AppianTypeLong.LIST_OF_PROCESS_MODEL_FOLDER, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Integer[]> LIST_OF_LINKS_CHANNEL_FOLDER = define(AppianTypeLong.LIST_OF_LINKS_CHANNEL_FOLDER, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Type[]> LIST_OF_TYPE = define(AppianTypeLong.LIST_OF_TYPE, StorageTypeArray.getInstance());
  /**
   * Bean types use activity-class parameter storages, the list one a pseudo-array variant.
   */
  public static final Type<Object> BEAN = define(AppianTypeLong.BEAN, StorageActivityClassParameter.getInstance());
  public static final Type<Object> LIST_OF_BEAN = define(AppianTypeLong.LIST_OF_BEAN, StorageActivityClassPseudoArrayParameter.getInstance());
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = define(AppianTypeLong.LIST_OF_DICTIONARY, StorageDictionaryArray.getInstance());
  public static final Type<Object[]> LIST_OF_RECORD = define(AppianTypeLong.LIST_OF_RECORD, StorageRecordArray.getInstance());
  public static final Type<Variant[]> LIST_OF_UNION = define(AppianTypeLong.LIST_OF_UNION, StorageVariantArray.getInstance());
  public static final Type<Variant[]> LIST_OF_VARIANT = define(AppianTypeLong.LIST_OF_VARIANT, StorageVariantArray.getInstance());
  public static final Type<Object[]> LIST_OF_DATATYPE = define(AppianTypeLong.LIST_OF_DATATYPE, StorageIntegerKeyArray.getInstance());
  public static final Type<Object[]> LIST_OF_DATA_STORE_ENTITY = define(AppianTypeLong.LIST_OF_DATA_STORE_ENTITY, StorageStringKeyArray.getInstance());
  public static final Type<Object[]> LIST_OF_DATA_STORE = define(AppianTypeLong.LIST_OF_DATA_STORE, StorageIntegerKeyArray.getInstance());
  public static final Type<Object[]> LIST_OF_QUERY_RULE = define(AppianTypeLong.LIST_OF_QUERY_RULE, StorageIntegerKeyArray.getInstance());
  public static final Type<Object[]> LIST_OF_DECISION_TABLE = define(AppianTypeLong.LIST_OF_DECISION_TABLE, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_RULE_FOLDER = define(AppianTypeLong.LIST_OF_RULE_FOLDER, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_EVENT_ID = define(AppianTypeLong.LIST_OF_EVENT_ID, StorageIntegerKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_START_EVENT_ID = define(AppianTypeLong.LIST_OF_START_EVENT_ID, StorageIntegerKeyArray.getInstance());
  public static final Type<Id[]> LIST_OF_ID_REFERENCE = define(AppianTypeLong.LIST_OF_ID_REFERENCE, StorageIdArray.getInstance());

  /**
   * SAVE and LIST_OF_SAVE are the types isLValueSaveType and isCastReactionTreeToSave compare
   * against.
   */
  public static final Type<String> SAVE = define(AppianTypeLong.SAVE, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_SAVE = define(AppianTypeLong.LIST_OF_SAVE, StorageStringArray.getInstance());

  public static final Type<String> SAFE_URI = define(AppianTypeLong.SAFE_URI, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_SAFE_URI = define(AppianTypeLong.LIST_OF_SAFE_URI, StorageStringArray.getInstance());

  public static final Type<Record> ANNOTATION = define(CoreTypeLong.ANNOTATION, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_ANNOTATION = define(CoreTypeLong.LIST_OF_ANNOTATION, StorageRecordArray.getInstance());

  public static final Type<Record> ACTOR_REQUEST = define(CoreTypeLong.ACTOR_REQUEST, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_ACTOR_REQUEST = define(CoreTypeLong.LIST_OF_ACTOR_REQUEST, StorageRecordArray.getInstance());

  public static final Type<String> CHART_COLOR = define(AppianTypeLong.CHART_COLOR, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_CHART_COLOR = define(AppianTypeLong.LIST_OF_CHART_COLOR, StorageStringArray.getInstance());

  public static final Type<String> ENCRYPTED_TEXT = define(AppianTypeLong.ENCRYPTED_TEXT, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_ENCRYPTED_TEXT = define(AppianTypeLong.LIST_OF_ENCRYPTED_TEXT, StorageStringArray.getInstance());

  public static final Type<String> DECRYPTED_TEXT = define(AppianTypeLong.DECRYPTED_TEXT, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_DECRYPTED_TEXT = define(AppianTypeLong.LIST_OF_DECRYPTED_TEXT, StorageStringArray.getInstance());

  /**
   * Reaction tree types are the source side of isCastReactionTreeToSave.
   */
  public static final Type<ReactionTree> REACTION_TREE = define(CoreTypeLong.REACTION_TREE, StorageReactionTree.getInstance());
  public static final Type<ReactionTree[]> LIST_OF_REACTION_TREE = define(CoreTypeLong.LIST_OF_REACTION_TREE, StorageReactionTreeArray.getInstance());

  public static final Type<String> RECORD_REFERENCE = define(AppianTypeLong.RECORD_REFERENCE, StorageRecordReference.getInstance());
  public static final Type<String[]> LIST_OF_RECORD_REFERENCE = define(AppianTypeLong.LIST_OF_RECORD_REFERENCE, StorageRecordReferenceArray.getInstance());

  public static final Type<Record> ACTOR_RESULT = define(CoreTypeLong.ACTOR_RESULT, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_ACTOR_RESULT = define(CoreTypeLong.LIST_OF_ACTOR_RESULT, StorageRecordArray.getInstance());

  public static final Type<String> RECORDTYPE_UUID = define(CoreTypeLong.RECORDTYPE_UUID, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_RECORDTYPE_UUID = define(CoreTypeLong.LIST_OF_RECORDTYPE_UUID, StorageStringArray.getInstance());

  public static final Type<Record> EVENT_CONFIGURATION = define(CoreTypeLong.EVENT_CONFIGURATION, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_EVENT_CONFIGURATION = define(CoreTypeLong.LIST_OF_EVENT_CONFIGURATION, StorageRecordArray.getInstance());
  public static final Type<Integer[]> LIST_OF_INTERVAL_Y_M = define(CoreTypeLong.LIST_OF_INTERVAL_Y_M, StorageIntegerArray.getInstance());

  /*
   * Core time list types.
   */
  public static final Type<DateWithTimezone[]> LIST_OF_DATE_WITH_TZ = new TypeBuilder<DateWithTimezone[]>(CoreTypeLong.LIST_OF_DATE_WITH_TZ, StorageDateWithTimezoneArray.getInstance())
      .numericClass(NumericClass.INTEGER).externalType(LIST_OF_DATE).build();
  /**
   * List counterpart of TIMESTAMP_WITH_TZ with the same numeric class and LIST_OF_TIMESTAMP as
   * external type, which must be declared above.
   */
  public static final Type<TimestampWithTimezone[]> LIST_OF_TIMESTAMP_WITH_TZ = new TypeBuilder<TimestampWithTimezone[]>(CoreTypeLong.LIST_OF_TIMESTAMP_WITH_TZ, StorageTimestampWithTimezoneArray.getInstance())
      .numericClass(NumericClass.DOUBLE).externalType(LIST_OF_TIMESTAMP).build();

  /*
   * Other core list types.
   */
  public static final Type<String[]> LIST_OF_CHARSTRING = define(CoreTypeLong.LIST_OF_CHARSTRING, StorageStringArray.getInstance());
  public static final Type<Integer[]> LIST_OF_OPAQUE_INTEGER_KEY = define(CoreTypeLong.LIST_OF_OPAQUE_INTEGER_KEY, StorageIntegerKeyArray.getInstance());
  public static final Type<String[]> LIST_OF_OPAQUE_STRING_KEY = define(CoreTypeLong.LIST_OF_OPAQUE_STRING_KEY, StorageStringKeyArray.getInstance());
  public static final Type<Integer[]> LIST_OF_OPAQUE_PROCESS = define(CoreTypeLong.LIST_OF_OPAQUE_PROCESS, StorageIntegerKeyArray.getInstance());
  /**
   * List counterparts of COMPLEX and FRACTION take LIST_OF_DOUBLE as external type.
   */
  public static final Type<Complex[]> LIST_OF_COMPLEX = define(CoreTypeLong.LIST_OF_COMPLEX, StorageComplexArray.getInstance(), LIST_OF_DOUBLE);
  public static final Type<Fraction[]> LIST_OF_FRACTION = define(CoreTypeLong.LIST_OF_FRACTION, StorageFractionArray.getInstance(), LIST_OF_DOUBLE);
  @Deprecated
  public static final Type<String[]> LIST_OF_DEPRECATED_USERID = define(CoreTypeLong.LIST_OF_DEPRECATED_USERID, StorageUserIdArray.getInstance(), LIST_OF_USERNAME);
  /**
   * The former names of the deprecated user id types, the same types under ids 69 and 169.
   */
  public static final Type<String> USERID = DEPRECATED_USERID;
  public static final Type<String[]> LIST_OF_USERID = LIST_OF_DEPRECATED_USERID;
  public static final Type<LocaleString[]> LIST_OF_LOCALE_STRING = define(CoreTypeLong.LIST_OF_LOCALE_STRING, StorageLocaleStringArray.getInstance(), LIST_OF_STRING);
  public static final Type<ExternalKey[]> LIST_OF_EXTERNAL_KEY = define(CoreTypeLong.LIST_OF_EXTERNAL_KEY, StorageExternalKeyArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<ExternalKeyUnbound[]> LIST_OF_EXTERNAL_KEY_UNBOUND = define(CoreTypeLong.LIST_OF_EXTERNAL_KEY_UNBOUND, StorageExternalKeyUnboundArray.getInstance(), LIST_OF_INTEGER);
  public static final Type<Object[]> LIST_OF_IGNORE = define(CoreTypeLong.LIST_OF_IGNORE, StorageObjectErrorArray.getInstance());
  public static final Type<Integer[]> LIST_OF_REFERENCE = define(CoreTypeLong.LIST_OF_REFERENCE, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);

  /**
   * Big rationals and their lists take the FIXED numeric class.
   */
  public static final Type<BigNumber> BIG_RATIONAL =
      new TypeBuilder<BigNumber>(AppianTypeLong.BIG_RATIONAL, StorageBigRational.getInstance())
          .numericClass(NumericClass.FIXED)
          .build();
  public static final Type<BigNumber[]> LIST_OF_BIG_RATIONAL =
      new TypeBuilder<BigNumber[]>(AppianTypeLong.LIST_OF_BIG_RATIONAL, StorageBigRationalArray.getInstance())
          .numericClass(NumericClass.FIXED)
          .build();

  public static final Type<Integer> WEB_API = define(AppianTypeLong.WEB_API, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_WEB_API = define(AppianTypeLong.LIST_OF_WEB_API, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> SITE = define(AppianTypeLong.SITE, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_SITE = define(AppianTypeLong.LIST_OF_SITE, StorageIntegerKeyArray.getInstance());

  public static final Type<String> EXPRESSION = define(AppianTypeLong.EXPRESSION, StorageString.getInstance());

  public static final Type<String> ADMINISTERED_PROPERTY = define(AppianTypeLong.ADMINISTERED_PROPERTY, StorageStringKey.getInstance());
  public static final Type<String> LIST_OF_ADMINISTERED_PROPERTY = define(AppianTypeLong.LIST_OF_ADMINISTERED_PROPERTY, StorageStringKeyArray.getInstance());

  public static final Type<Integer> QUICK_APP = define(AppianTypeLong.QUICK_APP, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_QUICK_APP = define(AppianTypeLong.LIST_OF_QUICK_APP, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> EXTERNAL_SYSTEM_ID = define(AppianTypeLong.EXTERNAL_SYSTEM_ID, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_EXTERNAL_SYSTEM_ID = define(AppianTypeLong.LIST_OF_EXTERNAL_SYSTEM_ID, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> DATA_SOURCE = define(AppianTypeLong.DATA_SOURCE, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_DATA_SOURCE = define(AppianTypeLong.LIST_OF_DATA_SOURCE, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> DECISION = define(AppianTypeLong.DECISION, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_DECISION = define(AppianTypeLong.LIST_OF_DECISION, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> OUTBOUND_INTEGRATION = define(AppianTypeLong.OUTBOUND_INTEGRATION, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_OUTBOUND_INTEGRATION = define(AppianTypeLong.LIST_OF_OUTBOUND_INTEGRATION, StorageIntegerKeyArray.getInstance());

  /**
   * An empty ImmutableDictionary is the default for maps.
   */
  public static final Type<ImmutableDictionary> MAP = new TypeBuilder<ImmutableDictionary>(AppianTypeLong.MAP, StorageImmutableDictionary.getInstance()).defaultStorageValue(ImmutableDictionary.empty()).build();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = define(AppianTypeLong.LIST_OF_MAP, StorageImmutableDictionaryArray.getInstance());

  public static final Type<Integer> EMBEDDED_SAIL_THEME_ID = define(AppianTypeLong.EMBEDDED_SAIL_THEME_ID, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_EMBEDDED_SAIL_THEME_ID = define(AppianTypeLong.LIST_OF_EMBEDDED_SAIL_THEME_ID, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> CONNECTED_SYSTEM = define(AppianTypeLong.CONNECTED_SYSTEM, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_CONNECTED_SYSTEM = define(AppianTypeLong.LIST_OF_CONNECTED_SYSTEM, StorageIntegerKeyArray.getInstance());

  public static final Type<Record> PROCESS_ERROR = define(AppianTypeLong.PROCESS_ERROR, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_PROCESS_ERROR = define(AppianTypeLong.LIST_OF_PROCESS_ERROR, StorageRecordArray.getInstance());

  /**
   * Interfaces are integer keys with INTEGER as external type, and their list with
   * LIST_OF_INTEGER.
   */
  public static final Type<Integer> INTERFACE = define(AppianTypeLong.INTERFACE, StorageIntegerKey.getInstance(), INTEGER);
  public static final Type<Integer[]> LIST_OF_INTERFACE = define(AppianTypeLong.LIST_OF_INTERFACE, StorageIntegerKeyArray.getInstance(), LIST_OF_INTEGER);

  public static final Type<Integer> UNIFORM_FOLDER = define(AppianTypeLong.UNIFORM_FOLDER, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_UNIFORM_FOLDER = define(AppianTypeLong.LIST_OF_UNIFORM_FOLDER, StorageIntegerKeyArray.getInstance());

  public static final Type<String> RICH_TEXT = define(AppianTypeLong.RICH_TEXT, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_RICH_TEXT = define(AppianTypeLong.LIST_OF_RICH_TEXT, StorageStringArray.getInstance());

  /*
   * Record-related
   */
  public static final Type<RecordTypeReference> RECORD_TYPE_REFERENCE = define(CoreTypeLong.RECORD_TYPE_REFERENCE, StorageRecordTypeReference.getInstance());
  public static final Type<RecordTypeReference[]> LIST_OF_RECORD_TYPE_REFERENCE = define(CoreTypeLong.LIST_OF_RECORD_TYPE_REFERENCE, StorageRecordTypeReferenceArray.getInstance());
  public static final Type<RecordAction> RECORD_ACTION = define(CoreTypeLong.RECORD_ACTION, StorageRecordAction.getInstance());
  public static final Type<RecordAction[]> LIST_OF_RECORD_ACTION = define(CoreTypeLong.LIST_OF_RECORD_ACTION, StorageRecordActionArray.getInstance());

  public static final Type<KeywordData> KEYWORD = define(CoreTypeLong.KEYWORD, StorageKeyword.getInstance());
  public static final Type<KeywordData[]> LIST_OF_KEYWORD = define(CoreTypeLong.LIST_OF_KEYWORD, StorageKeywordArray.getInstance());

  public static final Type<UserFilter> USER_FILTER = define(CoreTypeLong.USER_FILTER, StorageUserFilter.getInstance());
  public static final Type<UserFilter[]> LIST_OF_USER_FILTER = define(CoreTypeLong.LIST_OF_USER_FILTER, StorageUserFilterArray.getInstance());
  public static final Type<Integer> FEATURE_FLAG = define(CoreTypeLong.FEATURE_FLAG, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_FEATURE_FLAG = define(CoreTypeLong.LIST_OF_FEATURE_FLAG, StorageIntegerKeyArray.getInstance());

  public static final Type<RecordField> RECORD_FIELD = define(CoreTypeLong.RECORD_FIELD, StorageRecordField.getInstance());
  public static final Type<RecordField[]> LIST_OF_RECORD_FIELD = define(CoreTypeLong.LIST_OF_RECORD_FIELD, StorageRecordFieldArray.getInstance());
  public static final Type<RecordMap> RECORD_MAP = define(CoreTypeLong.RECORD_MAP, StorageRecordMap.getInstance());
  public static final Type<RecordMap[]> LIST_OF_RECORD_MAP = define(CoreTypeLong.LIST_OF_RECORD_MAP, StorageRecordMapArray.getInstance());

  public static final Type<String> DEPLOYMENT = define(CoreTypeLong.DEPLOYMENT, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_DEPLOYMENT = define(CoreTypeLong.LIST_OF_DEPLOYMENT, StorageStringArray.getInstance());
  public static final Type<String> PLUGIN = define(CoreTypeLong.PLUGIN, StorageString.getInstance());
  public static final Type<String[]> LIST_OF_PLUGIN = define(CoreTypeLong.LIST_OF_PLUGIN, StorageStringArray.getInstance());

  public static final Type<RecordRelationshipReference> RECORD_RELATIONSHIP = define(CoreTypeLong.RECORD_RELATIONSHIP, StorageRecordRelationship.getInstance());
  public static final Type<RecordRelationshipReference[]> LIST_OF_RECORD_RELATIONSHIP = define(CoreTypeLong.LIST_OF_RECORD_RELATIONSHIP,
      StorageRecordRelationshipArray.getInstance());
  public static final Type<RecordSearchResult> RECORD_SEARCH_RESULT = define(CoreTypeLong.RECORD_SEARCH_RESULT,
                                                                             StorageRecordSearchResult.getInstance());
  public static final Type<RecordSearchResult[]> LIST_OF_RECORD_SEARCH_RESULT = define(CoreTypeLong.LIST_OF_RECORD_SEARCH_RESULT,
                                                                                       StorageRecordSearchResultArray.getInstance());

  public static final Type<Record> TAGGED_VALUE = define(CoreTypeLong.TAGGED_VALUE, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_TAGGED_VALUE = define(CoreTypeLong.LIST_OF_TAGGED_VALUE, StorageRecordArray.getInstance());

  public static final Type<Integer> TASK_MODEL = define(CoreTypeLong.TASK_MODEL, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TASK_MODEL = define(CoreTypeLong.LIST_OF_TASK_MODEL, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> DESIGN_OBJECT_REFERENCE_IMPLEMENTATION =
      define(CoreTypeLong.DESIGN_OBJECT_REFERENCE_IMPLEMENTATION, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION =
      define(CoreTypeLong.LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> PORTAL = define(CoreTypeLong.PORTAL, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_PORTAL = define(CoreTypeLong.LIST_OF_PORTAL, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> AI_SKILL = define(CoreTypeLong.AI_SKILL, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_AI_SKILL = define(CoreTypeLong.LIST_OF_AI_SKILL, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> ROBOTIC_TASK_DESIGN_OBJECT =
      define(CoreTypeLong.ROBOTIC_TASK_DESIGN_OBJECT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT =
      define(CoreTypeLong.LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT, StorageIntegerKeyArray.getInstance());

  /*
   * Actor-related
   */
  public static final Type<Actor> ACTOR = define(CoreTypeLong.ACTOR, StorageActor.getInstance());
  public static final Type<Actor[]> LIST_OF_ACTOR = define(CoreTypeLong.LIST_OF_ACTOR, StorageActorArray.getInstance());

  public static final Type<Record> ACTOR_DEFINITION = define(CoreTypeLong.ACTOR_DEFINITION, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_ACTOR_DEFINITION = define(CoreTypeLong.LIST_OF_ACTOR_DEFINITION, StorageRecordArray.getInstance());

  public static final Type<Record> FORMAL_PARAM = define(CoreTypeLong.FORMAL_PARAM, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_FORMAL_PARAM = define(CoreTypeLong.LIST_OF_FORMAL_PARAM, StorageRecordArray.getInstance());

  public static final Type<Record> INVOKING_USER_SESSION = define(CoreTypeLong.INVOKING_USER_SESSION, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_INVOKING_USER_SESSION = define(CoreTypeLong.LIST_OF_INVOKING_USER_SESSION, StorageRecordArray.getInstance());

  public static final Type<Record> ACTOR_FRAME = define(CoreTypeLong.ACTOR_FRAME, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_ACTOR_FRAME = define(CoreTypeLong.LIST_OF_ACTOR_FRAME, StorageRecordArray.getInstance());

  public static final Type<Record> ACTOR_REQUEST_EVAL = define(CoreTypeLong.ACTOR_REQUEST_EVAL, StorageRecord.getInstance());
  public static final Type<Record[]> LIST_OF_ACTOR_REQUEST_EVAL = define(CoreTypeLong.LIST_OF_ACTOR_REQUEST_EVAL, StorageRecordArray.getInstance());

  public static final Type<Integer> ROBOT_POOL_DESIGN_OBJECT =
      define(CoreTypeLong.ROBOT_POOL_DESIGN_OBJECT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_ROBOT_POOL_DESIGN_OBJECT =
      define(CoreTypeLong.LIST_OF_ROBOT_POOL_DESIGN_OBJECT, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> TRANSLATION_SET_DESIGN_OBJECT = define(CoreTypeLong.TRANSLATION_SET_DESIGN_OBJECT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TRANSLATION_SET_DESIGN_OBJECT = define(CoreTypeLong.LIST_OF_TRANSLATION_SET_DESIGN_OBJECT, StorageIntegerKeyArray.getInstance());

  public static final Type<Integer> TRANSLATION_STRING_DESIGN_OBJECT = define(CoreTypeLong.TRANSLATION_STRING_DESIGN_OBJECT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT = define(CoreTypeLong.LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT, StorageIntegerKeyArray.getInstance());

  public static final Type<TranslationStringReference> TRANSLATION_STRING_REFERENCE = define(CoreTypeLong.TRANSLATION_STRING_REFERENCE, StorageTranslationStringReference.getInstance());
  public static final Type<TranslationStringReference[]> LIST_OF_TRANSLATION_STRING_REFERENCE = define(CoreTypeLong.LIST_OF_TRANSLATION_STRING_REFERENCE, StorageTranslationStringReferenceArray.getInstance());

  public static final Type<TranslationVariableReference> TRANSLATION_VARIABLE_REFERENCE = define(CoreTypeLong.TRANSLATION_VARIABLE_REFERENCE, StorageTranslationVariableReference.getInstance());
  public static final Type<TranslationVariableReference[]> LIST_OF_TRANSLATION_VARIABLE_REFERENCE = define(CoreTypeLong.LIST_OF_TRANSLATION_VARIABLE_REFERENCE, StorageTranslationVariableReferenceArray.getInstance());

  public static final Type<Integer> TRANSLATION_VARIABLE_DESIGN_OBJECT = define(CoreTypeLong.TRANSLATION_VARIABLE_DESIGN_OBJECT, StorageIntegerKey.getInstance());
  public static final Type<Integer[]> LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT = define(CoreTypeLong.LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT, StorageIntegerKeyArray.getInstance());

  public static final Type<PortalReference> PORTAL_REFERENCE = define(CoreTypeLong.PORTAL_REFERENCE, StoragePortalReference.getInstance());
  public static final Type<PortalReference[]> LIST_OF_PORTAL_REFERENCE = define(CoreTypeLong.LIST_OF_PORTAL_REFERENCE, StoragePortalReferenceArray.getInstance());

  public static final Type<PortalPageReference> PORTAL_PAGE_REFERENCE = define(CoreTypeLong.PORTAL_PAGE_REFERENCE, StoragePortalPageReference.getInstance());
  public static final Type<PortalPageReference[]> LIST_OF_PORTAL_PAGE_REFERENCE = define(CoreTypeLong.LIST_OF_PORTAL_PAGE_REFERENCE, StoragePortalPageReferenceArray.getInstance());

  public static final Type<SiteReference> SITE_REFERENCE = define(CoreTypeLong.SITE_REFERENCE, StorageSiteReference.getInstance());
  public static final Type<SiteReference[]> LIST_OF_SITE_REFERENCE = define(CoreTypeLong.LIST_OF_SITE_REFERENCE, StorageSiteReferenceArray.getInstance());

  public static final Type<SitePageReference> SITE_PAGE_REFERENCE = define(CoreTypeLong.SITE_PAGE_REFERENCE, StorageSitePageReference.getInstance());
  public static final Type<SitePageReference[]> LIST_OF_SITE_PAGE_REFERENCE = define(CoreTypeLong.LIST_OF_SITE_PAGE_REFERENCE, StorageSitePageReferenceArray.getInstance());

  /**
   * Java-only and never reset, but without a preset base chain, so theirs is computed on first
   * use.
   */
  public static final Type<Object> ASYNC_VALUE = defineJavaOnly(CoreTypeLong.ASYNC_VALUE, StorageAsyncValue.getInstance(), JavaOnlyType.ASYNC_VALUE);
  public static final Type<Object[]> LIST_OF_ASYNC_VALUE = defineJavaOnly(CoreTypeLong.LIST_OF_ASYNC_VALUE, StorageAsyncValueArray.getInstance(), JavaOnlyType.LIST_OF_ASYNC_VALUE);

  /**
   * Exposed as an XML attribute through getUuid; it plays no part in equals or hashCode.
   */
  private String uuid;

  /**
   * @return the name of the type, the record name for record proxy types, or "Type " followed by the id
   */
  @Override
  public String getTypeName() {
    // Any InvalidTypeException from fetching the datatype, including within getQName, gives "Type
    // <id>".
    try {
      // Record proxy types show the record's name, or "Deleted" when no name is found for the
      // record.
      if (RecordProxyDatatypeUtils.isRecordProxyDatatype(getQName())) {
        String recordName = getProxyTypeNameNullable();
        return recordName == null ? "Deleted" : recordName;
      }

      String typeName = getDatatype().getName();
      // An empty or null datatype name also falls back to "Type <id>".
      if (typeName != null && typeName.length() != 0) {
        return typeName;
      }

      return "Type " + typeId;
    } catch (InvalidTypeException e) {
      return "Type " + typeId;
    }
  }

  @Override
  public String getProxyTypeNameNullable() {
    // Only record proxy types are accepted; any other type is reported with its toString.
    if (!RecordProxyDatatypeUtils.isRecordProxyDatatype(getQName())) {
      throw new IllegalStateException("Expected proxy type but found " + this);
    }

    PortableRecordTypeFacade portableRecordTypeFacade = EvaluationEnvironment.getRecordTypeFacade();

    // A list is resolved to its element type, whose datatype's name within its namespace is the
    // key passed to the record facade.
    Type scalarType = isListType() ? typeOf() : this;
    String recordName = portableRecordTypeFacade.getRecordNameByUuidAsAdmin(scalarType.getDatatype().getNameWithinNamespace());
    // E.g. a list whose record is named "Customer" gives "List of Customer"; a missing name stays
    // null for lists too.
    return recordName != null && isListType() ? "List of " + recordName : recordName;
  }

  @Override
  public QName getQName() {
    // May throw InvalidTypeException when the environment has no datatype for this id.
    return getDatatype().getQualifiedName();
  }

  @Override
  public String getQNameAsString() {
    QName qName = getQName();
    // Null QNames become the empty string rather than null.
    return qName != null ? qName.toString() : "";
  }

  @Override
  public String getDescription() {
    try {
      // An unknown datatype falls back to "Type <id>" instead of throwing.
      return getDatatype().getDescription();
    } catch (InvalidTypeException e) {
      return "Type " + typeId;
    }
  }

  /**
   * @return The datatype from the evaluation environment associated with this type.
   */
  @ObjectiveCName("datatype")
  public PortableDatatype getDatatype() {
    // Read once into a local so the check and the value returned agree.
    PortableDatatype localDatatype = datatype;
    if (localDatatype == null) {
      try {
        // The CHARSTRING types have their own ids but borrow the STRING and LIST_OF_STRING
        // datatypes.
        if (CoreTypeLong.CHARSTRING.equals(typeId)) {
          localDatatype = EvaluationEnvironment.getThunk().getDatatype(AppianTypeLong.STRING);
        } else if (CoreTypeLong.LIST_OF_CHARSTRING.equals(typeId)) {
          localDatatype = EvaluationEnvironment.getThunk().getDatatype(AppianTypeLong.LIST_OF_STRING);
        } else {
          localDatatype = EvaluationEnvironment.getThunk().getDatatype(typeId);
        }
      } catch (IllegalArgumentException e) {/* Fall through and handle in next if */}

      // we require that there is always a valid datatype to return
      if (localDatatype == null) {
        throw new InvalidTypeException("Datatype returned by getType(" + typeId + ") is null");
      }

      // datatypes flagged 16 or 64 are not kept
      if (!localDatatype.hasFlag(16) && !localDatatype.hasFlag(64)) {
        // A flagged datatype is still returned to this caller, but is fetched again on every call
        // instead of being kept.
        setDatatype(localDatatype);
      }
    }
    return localDatatype;
  }

  private void setDatatype(final PortableDatatype datatype) {
    this.datatype = datatype;
  }

  @Override
  public boolean isNull(Object value) {
    // Nullness is judged by the storage, so a storage null marker may count as null as well as
    // Java null.
    return storage.isNull(value);
  }

  public T nullOf() {
    // The storage's deprecated null value is passed through its nullOf.
    return storage.nullOf(storage.getDeprecatedNull());
  }

  public Value nullValue() {
    // Wrapped through valueOf, so a Java null here gives the interned null Value.
    return valueOf(nullOf());
  }

  public T blankOf() {
    // The blank value is chosen by the storage for this type.
    return storage.getBlank(this);
  }

  @Override
  public boolean isExternal() {
    // Always false for this class.
    return false;
  }

  @ObjectiveCName("default")
  public Value<T> getDefault() {
    // A new Value on each call, bypassing the interning in valueOf.
    return new Value<T>(this, defaultStorageValue);
  }

  @ObjectiveCName("null")
  public Value<T> getNull() {
    // Wraps nullStorageValue, which may differ from Java null, e.g. the shared integer null
    // constant for INTEGER.
    return new Value<T>(this, nullStorageValue);
  }

  @ObjectiveCName("elidedParameter")
  public Value getElidedParameter() {
    // An omitted parameter is represented by this type's null Value.
    return getNull();
  }

  /**
   * @return True iff the type id is negative.
   */
  @ObjectiveCName("isBulkType:")
  public static boolean isBulk(Long type) {
    // Negative ids are bulk ids, e.g. -5 gives true and 5 gives false; a null id fails on
    // unboxing.
    return type < 0;
  }

  @Override
  public boolean isBulk() {
    // Same rule applied to this type's id.
    return typeId < 0;
  }

  /**
   * @return The logical base type for the given type used in system methods.
   */
  @ObjectiveCName("nonBulkType:")
  private static Type nonBulk(java.lang.Long type) {
    // The id is narrowed to int and its absolute value looked up, e.g. -7 resolves to the type
    // with id 7.
    return getType(Long.valueOf(Math.abs(type.intValue())));
  }

  /**
   * @return The logical base type for the given type used in system methods.
   */
  @Override
  public Type nonBulk() {
    // Same as the static form, for this type's id.
    return getType(Long.valueOf(Math.abs(typeId.intValue())));
  }

  @ObjectiveCName("baseChainForType:")
  public static Type[] getBaseChain(Long type) {
    // Resolves the id first, then uses that Type's cached chain.
    return getType(type).getBaseChain();
  }

  @ObjectiveCName("baseChain")
  public Type[] getBaseChain() {
    // The cached array itself is returned, not a copy.
    if(baseChain != null) return baseChain;

    final List<Type> chain = new ArrayList<Type>();

    Type element = null;
    // The walk starts from whatever getType returns for this id, not necessarily this object.
    Type nextElement = getType(typeId);

    // Stops when a base lookup gives null or repeats the previous element, since a root type is
    // its own base; C based on B, B on A and A on itself gives [C, B, A].
    while(nextElement != null && !nextElement.equals(element)) {
      element = nextElement;
      chain.add(element);
      nextElement = getType(element.getDatatype().getBase());
    }

    // Kept until resetTransientFields clears it, except for the Java-only types preset in the
    // static block.
    baseChain = chain.toArray(EMPTY_TYPE_ARRAY);
    return baseChain;
  }

  @ObjectiveCName("getUnionTypesForType:")
  public static Type[] getUnionTypes(Long type) {
    return getType(type).unionTypes();
  }

  public Type[] unionTypes() {
      // Reads the "types" type property; a null value gives the empty array.
      PropertyDescriptorValue ntv = getDatatype().getTypeProperty("types");
      Value valueOfTypes = ntv.getValue();
      Object value = valueOfTypes.getValue();
      if (value == null) {
          return EMPTY_TYPE_ARRAY;
      }
      // The ids may arrive as an int array, each boxed and looked up in order.
      if (value instanceof int[]) {
        int[] longUnionTypes = (int[])value;
        int length = longUnionTypes.length;
        Type[] unionTypes = new Type[length];
        for (int i=0; i<length; i++) {
          unionTypes[i] =  getType(Integer.valueOf(longUnionTypes[i]));
        }
        return unionTypes;
      }
      // Otherwise the value is taken as a Number array and each element is resolved through the
      // Number overload.
      Number[] integerUnionTypes = (Number[])value;
      int length = integerUnionTypes.length;
      Type[] unionTypes = new Type[length];
      for (int i=0; i<length; i++) {
        unionTypes[i] =  getType(integerUnionTypes[i]);
      }
      return unionTypes;
  }

  public String[] unionKeys() {
      // A missing property, a missing Value or a null payload all give the empty array.
      PropertyDescriptorValue ntv = getDatatype().getTypeProperty("keys");
      if (ntv == null) {
        return EMPTY_STRING_ARRAY;
      }
      Value valueOfTypes = ntv.getValue();
      if (valueOfTypes == null) {
        return EMPTY_STRING_ARRAY;
      }
      Object value = valueOfTypes.getValue();
      // The stored String array itself is returned, not a copy.
      return value == null ? EMPTY_STRING_ARRAY : (String[])value;
  }

  @ObjectiveCName("emptyOfType:")
  public static Object[] emptyOf(Long type) {
    // Negative ids are first mapped to their positive counterpart through nonBulk.
    return nonBulk(type).emptyOf();
  }

  @Override
  public Object[] emptyOf() {
    // The zero-length array comes from the storage of the type that typeOf() returns.
    return typeOf().newArray(0);
  }

  /**
   * @return whether the isXsdList property exists and equals 1. If not, presume the Type is a scalar (not an array).
   */
  public boolean isXsdList() {
    ImmutableDictionary typePropertiesImmutableDictionary = getTypeProperties();

    // A missing property means the type is treated as scalar.
    Value isXsdListValue = typePropertiesImmutableDictionary.getValue(TYPE_PROPERTY_IS_XSD_LIST);
    if(isXsdListValue == null) return false;

    Object isXsdListValueObject = isXsdListValue.getValue();
    // Only a Number counts, e.g. Integer 1 gives true, Integer 2 gives false, and a String "1"
    // gives false.
    if(!(isXsdListValueObject instanceof Number)) return false;

    Number isXsdList = (Number)isXsdListValueObject;
    return isXsdList.intValue() == 1;
  }

  /**
   *  Get the isNillable xsd facet for each #instanceProperties for this type
   *
   *  @return null if this type has no isNillable type property key (otherwise 0 if a field is not nillable or 1 if a field is nillable)
   */
  public Number[] getXsdNillableFlagForInstanceProperty() {
    ImmutableDictionary typeProperties = getTypeProperties();
    // A missing property gives null, as the contract above says.
    Value isXsdListValue = typeProperties.getValue(TYPE_PROPERTY_IS_NILLABLE);
    if (isXsdListValue == null) {
      return null;
    }

    Object o = isXsdListValue.getValue();
    // A Number array is returned as stored.
    if (o instanceof Number[]) {
      return (Number[])o;
    }
    PropertyDescriptor[] existingProperties = instanceProperties();
    if (existingProperties == null) {
      return EMPTY_INTEGER_ARRAY;
    }

    // Any other payload gives one 0 per instance property, e.g. three properties give [0, 0, 0],
    // or an empty array when there are none.
    Integer[] r = new Integer[existingProperties.length];
    Arrays.fill(r, 0);
    return r;
  }

  /**
   *  Determine whether if this type is a union coming from an xsd choice group
   *
   *  @return whether this type is a union coming from an xsd choice group (false if not a union type)
   */
  public boolean ixXsdChoiceGroup() {
    // Non-union types return false before the type properties are read.
    if (!isUnionType()) {
      return false;
    }
    ImmutableDictionary typePropertiesImmutableDictionary = getTypeProperties();
    Value isXsdListValue = typePropertiesImmutableDictionary.getValue(TYPE_PROPERTY_IS_XSD_CHOICE_GROUP);
    // A missing property counts as false.
    return isXsdListValue == null ? false : isXsdListValue.booleanValue();
  }

  @ObjectiveCName("arrayWithLength:")
  public T[] newArray(int length) {
    // The storage creates the array.
    return storage.newArray(length);
  }

  @ObjectiveCName("listOfType:")
  public static Type listOf(java.lang.Long typeId) {
    // Negative ids are mapped through nonBulk before the list type is found.
    return nonBulk(typeId).listOf();
  }

  @Override
  public Type listOf() {
    // The list type id comes from the datatype.
    return getType(getDatatype().getList());
  }

  @ObjectiveCName("typeOfType:")
  public static Type typeOf(java.lang.Long typeId) {
    // Negative ids are mapped through nonBulk before the element type is found.
    return nonBulk(typeId).typeOf();
  }

  @Override
  public Type typeOf() {
    // The element type id comes from the datatype.
    return getType(getDatatype().getTypeof());
  }

  @Override
  public boolean isListType() {
    // List and record status come from the storage, not the datatype, so the storage chosen at
    // build time decides them.
    return storage.isList();
  }

  @Override
  public boolean isRecordType() {
    return storage.isRecord();
  }

  @Override
  public boolean isFieldAddressable() {
    return storage.isFieldAddressable();
  }

  @Override
  public boolean isEnumType() {
    // The enum provider decides by qualified name.
    return EvaluationEnvironment.getEnumProvider().isEnumCdt(getQName());
  }

  /**
   * Determine if this base type is one of the candidate set.
   * @param baseType The type to compare to.
   * @param a A comparison type.
   * @return True iff this type is one of candidates.
   */
  @ObjectiveCName("isOneOfBaseType:type:")
  public static boolean isOneOf(Type baseType, Type a) {
    // Each overload checks base-chain membership through isType, left to right, stopping at the
    // first match.
    return isType(baseType, a);
  }

  /**
   * Determine if this base type is one of the candidate set.
   * @param baseType The type to compare to.
   * @param a A comparison type.
   * @param b A comparison type.
   * @return True iff this type is one of candidates.
   */
  @ObjectiveCName("isOneOfBaseType:type:orType:")
  public static boolean isOneOf(Type baseType, Type a, Type b) {
    return isType(baseType, a) || isType(baseType, b);
  }

  /**
   * Determine if this type is one of the candidate set.
   * @param baseType
   * @param a A comparison type.
   * @param b A comparison type.
   * @param c A comparison type.
   * @return True iff this type is one of candidates.
   */
  @ObjectiveCName("isOneOfBaseType:type:orType:orType:")
  public static boolean isOneOf(Type baseType, Type a, Type b, Type c) {
    return isType(baseType, a) || isType(baseType, b) || isType(baseType, c);
  }

  @ObjectiveCName("isOneOfBaseType:type:orType:orType:orType:")
  public static boolean isOneOf(Type baseType, Type a, Type b, Type c, Type d) {
    return isType(baseType, a) || isType(baseType, b) || isType(baseType, c) || isType(baseType, d);
  }

  /**
   * Determine if this type is one of the candidate set.
   * @param baseType The base type
   * @param candidates A comparison set.
   * @return True iff this base type is one of candidates.
   */
  @ObjectiveCName("isOneOfBaseType:candidates:")
  public static boolean isOneOf(Type baseType, Type... candidates) {
    // No candidates give false.
    for(int i = 0; i < candidates.length; ++i) {
      if(isType(baseType, candidates[i])) return true;
    }
    return false;
  }

  /**
   * @return true if at least one base type equals checkType.
   * @param baseType
   * @param checkType
   */
  @ObjectiveCName("isTypeBaseType:checkType:")
  public static boolean isType(Type baseType, Type checkType) {
    // Two nulls throw; a null base with a non-null candidate gives false, and a non-null base
    // delegates to its isType.
    if (baseType == null) {
      if (checkType == null) {
        throw new NullPointerException("null Type cannot be compared against another null Type");
      } else {
        return false;
      }
    }

    return baseType.isType(checkType);
  }

  /**
   * @return true if at least one base type equals checkType.
   * @param checkType
   */
  @Override
  public boolean isType(ReadOnlyType checkType) {
    // True when any type in the base chain equals checkType; with chain [C, B, A], C.isType(A) is
    // true and A.isType(C) is false.
    for (Type base : getBaseChain()) {
      if (base.equals(checkType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determine if against is either a scalar of type or equal to list of type.
   * @param checkTypeId The type to verify against.
   * @param againstTypeId The reference type.
   * @return True iff checkType is either a scalar type or a list of the scalar.
   */
  @ObjectiveCName("isListOrScalarOfCheckType:againstType:")
  public static boolean isListOrScalarOf(Type checkTypeId, Type againstTypeId) {
    // True when both are the same type or checkTypeId is the list type that againstTypeId's
    // datatype names, e.g. check LIST_OF_INTEGER against INTEGER when that is INTEGER's list type.
    return againstTypeId.equals(checkTypeId) || checkTypeId.equals(listOf(againstTypeId.getTypeId()));
  }

  /**
   * Check whether the {@link javax.xml.namespace.QName} describes a TYPE that doesn't have a local part (and hence its name) which makes it anonymous.
   * @param qname
   * @return True if the type is anonymous. False otherwise.
   */
  @ObjectiveCName("isAnonymousType:")
  public static boolean isAnonymousType(QName qname) {
    // Null or empty local parts count as anonymous.
    return qname.getLocalPart() == null || qname.getLocalPart().length() == 0;
  }

  /**
   * Determine if the {@link QName} is valid to store in the coupled cache of {@link CoupledKey}-&gt;
   * {@link CoupledValuesForType}.  A {@link QName} is not valid for caching if it is not present or if it
   * is anonymous.
   * @param qname
   * @return True if the QName is valid (non-null, present and non-anonymous); false otherwise.
   */
  @ObjectiveCName("isValidQNameForCache:")
  public static boolean isValidQNameForCache(QName qname) {
    // addToCache uses this to decide whether to add a qualified-name key.
    return qname !=null && !isAnonymousType(qname);
  }

  @Override
  public Type getBase() {
    // For a root type the base is the type itself, which is where the walks in isAssignableFrom
    // and getBaseChain stop.
    return getType(getDatatype().getBase());
  }

  @Override
  public Type getFoundation() {
    // The foundation id comes from the datatype; isUnionType compares the result with UNION.
    java.lang.Long foundation = getDatatype().getFoundation();
    return getType(foundation);
  }

  @Override
  public int hashCode() {
    // Uses the int value of the id, matching the comparison in equals; id-less Types hash to 0.
    return typeId != null ? typeId.intValue() : 0;
  }

  @Override
  public boolean equals(Object other) {
    // Equality depends only on the type id, so storage, defaults and other fields are ignored.
    if (!(other instanceof Type)) {
      return false;
    }

    final Long otherTypeId = ((Type)other).getTypeId();
    // Two id-less Types are equal; an id-less Type never equals one with an id.
    if (typeId == null) {
      return otherTypeId == null;
    }

    if (otherTypeId == null) {
      return false;
    }

    return typeId.intValue() == otherTypeId.intValue();
  }

  @ObjectiveCName("validate:")
  public Object validate(Object storageValue) {
    // Non-strict by default.
    return validate(storageValue, false);
  }

  @ObjectiveCName("validate:strict:")
  public Object validate(Object storageValue, boolean strict) {
    // Null passes through unchanged.
    if(storageValue == null) return null;

    // A value that is already an instance of the storage class is returned as is, without the
    // strict check.
    if(storage.isInstance(storageValue)) return storageValue;

    try {
      // Otherwise the storage validates or converts; a TypeException is replaced by one whose
      // message is "Invalid " followed directly by the type name and the storage's message.
      return storage.validate(storageValue, strict);
    } catch (TypeException e) {
      throw new TypeException("Invalid " + getTypeName() + e.getMessage());
    }
  }

  @Override
  public boolean isVariant() {
    // Variant status comes from the storage.
    return storage.isVariant();
  }

  /**
   * @return true if this type is a Union type.
   */
  @Override
  public boolean isUnionType() {
    // True when the foundation type equals UNION by id.
    return UNION.equals(getFoundation());
  }

  @Override
  public boolean isVariantOrListOfVariant() {
    // The storage decides for both the scalar and list forms.
    return storage.isVariantOrListOfVariant();
  }

  /**
   * @return true if the value should be cast from a ReactionTree to a Save.
   * @param targetType
   * @param sourceType
   */
  @ObjectiveCName("isCastReactionTreeToSaveWithTargetType:sourceType:")
  public static boolean isCastReactionTreeToSave(Type targetType, Type sourceType) {
    // True for either Save type as target with either reaction tree type as source, e.g.
    // LIST_OF_SAVE with REACTION_TREE.
    return ((SAVE.equals(targetType) || LIST_OF_SAVE.equals(targetType)) && (REACTION_TREE.equals(sourceType) || LIST_OF_REACTION_TREE
        .equals(sourceType)));
  }

  @Override
  public boolean isLValueContextReferenceType() {
    // Context-reference l-values are identified by the storage.
    return storage.isLValueContextReferenceType();
  }

  @Override
  public boolean isLValueSaveType() {
    // Save l-values are identified by id equality with the two Save types.
    return SAVE.equals(this) || LIST_OF_SAVE.equals(this);
  }

  @Override
  public boolean isLValueReactionTreeType() {
    // Reaction-tree l-values are identified by the storage.
    return storage.isLValueReactionTreeType();
  }

  @Override
  public boolean isEvaluationErrorType() {
    // The storage identifies evaluation error types.
    return storage.isEvaluationErrorType();
  }

  @Override
  public boolean isLValueNoContextReferenceType() {
    // Reaction trees and Saves form the l-values that need no context reference.
    return isLValueReactionTreeType() || isLValueSaveType();
  }

  @Override
  public boolean isLValueType() {
    // Any of the three l-value kinds counts.
    return isLValueContextReferenceType() || isLValueNoContextReferenceType();
  }

  @Override
  @XmlAttribute(name="uuid", namespace="http://www.appian.com/ae/types/2009")
  public String getUuid() {
    // Serialized as an XML attribute.
    return uuid;
  }

  /**
  * @param uuid
  */
  @ObjectiveCName("setUuid:")
  public void setUuid(final String uuid) {
    this.uuid = uuid;
  }

  /**
   * @param value
   * @return a Value representing value as a boolean
   */
  @ObjectiveCName("booleanValue:")
  public static Value<Integer> getBooleanValue(boolean value) {
    // Maps true and false to the shared boolean storage constants and wraps them through valueOf.
    return BOOLEAN.valueOf(value ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  /**
  * @param value
  * @return a Value representing value as a string
  */
  @ObjectiveCName("stringValue:")
  public static Value<String> getStringValue(String value) {
    // A null string gives STRING's interned null Value.
    return STRING.valueOf(value);
  }

  @ObjectiveCName("toTypedValueStorage:")
  public Object toTypedValueStorage(T storageValue) {
    // The storage converts this type's storage value to typed-value storage.
    return storage.toTypedValueStorage(this, storageValue);
  }

  @ObjectiveCName("fromTypedValueStorage:")
  public Object fromTypedValueStorage(Object typedValueStorage) {
    // Reverse of toTypedValueStorage, done by the storage.
    return storage.fromTypedValueStorage(this, typedValueStorage);
  }

  @ObjectiveCName("fromTypedValueStorageElement:")
  public Object fromTypedValueStorageElement(Object typedValueStorage) {
    // Converts a single element, leaving the choice of method to the storage.
    return storage.fromTypedValueStorageElement(this, typedValueStorage);
  }

  @ObjectiveCName("storageValueToTypedValue:")
  public PortableTypedValue toTypedValue(T storageValue) {
    // The storage value is converted first, then the environment builds the typed value for this
    // id.
    final Long typeId = getTypeId();
    final Object typedValueStorage = toTypedValueStorage(storageValue);
    return EvaluationEnvironment.getThunk().newTypedValue(typeId, typedValueStorage);
  }

  @ObjectiveCName("fromTypedValue:")
  public Value fromTypedValue(PortableTypedValue typedValue) {
    // The converted storage is cast unchecked to T and wrapped through valueOf.
    return valueOf((T) fromTypedValueStorage(typedValue.getValue()));
  }

  /**
   * Write the type id to the stream.
   * @param outputStream
   */
  @ObjectiveCName("writeBytesToStream:")
  public void writeBytes(ByteProcessingOutputStream outputStream) {
    // Only the id, narrowed to int, is written, e.g. id 3 writes the int 3; a null id fails on
    // unboxing.
    final int typeId = getTypeId().intValue();
    outputStream.writeInt(typeId);
  }

  /**
   * Default deserialization restores non-transient fields; field initializers do not run on
   * deserialization, so the transient interned-value map must be recreated here while the other
   * transient caches are rebuilt lazily.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
     in.defaultReadObject();
     // Transient fields are not serialized and are re-initialized empty here.
     internedValues = new ConcurrentHashMap<>();
  }
}
