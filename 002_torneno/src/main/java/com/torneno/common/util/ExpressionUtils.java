package com.torneno.common.util;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.type.json.JsonConverter;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public final class ExpressionUtils {
  private static final String RI_UI = "ui";
  private static final String RI_REMOVE_ATTRIBUTES = "removeAttributes";
  private static Parse NORMALIZE_PARSER;

  private ExpressionUtils() {}

  /**
   * The expression file is read and parsed on first use, and that parse is reused by every later
   * call. An IOException while reading is rethrown unchecked.
   */
  private static Parse getNormalizeParser() throws ScriptException {
    if (NORMALIZE_PARSER == null) {

      //Try getting webapp classloader. If failed to get it fall back to normal classloader for get
      ClassLoader classLoader = ConfigurationLoader.getWebAppClassLoader();
      // A null webapp loader falls back to the loader of this class.
      classLoader = classLoader == null ? ExpressionUtils.class.getClassLoader() : classLoader;

      // Dots in the package name become slashes, giving
      // "com/torneno/common/util/normalizationExpression.txt", so the file must sit beside this
      // class.
      String path = ExpressionUtils.class.getPackage().getName().replaceAll("\\.", "/") + "/normalizationExpression.txt";
      try (InputStream stream = classLoader.getResourceAsStream(path)) {
        NORMALIZE_PARSER = ParseFactory.create(IOUtils.toString(stream, "UTF-8"));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    return NORMALIZE_PARSER;
  }

  public static <T> Value<T> normalizeUi (ServiceContext sc, TypedValue ui, boolean removeAttributes) {
    Value<?> uiValue = API.typedValueToValue(ui);
    return normalizeUi(sc, uiValue, removeAttributes);
  }

  /**
   * Returns null for a null value without evaluating anything.
   */
  public static <T> Value<T> normalizeUi (ServiceContext sc, Value<?> ui, boolean removeAttributes) {
    if (ui == null) return null;

    AppianBindings bindings = new AppianBindings();
    // These RI names are the inputs the parsed expression can reference.
    bindings.put(new Id(Domain.RI, RI_UI), ui);
    bindings.put(new Id(Domain.RI, RI_REMOVE_ATTRIBUTES), Type.BOOLEAN.valueOf(removeAttributes ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
    AppianScriptContext context = AppianScriptContextBuilder
                                .init()
                                .bindings(bindings)
                                .domain(Domain.RI)
                                .serviceContext(sc)
                                .build();

    try {
      return getNormalizeParser().eval(context);
    } catch (ScriptException e) {
      // Script failures surface unchecked with EXPRESSION_ERROR.
      throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
    }
  }

  /**
   * Check if two guis are equal by normalizing them with attributes removed.  Two null TypedValues will also
   * return true for this function.
   *
   * @param ui1 - first gui to compare
   * @param ui2 - second gui to compare
   * @return true if the normalized guis are equal
   */
  public static boolean uisEqual (ServiceContext sc, TypedValue ui1, TypedValue ui2) {
    // Attributes are removed before comparing, so UIs that differ only in attributes count as
    // equal. Both null gives true; only the first null gives false.
    Value<?> normalizedUi1 = normalizeUi(sc, ui1, true);
    Value<?> normalizedUi2 = normalizeUi(sc, ui2, true);

    return normalizedUi1 == null
            ? normalizedUi2 == null
            : normalizedUi1.equals(normalizedUi2);
  }

  /**
   * Get hash of form json string
   * @param ui - a non-null value for hashing
   * @param context - the context used for the json conversion
   * @return hex-encoded md5 hash of the json string
   */
  public static String computeUiHash (Value<?> ui, JsonContext context) {
    TypedValue uiTypedValue = (TypedValue) API.valueToTypedValue(ui);
    return computeTVHash(uiTypedValue, context);
  }

  /**
   * Get hash of form json string
   * @param form - a non-null value for hashing
   * @param context - the context used for the json conversion
   * @return hex-encoded md5 hash of the json string
   */
  public static String computeTVHash (TypedValue form, JsonContext context) {
    // The hash covers the JSON text this context produces.
    String json = JsonConverter.toJson(form, context);
    return computeJsonHash(json);
  }

  /**
   * Get hash from a string
   * @param json - a non-null string
   * @return hex-encoded md5 hash of the json string
   */
  public static String computeJsonHash (String json) {
    byte[] bytes;
    try {
      // UTF-8 is fixed so the hash does not follow the platform charset. Any exception, including
      // a NullPointerException for null json, is rethrown as RuntimeException.
      bytes = json.getBytes("UTF-8");
      bytes = MessageDigest.getInstance("MD5").digest(bytes);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // MD5 yields 16 bytes, encoded as 32 lowercase hex characters.
    return Hex.encodeHexString(bytes);
  }
}
