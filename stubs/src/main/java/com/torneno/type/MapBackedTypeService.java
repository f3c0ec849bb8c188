package com.torneno.type;

import com.torneno.process.design.TypeStats;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * A type service that holds its datatypes in memory, keyed by id. The built-in datatypes it is
 * created with, or asks for when first used, stay; the types registered later with
 * {@link #recreateType(Datatype)} and {@link #recreateTypesMinimal(Long[], Long[], Long[], int[])}
 * are forgotten by {@link #clearCache()}.
 *
 * A deactivated type (flag 0x80) keeps its name with a caret and a version appended, for example
 * "Person^1"; the active type with the same qualified name is the latest version.
 */
public class MapBackedTypeService implements ExtendedTypeService {

  private static final int FLAG_TYPE_DESIGNER = 0x02;
  private static final int FLAG_HIDDEN = 0x04;
  private static final int FLAG_SYSTEM = 0x08;
  private static final int FLAG_IMPORTING = 0x10;
  private static final int FLAG_WEB_SERVICES = 0x20;
  private static final int FLAG_TEMPORARY = 0x40;
  private static final int FLAG_DEACTIVATED = 0x80;

  private final Map<Long, Datatype> builtInTypes = new ConcurrentHashMap<Long, Datatype>();
  private final Map<Long, Datatype> types = new ConcurrentHashMap<Long, Datatype>();
  private Supplier<? extends Collection<Datatype>> builtInDatatypes;
  private boolean dteEnabledForDataTypes;
  private boolean dteEnabledForDataStores;
  private boolean dteEnabledForProcessModels;

  public MapBackedTypeService() {
  }

  public MapBackedTypeService(Collection<Datatype> builtInDatatypes) {
    for (Datatype datatype : builtInDatatypes) {
      builtInTypes.put(datatype.getId(), datatype);
    }
    types.putAll(builtInTypes);
  }

  /**
   * A service that asks for its built-in datatypes when it is first used.
   */
  public MapBackedTypeService(Supplier<? extends Collection<Datatype>> builtInDatatypes) {
    this.builtInDatatypes = builtInDatatypes;
  }

  private synchronized Map<Long, Datatype> types() {
    if (builtInDatatypes != null) {
      Supplier<? extends Collection<Datatype>> supplier = builtInDatatypes;
      builtInDatatypes = null;
      for (Datatype datatype : supplier.get()) {
        builtInTypes.put(datatype.getId(), datatype);
      }
      types.putAll(builtInTypes);
    }
    return types;
  }

  @Override
  public Datatype getType(Long id) {
    return id == null ? null : types().get(id);
  }

  @Override
  public Datatype[] getTypes(Long[] ids) {
    Datatype[] result = new Datatype[ids.length];
    for (int i = 0; i < ids.length; i++) {
      result[i] = getType(ids[i]);
    }
    return result;
  }

  @Override
  public DatatypeProperties getDatatypeProperties(Long id) throws InvalidTypeException {
    Datatype datatype = getType(id);
    if (datatype == null) {
      throw new InvalidTypeException("No type has the id " + id);
    }
    return datatype;
  }

  /**
   * The active type of that name; with no namespace, the one active type of that local name.
   */
  @Override
  public Datatype getTypeByQualifiedName(QName qualifiedName) {
    boolean anyNamespace = qualifiedName.getNamespaceURI() == null || qualifiedName.getNamespaceURI().isEmpty();
    Datatype found = null;
    for (Datatype datatype : types().values()) {
      QName name = datatype.getQualifiedName();
      if (name == null || datatype.hasFlag(FLAG_DEACTIVATED)) {
        continue;
      }
      boolean matches = anyNamespace ? name.getLocalPart().equals(qualifiedName.getLocalPart()) : name.equals(qualifiedName);
      if (matches) {
        if (found != null && !found.getQualifiedName().equals(name)) {
          throw new IllegalArgumentException("More than one type is named " + qualifiedName.getLocalPart());
        }
        found = datatype;
      }
    }
    return found;
  }

  @Override
  public Datatype[] getTypeByQualifiedNames(QName[] qualifiedNames) {
    Datatype[] result = new Datatype[qualifiedNames.length];
    for (int i = 0; i < qualifiedNames.length; i++) {
      result[i] = getTypeByQualifiedName(qualifiedNames[i]);
    }
    return result;
  }

  @Override
  public Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName) {
    Datatype last = null;
    for (Datatype datatype : types().values()) {
      if (datatype.hasFlag(FLAG_DEACTIVATED) && datatype.getQualifiedName() != null
          && qualifiedName.equals(originalQualifiedName(datatype))
          && (last == null || datatype.getId() > last.getId())) {
        last = datatype;
      }
    }
    return last;
  }

  @Override
  public Datatype[] getLastVersionOfTypes(Long[] ids) {
    Datatype[] result = new Datatype[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Datatype datatype = getType(ids[i]);
      if (datatype != null && datatype.hasFlag(FLAG_DEACTIVATED) && datatype.getQualifiedName() != null) {
        QName original = originalQualifiedName(datatype);
        Datatype latest = getTypeByQualifiedName(original);
        if (latest == null) {
          latest = getLastVersionOfDeactivatedTypeByQualifiedName(original);
        }
        datatype = latest;
      }
      result[i] = datatype;
    }
    return result;
  }

  private static QName originalQualifiedName(Datatype datatype) {
    QName name = datatype.getQualifiedName();
    int caret = name.getLocalPart().lastIndexOf('^');
    return caret < 0 ? name : new QName(name.getNamespaceURI(), name.getLocalPart().substring(0, caret));
  }

  @Override
  public Long[] getAllDeactivatedNonSystemTypeIds() {
    Set<Long> ids = new HashSet<Long>();
    for (Datatype datatype : types().values()) {
      if (datatype.hasFlag(FLAG_DEACTIVATED) && !datatype.hasFlag(FLAG_SYSTEM)) {
        ids.add(datatype.getId());
      }
    }
    return ids.toArray(new Long[0]);
  }

  @Override
  public TypeStats getTypeStats() {
    TypeStats stats = new TypeStats();
    Set<String> namespaces = new HashSet<String>();
    for (Datatype datatype : types().values()) {
      stats.setTotalTypes(stats.getTotalTypes() + 1);
      namespaces.add(String.valueOf(datatype.getNamespace()));
      if (datatype.hasFlag(FLAG_TEMPORARY)) {
        stats.setTemporaryTypes(stats.getTemporaryTypes() + 1);
      }
      if (datatype.hasFlag(FLAG_IMPORTING)) {
        stats.setImportingTypes(stats.getImportingTypes() + 1);
      }
      if (datatype.hasFlag(FLAG_SYSTEM)) {
        stats.setSystemTypes(stats.getSystemTypes() + 1);
        continue;
      }
      stats.setTotalCustomTypes(stats.getTotalCustomTypes() + 1);
      if (datatype.isRecordType()) {
        stats.setCustomComplexTypes(stats.getCustomComplexTypes() + 1);
      }
      if (datatype.isListType()) {
        stats.setCustomListTypes(stats.getCustomListTypes() + 1);
      }
      if (datatype.hasFlag(FLAG_DEACTIVATED)) {
        stats.setCustomDeactivatedTypes(stats.getCustomDeactivatedTypes() + 1);
      }
      if (datatype.hasFlag(FLAG_HIDDEN)) {
        stats.setCustomHiddenTypes(stats.getCustomHiddenTypes() + 1);
      } else {
        stats.setCustomVisibleTypes(stats.getCustomVisibleTypes() + 1);
      }
      if (datatype.hasFlag(FLAG_TYPE_DESIGNER)) {
        stats.setCustomDesignerTypes(stats.getCustomDesignerTypes() + 1);
      }
      if (datatype.hasFlag(FLAG_WEB_SERVICES)) {
        stats.setCustomWebServiceTypes(stats.getCustomWebServiceTypes() + 1);
      }
    }
    stats.setNamespaces(namespaces.size());
    return stats;
  }

  @Override
  public void migrateInstancePropertyType(Long typeId, String instancePropertyName, Long newInstancePropertyTypeId) {
    Datatype datatype = getType(typeId);
    NamedTypedValue property = datatype == null ? null : datatype.getInstanceProperty(instancePropertyName);
    if (property == null) {
      throw new IllegalArgumentException("Type " + typeId + " has no instance property " + instancePropertyName);
    }
    property.setInstanceType(newInstancePropertyTypeId);
  }

  @Override
  public boolean isDTEEnabledForDataTypes() {
    return dteEnabledForDataTypes;
  }

  public void setDTEEnabledForDataTypes(boolean enabled) {
    this.dteEnabledForDataTypes = enabled;
  }

  @Override
  public boolean isDTEEnabledForDataStores() {
    return dteEnabledForDataStores;
  }

  public void setDTEEnabledForDataStores(boolean enabled) {
    this.dteEnabledForDataStores = enabled;
  }

  @Override
  public boolean isDTEEnabledForProcessModels() {
    return dteEnabledForProcessModels;
  }

  public void setDTEEnabledForProcessModels(boolean enabled) {
    this.dteEnabledForProcessModels = enabled;
  }

  @Override
  public void clearCache() {
    types().clear();
    types.putAll(builtInTypes);
  }

  @Override
  public void recreateTypesMinimal(Long[] typeIds, Long[] bases, Long[] typeofs, int[] flags) {
    for (int i = 0; i < typeIds.length; i++) {
      Datatype datatype = new Datatype();
      datatype.setId(typeIds[i]);
      datatype.setBase(bases[i]);
      datatype.setTypeof(typeofs[i]);
      datatype.setFlags(flags[i]);
      types().put(typeIds[i], datatype);
    }
    // The foundation is the root of the base chain, so it is set once every base is known.
    for (Long typeId : typeIds) {
      Datatype datatype = types().get(typeId);
      datatype.setFoundation(foundationOf(datatype));
    }
  }

  private Long foundationOf(Datatype datatype) {
    Set<Long> seen = new HashSet<Long>();
    Datatype current = datatype;
    while (current.getBase() != null && !current.getBase().equals(current.getId()) && seen.add(current.getId())) {
      Datatype base = types().get(current.getBase());
      if (base == null) {
        return current.getBase();
      }
      current = base;
    }
    return current.getId();
  }

  @Override
  public void recreateType(Datatype datatype) {
    types().put(datatype.getId(), datatype);
  }
}
