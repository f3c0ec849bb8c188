package com.torneno.type.config.plugin;

import com.torneno.common.EntityData;
import com.torneno.common.EntityDataIdentifiers;
import com.torneno.common.query.TypedValueFacet;
import com.torneno.common.query.TypedValueFacetOption;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueLogicalExpression;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.cdt.AppianEnum;
import com.torneno.environments.core.CoreEnumProvider;
import com.torneno.type.SystemRecordTypes;
import com.torneno.type.annotation.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The system datatypes backed by Java classes: each {@link DatatypeSet} lists the classes of one
 * family, and the static methods answer about the system enumerations and the interface
 * components.
 */
public class SystemDatatypeProvider implements PojoDatatypeMetadataProvider {

  private static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
  private static final CoreEnumProvider ENUM_PROVIDER = new CoreEnumProvider();
  private static volatile Set<String> uiComponentNames;

  /**
   * The families of system datatypes backed by Java classes.
   */
  public enum DatatypeSet {
    QUERY(TypedValueQuery.class, TypedValueFilter.class, TypedValueLogicalExpression.class, TypedValueFacet.class,
        TypedValueFacetOption.class),
    ENTITY_DATA(EntityData.class, EntityDataIdentifiers.class);

    private final Set<Class<?>> classes;

    DatatypeSet(Class<?>... classes) {
      this.classes = Collections.unmodifiableSet(new LinkedHashSet<Class<?>>(Arrays.asList(classes)));
    }
  }

  private final DatatypeSet datatypeSet;

  public SystemDatatypeProvider(DatatypeSet datatypeSet) {
    this.datatypeSet = datatypeSet;
  }

  @Override
  public Set<Class<?>> getClasses() {
    return datatypeSet.classes;
  }

  /**
   * The validator named by the {@link Validate} annotation of the class, or null if it has none.
   */
  @Override
  public Class<?> getValidator(Class<?> clazz) {
    Validate validate = clazz.getAnnotation(Validate.class);
    return validate == null ? null : validate.value();
  }

  /**
   * True when the type of that name is a system enumeration.
   */
  public static boolean hasEnumCdt(QName qualifiedName) {
    return ENUM_PROVIDER.isEnumCdt(qualifiedName);
  }

  /**
   * The Java enum of the system enumeration of that name, or null if the type is not one.
   */
  @SuppressWarnings("unchecked")
  public static Class<? extends Enum<?>> getEnumCdt(QName qualifiedName) {
    if (!hasEnumCdt(qualifiedName)) {
      return null;
    }
    Class<? extends AppianEnum> enumClass = ENUM_PROVIDER.getEnumClass(qualifiedName);
    return (Class<? extends Enum<?>>) (Class<?>) enumClass;
  }

  /**
   * The names of the interface component types, as the XSD of the generated system types defines
   * them.
   */
  public static Set<String> getUiComponentNames() {
    Set<String> names = uiComponentNames;
    if (names == null) {
      names = Collections.unmodifiableSet(readComplexTypeNames(SystemRecordTypes.getGeneratedPojoTypesPath()));
      uiComponentNames = names;
    }
    return names;
  }

  private static Set<String> readComplexTypeNames(String resourcePath) {
    try (InputStream xsd = SystemRecordTypes.class.getResourceAsStream(resourcePath)) {
      if (xsd == null) {
        throw new IllegalStateException("Failed to read a datatype XSD file: " + resourcePath);
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList complexTypes = factory.newDocumentBuilder().parse(xsd)
          .getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "complexType");
      Set<String> names = new LinkedHashSet<String>();
      for (int i = 0; i < complexTypes.getLength(); i++) {
        String name = ((Element) complexTypes.item(i)).getAttribute("name");
        if (!name.isEmpty()) {
          names.add(name);
        }
      }
      return names;
    } catch (IOException | ParserConfigurationException | SAXException e) {
      throw new IllegalStateException("Failed to read a datatype XSD file: " + resourcePath, e);
    }
  }
}
