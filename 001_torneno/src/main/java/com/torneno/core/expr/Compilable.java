package com.torneno.core.expr;

/**
 * <p> Definition of a component capable of compiling an Appian 'Save-in' script
 * into a Parse.
 */
public interface Compilable
{
    /**
     * Compile the {@code saveInScript} argument into a Parse instance.
     * 
     * @param saveInScript Appian 'Save-in' script
     * 
     * @return Parse instance
     */
    Parse compile( String saveInScript );

    /**
     * Compile the {@code expr} argument into a Parse instance.
     *
     * @param expr Appian expression
     *
     * @return Parse instance
     */
    Parse compile( Expression expr );
}
