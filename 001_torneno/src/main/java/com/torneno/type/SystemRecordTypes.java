package com.torneno.type;

/**
 * Where the XSD files that define the built-in system types are, as resource paths relative to
 * this class.
 */
public final class SystemRecordTypes {

  private static final String GENERATED_POJO_TYPES_PATH = "xsd/component-types.xsd";
  private static final String SYSTEM_RECORD_TYPES_PATH = "xsd/system-record-types.xsd";
  private static final String GENERATED_PLUGIN_POJO_TYPES_PATH = "xsd/plugin-types.xsd";

  private SystemRecordTypes() {
  }

  /**
   * The types of the interface components and the other system types backed by Java classes.
   */
  public static String getGeneratedPojoTypesPath() {
    return GENERATED_POJO_TYPES_PATH;
  }

  /**
   * The system record types.
   */
  public static String getSystemRecordTypesPath() {
    return SYSTEM_RECORD_TYPES_PATH;
  }

  /**
   * The system types that plug-ins rely on.
   */
  public static String getGeneratedPluginPojoTypesPath() {
    return GENERATED_PLUGIN_POJO_TYPES_PATH;
  }
}
