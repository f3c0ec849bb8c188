/*
 * Holds what every facet option shares, binding its id, name, applied flag and data count as XML
 * elements in the 2009 types namespace. The filter list is left to subclasses through abstract
 * getFilters and setFilters. The setters are protected, so only subclasses change an option.
 */
package com.torneno.common.query;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One choice of a {@link Facet}: the filters that select it, whether it is applied and how many
 * rows it matches. Subclasses hold the filters.
 */
@XmlTransient
public abstract class FacetOption<T> {
  private String id;
  private String name;
  private boolean isApplied;
  private int dataCount;

  /**
   * Lets binding frameworks create an empty option and fill it afterwards.
   */
  protected FacetOption() {
  }

  protected FacetOption(String id, String name, List<Filter<T>> filters) {
    // The short form yields an option that is not applied and has a data count of zero.
    this(id, name, filters, false, 0);
  }

  protected FacetOption(String id, String name, List<Filter<T>> filters, boolean isApplied, int dataCount) {
    this.id = id;
    this.name = name;
    // This subclass method runs before the subclass's own initializers, which could overwrite the
    // filters it stores.
    setFilters(filters);
    this.isApplied = isApplied;
    this.dataCount = dataCount;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public String getId() {
    return id;
  }

  protected void setId(String id) {
    this.id = id;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public String getName() {
    return name;
  }

  protected void setName(String name) {
    this.name = name;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public boolean getIsApplied() {
    return isApplied;
  }

  protected void setIsApplied(boolean isApplied) {
    this.isApplied = isApplied;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public int getDataCount() {
    return dataCount;
  }

  protected void setDataCount(int dataCount) {
    this.dataCount = dataCount;
  }

  public abstract List<Filter<T>> getFilters();

  protected abstract void setFilters(List<Filter<T>> filters);
}
