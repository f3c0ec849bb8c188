/*
 * Converts a number between measurement units grouped by dimension. op unwraps the amount, the
 * from unit and the to unit, then calls convert. convert looks both units up in TYPE to get their
 * group and rejects unknown units or differing groups. Temperature is handled with offset
 * formulas, and every other group is scaled through CONVERSION factors relative to that group's
 * base unit. The static maps are filled once when the class loads, and convert only reads them.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public class Convert extends PublicSignature {

  public Convert() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.STRING, Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] p) {
    // These casts rely on the declared signature of one double followed by two strings.
    final double n = (Double) p[0].getValue();
    final String fu = (String) p[1].getValue();
    final String tu = (String) p[2].getValue();
    return Type.DOUBLE.valueOf(Double.valueOf(convert(n, fu, tu)));
  }

  public static double convert(double n, String fu, String tu) {
    // Units are matched as exact, case-sensitive keys, so "KM" fails here while "km" succeeds; a
    // null unit also gets null from the HashMap and the same error.
    String typef = TYPE.get(fu);
    if (typef == null) {
      throw new FunctionException("Unknown from unit: " + fu);
    }

    String typet = TYPE.get(tu);
    if (typet == null) {
      throw new FunctionException("Unknown to unit: " + tu);
    }

    // Both units must share a group: "ft" (group m) to "kg" (group g) throws, while "ft" to "km"
    // goes on.
    if (!typef.equals(typet)) {
      throw new FunctionException("Convert where this is a mismatch between types from " + fu + " type " + typef + " to " + tu + " type " + typet + ".");
    }
   
    // A single factor cannot cover the temperature scales because their zero points differ. The
    // amount is first brought to C from K or F, then taken from C to the target, and C on either
    // side needs no step. Example: 212 F to K gives (212-32)/1.8 = 100, then 100+273.15 = 373.15.
    if ("C".equals(typef)) {
      // Special temperature conversions to and from C, F & K
      if ("K".equals(fu)) {
        n -= 273.15;
      }
      if ("F".equals(fu)) {
        n = (n-32.0)/1.8;
      }
      
      // [1C = 1K] 
      if ("K".equals(tu)) {
        n += 273.15;
      }
      if ("F".equals(tu)) {
        n = (n*1.8) + 32.0;
      }
      return n;
    }

    // Each factor says how many of the group's base unit (the unit whose factor is 1) one unit
    // equals; a unit listed in TYPE but missing from CONVERSION fails here.
    Double ff = CONVERSION.get(fu);
    if (ff == null) {
      throw new FunctionException("Invalid source unit conversion");
    }

    Double tf = CONVERSION.get(tu);
    if (tf == null) {
      throw new FunctionException("Invalid target unit conversion");
    }

    // Goes to the base unit, then removes the target factor by multiplying by its reciprocal; for
    // example 2 mi to km = 2 * 1609.344 * (1/1000) = 3.218688.
    return n * ff * (1 / tf);
  }

  /**
   * Maps each unit string to its group name; two units convert only when their group names match.
   */
  public static final Map<String, String> TYPE = new HashMap<String, String>();
  /**
   * Maps each unit string to its multiple of the group's base unit.
   */
  public static final Map<String, Double> CONVERSION = new HashMap<String, Double>();
  /**
   * Maps prefix letters to powers of ten; convert looks up whole unit strings, so each prefixed
   * unit below has its own TYPE and CONVERSION entries.
   */
  public static final Map<String, Double> PREFIX_MULT = new HashMap<String, Double>();

  static {
    init();
  }

  private static void init() {
    PREFIX_MULT.put("E", 1e18d);
    PREFIX_MULT.put("P", 1e15d);
    PREFIX_MULT.put("T", 1e12d);
    PREFIX_MULT.put("G", 1e9d);
    PREFIX_MULT.put("M", 1e6d);
    PREFIX_MULT.put("k", 1000d);
    PREFIX_MULT.put("h", 100d);
    PREFIX_MULT.put("e", 10d);
    PREFIX_MULT.put("d", 0.1d);
    PREFIX_MULT.put("c", 0.01d);
    PREFIX_MULT.put("m", 0.001d);
    PREFIX_MULT.put("u", 0.000001d);
    PREFIX_MULT.put("n", 0.000000001d);
    PREFIX_MULT.put("p", 0.000000000001d);
    PREFIX_MULT.put("f", 0.000000000000001d);
    PREFIX_MULT.put("a", 0.000000000000000001d);

    // Mass group with base unit g; for example 3 lbm to kg = 3 * 453.59237 / 1000 = 1.36077711.
    TYPE.put("sg", "g");
    CONVERSION.put("sg", 14593.90294);
    TYPE.put("lbm", "g");
    CONVERSION.put("lbm", 453.59237);
    TYPE.put("u", "g");
    CONVERSION.put("u", 1.6605390666e-24);
    TYPE.put("ozm", "g");
    CONVERSION.put("ozm", 28.349523125);
    TYPE.put("dwt", "g");
    CONVERSION.put("dwt", 1.555174);
    TYPE.put("Eg", "g");
    CONVERSION.put("Eg", 1e18);
    TYPE.put("Pg", "g");
    CONVERSION.put("Pg", 1e15);
    TYPE.put("Tg", "g");
    CONVERSION.put("Tg", 1e12);
    TYPE.put("Gg", "g");
    CONVERSION.put("Gg", 1e9);
    TYPE.put("Mg", "g");
    CONVERSION.put("Mg", 1e6);
    TYPE.put("kg", "g");
    CONVERSION.put("kg", 1000d);
    TYPE.put("hg", "g");
    CONVERSION.put("hg", 100d);
    TYPE.put("g", "g");
    CONVERSION.put("g", 1d);
    TYPE.put("eg", "g");
    CONVERSION.put("eg", 10d);
    TYPE.put("dg", "g");
    CONVERSION.put("dg", 0.1d);
    TYPE.put("cg", "g");
    CONVERSION.put("cg", 0.01d);
    TYPE.put("mg", "g");
    CONVERSION.put("mg", 0.001d);
    TYPE.put("ug", "g");
    CONVERSION.put("ug", 0.000001d);
    TYPE.put("ng", "g");
    CONVERSION.put("ng", 0.000000001d);
    TYPE.put("pg", "g");
    CONVERSION.put("pg", 0.000000000001d);
    TYPE.put("fg", "g");
    CONVERSION.put("fg", 0.000000000000001d);
    TYPE.put("ag", "g");
    CONVERSION.put("ag", 0.000000000000000001d);
    // Length group with base unit m; for example 12 in to ft = 12 * 0.0254 / 0.3048, which is 1 up
    // to rounding.
    TYPE.put("mi", "m");
    CONVERSION.put("mi", 1609.344);
    TYPE.put("Nmi", "m");
    CONVERSION.put("Nmi", 1852d);
    TYPE.put("in", "m");
    CONVERSION.put("in", 0.0254d);
    TYPE.put("ft", "m");
    CONVERSION.put("ft", 0.3048d);
    TYPE.put("yd", "m");
    CONVERSION.put("yd", 0.9144d);
    TYPE.put("ang", "m");
    CONVERSION.put("ang", 1.0e-10d);
    TYPE.put("Pica", "m");
    CONVERSION.put("Pica", 0.0042175);
    TYPE.put("Em", "m");
    CONVERSION.put("Em", 1e18);
    TYPE.put("Pm", "m");
    CONVERSION.put("Pm", 1e15);
    TYPE.put("Tm", "m");
    CONVERSION.put("Tm", 1e12);
    TYPE.put("Gm", "m");
    CONVERSION.put("Gm", 1e9);
    TYPE.put("Mm", "m");
    CONVERSION.put("Mm", 1e6);
    TYPE.put("km", "m");
    CONVERSION.put("km", 1000d);
    TYPE.put("hm", "m");
    CONVERSION.put("hm", 100d);
    TYPE.put("m", "m");
    CONVERSION.put("m", 1d);
    TYPE.put("em", "m");
    CONVERSION.put("em", 10d);
    TYPE.put("dm", "m");
    CONVERSION.put("dm", 0.1d);
    TYPE.put("cm", "m");
    CONVERSION.put("cm", 0.01d);
    TYPE.put("mm", "m");
    CONVERSION.put("mm", 0.001d);
    TYPE.put("um", "m");
    CONVERSION.put("um", 0.000001d);
    TYPE.put("nm", "m");
    CONVERSION.put("nm", 0.000000001d);
    TYPE.put("pm", "m");
    CONVERSION.put("pm", 0.000000000001d);
    TYPE.put("fm", "m");
    CONVERSION.put("fm", 0.000000000000001d);
    TYPE.put("am", "m");
    CONVERSION.put("am", 0.000000000000000001d);
    // Time group with base unit second; "year"/"yr", "hour"/"hr", "minute"/"mn" and "second"/"sec"
    // are aliases with equal factors, and 1 year to day = 31557600 / 86400 = 365.25.
    TYPE.put("year", "second");
    CONVERSION.put("year", 31557600d);    
    TYPE.put("yr", "second");
    CONVERSION.put("yr", 31557600d);    
    // 1 month to day = 2592000 / 86400 = 30, so month has a fixed length here.
    TYPE.put("month", "second");
    CONVERSION.put("month", 2592000d);
    TYPE.put("day", "second");
    CONVERSION.put("day", 86400d);
    TYPE.put("hour", "second");
    CONVERSION.put("hour", 3600d);
    TYPE.put("hr", "second");
    CONVERSION.put("hr", 3600d);
    TYPE.put("minute", "second");
    CONVERSION.put("minute", 60d);
    TYPE.put("mn", "second");
    CONVERSION.put("mn", 60d);
    TYPE.put("second", "second");
    CONVERSION.put("second", 1d);
    TYPE.put("sec", "second");
    CONVERSION.put("sec", 1d);
    // Pressure group with base unit Pa; for example 1 atm to kPa = 101325 / 1000 = 101.325.
    TYPE.put("atm", "Pa");
    CONVERSION.put("atm", 101325d);
    TYPE.put("mmHg", "Pa");
    CONVERSION.put("mmHg", 133.3224);
    TYPE.put("EPa", "Pa");
    CONVERSION.put("EPa", 1e18);
    TYPE.put("PPa", "Pa");
    CONVERSION.put("PPa", 1e15);
    TYPE.put("TPa", "Pa");
    CONVERSION.put("TPa", 1e12);
    TYPE.put("GPa", "Pa");
    CONVERSION.put("GPa", 1e9);
    TYPE.put("MPa", "Pa");
    CONVERSION.put("MPa", 1e6);
    TYPE.put("kPa", "Pa");
    CONVERSION.put("kPa", 1e3);
    TYPE.put("hPa", "Pa");
    CONVERSION.put("hPa", 100d);
    TYPE.put("Pa", "Pa");
    CONVERSION.put("Pa", 1d);
    TYPE.put("ePa", "Pa");
    CONVERSION.put("ePa", 10d);
    TYPE.put("dPa", "Pa");
    CONVERSION.put("dPa", 0.1d);
    TYPE.put("cPa", "Pa");
    CONVERSION.put("cPa", 0.01d);
    TYPE.put("mPa", "Pa");
    CONVERSION.put("mPa", 0.001d);
    TYPE.put("uPa", "Pa");
    CONVERSION.put("uPa", 0.000001d);
    TYPE.put("nPa", "Pa");
    CONVERSION.put("nPa", 0.000000001d);
    TYPE.put("pPa", "Pa");
    CONVERSION.put("pPa", 0.000000000001d);
    TYPE.put("fPa", "Pa");
    CONVERSION.put("fPa", 0.000000000000001d);
    TYPE.put("aPa", "Pa");
    CONVERSION.put("aPa", 0.000000000000000001d);
    // Force group with base unit N; for example 5 kN to N = 5 * 1000 = 5000.
    TYPE.put("dyn", "N");
    CONVERSION.put("dyn", 1e-5);
    TYPE.put("lbh", "N");
    CONVERSION.put("lbh", 4.4475);
    TYPE.put("EN", "N");
    CONVERSION.put("EN", 1e18);
    TYPE.put("PN", "N");
    CONVERSION.put("PN", 1e15);
    TYPE.put("TN", "N");
    CONVERSION.put("TN", 1e12);
    TYPE.put("GN", "N");
    CONVERSION.put("GN", 1e9);
    TYPE.put("MN", "N");
    CONVERSION.put("MN", 1e6);
    TYPE.put("kN", "N");
    CONVERSION.put("kN", 1e3);
    TYPE.put("hN", "N");
    CONVERSION.put("hN", 100d);
    TYPE.put("N", "N");
    CONVERSION.put("N", 1d);
    TYPE.put("eN", "N");
    CONVERSION.put("eN", 10d);
    TYPE.put("dN", "N");
    CONVERSION.put("dN", 0.1d);
    TYPE.put("cN", "N");
    CONVERSION.put("cN", 0.01d);
    TYPE.put("mN", "N");
    CONVERSION.put("mN", 0.001d);
    TYPE.put("uN", "N");
    CONVERSION.put("uN", 0.000001d);
    TYPE.put("nN", "N");
    CONVERSION.put("nN", 0.000000001d);
    TYPE.put("pN", "N");
    CONVERSION.put("pN", 0.000000000001d);
    TYPE.put("fN", "N");
    CONVERSION.put("fN", 0.000000000000001d);
    TYPE.put("aN", "N");
    CONVERSION.put("aN", 0.000000000000000001d);
    // Energy group with base unit J; the key "e" here is a unit in TYPE, and the "e" in
    // PREFIX_MULT sits in a separate map that convert never reads.
    TYPE.put("e", "J");
    CONVERSION.put("e", 1e-7);
    TYPE.put("cal", "J");
    CONVERSION.put("cal", 4.184);
    TYPE.put("BTU", "J");
    CONVERSION.put("BTU", 1054.35);
    TYPE.put("EJ", "J");
    CONVERSION.put("EJ", 1e18);
    TYPE.put("PJ", "J");
    CONVERSION.put("PJ", 1e15);
    TYPE.put("TJ", "J");
    CONVERSION.put("TJ", 1e12);
    TYPE.put("GJ", "J");
    CONVERSION.put("GJ", 1e9);
    TYPE.put("MJ", "J");
    CONVERSION.put("MJ", 1e6);
    TYPE.put("kJ", "J");
    CONVERSION.put("kJ", 1e3);
    TYPE.put("hJ", "J");
    CONVERSION.put("hJ", 100d);
    TYPE.put("J", "J");
    CONVERSION.put("J", 1d);
    TYPE.put("eJ", "J");
    CONVERSION.put("eJ", 10d);
    TYPE.put("dJ", "J");
    CONVERSION.put("dJ", 0.1d);
    TYPE.put("cJ", "J");
    CONVERSION.put("cJ", 0.01d);
    TYPE.put("mJ", "J");
    CONVERSION.put("mJ", 0.001d);
    TYPE.put("uJ", "J");
    CONVERSION.put("uJ", 0.000001d);
    TYPE.put("nJ", "J");
    CONVERSION.put("nJ", 0.000000001d);
    TYPE.put("pJ", "J");
    CONVERSION.put("pJ", 0.000000000001d);
    TYPE.put("fJ", "J");
    CONVERSION.put("fJ", 0.000000000000001d);
    TYPE.put("aJ", "J");
    CONVERSION.put("aJ", 0.000000000000000001d);
    // Power group with base unit W; for example 2 HP to kW = 2 * 746 / 1000 = 1.492.
    TYPE.put("HP", "W");
    CONVERSION.put("HP", 746d);
    TYPE.put("EW", "W");
    CONVERSION.put("EW", 1e18);
    TYPE.put("PW", "W");
    CONVERSION.put("PW", 1e15);
    TYPE.put("TW", "W");
    CONVERSION.put("TW", 1e12);
    TYPE.put("GW", "W");
    CONVERSION.put("GW", 1e9);
    TYPE.put("MW", "W");
    CONVERSION.put("MW", 1e6);
    TYPE.put("kW", "W");
    CONVERSION.put("kW", 1000d);
    TYPE.put("hW", "W");
    CONVERSION.put("hW", 100d);
    TYPE.put("W", "W");
    CONVERSION.put("W", 1d);
    TYPE.put("eW", "W");
    CONVERSION.put("eW", 10d);
    TYPE.put("dW", "W");
    CONVERSION.put("dW", 0.1d);
    TYPE.put("cW", "W");
    CONVERSION.put("cW", 0.01d);
    TYPE.put("mW", "W");
    CONVERSION.put("mW", 0.001d);
    TYPE.put("uW", "W");
    CONVERSION.put("uW", 0.000001d);
    TYPE.put("nW", "W");
    CONVERSION.put("nW", 0.000000001d);
    TYPE.put("pW", "W");
    CONVERSION.put("pW", 0.000000000001d);
    TYPE.put("fW", "W");
    CONVERSION.put("fW", 0.000000000000001d);
    TYPE.put("aW", "W");
    CONVERSION.put("aW", 0.000000000000000001d);
    // Group T, where 10000 ga to T = 10000 * 0.0001 / 1 = 1.
    TYPE.put("T", "T");
    CONVERSION.put("T", 1d);
    TYPE.put("ga", "T");
    CONVERSION.put("ga", 0.0001d);
    
    // C, F and K share group C, which sends convert into the offset formulas; that branch returns
    // before CONVERSION is read, so changing these factors does not change results.
    TYPE.put("C", "C");
    CONVERSION.put("C", 1d);
    TYPE.put("F", "C");
    CONVERSION.put("F", 1d);
    TYPE.put("K", "C");
    CONVERSION.put("K", 1d);
  }
}
