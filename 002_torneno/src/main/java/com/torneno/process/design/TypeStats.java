/*
 * Carries thirteen long counters about types, with one getter and setter per field and the same
 * plain behavior throughout: each value is 0 until set and is stored as given, with no check
 * against any other field. The class is Serializable and holds only long fields.
 */
package com.torneno.process.design;

import java.io.Serializable;

/**
 * Counts of the types the type service holds, by kind, as the type metrics log reports them.
 */
public class TypeStats implements Serializable {

  /**
   * Fixed at 1; fields may be added without breaking earlier serialized forms, but changing this
   * value breaks them.
   */
  private static final long serialVersionUID = 1L;

  /**
   * totalTypes is a stored value, not a sum: setting systemTypes or totalCustomTypes does not
   * change it.
   */
  private long totalTypes;
  private long systemTypes;
  private long namespaces;
  /**
   * The custom counters after this one are not added into totalCustomTypes, and nothing checks
   * that visible plus hidden matches it.
   */
  private long totalCustomTypes;
  private long customComplexTypes;
  private long customListTypes;
  private long customDeactivatedTypes;
  private long customVisibleTypes;
  private long customHiddenTypes;
  private long customDesignerTypes;
  private long customWebServiceTypes;
  /**
   * temporaryTypes and importingTypes are counted apart from the custom ones, and nothing here
   * says whether they overlap.
   */
  private long temporaryTypes;
  private long importingTypes;

  public long getTotalTypes() {
    return totalTypes;
  }

  public void setTotalTypes(long totalTypes) {
    this.totalTypes = totalTypes;
  }

  public long getSystemTypes() {
    return systemTypes;
  }

  public void setSystemTypes(long systemTypes) {
    this.systemTypes = systemTypes;
  }

  public long getNamespaces() {
    return namespaces;
  }

  public void setNamespaces(long namespaces) {
    this.namespaces = namespaces;
  }

  public long getTotalCustomTypes() {
    return totalCustomTypes;
  }

  public void setTotalCustomTypes(long totalCustomTypes) {
    this.totalCustomTypes = totalCustomTypes;
  }

  public long getCustomComplexTypes() {
    return customComplexTypes;
  }

  public void setCustomComplexTypes(long customComplexTypes) {
    this.customComplexTypes = customComplexTypes;
  }

  public long getCustomListTypes() {
    return customListTypes;
  }

  public void setCustomListTypes(long customListTypes) {
    this.customListTypes = customListTypes;
  }

  public long getCustomDeactivatedTypes() {
    return customDeactivatedTypes;
  }

  public void setCustomDeactivatedTypes(long customDeactivatedTypes) {
    this.customDeactivatedTypes = customDeactivatedTypes;
  }

  public long getCustomVisibleTypes() {
    return customVisibleTypes;
  }

  public void setCustomVisibleTypes(long customVisibleTypes) {
    this.customVisibleTypes = customVisibleTypes;
  }

  public long getCustomHiddenTypes() {
    return customHiddenTypes;
  }

  public void setCustomHiddenTypes(long customHiddenTypes) {
    this.customHiddenTypes = customHiddenTypes;
  }

  public long getCustomDesignerTypes() {
    return customDesignerTypes;
  }

  public void setCustomDesignerTypes(long customDesignerTypes) {
    this.customDesignerTypes = customDesignerTypes;
  }

  public long getCustomWebServiceTypes() {
    return customWebServiceTypes;
  }

  public void setCustomWebServiceTypes(long customWebServiceTypes) {
    this.customWebServiceTypes = customWebServiceTypes;
  }

  public long getTemporaryTypes() {
    return temporaryTypes;
  }

  public void setTemporaryTypes(long temporaryTypes) {
    this.temporaryTypes = temporaryTypes;
  }

  public long getImportingTypes() {
    return importingTypes;
  }

  public void setImportingTypes(long importingTypes) {
    this.importingTypes = importingTypes;
  }

}
