/*
 * Lists the positions where a callable's unlimited parameters can sit, using lowercase strings as
 * their text form.
 */
package com.torneno.core.data.parsemodel;

public enum UnlimitedParameterPosition {

  NONE("none"),
  ALL("all"),
  LAST("last"),
  MIDDLE("middle"),
  FIRST("first");

  private final String name;

  private UnlimitedParameterPosition(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  public static UnlimitedParameterPosition fromName(String name) {
    // Null or empty input returns null rather than throwing, which matches the converter storing
    // an absent position as "". Other names are matched without regard to case, and unknown ones
    // throw.
    if (name == null || "".equals(name)) return null;
    UnlimitedParameterPosition[] unlimitedParamPosition = UnlimitedParameterPosition.values();
    for (UnlimitedParameterPosition unlimitedParam : unlimitedParamPosition) {
      if (unlimitedParam.name.equalsIgnoreCase(name)) {
        return unlimitedParam;
      }
    }
    throw new IllegalArgumentException(String.format("The name %s is not a valid UnlimitedParameterPosition", name));
  }
}
