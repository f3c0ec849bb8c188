/*
 * Holds the field names of a process-properties value, together with its qualified type name.
 */
package com.torneno.core.expr.bind;

import javax.xml.namespace.QName;

public final class ProcessPropertiesConstants {
  private ProcessPropertiesConstants() {

  }

  /**
   * Namespace URI that is combined with LOCAL_PART to build QNAME.
   */
  private static final String NAMESPACE = "http://types.example/ae/types/2009";

  public static final String LOCAL_PART = "ProcessProperties";

  /**
   * Qualified name built once from a fixed namespace and the local part "ProcessProperties".
   */
  public static final QName QNAME = new QName(NAMESPACE, LOCAL_PART);

  /**
   * The following constants are the property field names, written in camel case.
   */
  public static final String ID = "id";
  public static final String NAME = "name";
  public static final String PRIORITY = "priority";
  public static final String INITIATOR = "initiator";
  public static final String START_TIME = "startTime";
  public static final String DEADLINE = "deadline";
  public static final String TIMEZONE = "timeZone";
  public static final String STARRED = "starred";
  public static final String PARENT_ID = "parentId";
  public static final String PARENT_NAME = "parentName";
  public static final String INSTANCE_UUID = "instanceUuid";
  public static final String EXEC_ID = "execId";
  public static final String STATUS = "status";
  public static final String END_TIME = "endTime";
  public static final String DESCRIPTION = "description";
  public static final String DESIGNER = "designer";
  public static final String ERROR_COUNT = "errorCount";
}
