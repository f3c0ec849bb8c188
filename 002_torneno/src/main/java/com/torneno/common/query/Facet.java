/*
 * Holds the properties every facet shares and binds them to XML, while leaving the option list to
 * subclasses through abstract getOptions and setOptions. Each getter is an XML element in the 2009
 * types namespace, and each setter is protected, so outside code can read a facet but not change
 * it. Because the class is XmlTransient, JAXB binds these properties as part of each subclass
 * rather than as a type of their own.
 */
package com.torneno.common.query;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A named group of {@link FacetOption}s returned with query results. Negative omitted counts mean
 * the options are incomplete and the number left out is unknown. Subclasses hold the options.
 */
@XmlTransient
public abstract class Facet<T> {
  private String name;
  private boolean isVisible;
  private String defaultOption;
  private int numOmittedOptions;
  private int omittedOptionsDataCount;
  private boolean isExclusiveOptions;

  /**
   * The no-argument form suits binding frameworks such as JAXB, which create the object first and
   * fill it afterwards.
   */
  protected Facet() {
  }

  protected Facet(String name, boolean isVisible, String defaultOption, List<FacetOption<T>> options, int numOmittedOptions,
      int omittedOptionsDataCount, boolean isExclusiveOptions) {
    this.name = name;
    this.isVisible = isVisible;
    this.defaultOption = defaultOption;
    // setOptions is a subclass method called during this constructor, so it runs before the
    // subclass's own field initializers. An initializer on the subclass's option field would
    // overwrite what this call stored.
    setOptions(options);
    this.numOmittedOptions = numOmittedOptions;
    this.omittedOptionsDataCount = omittedOptionsDataCount;
    this.isExclusiveOptions = isExclusiveOptions;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public String getName() {
    return name;
  }

  protected void setName(String name) {
    this.name = name;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public boolean getIsVisible() {
    return isVisible;
  }

  protected void setIsVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public String getDefaultOption() {
    return defaultOption;
  }

  protected void setDefaultOption(String defaultOption) {
    this.defaultOption = defaultOption;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public int getNumOmittedOptions() {
    return numOmittedOptions;
  }

  protected void setNumOmittedOptions(int numOmittedOptions) {
    this.numOmittedOptions = numOmittedOptions;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public int getOmittedOptionsDataCount() {
    return omittedOptionsDataCount;
  }

  protected void setOmittedOptionsDataCount(int omittedOptionsDataCount) {
    this.omittedOptionsDataCount = omittedOptionsDataCount;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public boolean getIsExclusiveOptions() {
    return isExclusiveOptions;
  }

  protected void setIsExclusiveOptions(boolean isExclusiveOptions) {
    this.isExclusiveOptions = isExclusiveOptions;
  }

  /**
   * Subclasses decide how the options are stored; the full constructor passes its list through
   * setOptions.
   */
  public abstract List<FacetOption<T>> getOptions();

  protected abstract void setOptions(List<FacetOption<T>> options);
}
