/*
 * Registers the expression functions that build links to content and other linked objects, mapping
 * each name to a Link or LinkString evaluator. The three providers stored at construction go into
 * every Link through the createLink overloads, while the user links get only the settings
 * provider. Each target type is registered under a plain name, a k-prefixed name and a k-prefixed
 * name ending in 3. Most plain names also carry an environment restriction set that the k-prefixed
 * names lack.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.text.Link;
import com.torneno.core.expr.fn.text.LinkString;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.ContentConfigurationProvider;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.tree.GenericFunctionRepository;

import java.util.Set;

public class LinkFunctions implements FunctionModule {

    /**
     * Passed to every Link and LinkString built here; the other two providers go only to Link
     * instances.
     */
    private final SettingsProvider settingsProvider;
    private final ContentConfigurationProvider contentConfigurationProvider;
    private final PortableOpaqueUrlBuilder opaqueUrlBuilder;

    /**
     * Only stores the providers that registerFunctions and the createLink helpers read later.
     */
    public LinkFunctions(ContentConfigurationProvider contentConfigurationProvider,
        PortableOpaqueUrlBuilder opaqueUrlBuilder,
        SettingsProvider settingsProvider) {
        this.contentConfigurationProvider = contentConfigurationProvider;
        this.opaqueUrlBuilder = opaqueUrlBuilder;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Registers 30 names: ten target types with three names each. The fragment passed with each
     * type, such as "/doc/", is the URL template the evaluator is built with.
     */
    @Override
    public void registerFunctions(GenericFunctionRepository registry) {
        // Content
        registry.register("linktodocument", createLink(Type.DOCUMENT, "/doc/", "fProcess", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktodocument", createLink(Type.DOCUMENT, "/doc/", "fProcess"));
        registry.register("klinktodocument3", createLink(Type.DOCUMENT, "/doc/", "fProcess"));

        registry.register("linktofolder", createLink(Type.FOLDER, "/folder/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktofolder", createLink(Type.FOLDER, "/folder/"));
        registry.register("klinktofolder3", createLink(Type.FOLDER, "/folder/"));

        registry.register("linktoknowledgecenter", createLink(Type.KNOWLEDGE_CENTER, "/kc/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktoknowledgecenter", createLink(Type.KNOWLEDGE_CENTER, "/kc/"));
        registry.register("klinktoknowledgecenter3", createLink(Type.KNOWLEDGE_CENTER, "/kc/"));

        registry.register("linktocommunity", createLink(Type.COMMUNITY, "/community/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktocommunity", createLink(Type.COMMUNITY, "/community/"));
        registry.register("klinktocommunity3", createLink(Type.COMMUNITY, "/community/"));

        // Other linked datatypes
        registry.register("linktouser", new LinkString(settingsProvider, Type.USERNAME, "/user/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktouser", new LinkString(settingsProvider, Type.USERNAME, "/user/"));
        registry.register("klinktouser3", new LinkString(settingsProvider, Type.USERNAME, "/user/"));

        registry.register("linktogroup", createLink(Type.GROUP, "/group/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktogroup", createLink(Type.GROUP, "/group/"));
        registry.register("klinktogroup3", createLink(Type.GROUP, "/group/"));

        // The plain forum and topic names pass no environment set, so all three names for each of
        // these are built by the same two-argument call.
        registry.register("linktoforum", createLink(Type.FORUM, "/forum/"));
        registry.register("klinktoforum", createLink(Type.FORUM, "/forum/"));
        registry.register("klinktoforum3", createLink(Type.FORUM, "/forum/"));

        registry.register("linktotopic", createLink(Type.DISCUSSION_THREAD, "/thread/"));
        registry.register("klinktotopic", createLink(Type.DISCUSSION_THREAD, "/thread/"));
        registry.register("klinktotopic3", createLink(Type.DISCUSSION_THREAD, "/thread/"));

        registry.register("linktoprocessdashboard", createLink(Type.PROCESS, "/proc/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktoprocessdashboard", createLink(Type.PROCESS, "/proc/"));
        registry.register("klinktoprocessdashboard3", createLink(Type.PROCESS, "/proc/"));

        registry.register("linktoprocessmodeldashboard", createLink(Type.PROCESS_MODEL, "/model/", EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS));
        registry.register("klinktoprocessmodeldashboard", createLink(Type.PROCESS_MODEL, "/model/"));
        registry.register("klinktoprocessmodeldashboard3", createLink(Type.PROCESS_MODEL, "/model/"));
    }

    /**
     * The four overloads cover each combination of an optional target and an optional environment
     * set, always passing the three stored providers first in the same order.
     */
    private Link createLink(Type<?> type, String urlTemplate) {
        return new Link(settingsProvider, contentConfigurationProvider, opaqueUrlBuilder, type, urlTemplate);
    }

    private Link createLink(Type<?> type, String urlTemplate,
        Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
        return new Link(settingsProvider, contentConfigurationProvider, opaqueUrlBuilder, type, urlTemplate,
            supportedEvaluationEnvironmentTypes);
    }

    /**
     * Used only by the k-prefixed document names, which pass a target but no environment set.
     */
    private Link createLink(Type<?> type, String urlTemplate, String target) {
        return new Link(settingsProvider, contentConfigurationProvider, opaqueUrlBuilder, type, urlTemplate, target);
    }

    /**
     * Used only by linktodocument, the one registration with both a target and an environment set.
     */
    private Link createLink(Type<?> type, String urlTemplate, String target,
        Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
        return new Link(settingsProvider, contentConfigurationProvider, opaqueUrlBuilder, type, urlTemplate, target,
            supportedEvaluationEnvironmentTypes);
    }
}
