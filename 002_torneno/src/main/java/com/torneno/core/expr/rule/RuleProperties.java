/*
 * Holds a rule's name, original name, system and lambda flags and RuleType, and derives its Domain
 * and Id from them. buildFromMap builds one from a list of key/value pairs. getId pairs getDomain
 * with getOriginalName, so any change to the flags, type or names also changes the Id.
 */
package com.torneno.core.expr.rule;

import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.kougar.mapper.ConversionMap;

import java.util.List;

public class RuleProperties extends DefaultEvaluable {

    private static final String LAMBDA_KEY = "lambda";
    private static final String SYSTEM_KEY = "system";
    private static final String INTERNAL_TYPE_KEY = "internalType";
    private static final String ORIGINAL_NAME_KEY = "originalName";
    private static final String NAME_KEY = "name";

    private final String originalName;
    private final boolean isSystem;
    private final boolean isLambda;
    private final RuleType type;

    public RuleProperties(String name, String originalName, boolean isSystem, boolean isLambda, RuleType type) {
        super(name);
        this.originalName = originalName;
        this.isSystem = isSystem;
        this.isLambda = isLambda;
        this.type = type;
    }

    @Override
    public String getOriginalName() {
        // Falls back to the name passed to the superclass constructor when no original name was
        // given.
        return (originalName != null) ? originalName : name;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public boolean isLambda() {
        return isLambda;
    }

    public RuleType getType() {
        return type;
    }

    @Override
    public Id getId() {
        return new Id(getDomain(), getOriginalName());
    }

    @Override
    public Domain getDomain() {
        // The checks run in priority order: the system flag beats a CONSTANT type, which beats the
        // lambda flag. For example, a system rule whose type is CONSTANT gets SYS, and a
        // non-system lambda of type CONSTANT gets CONS.
        if (isSystem()) {
            return Domain.SYS;
        } else if (getType() == RuleType.CONSTANT) {
            return Domain.CONS;
        } else if (isLambda) {
            return Domain.LAMBDA;
        } else {
            return Domain.RULE;
        }
    }

    /**
     * Lambda and System flags default to false if not provided.
     */
    public static RuleProperties buildFromMap(List fields, ConversionMap map) {
        String name = null;
        String originalName = null;
        RuleType type = null;
        boolean isSystem = false;
        boolean isLambda = false;

        for (Object field : fields) {
            // Each field is read as an array whose element 0 is the key and element 1 is the
            // value. The key is matched by its toString form.
            if (!(field instanceof Object[])) {
                throw new IllegalArgumentException("Each field must be Object[]; found " +
                        field.getClass().getCanonicalName() + " instead.");
            }

            Object key = ((Object[]) field)[0];
            Object value = ((Object[]) field)[1];

            // Unknown keys are skipped. If a key appears more than once, the last value wins
            // because each case overwrites the local.
            switch (key.toString()) {
                case NAME_KEY:
                    name = map.convert(String.class, value);
                    break;
                case ORIGINAL_NAME_KEY:
                    originalName = map.convert(String.class, value);
                    break;
                case SYSTEM_KEY:
                    isSystem = map.convert(Boolean.class, value);
                    break;
                case LAMBDA_KEY:
                    isLambda = map.convert(Boolean.class, value);
                    break;
                case INTERNAL_TYPE_KEY:
                    // The internal type arrives as an integer code that RuleType.getRuleType maps
                    // to a RuleType.
                    type = RuleType.getRuleType(map.convert(Integer.class, value));
                    break;
                default:
                    break;
            }
        }
        // The name and type stay null if their keys never appeared.
        return new RuleProperties(name, originalName, isSystem, isLambda, type);
    }
}
