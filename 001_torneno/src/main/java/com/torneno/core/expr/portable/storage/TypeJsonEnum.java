package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

/**
 * Ways to represent a Type in JSON. Each value is a combination of {@link TypeJsonBitVectorEnum} flags,
 * so ID_QNAME_LOCAL, for example, has the flags for ID, QNAME and LOCAL set.
 */
public enum TypeJsonEnum {

  ID(TypeJsonBitVectorEnum.ID),
  ID_QNAME(TypeJsonBitVectorEnum.ID, TypeJsonBitVectorEnum.QNAME),
  ID_XSD_QNAME(TypeJsonBitVectorEnum.ID, TypeJsonBitVectorEnum.XSD, TypeJsonBitVectorEnum.QNAME),
  ID_QNAME_LOCAL(TypeJsonBitVectorEnum.ID, TypeJsonBitVectorEnum.QNAME, TypeJsonBitVectorEnum.LOCAL),
  ID_XSD_QNAME_LOCAL(TypeJsonBitVectorEnum.ID, TypeJsonBitVectorEnum.XSD, TypeJsonBitVectorEnum.QNAME,
      TypeJsonBitVectorEnum.LOCAL),
  ID_QNAME_TRANSIENT(TypeJsonBitVectorEnum.ID, TypeJsonBitVectorEnum.QNAME, TypeJsonBitVectorEnum.TRANSIENT_QNAME),
  ANY(TypeJsonBitVectorEnum.ID, TypeJsonBitVectorEnum.XSD, TypeJsonBitVectorEnum.QNAME, TypeJsonBitVectorEnum.LOCAL,
      TypeJsonBitVectorEnum.TRANSIENT_QNAME);

  /**
   * Combined mask of the flags this value was defined with.
   */
  private final int bitVectorMask;

  /**
   * Each flag may appear only once. A repeat throws during enum initialization, so the class fails
   * to load. For example, ID_QNAME gets the mask ID | QNAME.
   */
  private TypeJsonEnum(TypeJsonBitVectorEnum... bitVectorMasks) {
    int mask = 0;
    for (TypeJsonBitVectorEnum bitVectorMask: bitVectorMasks) {
      if ((mask & bitVectorMask.mask()) != 0) {
        throw new IllegalArgumentException("Duplicated " + TypeJsonBitVectorEnum.class.getSimpleName() + " in definition");
      }
      mask |= bitVectorMask.mask();
    }
    this.bitVectorMask = mask;
  }

  public int mask() {
    return bitVectorMask;
  }

  /**
   * @return if the bitVectorMask of this enum has the ID field set
   */
  public boolean isId() {
    return (bitVectorMask & TypeJsonBitVectorEnum.ID.mask()) != 0;
  }

  public boolean isXsd() {
    return (bitVectorMask & TypeJsonBitVectorEnum.XSD.mask()) != 0;
  }

  public boolean isQName() {
    return (bitVectorMask & TypeJsonBitVectorEnum.QNAME.mask()) != 0;
  }

  public boolean isLocal() {
    return (bitVectorMask & TypeJsonBitVectorEnum.LOCAL.mask()) != 0;
  }

  /**
   * Reports whether the TRANSIENT_QNAME flag is set.
   */
  public boolean isLiveQName() {
    return (bitVectorMask & TypeJsonBitVectorEnum.TRANSIENT_QNAME.mask()) != 0;
  }

  /**
   * @param type the Type to serialize
   * @return the JSON String of the Type
   */
  public String toJson(Type type) {
    StringWriter stringWriter = new StringWriter();
    try {
      toJson(stringWriter, type);
    } catch (IOException ioe) {
      throw JsonRuntimeException.wrap(ioe);
    }
    return stringWriter.toString();
  }

  /**
   * Valid means non-null with a non-empty local part.
   */
  public static boolean isValidQName(QName qName) {
    if (qName == null) {
      return false;
    }
    final String localPart = qName.getLocalPart();
    return localPart != null && localPart.length() > 0;
  }

