/*
 * A read-only view of a datatype: its property descriptors, default and null values, identity and
 * naming, related type ids, kind checks and flags, plus a name localized per locale.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorValue;

import java.util.Locale;

import javax.xml.namespace.QName;

public interface PortableDatatype {

  /**
   * Each flag is a distinct single bit, so several can be combined with bitwise OR into the int
   * returned by getFlags, and each can still be tested alone. For example, FLAG_HIDDEN |
   * FLAG_SYSTEM gives 0x0C, and FLAG_DEACTIVATE_ON_IMPORT is bit 9 (0x200).
   */
  public static final int FLAG_STRUCTURALLY_IDENTICAL = 0x01;
  public static final int FLAG_TYPE_DESIGNER = 0x02;
  public static final int FLAG_HIDDEN = 0x04;
  public static final int FLAG_SYSTEM = 0x08;
  public static final int FLAG_IMPORTING = 0x10;
  public static final int FLAG_WEB_SERVICES = 0x20;
  public static final int FLAG_TEMPORARY = 0x40;
  public static final int FLAG_DEACTIVATED = 0x80;
  public static final int FLAG_SECURED = 0x100;
  public static final int FLAG_DEACTIVATE_ON_IMPORT = 0x200;

  public static final Long CURRENT_VERSION = -1L;

  public PropertyDescriptor[] getInstanceProperties();

  public PropertyDescriptor getInstanceProperty(String name);

  public PropertyDescriptorValue[] getTypeProperties();

  public PropertyDescriptorValue getTypeProperty(String name);

  public PortableTypedValue getDefault();

  public PortableTypedValue getNull();

  public Long getId();

  public String getName();

  public String getNamespace();

  public String getNameWithinNamespace();

  public QName getQualifiedName();

  public String getDescription();

  public Long getBase();

  public Long getFoundation();

  public Long getTypeof();

  public boolean isLatestVersionModeOnForRules();

  public boolean isListType();

  public boolean isRecordType();

  public boolean isRecordProxyType();

  public boolean isUnionType();

  public boolean isSystemType();

  public Long getList();

  public String getMask();

  public int getFlags();

  public String getLocalizedName(Locale locale);

  public boolean hasFlag(int flag);
}
