package com.torneno.core.expr.rule;

/**
 * The definition of the choices a plugin component offers for one of its drop-down parameters,
 * kept with the component's rule under the parameter's name.
 */
public final class PluginComponentEnumDefinition {
}
