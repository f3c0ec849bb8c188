package com.torneno.core.expr;

/**
 * Each constant overrides only the behaviors where it differs. DEFAULT keeps every default, and
 * all defaults return true.
 */
public enum UpdateMode {

  /**
   * Add new behaviors here to support graceful degradation or replica deployments.
   * Methods with `true` are the newest implementation. Methods with `false` must be retained to
   * run older update formulas that had the buggy behavior.
   */

  /**
   * These are old formulas that parse and evaluate the functions using
   * the standard case returning true when employing addUpdateSpecs and false otherwise
   */
  DEFAULT,

  /**
   * This is the pre-GA update implementation. It pre-dates all gracefully degradable behaviors
   * and must have every behavior hardcoded.
   */
  UPDATE_V1 {
    // These methods override the defaults even without @Override, because their signatures match.
    public boolean canUpdateComponents() {
      return false;
    }

    public boolean canUpdateCdtWithNumericIndex() {
      return false;
    }
  },

  /**
   * This is the UPDATE_V1 used by Appian System, which always returned static behavior.
   */
  UPDATE_V1_SYSTEM {
    // Unlike UPDATE_V1, this constant still allows component-name updates; only numeric-index
    // handling is turned off.
    public boolean canUpdateCdtWithNumericIndex() {
      return false;
    }
  },

  /**
   * This is the update version used by EPEX.
   */
  EPEX {
    // Only EPEX returns false here. Every other constant keeps the record behavior described on
    // incorrectUpdatesForRecordsWithListsOnTheRhs.
    @Override
    public boolean incorrectUpdatesForRecordsWithListsOnTheRhs() {
      return false;
    }
  },

  /**
   * This is the pre-typedvalue version of update.
   */
  DROP_VARIANTS {
    // Only this constant drops typevalues when updating CDTs with variants.
    @Override
    public boolean shouldPreserveVariants(){
      return false;
    }
  };

  /**
   * This is the current behavior. If a recipe updates the component name, then it will be
   * added as a new component to the CDT.
   *
   * If false, formulas that update the component name are treated as if no update to that
   * component is performed, and no new component is added to the CDT.
   */
  public boolean canUpdateComponents() {
    return true;
  }

  /**
   * This is the behavior when updating CDT with variants. If true, the typevalue will be preserved;
   * otherwise, the typevalue will be dropped.
   */
  public boolean shouldPreserveVariants() {
    return true;
  }

  /**
   * This is the behavior when numeric indices are used in updates. If true, the index will be coerced
   * into an Integer and errors will be thrown if it is <1 or above Integer.MAX_VALUE; otherwise, the
   * index is treated like a string.
   */
  public boolean canUpdateCdtWithNumericIndex() { return true; }

  /**
   * This is the behavior when an update to a record is missing data in the new rhs. If, for instance,
   * you have the following RecordType (loan), and persist a new structure [name: "x"] for the value rb.loan,
   * the value is saved as [city: [], name: "x", state: ""] rather than [name: "x"].
   */
  public boolean incorrectUpdatesForRecordsWithListsOnTheRhs() { return true; }
}
