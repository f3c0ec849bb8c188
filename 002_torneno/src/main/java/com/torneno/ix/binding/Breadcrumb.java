package com.torneno.ix.binding;

import com.torneno.suiteapi.common.LocaleString;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * One step of a breadcrumb trail: a fixed text followed by its arguments, or a name (such as a node's or
 * a variable's) shown as it is.
 */
public final class Breadcrumb {

  private final BreadcrumbText text;
  private final String[] args;
  private final LocaleString name;

  public Breadcrumb(BreadcrumbText text, String[] args) {
    this.text = text;
    this.args = args == null ? new String[0] : args.clone();
    this.name = null;
  }

  public Breadcrumb(LocaleString name) {
    this.text = null;
    this.args = new String[0];
    this.name = name;
  }

  /**
   * A breadcrumb showing the value as a name: a LocaleString as it is, anything else as its text.
   */
  public static Breadcrumb newBreadcrumb(Object value) {
    if (value instanceof LocaleString) {
      return new Breadcrumb((LocaleString) value);
    }
    return new Breadcrumb(new LocaleString(value == null ? "" : value.toString()));
  }

  @Override
  public String toString() {
    if (text != null) {
      return args.length == 0 ? text.getText() : text.getText() + " " + String.join(" ", args);
    }
    String shown = name == null ? null : name.get(Locale.US);
    return shown == null ? "" : shown;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Breadcrumb)) {
      return false;
    }
    Breadcrumb that = (Breadcrumb) o;
    return text == that.text && Arrays.equals(args, that.args) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, Arrays.hashCode(args), name);
  }
}
