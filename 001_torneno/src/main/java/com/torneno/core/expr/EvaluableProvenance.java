package com.torneno.core.expr;

/**
 * Where the functions and rules named in a domain come from: only from the system, only from
 * designers, or from both.
 */
public enum EvaluableProvenance {
  SYSTEM_ONLY,
  DESIGN_ONLY,
  MIXED_TYPES
}
