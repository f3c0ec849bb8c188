package com.torneno.suiteapi.content;

/**
 * Selects content by type (a bit mask of content types) and optionally by name, returning at most
 * a given number of objects.
 */
public class ContentFilter {
  private final int typeMask;
  private final int maxResults;
  private String name;

  public ContentFilter(int typeMask) {
    this(typeMask, Integer.MAX_VALUE);
  }

  public ContentFilter(int typeMask, int maxResults) {
    this.typeMask = typeMask;
    this.maxResults = maxResults;
  }

  public int getTypeMask() {
    return typeMask;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * True when the content's type is in the mask and, if a name is set, the name matches.
   */
  public boolean accepts(Content content) {
    return (content.getType() & typeMask) != 0 && (name == null || name.equals(content.getName()));
  }
}
