/*
 * Pulls the text of the first name element out of a SAX parse. A buffer is opened on that start
 * tag, filled by characters and stored at the end tag. After that, isDone makes every later event
 * a no-op, so getName returns the first match, or null if none was seen.
 */
package com.torneno.environments.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class QuickRuleNameSAXHandler extends DefaultHandler {
    private static final String NAME = "name";
    private StringBuilder accumulator = null;
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (isDone()) {
            return;
        }
        // Matching uses the qualified name exactly, so a prefixed tag such as "ns:name" does not
        // match.
        if (NAME.equals(qName)) {
            accumulator = new StringBuilder();
        }
    }//end startElement

    @Override
    public void characters(char ch[], int start, int length) {
        if (accumulator != null) {
            accumulator.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (isDone()) {
            return;
        }
        if (NAME.equals(qName)) {
            // An empty element stores "" and still ends the search.
            name = accumulator.toString();
        }
        accumulator = null;
    }//end endElement

    private boolean isDone() {
        return name != null;
    }
}
