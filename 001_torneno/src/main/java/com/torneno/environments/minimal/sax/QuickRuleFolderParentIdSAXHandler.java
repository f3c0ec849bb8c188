/*
 * Captures the text of the first parentUuid element in a SAX stream and keeps it. Once that value
 * is set, every later start and end tag is ignored, so the value cannot be overwritten. Callers
 * read the result through getParentUuid after parsing, and get null if no parentUuid element was
 * seen.
 */
package com.torneno.environments.minimal.sax;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class QuickRuleFolderParentIdSAXHandler extends DefaultHandler {

    private static final String PARENT_UUID = "parentUuid";

    /**
     * Set to a new buffer only at a parentUuid start tag, so characters() drops text found
     * anywhere else; any end tag resets it to null.
     */
    private StringBuilder accumulator = null;
    /**
     * Null until the first parentUuid end tag; an empty element gives an empty string, which still
     * marks parsing as done.
     */
    private String parentUuid;

    public String getParentUuid() {
        return parentUuid;
    }

    @Override
    public void startElement(String uri, String localName, 
        String qName, Attributes attributes) {
        if (isDone()) {
            return;
        }
        if (PARENT_UUID.equals(qName)) {
            accumulator = new StringBuilder();
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        if (accumulator != null) {
            accumulator.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (isDone()) {
            return;
        }
        if (PARENT_UUID.equals(qName)) {
            parentUuid = accumulator.toString();
        }
        accumulator = null;
    }

    private boolean isDone() {
        return parentUuid != null;
    }

}
