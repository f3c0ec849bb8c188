/*
 * Pulls the text of the first parentUuid element out of a SAX parse. startElement opens a buffer
 * on that tag, characters appends to it while it is open, and endElement stores the text. Once a
 * value is stored, later elements are ignored, so the first match wins; getParentUuid stays null
 * if no match occurs.
 */
package com.torneno.environments.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class QuickRuleFolderParentIdSAXHandler extends DefaultHandler {
    private static final String PARENT_UUID = "parentUuid";
    private StringBuilder accumulator = null;
    private String parentUuid;

    public String getParentUuid() {
        return parentUuid;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (isDone()) {
            return;
        }
        if (PARENT_UUID.equals(qName)) {
            accumulator = new StringBuilder();
        }
    }//end startElement

    @Override
    public void characters(char ch[], int start, int length) {
        if (accumulator != null) {
            // The parser may deliver an element's text in several chunks, so each chunk is
            // appended.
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
    }//end endElement

    private boolean isDone() {
        return parentUuid != null;
    }
}//end class QuickRuleFolderParentIdSAXHandler
