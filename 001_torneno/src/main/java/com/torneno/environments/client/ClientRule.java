/*
 * Client rule type whose builder fills in a missing name and generates a uuid before constructing
 * the rule.
 */
package com.torneno.environments.client;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;

import java.util.UUID;

/**
 * Client specific rule
 */
public final class ClientRule extends Rule {

  private ClientRule(Rule.AbstractRuleBuilder builder) {
    super(builder);
  }

  public static class ClientRuleBuilder extends Rule.RuleBuilder {
    @Override
    public ClientRule build() {

      // A missing name falls back to the lower-cased originalName, e.g. "MyRule" gives "myrule";
      // this runs first because the uuid below uses name.
      if (name == null && originalName != null) {
        name = originalName.toLowerCase();
      }

      if (autoCreateUuid) {
        // System rules get a folded id from the SYS domain and name; others get a random UUID, an
        // underscore and the name.
        uuid = system ? Id.foldedUuidForSystemRule(new Id(Domain.SYS, name)) : UUID.randomUUID() + "_" + name;
      }
      return new ClientRule(this);
    }
  }
}
