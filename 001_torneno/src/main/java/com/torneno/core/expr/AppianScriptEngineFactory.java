package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineFactory;

/**
 * A ScriptEngineManager matches the names, extensions and MIME types listed here when looking up
 * an engine.
 */
public class AppianScriptEngineFactory implements ScriptEngineFactory {

    /**
     * These literals must match the javax.script ScriptEngine key constants so that getParameter
     * answers standard lookups.
     */
    private static final String ENGINE = "javax.script.engine";
    private static final String ENGINE_VERSION = "javax.script.engine_version";
    private static final String LANGUAGE = "javax.script.language";
    private static final String LANGUAGE_VERSION = "javax.script.language_version";

    /**
     * STATELESS is one of the values the javax.script specification defines for the THREADING key.
     */
    private static final String THREADING = "THREADING";

    private static final String ENGINE_NAME_TEXT = "AppianScript";
    private static final String ENGINE_VERSION_TEXT = "6.5";
    private static final String LANGUAGE_NAME_TEXT = "AppianScript";
    private static final String LANGUAGE_VERSION_TEXT = "6.5";
    private static final String THREADING_TEXT = "STATELESS";

    /**
     * These lists are mutable and returned directly to every caller. A change made through any
     * getter alters them for all factory instances.
     */
    private static final List<String> EXTENSIONS = new ArrayList<String>();
    private static final List<String> MIME = new ArrayList<String>();
    private static final List<String> NAMES = new ArrayList<String>();
    private static final Map<String, Object> PARAMETERS = new HashMap<String, Object>();

    static {
        EXTENSIONS.add(".appianscript");

        MIME.add("application/appianscript");

        // Lookup by name compares whole strings and is case-sensitive, so each accepted spelling
        // is listed separately.
        NAMES.add("appian");
        NAMES.add("Appian");
        NAMES.add("appianscript");
        NAMES.add(LANGUAGE_NAME_TEXT);

        PARAMETERS.put(ENGINE, ENGINE_NAME_TEXT);
        PARAMETERS.put(ENGINE_VERSION, ENGINE_VERSION_TEXT);
        PARAMETERS.put(LANGUAGE, LANGUAGE_NAME_TEXT);
        PARAMETERS.put(LANGUAGE_VERSION, LANGUAGE_VERSION_TEXT);
        PARAMETERS.put(THREADING, THREADING_TEXT);
    }

    /**
     * Returns the full name of the <code>ScriptEngine</code>.
     *
     * @return The name of the implementing engine. The name can be used in
     * error messages or in a list of available engines.
     */
    @Override
    public String getEngineName() {
        return ENGINE_NAME_TEXT;
    }

    /**
     * Returns the version of the <code>ScriptEngine</code>.
     *
     * @return The <code>ScriptEngine</code> implementation version.
     */
    @Override
    public String getEngineVersion() {
        return ENGINE_VERSION_TEXT;
    }

    /**
     * Returns the list of filename extensions which generally identify
     * scripts written in the language supported by this <code>ScriptEngine</code>.
     * The list is used in the <code>ScriptEngineManager</code> to implement
     * its <code>getEngineByExtension</code> method.
     *
     * @return The list of <i>extensions</i>. Note that the same constant is
     * returned by multiple calls to this method.
     */
    @Override
    public List<String> getExtensions() {
        return EXTENSIONS;
    }

    /**
     * Returns the name of the supported language.
     *
     * @return name of supported language.
     */
    @Override
    public String getLanguageName() {
        return LANGUAGE_NAME_TEXT;
    }

    /**
     * Returns the version of the supported language.
     *
     * @return version of supported language.
     */
    @Override
    public String getLanguageVersion() {
        return LANGUAGE_VERSION_TEXT;
    }

    /**
     * Returns an appropriate String which can be used to invoke a
     * method of a scripting object as a procedure with given name
     * and arguments in the implemented scripting language.
     *
     * @param obj the name of the object, in case of building a string
     *            invoking on a specific object, or <code>null</code> if the syntax
     *            for a function call is desired.
     * @param m   name of the procedure.
     * @param args names of the arguments to the procedure.
     * @return The String used to invoke the method.
     * @throws IllegalArgumentException if <code>obj</code> is non-null.
     */
    @Override
    public String getMethodCallSyntax(String obj, String m, String... args) {
        // Only the plain call form is supported. For example, ("f", "a", "b") gives "f(a, b)" and
        // null args give "f()". Passing a non-null obj throws.
        if (obj == null) {
            final StringBuilder sb = new StringBuilder();
            sb.append(m);
            sb.append('(');

            if (args != null) {
                final int lc = args.length;
                for (int i=0; i<lc; ++i) {
                    if (i != 0) {
                        sb.append(", ");
                    }

                    sb.append(args[i]);
                }
            }
            sb.append(')');

            return sb.toString();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the list of mimetypes associated with this language.
     *
     * @return The list of mimetypes. The same list is
     * reused by several invocations of this method.
     */
    @Override
    public List<String> getMimeTypes() {
        return MIME;
    }

    /**
     * Returns the list of short names associated with this language.
     *
     * @return The list of short names.  This list is reused by returning
     * it from multiple invocations of this method and must not be
     * altered.
     */
    @Override
    public List<String> getNames() {
        return NAMES;
    }

    /**
     * Returns an appropriate string to use the display action with
     * the given string as argument.
     *
     * @param toDisplay the String to be displayed.
     * @return the display action.
     */
    @Override
    public String getOutputStatement(String toDisplay) {
        // Wraps the text in double quotes and doubles any embedded quote, so He said "hi" becomes
        // "He said ""hi""". Null input gives two quote characters. No other character is escaped.
        final StringBuilder sb = new StringBuilder();

        sb.append('"');

        if (toDisplay != null) {
            final int c = toDisplay.length();
            for (int i=0; i<c; ++i) {
                char ch = toDisplay.charAt(i);

                if (ch == '"') {
                    sb.append("\"\"");
                } else {
                    sb.append(ch);
                }
            }
        }
        sb.append('"');

        return sb.toString();
    }

    /**
     * Returns the value of an attribute whose name is defined in
     * <code>ScriptEngine</code> or implementation specific.
     * Returns <code>null</code> if this parameter is not defined.
     *
     * @param key The name of the parameter
     */
    @Override
    public Object getParameter(String key) {
        // Unknown keys yield null.
        return PARAMETERS.get(key);
    }

    /**
     * @param statements an array of statements
     * @throws IllegalArgumentException if <code>statements.length > 1</code>.
     */
    @Override
    public String getProgram(String... statements) {
        // A null array returns null. An empty array fails with ArrayIndexOutOfBoundsException, and
        // more than one statement throws. A single statement is returned unchanged.
        if (statements == null) {
            return null;
        }

        if (statements.length > 1) {
            throw new IllegalArgumentException();
        }

        return statements[0];
    }

    /**
     * Returns a new instance of the engine associated with this engine factory.
     *
     * @return A new <code>ScriptEngine</code> instance.
     */
    @Override
    public AppianScriptEngine getScriptEngine() {
        // Each call creates a separate engine bound to this factory.
        return new AppianScriptEngine(this);
    }
}
