/*
 * Collects every problem found in a rule's metadata instead of stopping at the first one, tagging
 * each with the field it concerns (name, folder or inputs) so RuleMetadataValidation.asTypedValue
 * can group the messages by field. The folder is checked against the ContentService, and an input
 * can be reported both for its name and for a missing type.
 */
package com.torneno.exprdesigner;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks a rule's metadata before it is saved: the rule and each of its inputs needs a valid name
 * (a letter, then letters, digits and underscores), the inputs need distinct names and a type, and
 * the rule needs an existing folder.
 */
public class RuleMetadataValidator {
  /**
   * matches() must cover the whole name, so "total_2" passes while "2total" and "my-rule" fail.
   */
  private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

  private final RuleMetadata metadata;

  public RuleMetadataValidator(RuleMetadata metadata) {
    this.metadata = metadata;
  }

  public Iterable<RuleMetadataValidation> validate(Locale locale, ContentService contentService) {
    List<RuleMetadataValidation> validations = new ArrayList<>();
    RuleMetadata.RuleInformation rule = metadata.getRuleInformation();

    String name = rule.getName();
    // A blank name such as "  " gets only the required message, not the pattern one as well.
    if (name == null || name.trim().isEmpty()) {
      validations.add(new RuleMetadataValidation(RuleMetadata.NAME, "A name is required."));
    } else if (!VALID_NAME.matcher(name).matches()) {
      validations.add(new RuleMetadataValidation(RuleMetadata.NAME,
          "The name " + name + " must start with a letter and hold only letters, digits and underscores."));
    }

    Long folderId = rule.getFolderId();
    if (folderId == null) {
      validations.add(new RuleMetadataValidation(RuleMetadata.FOLDER_ID, "A folder is required."));
    } else {
      try {
        // The returned version is ignored, and any AppianException from the lookup is reported as
        // a missing folder.
        contentService.getVersion(folderId, ContentConstants.VERSION_CURRENT);
      } catch (AppianException e) {
        validations.add(new RuleMetadataValidation(RuleMetadata.FOLDER_ID, "The folder " + folderId + " does not exist."));
      }
    }

    Set<String> inputNames = new HashSet<>();
    for (RuleMetadata.RuleInputMetadata input : metadata.getRuleInputs()) {
      String inputName = input.getName();
      if (inputName == null || !VALID_NAME.matcher(inputName).matches()) {
        validations.add(new RuleMetadataValidation(RuleMetadata.INPUTS,
            "The input name " + inputName + " must start with a letter and hold only letters, digits and underscores."));
      } else if (!inputNames.add(inputName.toLowerCase(Locale.ROOT))) {
        validations.add(new RuleMetadataValidation(RuleMetadata.INPUTS, "The input name " + inputName + " is used twice."));
      }
      // This check runs apart from the name checks.
      if (input.getTypeId() == null) {
        validations.add(new RuleMetadataValidation(RuleMetadata.INPUTS, "The input " + inputName + " needs a type."));
      }
    }
    return validations;
  }
}
