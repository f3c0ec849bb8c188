package com.torneno.suiteapi.content;

/**
 * Who holds which role on a content object, read from one object and given to another as a whole.
 */
public class ContentRoleMap {
}
