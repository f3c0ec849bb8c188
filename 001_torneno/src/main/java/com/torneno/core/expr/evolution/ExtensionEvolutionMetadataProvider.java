/*
 * Extension-function provider keyed by Id: refresh(builder) installs a new builder before
 * rebuilding, and getUuid qualifies default-domain ids with Domain.FN before the lookup.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public class ExtensionEvolutionMetadataProvider extends EvolutionMetadataProvider<Id> {
    public ExtensionEvolutionMetadataProvider(ExtensionEvolutionMetadataProviderBuilder extensionEvolutionMetadataProviderBuilder) {
        super(extensionEvolutionMetadataProviderBuilder);
    }

    public void refresh(ExtensionEvolutionMetadataProviderBuilder extensionEvolutionMetadataProviderBuilder) {
        super.setEvolutionMetadataProviderBuilder(extensionEvolutionMetadataProviderBuilder);
        super.refresh();
    }

    @Override
    public Id getUuid(Id id) {
        // For example, a default-domain Id with key "k" is looked up as Id(FN, "k"); an Id that
        // already has a domain is used unchanged.
        return super.getUuid(id.isDefaultDomain() ? new Id(Domain.FN, id.getOriginalKey()) : id);
    }

    public ExtensionEvolutionMetadataProviderBuilder getExtensionEvolutionMetadataProviderBuilder() {
        return (ExtensionEvolutionMetadataProviderBuilder) this.builder;
    }
}
