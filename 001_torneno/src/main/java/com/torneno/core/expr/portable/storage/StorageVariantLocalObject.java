/*
 * Converts between Variant and the environment's PortableLocalObject form, with every local object
 * built or converted by the EvaluationEnvironment thunk. toTypedValueStorage switches on the
 * variant's integer type and tags the value with one of the LO_/TYPE_ codes, either as text or as
 * a long. fromTypedValueStorage goes the other way and accepts a variant, a single local object or
 * a local object array. JSON output writes the element type and then an object under the
 * local-object key. Array handling belongs to StorageVariantLocalObjectArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.PortableLocalObject;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage for variants that are held as local objects.
 */
public final class StorageVariantLocalObject extends StorageUnion {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(StorageVariantLocalObject.class);
  private static final StorageVariantLocalObject INSTANCE = new StorageVariantLocalObject();

  static final Variant[] EMPTY_ARRAY = new Variant[0];

  private static final int PERSONALIZATION_BASE = 4096;
  private static final int COLLABORATION_BASE = 12288;

  /**
   * Each code is exposed both as a primitive int and as an Integer with the same value; the
   * Integer forms are the ones passed to the local-object builders.
   */
  public static final int LO_GROUP = 4096;
  public static final Integer TYPE_GROUP = 4096;

  public static final int LO_USER = 4097;
  public static final Integer TYPE_USER = 4097;

  public static final int LO_EMAIL_ADDRESS = 4098;
  public static final Integer TYPE_EMAIL_ADDRESS = 4098;

  public static final int LO_DOCUMENT = 12288;
  public static final Integer TYPE_DOCUMENT = 12288;

  public static final int LO_FOLDER = 12289;
  public static final Integer TYPE_FOLDER = 12289;

  private StorageVariantLocalObject() {
  }

  public static StorageVariantLocalObject getInstance() {
    return INSTANCE;
  }


  @Override
  public StorageVariantLocalObjectArray getArrayStorage() {
    return StorageVariantLocalObjectArray.getInstance();
  }

  @Override
  public boolean isImmutable() {
    return false;
  }

  @Override
  public PortableLocalObject[] newArrayTypedValueStorage(final Type expectedType, final int size) {
    // The array comes from the environment's thunk, so its concrete type is whatever the
    // environment supplies.
    return EvaluationEnvironment.getThunk().newLocalObjectArray(size);
  }

  @Override
  public Variant fromTypedValueStorage(Type<Variant> expectedType, final Object typedValueStorage) {
    // Null, and any object that is not a Variant or a local object or local-object array, both
    // give null.
    if (typedValueStorage == null) {
      return null;
    }

    if (typedValueStorage instanceof Variant) {
      return (Variant) typedValueStorage;
    }
    if (typedValueStorage instanceof PortableLocalObject) {
      return EvaluationEnvironment.getThunk().convertLocalObjectToVariant((PortableLocalObject) typedValueStorage);
    }
    if (typedValueStorage instanceof PortableLocalObject[]) {
      PortableLocalObject[] loa = (PortableLocalObject[])typedValueStorage;
      // Only loa[0] is converted, so a 3-element array yields the variant for its first element,
      // and an empty array yields null.
      if (loa.length == 0) {
        return null;
      }
      return EvaluationEnvironment.getThunk().convertLocalObjectToVariant(loa[0]);
    }
    return null;
  }

  private static PortableLocalObject localObjectOf(final Integer type, final Object value) {
    // A non-null value is stored as its String.valueOf text, so a Long 42 becomes "42"; null gives
    // a local object holding a null string.
    return value != null
        ? EvaluationEnvironment.getThunk().newLocalObject(type, String.valueOf(value))
        : EvaluationEnvironment.getThunk().newLocalObject(type, (String)null);
  }

