/*
 * Looks up localized text for expression evaluation, substituting any extra arguments into the
 * bundle pattern and falling back to the key itself when anything fails. eval casts the first
 * argument to a key, gets the locale from the injected function and the bundle control from the
 * expression environment, then delegates to getResourceString. Both methods run their work inside
 * translateResourceOrReturnKey, which catches any Exception, logs it and returns the fallback it
 * was given. eval returns a null string when called with no arguments.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.MessageFormatter;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches resources from the "resource_appian_internal" bundle, falling back to the key
 * when the lookup fails.
 */
public class BaseResourceAppianInternal {
	/**
	 * Resolves the locale from each call's context, so one instance can serve callers with
	 * different locales.
	 */
	private final Function<AppianScriptContext, Locale> getLocale;
	private static final Logger LOG = LoggerFactory
			.getLogger(BaseResourceAppianInternal.class);
	public static final String BUNDLE_NAME = "appian.system.scripting-functions.resource_appian_internal"; //$NON-NLS-1$

	public BaseResourceAppianInternal(Function<AppianScriptContext, Locale> getLocale) {
		this.getLocale = getLocale;
	}

	public Value eval(Value[] value, AppianScriptContext context) throws ScriptException {
		if (value.length == 0) {
			return Type.STRING.nullValue();
		}
		// The fallback here is the original first Value, not the cast string, so a failure in the
		// cast, the locale function or the control lookup returns the argument unchanged.
		return translateResourceOrReturnKey(value[0], () -> {
			String key = Type.STRING.castStorage(value[0], context);
			Locale locale = getLocale.apply(context);
			ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
			return Type.STRING.valueOf(getResourceString(key, locale, control, getReplacements(value)));
		});
	}

	public static String getResourceString(final String key, final Locale locale, final ResourceBundle.Control control,
			final Object... replacements) {
		return translateResourceOrReturnKey(key, () -> {
			final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, control);
			final String bundlePattern = BundleUtils.getText(bundle, key);
			// With no replacements the bundle pattern is returned as is, without passing through
			// MessageFormatter.
			if (replacements.length == 0) {
				return bundlePattern;
			}

			final MessageFormatter messageFormatter = MessageFormatter.of(bundlePattern, locale);
			return messageFormatter.format(replacements);
		});
	}

	/**
	 * Generic so eval can fall back with a Value and getResourceString with a String; because
	 * getResourceString catches its own failures, eval's catch only sees errors from the steps
	 * around it.
	 */
	private static <T> T translateResourceOrReturnKey(T key, Supplier<T> translatedStringProviderFn) {

		try {
			return translatedStringProviderFn.get();
		} catch (Exception e) {
			LOG.error("Exception getting key: " + e, e); //$NON-NLS-1$
			return key;
		}
	}
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/**
	 * Drops the first value, which is the key; e.g. three values give a two-element array of the
	 * second and third. The shared empty array sends getResourceString down its no-replacement
	 * branch.
	 */
	private Object[] getReplacements(Value[] values) {
		if (values.length == 1) {
			return EMPTY_OBJECT_ARRAY;
		}
		int numReplacements = values.length - 1;
		Value[] parametersAsValue = new Value[numReplacements];
		System.arraycopy(values, 1, parametersAsValue, 0, numReplacements);
		return parametersAsValue;
	}
}
