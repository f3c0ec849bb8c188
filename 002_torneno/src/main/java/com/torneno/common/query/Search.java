/*
 * Full-text search condition that JAXB binds by field; its one element is the search text.
 */
package com.torneno.common.query;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A full-text search condition: the rows whose text matches the search query.
 */
@XmlRootElement(name = "search", namespace = "http://www.appian.com/ae/types/2009")
@XmlAccessorType(XmlAccessType.FIELD)
public class Search implements Criteria {
  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  private String searchQuery;

  /**
   * JAXB needs a no-argument constructor to create instances before filling their fields. This one
   * leaves the text null.
   */
  protected Search() {
  }

  public Search(String searchQuery) {
    this.searchQuery = searchQuery;
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  @Override
  public String toString() {
    // An instance built without text gives Search[searchQuery=null].
    return "Search[searchQuery=" + searchQuery + "]";
  }
}
