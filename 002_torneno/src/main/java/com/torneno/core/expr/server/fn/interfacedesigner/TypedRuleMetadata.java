/*
 * Packages an expression rule's content into a dictionary of its display name, description,
 * definition, inputs, folder, ids, UUID, version and flags. The constructor accepts only content
 * with the rule type and expression subtype, and holds it as a FreeformRule. asDictionary reads
 * fields from that rule and calls getRuleInputs to turn each parameter into a name and typeId
 * dictionary. The readOnly and isPersisted flags come from the caller, not from the content.
 */
package com.torneno.core.expr.server.fn.interfacedesigner;

import static com.torneno.core.expr.portable.Type.BOOLEAN;
import static com.torneno.core.Constants.BOOLEAN_FALSE;
import static com.torneno.core.Constants.BOOLEAN_TRUE;
import static com.torneno.core.expr.portable.Type.DICTIONARY;
import static com.torneno.core.expr.portable.Type.INTEGER;
import static com.torneno.core.expr.portable.Type.LIST_OF_DICTIONARY;
import static com.torneno.core.expr.portable.Type.STRING;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class TypedRuleMetadata {

    private final FreeformRule ruleContent;
    private final Boolean readOnly;
    private final Boolean isPersisted;
    
    public TypedRuleMetadata(Content ruleContent, Boolean readOnly, Boolean isPersisted) {
        // The null check comes first because the type and subtype checks dereference the content.
        Preconditions.checkNotNull(ruleContent, "Parameter ruleContent should not be null.");
        // only expression rules (rule content type, expression subtype) are accepted
        Preconditions.checkArgument(ruleContent.getType().intValue() == 32, "Content is of unexpected type: %s", ruleContent.getType());
        Preconditions.checkArgument(ruleContent.getSubtype().intValue() == 1, "Content is of unexpected subtype: %s", ruleContent.getSubtype());
        // The two checks above are what permit this downcast to FreeformRule.
        this.ruleContent = (FreeformRule)ruleContent;
        // Both flags are kept boxed, and asDictionary unboxes them, so a null passed here raises
        // NullPointerException only when asDictionary runs.
        this.readOnly = readOnly;
        this.isPersisted = isPersisted;
    }
    
    @SuppressWarnings("unchecked")
    public Value<Dictionary> asDictionary() {
        // These are parallel lists in which attributes[i] names values[i]. Every add to one must
        // be matched by an add to the other, in the same order.
        List<String> attributes = Lists.newArrayList();
        List<Value> values = Lists.newArrayList();
        
        attributes.add("name");
        values.add(STRING.valueOf(ruleContent.getDisplayName()));
        
        attributes.add("description");
        values.add(STRING.valueOf(ruleContent.getDescription()));
        
        attributes.add("expression");
        values.add(STRING.valueOf(ruleContent.getDefinition()));

        attributes.add("inputs");
        values.add(LIST_OF_DICTIONARY.valueOf(getRuleInputs()));

        //folder may not be established yet
        if (ruleContent.getParent() != null) {
            // With no parent, the folderId key is left out entirely. ruleId, by contrast, is
            // always present and holds a null integer when there is no id.
            attributes.add("folderId");
            values.add(INTEGER.valueOf(ruleContent.getParent().intValue()));
        }
        
        attributes.add("ruleId");
        if (ruleContent.getId() != null) {
	        values.add(INTEGER.valueOf(ruleContent.getId().intValue()));
        } else {
	        values.add(INTEGER.nullValue());
        }

        attributes.add("ruleUuid");
        values.add(STRING.valueOf(ruleContent.getUuid()));

        attributes.add("version");
        // The version id is unboxed without a null check, unlike the parent and id above.
        values.add(INTEGER.valueOf(ruleContent.getVersionId().intValue()));

        attributes.add("readOnly");
        values.add(BOOLEAN.valueOf(readOnly ? BOOLEAN_TRUE : BOOLEAN_FALSE));
        
        attributes.add("isPersisted");
        values.add(BOOLEAN.valueOf(isPersisted ? BOOLEAN_TRUE : BOOLEAN_FALSE));
        
        attributes.add("isOfflineEnabled");
        // Reads the offlineEnabled entry from the content's attribute map and casts it to Boolean.
        // When the entry is absent, the value is reported as false.
        Boolean offlineEnabledAttrValue = (Boolean) ruleContent.getAttributes().get("offlineEnabled");
        if (offlineEnabledAttrValue == null) {
            values.add(BOOLEAN.valueOf(BOOLEAN_FALSE));
        } else {
            values.add(BOOLEAN.valueOf(offlineEnabledAttrValue ? BOOLEAN_TRUE : BOOLEAN_FALSE));
        }
         
        return (Value) DICTIONARY.valueOf(new Dictionary(attributes.toArray(new String[0]), values.toArray(new Value[0])));

    }

    /**
     * Builds one two-entry dictionary per parameter. For example, a parameter named "x" whose type
     * id is 3 gives {name: "x", typeId: 3}. A null parameter list yields an empty array.
     */
    public Dictionary[] getRuleInputs() {
        List<Dictionary> ruleInputsData = Lists.newArrayList();
        if (ruleContent.getParams() != null) {
            for (NamedTypedValue param : ruleContent.getParams()) {
                String[] ruleInputsAttributes = new String[2];
                Value[] ruleInputsValues = new Value[2];
                
                String name = param.getName();
                ruleInputsAttributes[0] = "name";
                ruleInputsValues[0] = STRING.valueOf(name);

                Long typeId = param.getTypeRef().getId();
                ruleInputsAttributes[1] = "typeId";
                // The Long type id is narrowed with intValue, so an id above Integer.MAX_VALUE
                // would not keep its value.
                ruleInputsValues[1] = INTEGER.valueOf(typeId.intValue());
                
                Dictionary ruleInput = DICTIONARY.valueOf(new Dictionary(ruleInputsAttributes, ruleInputsValues)).getValue();
                ruleInputsData.add(ruleInput);
            }
        }
        return ruleInputsData.toArray(new Dictionary[0]);
    }

}
