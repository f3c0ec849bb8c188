package com.torneno.type.util;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.core.expr.portable.storage.StorageTypeXmlSchemaTypeMappings;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Static helpers that read Datatype type properties and instance properties to answer XSD and
 * union questions.
 */
public final class Datatypes {

  /**
   * Used by asTypedValueList to pull the raw value out of each TypedValue.
   */
  public static final Function<TypedValue, Object> asInternalValue = new Function<TypedValue, Object>() {
    @Override
    public Object apply(TypedValue tv) {
      return tv.getValue();
    }
  };

  /**
   * Used by asTypedValueList to collect the instance type of each input.
   */
  public static final Function<TypedValue, Long> asInstanceTypeId = new Function<TypedValue, Long>() {
    @Override
    public Long apply(TypedValue tv) {
      return tv.getInstanceType();
    }
  };

  private Datatypes() {
  }

  /**
   * Retrieves the instance type id of the attributes property of an XSD complex type.
   * @param dt The Datatype.
   * @return The instance type id of the attributes property of an XSD complex type
   */
  public static Long getAttributesDatatypeId(Datatype dt) {
    NamedTypedValue attributesProperty = dt.getInstanceProperty("@attributes");
    return attributesProperty.getInstanceType();
  }

  /**
   * Get array of boolean flags that correspond to whether the XSD instance variables/properties of the datatype are xsd:nillable.
   * If a datatype has a "isNillable" XSD type property with an Long array value whose idx corresponds to an instance variable/property,
   * and it has the value 1, that instance variable/property is set to xsd:nillable in the returned array.
   * @param dt The Datatype.
   * @return The boolean array corresponding to which instance variables/properties of the datatype are xsd:nillable.
   */
  public static boolean[] getXsdNillableFlagForInstanceProperties(Datatype dt) {
    NamedTypedValue[] instanceProperties = dt.getInstanceProperties();

    // With no instance properties, the isNillable type property is never read.
    if (instanceProperties == null || instanceProperties.length == 0) {
      return new boolean[0];
    }

    int numInstanceProperties = dt.getInstanceProperties().length;

    NamedTypedValue isXsdNillableTypeProperty  = dt.getTypeProperty("isNillable");
    if (isXsdNillableTypeProperty == null) {
      return new boolean[numInstanceProperties];
    }
    Long[]          isXsdNillableTypePropertyValue = (Long[]) isXsdNillableTypeProperty.getValue();
    // Entries are matched to instance properties by index, so a length mismatch is rejected rather
    // than read partly.
    if (isXsdNillableTypePropertyValue.length != numInstanceProperties) {
      throw new IllegalStateException("The array value of the type property \"isNillable\" is not the same "
          + "length as the number of instance properties ("+isXsdNillableTypePropertyValue.length+" vs "+numInstanceProperties+").");
    }
    boolean[] instancePropertiesXsdNillableFlag = new boolean[numInstanceProperties];
    Arrays.fill(instancePropertiesXsdNillableFlag, false);
    for (int i = 0; i < numInstanceProperties; i++) {
        // A null entry counts as not nillable. The null check must come first, because comparing
        // with 1 unboxes the Long.
        if (isXsdNillableTypePropertyValue[i] != null && isXsdNillableTypePropertyValue[i] == 1) {
          instancePropertiesXsdNillableFlag[i] = true;
        }
    }
    return instancePropertiesXsdNillableFlag;
  }

  public static boolean getXsdNillableFlagForInstanceProperty(Datatype dt, int instanceVariableIdx) {
    NamedTypedValue isNillableNtv = dt.getTypeProperty("isNillable");
    if (isNillableNtv == null) {
      return false;
    }
    Long[] nillableFlags = (Long[]) isNillableNtv.getValue();
    // equals() against 1 treats a null entry as false without unboxing. This method does no length
    // check, so an out-of-range index throws.
    return Long.valueOf(1).equals(nillableFlags[instanceVariableIdx]);
  }

  /**
   * Returns true if the datatype has an @attributes instance property.
   * Datatypes that represent XSD complex types with attributes (xsd:any or explicity defined) will have this property.
   * @param dt Datatype to check for XSD attributes.
   * @return true if the datatype has an @attributes property
   */
  public static boolean isXsdComplexTypeWithAttributes(Datatype dt) {
    return null != dt.getInstanceProperty("@attributes");
  }

  public static Long[] getUnionTypes(Datatype dt) {
    NamedTypedValue typesNTV = dt.getTypeProperty("types");
    if (typesNTV == null) {
      throw new IllegalArgumentException("The datatype provided is not a valid union type. Datatype: "+dt);
    }
    Long[] types = (Long[])typesNTV.getValue();
    // A present property with a null value gives an empty array; only a missing property throws.
    types = types == null?new Long[0]:types;
    return types;
  }

