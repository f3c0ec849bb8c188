package com.torneno.ix.binding;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;

/**
 * A breadcrumb trail: where in a design object something sits, from the outermost step in.
 */
public final class Breadcrumbs {

  /**
   * Orders trails by their text, ignoring case.
   */
  public static final Comparator<Breadcrumbs> CASE_INSENSITIVE_ORDER =
      Comparator.comparing(Breadcrumbs::toString, String.CASE_INSENSITIVE_ORDER);

  private static final String SEPARATOR = " > ";

  private final ImmutableList<Breadcrumb> crumbs;

  public Breadcrumbs(List<Breadcrumb> crumbs) {
    this.crumbs = ImmutableList.copyOf(crumbs);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Breadcrumb crumb : crumbs) {
      if (sb.length() > 0) {
        sb.append(SEPARATOR);
      }
      sb.append(crumb);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof Breadcrumbs && crumbs.equals(((Breadcrumbs) o).crumbs));
  }

  @Override
  public int hashCode() {
    return crumbs.hashCode();
  }
}
