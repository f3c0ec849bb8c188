package com.torneno.type.util;

import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Static helpers about datatypes: deactivated versions, anonymous types, derivation, and qualified
 * names in their "{namespace}localPart" string form.
 *
 * A deactivated type keeps the name of its active version with a caret and a version appended, for
 * example "{urn:x}Person^1", and has the deactivated flag.
 */
public final class DatatypeUtils {

  private static final int FLAG_DEACTIVATED = 0x80;
  private static final char DEACTIVATED_SEPARATOR = '^';
  private static final String LIST_SUFFIX = "?list";

  private DatatypeUtils() {
  }

  /**
   * The type service under the administrator's service context.
   */
  public static TypeService getAdministratorTypeService() {
    return ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
  }

  public static boolean isDeactivated(Datatype datatype) {
    return datatype.hasFlag(FLAG_DEACTIVATED);
  }

  /**
   * True when the name is that of a deactivated version, which holds a caret.
   */
  public static boolean isDeactivated(QName qualifiedName) {
    return qualifiedName.getLocalPart().indexOf(DEACTIVATED_SEPARATOR) >= 0;
  }

  /**
   * The qualified name of the active version of a deactivated type: its name without the caret and
   * what follows it. The name of a type that has no caret is returned as it is.
   */
  public static QName getOriginalQNameForDeactivatedType(Datatype datatype) {
    QName qualifiedName = datatype.getQualifiedName();
    String localPart = qualifiedName.getLocalPart();
    int caret = localPart.lastIndexOf(DEACTIVATED_SEPARATOR);
    if (caret < 0) {
      return qualifiedName;
    }
    return new QName(qualifiedName.getNamespaceURI(), localPart.substring(0, caret));
  }

  /**
   * For the name of a list type ("{ns}Text?list") of a type that is not deactivated, the name of
   * its item type ("{ns}Text"); any other name is returned as it is.
   */
  public static String getScalarQNameIfNonDeactivatedList(String qualifiedName) {
    if (qualifiedName.endsWith(LIST_SUFFIX) && qualifiedName.indexOf(DEACTIVATED_SEPARATOR) < 0) {
      return qualifiedName.substring(0, qualifiedName.length() - LIST_SUFFIX.length());
    }
    return qualifiedName;
  }

  /**
   * Parses a qualified name in its "{namespace}localPart" form; a string without braces is a
   * local part with no namespace.
   */
  public static QName valueOf(String qualifiedName) {
    return QName.valueOf(qualifiedName);
  }

  /**
   * True for a type with no name within its namespace.
   */
  public static boolean isAnonymousType(Datatype datatype) {
    String nameWithinNamespace = datatype.getNameWithinNamespace();
    return nameWithinNamespace == null || nameWithinNamespace.isEmpty();
  }

  /**
   * True when the type is the given ancestor type or derives from it through its chain of base
   * types.
   */
  public static boolean isAssignableFrom(Datatype datatype, Long ancestorTypeId, ExtendedDataTypeProvider typeProvider) {
    Set<Long> seen = new HashSet<Long>();
    Datatype current = datatype;
    while (current != null && seen.add(current.getId())) {
      if (ancestorTypeId.equals(current.getId())) {
        return true;
      }
      Long base = current.getBase();
      if (base == null || base.equals(current.getId())) {
        return false;
      }
      if (ancestorTypeId.equals(base)) {
        return true;
      }
      current = typeProvider.getType(base);
    }
    return false;
  }

  /**
   * The type id the typed value was stored with, or null for a null typed value.
   */
  public static Long getPreDmiType(TypedValue typedValue) {
    return typedValue == null ? null : typedValue.getInstanceType();
  }
}
