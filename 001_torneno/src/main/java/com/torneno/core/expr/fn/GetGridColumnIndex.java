/*
 * Returns the 1-based position of the enclosing gridcolumn in its list, using the upward eval path
 * search of GetPositionalParentIndex with gridcolumn as the rule name, and returns a null integer
 * instead of throwing when no list index is found.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetGridColumnIndex extends GetPositionalParentIndex {

  public static final Id FN_ID = new Id(Domain.SYS, "getGridColumnIndex");

  @Override
  protected Value onParentSegmentIncorrectType(String parentRuleName) {
    // getGridColumnIndex returns null instead of throwing
    return Type.INTEGER.nullValue();
  }

  @Override
  protected boolean doesCurrentEvalPathMatch(String parentRuleName, EvalPath currentEvalPath) {
    // Also matches a gridcolumn_internal segment, unless its grandparent is already the parent rule
    if (parentRuleName.equals(currentEvalPath.getSegment())) {
      return true;
    }
    // When gridcolumn_internal sits two levels below a gridcolumn segment, it is skipped here so
    // that the search reaches that gridcolumn segment and takes its index instead.
    EvalPath grandParent = currentEvalPath.getParent().getParent();
    return "gridcolumn_internal".equals(currentEvalPath.getSegment()) && !parentRuleName.equals(grandParent.getSegment());
  }

  @Override
  protected String getPositionalParentRuleName() {
    return "gridcolumn";
  };

}