  public static String[] getUnionKeys(Datatype dt) {
    NamedTypedValue keysNTV = dt.getTypeProperty("keys");
    if (keysNTV == null) {
      throw new IllegalArgumentException("The datatype provided is not a valid union type. Datatype: "+dt);
    }
    String[] keys = (String[])keysNTV.getValue();
    keys = keys == null?new String[0]:keys;
    return keys;
  }

  /**
   * Returns true if the datatype represents an XSD choice at the WS topmost level
   * (xsd:choice with attribute maxOccurs="unbounded", also defined as a choice group)
   * Returns false for any datatype that is not a union.
   * @param datatype The datatype
   * @return true if it is a choice group.
   */
  public static boolean isXsdChoiceGroup(Datatype datatype) {
    if(!datatype.isUnionType()) {
      return false;
    }
    NamedTypedValue isChoiceGroup = datatype.getTypeProperty("isXsdChoiceGroup");
    // The value must be a Long equal to 1; a missing property or null value gives false.
    return isChoiceGroup != null && Long.valueOf(1).equals(isChoiceGroup.getValue());
  }

  private static final QName LIST_OF_TIMESTAMP_QNAME = new QName("http://www.appian.com/ae/types/2009", "Datetime?list");
  private static final QName LIST_OF_DATE_QNAME = new QName("http://www.appian.com/ae/types/2009", "Date?list");

  public static QName getDatatypeExternalQName(Datatype dt) {
    QName dtQName;
    final Long dtId = dt.getId();
    // flag 8 marks types mapped to XSD
    if (dt.hasFlag(8)) {
      dtQName = StorageTypeXmlSchemaTypeMappings.getXsType(dtId);
      // A flagged type with no XSD mapping falls back to the two list aliases below or to its own
      // qualified name.
      if (dtQName == null) {
        // These two particular list types are not XSD types.  However, for external use (ws, filters, sites),
        // we will treat them as if they are DateTime?list and Date?list respectivley.
        if (CoreTypeLong.LIST_OF_TIMESTAMP_WITH_TZ.equals(dtId)) {
          dtQName = LIST_OF_TIMESTAMP_QNAME;
        } else if (CoreTypeLong.LIST_OF_DATE_WITH_TZ.equals(dtId)) {
          dtQName = LIST_OF_DATE_QNAME;
        } else {
          dtQName = dt.getQualifiedName();
        }
      }
    } else {
      dtQName = dt.getQualifiedName();
    }
    return dtQName;
  }


  private final static Set<Long> CONDENSE_TYPE_TIMESTAMP = new HashSet<Long>();
  private final static Set<Long> CONDENSE_TYPE_USER_OR_GROUP = new HashSet<Long>();
  private final static Set<Long> CONDENSE_TYPE_DOCUMENT_OR_FOLDER = new HashSet<Long>();
  private final static Set<Long> CONDENSE_TYPE_DOUBLE = new HashSet<Long>();

