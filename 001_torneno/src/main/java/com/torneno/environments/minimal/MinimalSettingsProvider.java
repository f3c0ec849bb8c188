package com.torneno.environments.minimal;

import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.configuration.PortableTracingConfiguration;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.util.FluentDictionary;
import com.torneno.environments.core.DefaultSailConfiguration;
import com.torneno.environments.core.DefaultTracingConfiguration;
import com.torneno.suiteapi.portal.SiteLocaleSettings;

/**
 * Only the flag, feature and folder queries answer, and the interface and tracing settings are at
 * their defaults. The locale, user agent, base URI, context path and link root getters throw
 * UnsupportedOperationException.
 */
public class MinimalSettingsProvider implements SettingsProvider {
    private static final String USE_CLIENT_LOCALE_KEY = "USE_CLIENT_LOCALE";
    private static final PortableSailConfiguration SAIL_CONFIGURATION = new DefaultSailConfiguration();

    public SiteLocaleSettings getSiteLocaleSettings() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PortableSailConfiguration getSailConfiguration() {
        // Every evaluation reads the interface settings, so they are given at their defaults.
        return SAIL_CONFIGURATION;
    }

    @Override
    public boolean isSystemRulesEditingEnabled() {
        return false;
    }

    @Override
    public PortableTracingConfiguration getTracingConfiguration() {
        // No rule is traced.
        return new DefaultTracingConfiguration();
    }

    @Override
    public boolean isDebugEvalErrorMessagesEnabled() {
        return false;
    }

    @Override
    public String getBaseUri() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getContextPath() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FluentDictionary getClientFeatures(AppianScriptContext appianScriptContext) {
        // Builds a new dictionary on each call, with only USE_CLIENT_LOCALE set to true; the
        // context argument is ignored.
        return FluentDictionary.create().put(USE_CLIENT_LOCALE_KEY, Value.TRUE);
    }

    @Override
    public FluentDictionary getUserAgent() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSuiteBaseUri() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getToStringExpressionHidesError() {
        return false;
    }

    @Override
    public String getLinkRoot() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUserPhotosFolder(Long folderId) {
        return false;
    }
}
