package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A set of rules the designer does not suggest in some place, named so the client can look it up.
 * The rules of a category are listed in the system rule metadata as suggestions.NAME.excluded.
 */
public final class SuggestionCategory {

  /**
   * What is not suggested inside a column layout.
   */
  public static final SuggestionCategory COLUMN_LAYOUT_BLACKLIST = new SuggestionCategory("columnLayoutBlacklist");

  /**
   * What is not suggested at the top level of an interface.
   */
  public static final SuggestionCategory TOP_LEVEL_BLACKLIST = new SuggestionCategory("topLevelBlacklist");

  private final String name;

  private SuggestionCategory(String name) {
    this.name = name;
  }

  static SuggestionCategory named(String name) {
    if (COLUMN_LAYOUT_BLACKLIST.name.equalsIgnoreCase(name)) {
      return COLUMN_LAYOUT_BLACKLIST;
    }
    if (TOP_LEVEL_BLACKLIST.name.equalsIgnoreCase(name)) {
      return TOP_LEVEL_BLACKLIST;
    }
    return new SuggestionCategory(name);
  }

  public String getName() {
    return name;
  }

  /**
   * The category as a dictionary of its name and its excluded rules.
   */
  public Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(new Dictionary(new String[] {"name", "excluded"},
        new Value[] {Type.STRING.valueOf(name),
            Type.LIST_OF_STRING.valueOf(SystemRuleMetadata.getList("suggestions." + name + ".excluded"))}));
  }
}
