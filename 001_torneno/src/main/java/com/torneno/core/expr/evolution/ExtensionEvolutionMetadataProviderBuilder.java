/*
 * Builder for the extension side. Its version chains start empty and update replaces them
 * wholesale; name and uuid references are resolved against a RuleRepository as FN-domain rules.
 * Each rule found is wrapped so that its name serves both as the name and, qualified with
 * Domain.FN, as its Id; toUuid turns a string into an Id.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import java.util.ArrayList;
import java.util.List;

public final class ExtensionEvolutionMetadataProviderBuilder extends AbstractEvolutionMetadataProviderBuilder<Id> {
    private final RuleRepository ruleRepository;

    public ExtensionEvolutionMetadataProviderBuilder(RuleRepository ruleRepository) {
        super(new ArrayList<VersionChain>());
        this.ruleRepository = ruleRepository;
    }

    public void update(List<VersionChain> versionChains) {
        // Stores the caller's list itself, so the caller's later edits to it remain visible; the
        // provider sees the new chains on its next refresh.
        this.versionChains = versionChains;
    }

    private static final class ExtensionWrapper implements AbstractEvolutionMetadataProviderBuilder.EvolvableWrapper<Id> {
        private final String name;
        private final Id id;

        private ExtensionWrapper(Evaluable evaluable) {
            name = evaluable.getName();
            // The Id comes from the name, not from the rule's uuid, so getByName and getByUuid
            // give the same Id for the same rule.
            id = new Id(Domain.FN, evaluable.getName());
        }

        @Override
        public Id getUuid() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    @Override
    protected Id toUuid(String uuid) {
        return new Id(uuid);
    }

    @Override
    protected AbstractEvolutionMetadataProviderBuilder.EvolvableWrapper<Id> getByName(String name) {
        final Rule rule = ruleRepository.getRuleById(new Id(Domain.FN, name), false);
        // Returns null for an unknown name, while getByUuid throws instead.
        return rule == null ? null : new ExtensionWrapper(rule);
    }

    @Override
    protected AbstractEvolutionMetadataProviderBuilder.EvolvableWrapper<Id> getByUuid(String uuid)
            throws UnresolvableUuidException {

        final Rule rule = ruleRepository.getRuleByUuid(uuid);
        if (rule == null) {
            // A uuid that matches no rule is reported as an exception rather than as null.
            throw new UnresolvableUuidException();
        }
        return new ExtensionWrapper(rule);
    }
}
