/*
 * Holds named double constants from mathematics in a holder class that cannot be instantiated;
 * several names are aliases that share one value.
 */
package com.torneno.core.type.doublefp;

/**
 * Type convenient constants such as PI, e, phythagorus, etc that are <strong>always</strong> doubles
 */
public final class Constants {
  /**
   * The private constructor blocks instantiation, so only the static fields are used.
   */
  private Constants() {}

  public static final double PI = Math.PI;
  public static final double E = Math.E;
  public static final double PYTHAGORAS = 1.4142135623730951;
  /**
   * Two divided by the square root of pi, the factor in front of the error function integral.
   */
  public static final double ERF_CONSTANT = 2/ Math.sqrt(PI);
  public static final double EULER_MASCHERONI = 0.5772156649015329;
  public static final double GOLDEN_RATIO = 1.61803398874989484820;
  public static final double EMBREE_TREFETHEN = 0.70258;
  public static final double C2 = 0.6601618158468696;
  /**
   * Each alias copies its base value: TWIN_PRIME_CONSTANT is C2, MEISSEL_MERTENS is M1, LEGENDRE
   * is BL and SOLDNER is RAMANUJAN_SOLDNER. Changing a base constant changes its alias too.
   */
  public static final double TWIN_PRIME_CONSTANT = C2;
  public static final double M1 = 0.26149721284764277;
  public static final double MEISSEL_MERTENS = M1;
  public static final double B2 = 1.90216058230000;
  public static final double B4 = 0.87058838;
  public static final double DE_BRUIJN_NEWMAN = -2.7e-9;
  public static final double CATALAN = 0.915965594177219;
  public static final double LANDAU_RAMANUJAN = 0.7642236535892206;
  public static final double VISWANATH = 1.13198824;
  public static final double BL = 1.08366;
  public static final double LEGENDRE = BL;
  public static final double RAMANUJAN_SOLDNER = 1.451369234883381;
  public static final double SOLDNER = RAMANUJAN_SOLDNER;
  public static final double ERDOS_BORWEIN = 1.606695152415291763;
  public static final double LOG10E = 0.4342944819032518;
  public static final double LOG2E = 1.4426950408889634;
  /**
   * Holds the base-10 logarithm of 2, not the natural logarithm.
   */
  public static final double LOG2 = 0.3010299956639812;
}