  static {
    CONDENSE_TYPE_TIMESTAMP.add(AppianTypeLong.DATE);
    CONDENSE_TYPE_TIMESTAMP.add(AppianTypeLong.TIMESTAMP);

    CONDENSE_TYPE_USER_OR_GROUP.add(AppianTypeLong.GROUP);
    CONDENSE_TYPE_USER_OR_GROUP.add(AppianTypeLong.USERNAME);
    CONDENSE_TYPE_USER_OR_GROUP.add(AppianTypeLong.USER_OR_GROUP);

    CONDENSE_TYPE_DOCUMENT_OR_FOLDER.add(AppianTypeLong.DOCUMENT);
    CONDENSE_TYPE_DOCUMENT_OR_FOLDER.add(AppianTypeLong.FOLDER);
    CONDENSE_TYPE_DOCUMENT_OR_FOLDER.add(AppianTypeLong.DOCUMENT_OR_FOLDER);

    CONDENSE_TYPE_DOUBLE.add(AppianTypeLong.INTEGER);
    CONDENSE_TYPE_DOUBLE.add(AppianTypeLong.DOUBLE);
  }
  /**
   * Condenses a set of instance types into a single type.  Acts like a reduce strategy...
   *
   * Current rules, in order are:
   *  - if it consists of the same type, return that type
   *  - if it consists of only the same types and nulls, return that type
   *  - if it consists of only: DATE, TIMESTAMP -- return: TIMESTAMP
   *  - if it consists of only: GROUP, USER, USER_OR_GROUP -- return: USER_OR_GROUP
   *  - if it consists of only: DOCUMENT, FOLDER, DOCUMENT_OR_FOLDER -- return: DOCUMENT_OR_FOLDER
   *  - if it consists of only: INTEGER, DOUBLE -- return: DOUBLE
   *  - otherwise, retun VARIANT
   */
  public static Long condenseType(final Iterable<Long> types) {
    // Any Iterable, a Set too, is copied into a new HashSet of distinct ids, so the caller's set is
    // left as it is.
    Set<Long> utypes = new HashSet<>();
    for (Long type : types) {
      utypes.add(type);
    }

    // A single distinct type is returned as is, even when that type is NULL.
    if (utypes.size() == 1) {
      for (Long check : utypes) {
        return check;
      }
    }

    // need to remove nulls...
    if (utypes.remove(AppianTypeLong.NULL) && utypes.size() == 1) {
      for (Long check : utypes) {
        return check;
      }
    }

    if (isAll(utypes, CONDENSE_TYPE_TIMESTAMP)) {
      return AppianTypeLong.TIMESTAMP;
    }

    if (isAll(utypes, CONDENSE_TYPE_USER_OR_GROUP)) {
      return AppianTypeLong.USER_OR_GROUP;
    }

    if (isAll(utypes, CONDENSE_TYPE_DOCUMENT_OR_FOLDER)) {
      return AppianTypeLong.DOCUMENT_OR_FOLDER;
    }

    if (isAll(utypes, CONDENSE_TYPE_DOUBLE)) {
      return AppianTypeLong.DOUBLE;
    }

    return AppianTypeLong.VARIANT;
  }

  private static boolean isAll(final Set<Long> utypes, final Set<Long> against) {
    // An empty set never matches a group, so an empty input, or one holding only NULL plus one
    // removed type, ends as VARIANT.
    if (utypes.isEmpty()) return false;

    final Set<Long> test = new HashSet<>();
    test.addAll(utypes);
    test.removeAll(against);
    return test.size() == 0;
  }

  public static boolean isXsdList(Datatype dt) {
    NamedTypedValue isXsdListNtv = dt.getTypeProperty("isXsdList");
    if (isXsdListNtv == null || isXsdListNtv.getValue() == null) {
      return false;
    }
    // Only the value 1 means true; a missing property or null value gives false.
    return ((Long)isXsdListNtv.getValue()).longValue() == 1L;
  }

  private static final Set<Long> XSD_ATTRIBUTE_TYPES = ImmutableSet.of(AppianTypeLong.STRING, AppianTypeLong.INTEGER,
      AppianTypeLong.DOUBLE, AppianTypeLong.BOOLEAN);

  /**
   * True if the type id can be treated as a XSD attribute (i.e final and simple)
   * @param datatypeId id of the type to check
   * @return true if can be used as an XSD attribute
   */
  public static boolean isTypeAllowedAsXsdAnyAttribute(Long datatypeId) {
    return XSD_ATTRIBUTE_TYPES.contains(datatypeId);
  }

  /**
   * Assumes we have a list type but not expecting array type of values, use use the typeof to convert the list into an array
   * of TypedValue objects.
   * @param input the TypedValue input which can be stored at any level of variation (from list to scalar)
   * @return an empty array if the input or its value was null or of the NULL type, otherwise an array of TypedValue objects
   */
  @Deprecated
  public static TypedValue[] asListOfVariantValue(ExtendedDataTypeProvider datatypeProvider, TypedValue input) {
    if (null == input || null == input.getValue() || AppianTypeLong.NULL == input.getInstanceType()) {
      return new TypedValue[0];
    }
    Long inputTypeId = input.getInstanceType();
    Datatype inputDatatype = datatypeProvider.getType(inputTypeId);

    if (inputDatatype.isListType()) {
      Long typeOfListItemId = inputDatatype.getTypeof();
      Object[] listItems = (Object[])input.getValue();
      List<TypedValue> wrappedListItems = new ArrayList<TypedValue>(listItems.length);
      for (Object item : listItems) {
        // Items that are already TypedValues are kept with their own type; the rest are wrapped
        // with the list's element type.
        if (item instanceof TypedValue) {
          wrappedListItems.add((TypedValue)item);
        } else {
          wrappedListItems.add(new TypedValue(typeOfListItemId, item));
        }
      }
      return wrappedListItems.toArray(new TypedValue[0]);
    } else {
      // Non-list input is returned as a one-element array.
      return new TypedValue[]{ input };
    }
  }

