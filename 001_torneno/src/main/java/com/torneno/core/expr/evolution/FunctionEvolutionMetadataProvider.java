/*
 * Combines an extension provider and a built-in provider behind one interface. Each lookup asks
 * the extension provider first and turns to the built-in provider only on null or false, so an
 * extension entry hides a built-in entry with the same key. The super constructor is not given a
 * builder, so the inherited maps stay empty and every overridden method delegates to the two
 * providers. refresh rebuilds both providers, and processValidations validates both; neither has
 * state of its own to update.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Id;

public class FunctionEvolutionMetadataProvider extends EvolutionMetadataProvider<Id> {
    private final BuiltInFunctionEvolutionMetadataProvider builtInFunctionEvolutionMetadataProvider;
    private final ExtensionEvolutionMetadataProvider extensionEvolutionMetadataProvider;

    public FunctionEvolutionMetadataProvider(
        BuiltInFunctionEvolutionMetadataProvider builtInFunctionEvolutionMetadataProvider,
        ExtensionEvolutionMetadataProvider extensionEvolutionMetadataProvider) {
        this.builtInFunctionEvolutionMetadataProvider = builtInFunctionEvolutionMetadataProvider;
        this.extensionEvolutionMetadataProvider = extensionEvolutionMetadataProvider;
    }

    @Override
    public void refresh() {
        // The built-in provider is refreshed first, then the extension provider.
        builtInFunctionEvolutionMetadataProvider.refresh();
        extensionEvolutionMetadataProvider.refresh();
    }

    @Override
    public String getDisplayName(Id uuid, String canonicalName) {
        String displayName = extensionEvolutionMetadataProvider.getDisplayName(uuid, canonicalName);
        if (displayName == null) {
            displayName = builtInFunctionEvolutionMetadataProvider.getDisplayName(uuid, canonicalName);
        }
        return displayName;
    }

    @Override
    public String getDisplayName(Id uuid) {
        // A null from the extension provider means it has no entry, so the built-in provider is
        // asked; the result is null only if neither has one.
        String displayName = extensionEvolutionMetadataProvider.getDisplayName(uuid);
        if (displayName == null) {
            displayName = builtInFunctionEvolutionMetadataProvider.getDisplayName(uuid);
        }
        return displayName;
    }

    @Override
    public DisplayName getFullDisplayName(Id uuid) {
        DisplayName fullDisplayName = extensionEvolutionMetadataProvider.getFullDisplayName(uuid);
        return fullDisplayName != null ? fullDisplayName : builtInFunctionEvolutionMetadataProvider.getFullDisplayName(uuid);
    }

    @Override
    public Id getUuid(Id id) {
        // The extension provider first qualifies default-domain ids with FN, so an unqualified
        // name matching an FN extension resolves there before the built-in provider is consulted.
        Id uuid = extensionEvolutionMetadataProvider.getUuid(id);
        return uuid != null ? uuid : builtInFunctionEvolutionMetadataProvider.getUuid(id);
    }

    @Override
    public String getDisplayNameByFoldedName(String foldedName) {
        String displayNameByFolderName = extensionEvolutionMetadataProvider.getDisplayNameByFoldedName(foldedName);
        if (displayNameByFolderName == null) {
            displayNameByFolderName = builtInFunctionEvolutionMetadataProvider.getDisplayNameByFoldedName(foldedName);
        }
        return displayNameByFolderName;
    }


    @Override
    protected void processValidations() {
        // The extension provider is validated before the built-in one.
        extensionEvolutionMetadataProvider.processValidations();
        builtInFunctionEvolutionMetadataProvider.processValidations();
    }

    @Override
    public boolean isPreviouslyEvolvedFunction(String displayName) {
        // Short-circuits: the built-in provider is not consulted once the extension provider
        // reports true.
        return extensionEvolutionMetadataProvider.isPreviouslyEvolvedFunction(displayName) ||
                builtInFunctionEvolutionMetadataProvider.isPreviouslyEvolvedFunction(displayName);
    }

    @Override
    public boolean isInitialVersion(Id uuid) {
        // The same ordering and short-circuit as isPreviouslyEvolvedFunction, applied to
        // initial-version ids.
        return extensionEvolutionMetadataProvider.isInitialVersion(uuid) ||
                builtInFunctionEvolutionMetadataProvider.isInitialVersion(uuid);
    }

    @Deprecated
    public BuiltInFunctionEvolutionMetadataProvider getBuiltInFunctionEvolutionMetadataProvider() {
        return builtInFunctionEvolutionMetadataProvider;
    }

    public ExtensionEvolutionMetadataProvider getExtensionEvolutionMetadataProvider() {
        return extensionEvolutionMetadataProvider;
    }
}
