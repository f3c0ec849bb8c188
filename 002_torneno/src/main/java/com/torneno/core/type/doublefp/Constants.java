package com.torneno.core.type.doublefp;

/** Mathematical constants */
public interface Constants {
  /** π */
  public final static double PI = StrictMath.PI;
  /** The base of natural logarithms */
  public final static double E = StrictMath.E;
  /** Pythagoras's Constant: sqrt2 */
  public final static double PYTHAGORAS = 1.414213562373095048801688724209698078569;
  /** Euler-Mascheroni Constant */
  public final static double EULER_MASCHERONI = 0.5772156649015328606065120900824024310421;
  /** The Golden Ratio */
  public final static double GOLDEN_RATIO = 1.618033988749894848204586834365638117720;
  /** Embree-Trefethen Constant */
  public final static double EMBREE_TREFETHEN = 0.70258;
  /** Twin Prime Constant, also known as Hardy-Littlewood Constant */
  public final static double C2 = 0.660161815846869573927812110014555778432623360284733413319448423335405642726928956515557557502689987708683922649743;
  /**
   * C2's literal has far more digits than a double holds, so it rounds to the nearest double. This
   * alias shares exactly that rounded value.
   */
  public final static double TWIN_PRIME_CONSTANT = C2;
  /**
   * Meissel-Mertens Constant, M<sub>1</sub> or B<sub>1</sub>, but
   * sometimes also known as the "Kronecker Constant".
   */
  public final static double M1 = 0.261497212847642783755426356308062313416041441343380253665988696603704968969808191183489813399098349214945532229982;
  /**
   * Alias of M1; both names always hold the same value, so changing M1 changes this too.
   */
  public final static double MEISSEL_MERTENS = M1;
  /** Second additional Brun Constant */
  public final static double B2 = 1.9021605823;
  /** Fourth additional Brun Constant */
  public final static double B4 = 0.8705883800;
  /** De Bruijn-Newman Constant */
  public final static double DE_BRUIJN_NEWMAN = -0.000000002700;
  /** Catalan's Constant */
  public final static double CATALAN = 0.915965594177219015054603514932384110774;
  /* Landau-Ramanujan Constant */
  public final static double LANDAU_RAMANUJAN = 0.764223653589220662990698731250092265;
  /**
   * Viswanath constant
   */
  public final static double VISWANATH = 1.13198824;
  /** Legendre constant */
  public final static double BL = 1.08366;
  /**
   * Alias of BL; only five significant digits are stored, so do not expect more precision from
   * either name.
   */
  public final static double LEGENDRE = BL;
  /** Ramanujan-Soldner constant - approaching 1.4513692348833810 */
  public final static double RAMANUJAN_SOLDNER = 1.451369234883381050283968485892027449493;
  /**
   * Alias of RAMANUJAN_SOLDNER so either name can be used interchangeably.
   */
  public final static double SOLDNER = RAMANUJAN_SOLDNER;
  /** Erdos–Borwein constant */
  public final static double ERDOS_BORWEIN = 1.606695152415291763;

  /** Random useful constants */
  /** Log to the base 10 of e */
  public final static double LOG10E = 0.4342944819032518;
  /** Log to the base 10 of 2 */
  public final static double LOG2 = 0.3010299956639812;
  /** Log to the base 2 (binary) of e */
  public final static double LOG2E = 1.4426950408889634;
  /** Where the erf curve intercepts at x=0, 2/sqrt(PI) */
  public final static double ERF_CONSTANT = 2 / Math.sqrt(PI);
}
