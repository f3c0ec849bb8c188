/*
 * Pulls the text of the first uuid element out of a SAX parse. A start tag opens a buffer,
 * characters fills it and the matching end tag stores its text. Once uuid is set, further events
 * are ignored, so the first occurrence wins and getUuid returns null until then.
 */
package com.torneno.environments.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class QuickRuleUuidSAXHandler extends DefaultHandler {
    private static final String UUID = "uuid";
    private StringBuilder accumulator = null;
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (isDone()) {
            return;
        }
        if (UUID.equals(qName)) {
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
        if (UUID.equals(qName)) {
            uuid = accumulator.toString();
        }
        // Every end tag drops the buffer, so text outside a matching element is never collected.
        accumulator = null;
    }//end endElement

    private boolean isDone() {
        return uuid != null;
    }
}