  /**
   * Writes the Type as its name (xsd name, local part or full QName, as the flags allow) when possible,
   * otherwise as its numeric ID, or "null" when there is no Type ID.
   *
   * @param writer the writer to write to
   * @param type the Type to serialize
   * @throws IOException thrown by Writer
   */
  public void toJson(Writer writer, Type type) throws IOException {
    if (type == null || type.getTypeId() == null) {
      writer.write("null");
      return;
    }

    // A name is used for system types, or for any type when TRANSIENT_QNAME is set. Otherwise the
    // type is written by ID, so ID_QNAME writes a non-system type as a number.
    boolean hasQName = isQName() && (isLiveQName() || type.isSystemType());
    QName qName = hasQName ? type.getQName() : null;
    if (hasQName && isValidQName(qName)) {
      String jsonTypeName = null;
      if (isXsd()) {
        // When XSD is set, an XSD substitute name takes precedence over both the local part and
        // the full QName.
        QName substitute = StorageTypeXmlSchemaTypeMappings.getXsType(type.getTypeId());
        if (substitute != null) {
          jsonTypeName = substitute.getLocalPart();
        }
      }
      if (jsonTypeName == null) {
        jsonTypeName = isLocal() ? qName.getLocalPart() : qName.toString();
      }
      StorageString.toJsonWriter(writer, jsonTypeName);

      return;
    }

    // Every value defined here sets ID, so this throw is reached only by a value defined without
    // ID.
    if (!isId()) {
      throw new IllegalArgumentException("Only ID would be usable, but ID is not allowed");
    }

    StorageInteger.toJson(writer, Integer.valueOf(type.getTypeId().intValue()));
  }

  /**
   * The flags are ignored here; parsing is delegated to Type.TYPE.
   */
  public Type fromJson(String json) {
    return Type.TYPE.fromJson(json);
  }

  /**
   * @param jsonReader the reader to read from
   * @return the parsed Type
   * @throws IOException thrown from Reader
   */
  public Type fromJson(Reader jsonReader) throws IOException {
    return Type.TYPE.fromJson(jsonReader);
  }

  /**
   * BigDecimal uses exact conversion, so a fractional or out-of-range id throws
   * ArithmeticException. Other Number kinds are truncated by intValue. An id that
   * applyMinValueNull turns into null yields a null Type.
   */
  private Type fromJsonNumber(Number numberToken) {
    if (numberToken instanceof BigInteger) {
      Integer typeId = JsonReader.applyMinValueNull(StorageVariant.intValueExact((BigInteger) numberToken));
      if (typeId == null) {
        return null;
      }
      return Type.getType(Long.valueOf(typeId.longValue()));
    }
    if (numberToken instanceof BigDecimal) {
      Integer typeId = JsonReader.applyMinValueNull(((BigDecimal) numberToken).intValueExact());
      if (typeId == null) {
        return null;
      }
      return Type.getType(Long.valueOf(typeId.longValue()));
    }
    Integer typeId = JsonReader.applyMinValueNull(numberToken.intValue());
    if (typeId == null) {
      return null;
    }
    return Type.getType(Long.valueOf(typeId.longValue()));
  }

  private Type fromJsonString(String stringToken) {
    if (stringToken == null || stringToken.length() == 0) {
      return null;
    }
    // The XSD lookup runs first when the flag is set; an unknown name falls through to QName
    // parsing.
    if (isXsd()) {
      Long typeId = StorageTypeXmlSchemaTypeMappings.getAppianType(stringToken);
      if (typeId != null) {
        return Type.getType(typeId);
      }
    }

    // QName.valueOf reads the "{namespace}local" form; a bare name gets an empty namespace.
    final QName qName = QName.valueOf(stringToken);
    final String local = qName.getLocalPart();
    if (local == null || local.length() == 0) {
      throw new IllegalArgumentException("Cannot lookup anonymous Type by QName without local part");
    }

    final String ns = qName.getNamespaceURI();
    if (ns != null && ns.length() > 0) {
      return Type.getType(qName);

    } else if (isLocal()) {
      // local-only name: resolve it in the default type namespace
      return Type.getType(new QName("http://www.appian.com/ae/types/2009", qName.getLocalPart()));

    } else {
      throw new IllegalArgumentException("Type with local-only QName found, but not supported by flags");
    }
  }

  /**
   * Parses a token found in JSON syntax into a Type instance, if the flags allow that kind of token.
   *
   * @param jsonToken the parsed JSON token
   * @return the Type, or null for a null token
   */
  public Type fromJsonObject(Object jsonToken) {
    // Both Java null and the JSON null token give null. A number needs the ID flag and a string
    // needs the QNAME flag; anything else throws.
    if (jsonToken == null || JsonReader.NULL.equals(jsonToken)) {
      return null;
    }
    if (isId() && jsonToken instanceof Number) {
      return fromJsonNumber((Number) jsonToken);
    }
    if (isQName() && jsonToken instanceof String) {
      return fromJsonString((String) jsonToken);
    }
    if (jsonToken instanceof JsonReader.Keyword) {
      throw new IllegalArgumentException("Type found as JsonReader.Keyword [" + jsonToken + "], but not supported by flags");
    }
    throw new IllegalArgumentException("Type found as " + jsonToken.getClass() + ", but not supported by flags");
  }
}