  private static PortableLocalObject localObjectOfInteger(final Integer type, final Object value) {
    if (value == null) {
      return EvaluationEnvironment.getThunk().newLocalObject(type, (Long)null);
    }
    // Any Number is narrowed with longValue, so a Double 7.9 is stored as 7.
    if (value instanceof Number) {
      final long lvalue = ((Number)value).longValue();
      // A value equal to Integer.MIN_VALUE is stored as a null long, the same result as a null
      // input.
      if (lvalue == (long)Integer.MIN_VALUE) {
        return EvaluationEnvironment.getThunk().newLocalObject(type, (Long)null);
      }
      return EvaluationEnvironment.getThunk().newLocalObject(type, Long.valueOf(lvalue));
    }

    LOG.error("convertToLocalObject UNKNOWN type " + type + " itype " + type + ", value class " +
        value.getClass() + ", returning null");

    // A non-numeric value produces no local object at all, unlike a null value.
    return null;
  }

  @Override
  public PortableLocalObject toTypedValueStorage(final Type<Variant> expectedType, final Object storageValue) {
    // A local object passes through unchanged; anything else that is not null must be a Variant,
    // or the cast throws ClassCastException.
    if (storageValue == null) {
      return null;
    }
    if (storageValue instanceof PortableLocalObject) {
      return (PortableLocalObject)storageValue;
    }

    Variant variant = (Variant)storageValue;
    int type = variant.getIntegerType();
    Object value = variant.getValue();

    switch (type) {
      // Both of these types yield null without creating a local object.
      case Integer.MIN_VALUE:
      case 57:
        return null;

      // Cases 4 and 34 keep the value as text, while cases 5, 12 and 13 go through the integer
      // path.
      case 4:
        return localObjectOf(TYPE_USER, value);

      case 5:
        return localObjectOfInteger(TYPE_GROUP, value);

      case 12:
        return localObjectOfInteger(TYPE_FOLDER, value);

      case 13:
        return localObjectOfInteger(TYPE_DOCUMENT, value);

      case 34:
        return localObjectOf(TYPE_EMAIL_ADDRESS, value);

      default:
        // An unmatched type with a null value returns null quietly; a non-null value is logged
        // first and then also gives null.
        if (value == null) {
          return null;
        }
        LOG.error("convertToLocalObject UNKNOWN type " + type + " itype " + type + ", value class " +
            value.getClass() + ", returning null");
        return null;
    }
  }

  /**
   * Writes the type of the element, then the value under the local object key as an object holding
   * the variant's own type and its fields.
   */
  @Override
  protected void toJsonArrayElementInner(
      JsonContext jsonContext,
      Writer writer,
      Variant value,
      Type type,
      Type typeOfVariant) throws IOException {
    final JsonConstants jsonConstants = jsonContext.getJsonConstants();
    // Without an override from the context, both the element type and the variant's own type are
    // written in ID_QNAME_LOCAL form.
    jsonContext.getTypeJsonEnumOverride().orElse(TypeJsonEnum.ID_QNAME_LOCAL).toJson(writer, type);
    writer.write(',');
    writer.write('"');
    writer.write(jsonConstants.getValueLocalObjectKey());
    writer.write("\":");
    writer.write('{');
    writer.write('"');
    writer.write(jsonConstants.getTypeKey());
    writer.write("\":");
    jsonContext.getTypeJsonEnumOverride().orElse(TypeJsonEnum.ID_QNAME_LOCAL).toJson(writer, typeOfVariant);
    Object valueOfVariant = value.getValue();
    // A null inner value leaves an object with only the type key. Otherwise the variant type's
    // storage must implement ToJsonFields, or the cast fails.
    if (valueOfVariant != null) {
      ((ToJsonFields)typeOfVariant.getStorage()).toJsonFields(true, jsonContext, writer, valueOfVariant, typeOfVariant);
    }
    writer.write('}');
  }

  @Override
  public <T> void toJsonWriter(final boolean shortcircuitCommonVariants,
                               JsonContext jsonContext, Writer writer, final T valueOfVariant,
                               Type<T> typeOfVariant, final Type containingType) throws IOException {
    toJsonWriterInner(jsonContext.isTopLevel(), shortcircuitCommonVariants, jsonContext, writer, valueOfVariant,
        typeOfVariant, containingType);
  }

  @Override
  public String getJsonValueKey(JsonConstants jsonConstants) {
    // Same key that toJsonArrayElementInner writes the inner object under.
    return jsonConstants.getValueLocalObjectKey();
  }

}
