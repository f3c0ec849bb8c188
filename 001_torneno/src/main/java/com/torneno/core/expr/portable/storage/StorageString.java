package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.type.TypeException;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.StringInterner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StorageString
        extends StorageAtom<String> {

  private static final long serialVersionUID = 1L;
  private static final StorageString INSTANCE = new StorageString();
  static final String[] EMPTY_ARRAY = new String[0];
  private static final char SPACE = ' ';
  private static final String EMPTY_STRING = "";

  // JSON ESCAPING START
  private static final String[] UNICODE_HEX_CHAR_PRELUDE = new String[] {
    "\\u0000",
    "\\u000",
    "\\u00",
    "\\u0",
    "\\u"
  };
  private static final int LOOKUP_TABLE_SIZE = 256;
  private static String[] JSON_WRITER_ESCAPE_STRINGS = new String[LOOKUP_TABLE_SIZE];

  static {
    JSON_WRITER_ESCAPE_STRINGS['\"'] = "\\\"";
    JSON_WRITER_ESCAPE_STRINGS['\\'] = "\\\\";
    JSON_WRITER_ESCAPE_STRINGS['\b'] = "\\b";
    JSON_WRITER_ESCAPE_STRINGS['\f'] = "\\f";
    JSON_WRITER_ESCAPE_STRINGS['\n'] = "\\n";
    JSON_WRITER_ESCAPE_STRINGS['\r'] = "\\r";
    JSON_WRITER_ESCAPE_STRINGS['\t'] = "\\t";
  }
  // JSON ESCAPING END

  protected StorageString() {
  }

  @Override
  public long getMemoryWeight(String storageValue) {
    return storageValue == null ? 0l : storageValue.length();
  }

  @Override
  public boolean isImmutable() {
    return true;
  }

  public static StorageString getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageStringArray getArrayStorage() {
    return StorageStringArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return String.class;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hash(Type type, String value) {
    try {
      if (type == null || isNull(value)) {
        return 0;
      }
      if (Type.CHARSTRING.equals(type) || Type.STRING.equals(type)) {
        return 3 ^ (21 * value.hashCode());
      } else {
        return type.hashCode() ^ (21 * value.hashCode());
      }
    } catch (Exception e) {
      EvaluationEnvironment.getExpressionsMonitor()
          .getIllegalStatesMetricsObserver()
          .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in StorageString.hash");
    }
    return 0;
  }

  @Override
  public boolean isInstance(Object o) {
    return (o instanceof String);
  }

  @Override
  public String[] newArray(int size) {
    return size != 0 ? new String[size] : EMPTY_ARRAY;
  }

  @Override
  public String storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    if (isInstance(value)) {
      return (String) value;
    }
    if (value instanceof byte[]) {
      try {
        return new String((byte[]) value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // go to error
      }
    }
    throw storageValueOfError(expectedType, value);
  }

  @Override
  public boolean isInternable() {
    return true;
  }

  @Override
  public String internedStorageValueOf(Type<String> expectedType, Object value) {
    if (isInstance(value)) {
      return StringInterner.getInternedString(value);
    }
    return null;
  }

  @Override
  public String validate(Object storageValue, boolean strict) {
    if (storageValue == null) {
      return null;
    }
    if (isInstance(storageValue)) {
      return (String) storageValue;
    }
    if (!strict) {
      StringBuilder sb = new StringBuilder();
      appendArrayAsString(storageValue, sb, false);
      return sb.toString();
    }
    throw new TypeException(": Cannot validate type (value in wrong format).  Expected " + getStorageClass() + ", but received "
        + storageValue.getClass());
  }

  @Override
  public String getNull() {
    return EMPTY_STRING;
  }

  @Override
  public boolean isNull(Object value) {
    if (value == null) {
      return true;
    }
    return EMPTY_STRING.equals(value);
  }

  @Override
  @SuppressWarnings({
    "rawtypes",
    "unchecked"
  })
  public int compareToStorageValueSameType(Object value, Object ovalue) {
    if (value == ovalue) {
      return 0;
    }

    boolean valueIsString = value instanceof String;
    boolean ovalueIsString = ovalue instanceof String;

    if (valueIsString && ovalueIsString) {
      return ((String) value).compareTo((String) ovalue);
    } else if (valueIsString && ovalue == null) {
      return ((String) value).compareTo(EMPTY_STRING);
    } else if (ovalueIsString && value == null) {
      return -((String) ovalue).compareTo(EMPTY_STRING);
    } else if (value instanceof Comparable) {
      return ovalue == null ? 1 : ((Comparable) value).compareTo(ovalue);
    } else if (ovalue instanceof Comparable) {
      return value == null ? -1 : -((Comparable) ovalue).compareTo(value);
    }
    throw new IllegalArgumentException("Cannot compare type " + ovalue);
  }

  @Override
  @SuppressWarnings({
    "rawtypes",
    "unchecked"
  })
  public int compareToStorageValueSameTypeCaseInsensitive(Object value, Object ovalue) {
    if (value == ovalue) {
      return 0;
    }

    boolean valueIsString = value instanceof String;
    boolean ovalueIsString = ovalue instanceof String;

    if (valueIsString & ovalueIsString) {
      return ((String) value).compareToIgnoreCase((String) ovalue);
    } else if (valueIsString && ovalue == null) {
      return ((String) value).compareTo(EMPTY_STRING);
    } else if (ovalueIsString && value == null) {
      return -((String) ovalue).compareTo(EMPTY_STRING);
    } else if (value instanceof Comparable) {
      return ovalue == null ? 1 : ((Comparable) value).compareTo(ovalue);
    } else if (ovalue instanceof Comparable) {
      return value == null ? -1 : -((Comparable) ovalue).compareTo(value);
    }
    throw new IllegalArgumentException("Cannot compare type " + ovalue);
  }

  private static void appendObjectArrayAsString(Object[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      appendArrayAsString(array[i], sb, true);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendByteArrayAsString(byte[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendShortArrayAsString(short[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendIntArrayAsString(int[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendLongArrayAsString(long[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendBooleanArrayAsString(boolean[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendFloatArrayAsString(float[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  private static void appendDoubleArrayAsString(double[] array, StringBuilder sb, boolean nested) {
    if (nested) {
      sb.append('[');
    }
    final int length = array.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(array[i]);
    }
    if (nested) {
      sb.append(']');
    }
  }

  static final void appendArrayAsString(Object value, StringBuilder sb, boolean nested) {
    if (value != null) {
      if (value instanceof Object[]) {
        appendObjectArrayAsString((Object[]) value, sb, nested);
      } else if (value instanceof byte[]) {
        appendByteArrayAsString((byte[]) value, sb, nested);
      } else if (value instanceof short[]) {
        appendShortArrayAsString((short[]) value, sb, nested);
      } else if (value instanceof int[]) {
        appendIntArrayAsString((int[]) value, sb, nested);
      } else if (value instanceof long[]) {
        appendLongArrayAsString((long[]) value, sb, nested);
      } else if (value instanceof boolean[]) {
        appendBooleanArrayAsString((boolean[]) value, sb, nested);
      } else if (value instanceof float[]) {
        appendFloatArrayAsString((float[]) value, sb, nested);
      } else if (value instanceof double[]) {
        appendDoubleArrayAsString((double[]) value, sb, nested);
      } else {
        sb.append(value.toString());
      }
    }
  }

  @Override
  public String toTypedValueStorage(Type<String> expectedType, Object storageValue) {
    return (String) storageValue;
  }

  @Override
  public String fromTypedValueStorage(Type<String> expectedType, Object typedValueStorage) {
    return (String) typedValueStorage;
  }

  @Override
  public String fromTypedValueStorageElement(Type<String> expectedType, Object typedValueStorage) {
    return typedValueStorage == null ? EMPTY_STRING : (String) typedValueStorage;
  }

  // type ids whose values are stored as strings
  private static final boolean extendsTypeString(int type) {
    switch (type) {
      case 3:
      case 4:
      case 32:
      case 33:
      case 34:
      case 53:
      case 64:
      case 70:
      case 81:
      case 88:
      case 204:
        return true;
    }
    return false;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    if (storageValue instanceof String) {
      return storageValue;
    }
    throw new IllegalArgumentException("Cannot convert to parameter type: " + storageValue.getClass());
  }

  @Override
  public Object asParameterTuple(Type expectedType, Object storageValue) {
    Long typeId = expectedType.getTypeId();
    int intTypeId = typeId != null ? typeId.intValue() : Integer.MIN_VALUE;

    if (storageValue == null && typeId != null) {
      if (extendsTypeString((int) typeId.longValue())) {
        return new Object[] {
          "",
          intTypeId
        };
      }
    }

    return new Object[] {
      asParameter(expectedType, storageValue),
      (Object) intTypeId
    };
  }

  @Override
  public String deepCopyOf(String o) {
    return o;
  }

  private static IllegalArgumentException invalidLevels(int levelCount) {
    throw new IllegalArgumentException("Invalid index: Cannot use more indexes than levels of value (" + levelCount + " index level(s) too many)");
  }

  @Override
  protected Value doDeleteAt(Type<String> type, String storageValue, Value currentIndex, ExtractedIndex extractedIndex, Value[] remainingIndices,
      Session session) {
    Type base = type.getFoundation();
    if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
      if (remainingIndices.length > 0) {
        throw invalidLevels(remainingIndices.length);
      }
      String text = storageValue == null ? EMPTY_STRING : storageValue;
      int length = text.length();
      boolean[] remove = new boolean[length];

      if (extractedIndex.isScalar()) {
        remove[extractedIndex.getScalarIndexZeroBased()] = true;
      } else {
        for (int index : extractedIndex.getListIndex()) {
          if (index >= 0 && index < length) {
            remove[index] = true;
          } else {
            throw new ArrayIndexOutOfBoundsException("Invalid index (" + (index + 1) + ") for list: valid range is 1..." + length);
          }
        }
      }

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < length; i++) {
        if (!remove[i]) {
          sb.append(text.charAt(i));
        }
      }
      return type.valueOf(sb.toString());
    } else {
      return super.doDeleteAt(type, storageValue, currentIndex, extractedIndex, remainingIndices, session);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Value doInsertAt(Value<String> value, Value currentIndex, ExtractedIndex extractedIndex, Value[] remainingIndices, Value assignValue,
      Session session) {
    Type<String> type = value.getType();
    Type base = type.getFoundation();
    if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
      if (remainingIndices.length > 0) {
        throw invalidLevels(remainingIndices.length);
      }
      String assignString = Type.STRING.castStorage(assignValue, session);
      String storageValue = value.getValue();
      int length = storageValue.length();
      List<Integer> sortedIndices;

      if (extractedIndex.isScalar()) {
        sortedIndices = Collections.singletonList(validateIndex(extractedIndex.getScalarIndexZeroBased(), length));
      } else {
        sortedIndices = new ArrayList<>(extractedIndex.getListIndex().size());
        for (int index : extractedIndex.getListIndex()) {
          int validatedIndex = validateIndex(index, length);
          sortedIndices.add(validatedIndex);
        }
        Collections.sort(sortedIndices);
      }

      int lastIndex = 0;
      StringBuilder sb = new StringBuilder();
      for (int index : sortedIndices) {
        if (index >= length && lastIndex == length) {
          sb.append(assignString);
        } else {
          sb.append(storageValue.substring(lastIndex, index));
          sb.append(assignString);
        }

        lastIndex = index;
      }
      if (lastIndex < length) {
        sb.append(storageValue.substring(lastIndex));
      }      
      return type.valueOf(sb.toString());
    } else {
      return super.doInsertAt(value, currentIndex, extractedIndex, remainingIndices, assignValue, session);
    }
  }

  private int validateIndex(int listIndex, int length) {
    if (listIndex < 0) {
      throw new IllegalArgumentException("Invalid index: " + (listIndex + 1) + " < 1 on String insert");
    }
    return listIndex > length ? length : listIndex;
  }

  @Override
  protected Value doSelect_integerScalarIndex(Value<String> value, int scalarIndex, Select.SelectIndex[] remainingIndices, Value defaultValue, Session session,
      boolean isInsideSysRule) {
    if (remainingIndices.length > 0) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw invalidLevels(remainingIndices.length);
    }
    Type<String> type = value.getType();
    Type base = type.getFoundation();
    if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
      String text = value.getValue();
      char[] result = new char[1];
      try {
        result[0] = text.charAt(scalarIndex);
      } catch (StringIndexOutOfBoundsException e) {
        if (text.isEmpty() && scalarIndex == 0) {
          return type.valueOf(String.valueOf(SPACE));
        }
        FallbackToDefault.signalIfNotNull(defaultValue);
        throw new ArrayIndexOutOfBoundsException("Invalid index (" + (scalarIndex + 1) + ") for list: valid range is 1..." + text.length());
      }
      return type.valueOf(new String(result));
    } else {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw new IllegalArgumentException("Invalid index: Cannot index type " + Type.INTEGER + " into type " + type);
    }

  }

  @Override
  protected Value doSelect_integerListIndex(Value<String> value, List<Integer> listIndex, Select.SelectIndex[] remainingIndices, Value defaultValue,
      Session session, boolean isInsideSysRule) {
    if (remainingIndices.length > 0) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw invalidLevels(remainingIndices.length);
    }
    Type<String> type = value.getType();
    Type base = type.getFoundation();
    if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
      String text = value.getValue();
      char[] result = new char[listIndex.size()];
      for (int i = 0; i < listIndex.size(); i++) {
        try {
          result[i] = text.charAt(listIndex.get(i));
        } catch (StringIndexOutOfBoundsException e) {
          FallbackToDefault.signalIfNotNull(defaultValue);
          throw new ArrayIndexOutOfBoundsException("Invalid index (" + (listIndex.get(i) + 1) + ") for list: valid range is 1..." + text.length());
        }
      }
      return type.valueOf(new String(result));
    } else {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw new IllegalArgumentException("Invalid index: Cannot index type " + Type.LIST_OF_INTEGER + " into type " + type);
    }
  };

  @Override
  protected Value doUpdate_integerListIndex(Value value, Integer[] listIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    if (idx.length > 0) {
      throw invalidLevels(idx.length);
    }
    Type type = value.getType();
    Type base = type.getFoundation();
    if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
      String assign = assignValue.toString(session);
      int assignValueLength = assign.length();
      StringBuilder sb = new StringBuilder((String) value.getValue());
      if (assignValueLength > 0) {
        int count = 0;
        for (int index : listIndex) {
          char ch = assign.charAt(count);
          count = (count + 1) % assignValueLength;
          if (index >= 0 && index < sb.length()) {
            sb.setCharAt(index, ch);
          } else {
            sb.append(ch);
          }
        }
      }
      return type.valueOf(sb.toString());
    } else {
      return super.doUpdate_integerListIndex(value, listIndex, idx, assignValue, updateMode, session);
    }
  }

  @Override
  protected Value doUpdate_integerScalarIndex(Value value, ExtractedIndex scalarIndex, Value[] idx, Value assignValue, UpdateMode updateMode,
      Session session) {
    if (idx.length > 0) {
      throw invalidLevels(idx.length);
    }
    String assign = assignValue.toString(session);
    int assignValueLength = assign.length();
    int zeroBasedIndex = scalarIndex.getScalarIndexZeroBased();
    Integer[] listIndex = new Integer[assignValueLength];
    for (int i = 0; i < listIndex.length; i++) {
      listIndex[i] = zeroBasedIndex + i;
    }
    return doUpdate_integerListIndex(value, listIndex, idx, assignValue, updateMode, session);

  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream byteProcessingOutputStream, Type<String> type, String value) {
    byteProcessingOutputStream.writeString(value);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, String value, Type type) throws IOException {
    toJsonWriter(writer, value);
  }
  
  private static int scanForEscape(String str) {
    int length = str.length();
    int scan = 0;

    for (; scan < length; scan++) {
      char ch = str.charAt(scan);
      if (ch == '\"' || ch == '\\' || ch < ' ') {
        break;
      }
    }

    return scan;    
  }
  
  private static void writeUnicodeHexChars(Writer writer, char ch) throws IOException {
    String hexString = Integer.toHexString(ch).toUpperCase();
    writer.write(UNICODE_HEX_CHAR_PRELUDE[hexString.length()]);
    writer.write(hexString);
  }

  public static void toJsonWriter(Writer writer, String value) throws IOException {
    if (value == null) {
      writer.write("null");
      return;
    }
    writer.write('\"');
    
    int length = value.length();
    if (length == 0) {
      writer.write('\"');
      return;      
    }
    
    int scan = scanForEscape(value);
    
    if (scan > 0) {
      writer.write(value.substring(0, scan));
    }

    for (; scan < length; scan++) {
      char ch = value.charAt(scan);
      
      switch (ch) {
      case '\"':
      case '\\':
      case '\b':
      case '\f':
      case '\n':
      case '\r':
      case '\t':
        writer.write(JSON_WRITER_ESCAPE_STRINGS[ch]);
        break;
      default:
        if (ch < ' ') {
          writeUnicodeHexChars(writer, ch);
        } else {
          writer.write(ch);
        }
      }
    }

    writer.write('\"');
  }
  
  @Override 
  public String fromJson(final Type type, JsonReader reader) throws IOException {
    return reader.nextString();
  }

  @Override
  public <PT> Value selectPiecemealValue(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type,
      Session session) {
    if (key.hasRequestedIntegerOrIntegerArrayIndex()) {
      // if the last key is an integer index (or array), read the whole string and pick the requested characters
      Select.SelectIndex requestedIndex = key.getRequestedIndex();
      Value requestedIndexValue = requestedIndex.getIndexValue();
      Object requestedIndexObject = requestedIndexValue.getValue();
      Box<String> stringAvailable = readDataProtocol.select(key.removeRequestedIndex(), (Type) type);
      String string = stringAvailable.openOrElse("");
      if (requestedIndexObject instanceof Integer) {
        int requestedIndexInteger = validateIndex(keyPrefs, string.length(), (Integer) requestedIndexObject) - keyPrefs.getIndexBase();
        return type.valueOf((PT) String.valueOf(string.charAt(requestedIndexInteger)));
      } else if (requestedIndexObject instanceof Integer[]) {
        int[] requestedIndexIntegers = validateIndex(keyPrefs, string.length(), (Integer[]) requestedIndexObject);
        final int sourceLength = requestedIndexIntegers.length;
        if (sourceLength == 0) {
          return type.valueOf((PT) "");
        }
        char[] array = new char[sourceLength];
        for (int i = 0; i < sourceLength; i++) {
          array[i] = string.charAt(requestedIndexIntegers[i] - keyPrefs.getIndexBase());
        }
        return type.valueOf((PT) new String(array));
      }
      throw key.unexpectedIndex(requestedIndexObject, "Integer or Integer[]");
    }
    Box stringAvailable = readDataProtocol.select(key, type);
    return stringAvailable.isEmpty() ? type.getDefault() : type.valueOf((PT) stringAvailable.open());
  }

  private <PT> void upsertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type, Type castTo, PT value,
      AnnotationList annotationList, boolean isInsert) {
    // read the whole string stored at the key without the requested index
    Box<String> stringAvailable = writeDataProtocol.select(key.removeRequestedIndex(), (Type) type);
    String string = stringAvailable.isNullOrEmpty() ? null : stringAvailable.openNonNullable();
    int existingLength = string == null ? 0 : string.length();
    String newValue = (String) value;

    char[] allChars;
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    Value requestedIndexValue = requestedIndex.getIndexValue();
    Object requestedIndexObject = requestedIndexValue.getValue();
    if (requestedIndexObject instanceof Integer) {
      int requestedIndexInteger;
      if (isInsert) {
        requestedIndexInteger = validateInsertIndex(keyPrefs, existingLength, (Integer) requestedIndexObject);
        allChars = new char[requestedIndexInteger - keyPrefs.getIndexBase() + 1];
        if (string != null) {
          string.getChars(0, existingLength, allChars, 0);
        }
        Arrays.fill(allChars, existingLength, requestedIndexInteger - keyPrefs.getIndexBase(), SPACE);
      } else {
        requestedIndexInteger = validateIndex(keyPrefs, existingLength, (Integer) requestedIndexObject);
        allChars = string == null ? new char[0] : string.toCharArray();
      }
      allChars[requestedIndexInteger - keyPrefs.getIndexBase()] = newValue.charAt(0);
    } else {
      int[] requestedIndexIntegers;
      int newLength = existingLength;
      int maxIndex;
      if (isInsert) {
        requestedIndexIntegers = validateInsertIndex(keyPrefs, existingLength, (Integer[]) requestedIndexObject);
        maxIndex = Arrays.stream(requestedIndexIntegers).max().getAsInt();
        newLength = maxIndex - keyPrefs.getIndexBase() + 1;
      } else {
        requestedIndexIntegers = validateIndex(keyPrefs, existingLength, (Integer[]) requestedIndexObject);
        maxIndex = existingLength + keyPrefs.getIndexBase();
      }


      allChars = new char[newLength];
      if (string != null) {
        string.getChars(0, existingLength, allChars, 0);
      }
      Arrays.fill(allChars, existingLength, maxIndex - keyPrefs.getIndexBase(), SPACE);

      for (int i = 0; i < newValue.length(); i++) {
        allChars[requestedIndexIntegers[i] - keyPrefs.getIndexBase()] = newValue.charAt(i);
      }
    }
    String upsertString = new String(allChars);
    if (stringAvailable.isEmpty()) {
      writeDataProtocol.insert(key.removeRequestedIndex(), (Type) type, upsertString, annotationList);
    } else {
      writeDataProtocol.update(key.removeRequestedIndex(), (Type) type, upsertString, annotationList);
    }
  }

  @Override
  public <PT> void insertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type, Type castTo, PT value, AnnotationList annotationList) {
    if (key.hasRequestedIntegerOrIntegerArrayIndex()) {
      upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, true);
    } else if (type.equals(castTo)) {
      writeDataProtocol.upsert(key, type, value, annotationList);
    } else {
      Value storageValue = castTo.cast(type.valueOf(value), DefaultSession.getDefaultSession());
      castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, storageValue.getType(), storageValue.getType(), storageValue.getValue(),
          annotationList);
    }
  }
  
  @Override
  public <P> void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo, P value,
      AnnotationList annotationList, Lex.Token operator, Session session) {
    if (operator == Lex.Token.ASSIGN) {
      if (key.hasRequestedIntegerOrIntegerArrayIndex()) {
        upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, false);
      } else {
        if (type.equals(castTo)) {
          writeDataProtocol.upsert(key, type, value, annotationList);
        } else {
          Value storageValue = castTo.cast(type.valueOf(value), DefaultSession.getDefaultSession());
          Type castType = storageValue.getType();
          castTo.getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, castType, castType, storageValue.getValue(), annotationList);
        }
      }
    } else {
      writeDataProtocol.update(key, keyPrefs, type, castTo, value, annotationList, operator, session);
    }
  }

  @Override
  public <PT> void deletePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey baseKey, Type<PT> type) {
    if (baseKey.hasRequestedIntegerOrIntegerArrayIndex()) {
      throw new DataProtocolRuntimeException("Cannot index Integer or Integer[] for delete piecemeal [" + type + "]");
    }
    writeDataProtocol.deleteKeyOfType(baseKey, type);
  }

  @Override
  protected boolean supportsRequestedIndex(Type containerType, Type requestedIndexType) {
    return Type.INTEGER.equals(requestedIndexType) || Type.LIST_OF_INTEGER.equals(requestedIndexType);
  }

  @Override
  protected boolean terminatesLens() {
    return true;
  }

}
