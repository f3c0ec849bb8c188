package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * An expression rule stored as content: its name, description, expression (the definition) and
 * its inputs (the params).
 */
public class FreeformRule extends Content {
  /** The content type of rules. */
  public static final Integer TYPE_RULE = 32;
  /** The subtype of rules defined by an expression. */
  public static final Integer SUBTYPE_FREEFORM = 1;

  private String description;
  private String definition;
  private NamedTypedValue[] params;

  public FreeformRule() {
    super(TYPE_RULE);
    setSubtype(SUBTYPE_FREEFORM);
  }

  public String getDisplayName() {
    return getName();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  public NamedTypedValue[] getParams() {
    return params;
  }

  public void setParams(NamedTypedValue[] params) {
    this.params = params;
  }
}
