/*
 * Provider for rules keyed by their uuid strings. Its nested builder looks rule names up as
 * SYS-domain rules in a RuleRepository and wraps each rule so that its own uuid and original name
 * feed the base builder; toUuid passes strings through unchanged. The provider builds its lookups
 * during construction from the given version chains, and it qualifies plain names with Domain.SYS
 * before the uuid and old-name lookups.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import java.util.List;

public class RuleEvolutionMetadataProvider extends EvolutionMetadataProvider<String> {

    public RuleEvolutionMetadataProvider(RuleRepository ruleRepository, List<VersionChain> versionChains) {
        super(new RuleEvolutionMetadataProviderBuilder(ruleRepository, versionChains));
    }

    @Override
    public String getUuid(String displayName) {
        // Unlike isPreviouslyEvolvedFunction, there is no default-domain check here: the name is
        // always paired with Domain.SYS.
        return super.getUuid(new Id(Domain.SYS, displayName));
    }

    @Override
    public boolean isPreviouslyEvolvedFunction(String displayName) {
        final Id id = new Id(displayName);
        // A name that already carries a domain keeps it, and a default-domain name gets SYS; the
        // qualified Id's getName is then checked against the old display names.
        final Id qualifiedId =  id.isDefaultDomain() ? new Id(Domain.SYS, displayName) : id;
        return super.isPreviouslyEvolvedFunction(qualifiedId.getName());
    }

    final static class RuleEvolutionMetadataProviderBuilder extends AbstractEvolutionMetadataProviderBuilder<String> {
        private final RuleRepository ruleRepository;

        public RuleEvolutionMetadataProviderBuilder(RuleRepository ruleRepository, List<VersionChain> versionChains) {
            super(versionChains);
            this.ruleRepository = ruleRepository;
        }

        private static final class RuleWrapper implements AbstractEvolutionMetadataProviderBuilder.EvolvableWrapper<String> {
            private final Rule rule;

            RuleWrapper(Rule rule) {
                this.rule = rule;
            }

            @Override
            public String getUuid() {
                // The rule's own uuid string, whereas the extension side builds an Id from the
                // name.
                return rule.getUuid();
            }

            @Override
            public String getName() {
                return rule.getOriginalName();
            }
        }

        @Override
        protected String toUuid(String uuid) {
            return uuid;
        }

        @Override
        protected AbstractEvolutionMetadataProviderBuilder.EvolvableWrapper<String> getByName(String name) {
            final Rule rule = ruleRepository.getRuleById(new Id(Domain.SYS, name), false);
            // Returns null for an unknown name, while getByUuid throws UnresolvableUuidException.
            return rule == null ? null : new RuleWrapper(rule);
        }

        @Override
        protected AbstractEvolutionMetadataProviderBuilder.EvolvableWrapper<String> getByUuid(String uuid)
                throws UnresolvableUuidException {

            final Rule rule = ruleRepository.getRuleByUuid(uuid);
            if(rule == null) {
                throw new UnresolvableUuidException();
            }
            return new RuleWrapper(rule);

        }
    }
}