  /**
   * Converts input Iterable of TypedValues into a List TypedValue by:<ul>
   * <li>Verifying that all have the same instance type id.
   * <li>Grabbing scalar type id and getting list type id of scalar type id for final return type.
   * <li>Extracting internal values of TypedValues and placing them into an object array.
   * <li>Putting object array into final List TypedValue, optionally leaving out null values.
   * </ul>
   * Note:  it is assumed the passed Iterable<TypedValue> contains actual possible values for internal appian list.
   *
   * @return the list TypedValue, or null if tvs is null or empty
   */

  @Deprecated
  public static TypedValue asTypedValueList(Iterable<TypedValue> tvs, ExtendedDataTypeProvider datatypeProvider, boolean excludeNullValues){
	Preconditions.checkNotNull(datatypeProvider);
    if (tvs == null || !tvs.iterator().hasNext()) {
      return null;
    }

    // Verify all have the same instance type.

    Set<Long> distinctTypeIds = new HashSet<Long>();
    // The input is iterated twice, once here and once to collect the values, so it must support
    // repeated iteration.
    for (Iterator<TypedValue> tvsIt = tvs.iterator(); tvsIt.hasNext();) {
      Long typeId = asInstanceTypeId.apply(tvsIt.next());
      distinctTypeIds.add(typeId);
    }

    if (distinctTypeIds.size() > 1) {
      throw new IllegalArgumentException("Passed TypedValues should all have the same instance type.  Found types: " + distinctTypeIds);
    }

	// The set holds exactly one id here, because the input is not empty and more than one id has
	// already been rejected.
	Long expectedTypeId = distinctTypeIds.iterator().next();
	Datatype dt = datatypeProvider.getType(expectedTypeId);
	// The result is typed with the list type of the shared scalar type, not with the scalar type
	// itself.
	Long listTypeId = dt.getList();

    // return TypedValue with object array containing internal values

    List<Object> internalValues = new ArrayList<Object>();
    for (Iterator<TypedValue> tvsIt = tvs.iterator(); tvsIt.hasNext();) {
      internalValues.add(asInternalValue.apply(tvsIt.next()));
    }
    
    //filter null values if excludeNullValues is true
    if (excludeNullValues) {
    	Iterator<Object> iter = internalValues.iterator();
    	internalValues = new ArrayList<Object>();
    	while (iter.hasNext()) {
    		Object next = iter.next();
    		if (next != null) {
    			internalValues.add(next);
    		}
    	}
    }
    
    Object[] internalValueArray = (new ArrayList<Object>(internalValues)).toArray();
    return new TypedValue(listTypeId, internalValueArray);
  }

  public static boolean isXsdSimpleType(
      Datatype datatype,
      ExtendedDataTypeProvider ts) {
    return isXsdAtomicType(datatype, ts) ||
        isXsdList(datatype) ||
        isXsdUnionType(datatype, ts);
  }

  public static boolean isXsdUnionType(
      Datatype datatype,
      ExtendedDataTypeProvider ts) {
    if (!isUnionType(datatype)) {
      return false;
    }
      
    // A choice group is a union but is never treated as an XSD simple type.
    if (isXsdChoiceGroup(datatype)){
      return false;
    }
    
    Long[] unionTypes = getUnionTypes(datatype);
    
    // Each member is checked with the full simple-type test, so nested unions are checked to any
    // depth.
    for (Datatype unionType : ts.getTypes(unionTypes)){
      if (!isXsdSimpleType(unionType, ts)){
        return false;
      }
    }
    return true;
    
  }

  public static boolean isUnionType(Datatype datatype) {
    // Union detection here relies only on a "keys" type property, not on Datatype.isUnionType(),
    // which isXsdChoiceGroup uses.
    return (datatype.getTypeProperty("keys") != null);
  }

  public static boolean isXsdAtomicType(Datatype datatype, ExtendedDataTypeProvider ts) {
    // The mapping is looked up by foundation type, so a type derived from a mapped base type also
    // counts as atomic.
    return !datatype.isRecordType() &&
        !datatype.isListType() &&
        StorageTypeXmlSchemaTypeMappings.getXsType(datatype.getFoundation()) != null;
  }

  public static boolean isLegacyWsUnionFault(Datatype datatype) {
    return isUnionType(datatype) && !isXsdChoiceGroup(datatype);
  }

  public static boolean isXsdComplexTypeWithSimpleContent(Datatype dt) {
    NamedTypedValue isSimpleContentNtv = dt.getTypeProperty("isSimpleContent");

    if (isSimpleContentNtv == null || isSimpleContentNtv.getValue() == null) {
      return false;
    }

    return ((Long)isSimpleContentNtv.getValue()).longValue() == 1L;
  }
}
