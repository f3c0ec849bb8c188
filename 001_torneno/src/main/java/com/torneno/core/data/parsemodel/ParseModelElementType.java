/*
 * Lists element kinds with the lower-case names they are written under; toString returns that
 * name.
 */
package com.torneno.core.data.parsemodel;

public enum ParseModelElementType {

    RULE_INPUT("ruleinput"),
    LIST_ITEM("listitem"),
    DICTIONARY_ENTRY("dictionaryentry");

    private final String name;

    private ParseModelElementType(String name) {
        this.name = name;
    }

    /**
     * Matching ignores case, so "ListItem" finds LIST_ITEM; a null or unknown name throws
     * IllegalArgumentException.
     */
    public static ParseModelElementType fromName(String name) {
        ParseModelElementType[] elementTypes = values();

        for (ParseModelElementType elementType : elementTypes) {
            if (elementType.name.equalsIgnoreCase(name)) {
                return elementType;
            }
        }

        throw new IllegalArgumentException("Unable to find ParseModelElementType value matching " + name);
    }

    @Override
    public String toString() {
        return name;
    }

}
