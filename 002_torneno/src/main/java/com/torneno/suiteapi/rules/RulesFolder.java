package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Folder;

/**
 * A folder that holds rules.
 */
public class RulesFolder extends Folder {
  /** The content type of rules folders. */
  public static final Integer TYPE_RULES_FOLDER = 33;

  public RulesFolder() {
    super(TYPE_RULES_FOLDER);
  }
}
