/*
 * Formats a double against a numeric mask using locale separators. formatTextNumeric splits the
 * mask at its first '.' and renders the integer part with formatLeft, which walks the mask right
 * to left peeling digits off the number. It renders the fraction with formatRight, which walks
 * left to right shifting digits up, and joins the two parts with the locale decimal separator.
 * Separator symbols come from a per-locale cache that all threads share.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class Format {

	private Format() {
	}

	/**
	 * Keyed by the validated locale, so inputs that validate to the same locale share one entry;
	 * entries are only ever added.
	 */
	private static ConcurrentHashMap<Locale, DecimalFormatSymbols> cache = new ConcurrentHashMap<Locale, DecimalFormatSymbols>();

	private static DecimalFormatSymbols getDecimalFormatSymbols(Locale locale) {
		locale = EvaluationEnvironment.getLocalization().validateLocale(locale);
		DecimalFormatSymbols decimalFormatSymbols = cache.get(locale);
		if (decimalFormatSymbols == null) {
			decimalFormatSymbols = new DecimalFormatSymbols(locale);
			// If threads race, only the first cached instance is kept and returned
			DecimalFormatSymbols previous = cache.putIfAbsent(locale, decimalFormatSymbols);
			if (previous != null) {
				return previous;
			}
		}
		return decimalFormatSymbols;
	}

	/**
	 * Render a formatted scalar number.
	 * @param number input value
	 * @param form  input mask
	 * @param locale  output locale
	 * @return string value
	 */
	public static String formatTextNumeric(double number, String form, Locale locale) {
		if (number == Double.POSITIVE_INFINITY) {
			return "N/A";
		}
		if (number == Double.NEGATIVE_INFINITY) {
			return "-N/A";
		}
		if (Double.isNaN(number)) {
			return "N/A";
		}
		// A '%' anywhere in the mask scales the value, so 0.25 with "00%" becomes 25 and prints
		// "25%", since '%' itself is copied as a literal.
		if (form.indexOf('%') >= 0) {
			number *= 100; // percentage
		}
		boolean negative = number < 0;
		number = Math.abs(number);
		int decimal = form.indexOf('.');
		String left = form;
		String right = null;
		if (decimal >= 0) {
			left = form.substring(0, decimal);
			right = form.substring(decimal + 1);
		}
		locale = EvaluationEnvironment.getLocalization().validateLocale(locale);
		left = formatLeft(Math.floor(number), left, negative, locale);
		// An all-optional mask can render zero as nothing (0 with "#" gives ""), so "0" is
		// substituted when there is no fraction part.
		if (left.length() == 0 && right == null) {
			left = "0";
		}
		if (right == null) {
			return left;
		}
		// Fraction digits are truncated, not rounded: 2.567 with "0.00" gives left "2" and right
		// "56".
		right = formatRight(number % 1, right, locale);
		return left + getDecimal(locale) + right;
	}

	/*
	 * Locale sensitive decimal and grouping symbol
	 */
	private static char getDecimal(Locale locale) {
		return getDecimalFormatSymbols(locale).getDecimalSeparator();
	}

	private static char getGrouping(Locale locale) {
		return getDecimalFormatSymbols(locale).getGroupingSeparator();
	}

	/*
	 * Render left of decimal.
	 */
	private static String formatLeft(double number, String format, boolean neg, Locale locale) {
		// An empty integer mask prints the whole floored value in plain notation and adds the '-'
		// itself, so -12.7 with mask "" gives "-12".
		if (format == null || format.length() == 0) {
			String result = new BigDecimal(number).toPlainString();
			if (neg) {
				result = '-' + result;
			}
			return result;
		}
		StringBuilder sb = new StringBuilder();
		// Each digit placeholder takes the next least significant digit and the builder is
		// reversed at the end. For 1234 with "#,##0" it collects "432,1" and returns "1,234".
		for (int i = format.length() - 1; i >= 0; i--) {
			char f = format.charAt(i);
			switch (f) {
				case '+':
					// todo: only draw '+' if number is > 0
					sb.append(neg ? '-' : '+');
					neg = false;
					break;
				case '-':
					sb.append('-');
					break;
				// Falls through on purpose. '#' and '?' emit nothing once the remaining number is
				// zero, and '*' then emits '*'; otherwise all three print a digit as '0' does.
				case '#':
				case '?':
					if (number == 0) {
						break;
					}
				case '*':
					// todo: should be looking at databag type
					if (number == 0) {
						sb.append('*');
						break;
					}
				case '0':
					sb.append((char) ('0' + (number % 10)));
					number = Math.floor(number / 10);
					break;
				case ',':
					// todo: group on 10^4 for Asian locales
					int index = format.indexOf('0');
					if (number != 0 || (index >= 0 && index < i)) {
						sb.append(getGrouping(locale));
					}
					break;
				case '_':
					// indent
					sb.append(' ');
					break;
				case '"':
					// Copies the quoted text backwards up to the opening quote and moves i there;
					// the final reverse restores the text's order.
					for (int j = i - 1; j >= 0; j--) {
						f = format.charAt(j);
						if (f == '"') {
							i = j;
							break;
						}
						sb.append(f);
					}
					break;
				default:
					sb.append(f);
					break;
			}
		}
		return sb.reverse().toString();
	}

	/*
	 * Render right of decimal.
	 * Recognized Characters: 0, #, comma, hyphen, double-quote. All other characters added to output.
	 */
	private static String formatRight(double number, String format, Locale locale) {
		StringBuilder sb = new StringBuilder();
		boolean quote = false;
		for (int i = 0; i < format.length(); i++) {
			char f = format.charAt(i);
			if (quote) {
				if (f == '"') {
					quote = false;
				} else {
					sb.append(f);
				}
			} else {
				switch (f) {
					case '-':
						sb.append('-');
						break;
					case '#':
						if (number == 0) {
							break;
						}
						// fall through
					case '0':
						// Each place shifts the next fraction digit into the units position.
						// Because number is never reduced, a '#' is skipped only when the whole
						// fraction is exactly zero.
						number *= 10;
						sb.append((char) ('0' + (int) (number % 10)));
						break;
					case ',':
						sb.append(getGrouping(locale));
						break;
					case '"':
						quote = true;
						break;
					default:
						sb.append(f);
						break;
				}
			}
		}
		return sb.toString();
	}
}
