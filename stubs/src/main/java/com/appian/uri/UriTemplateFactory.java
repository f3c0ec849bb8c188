package com.appian.uri;

/**
 * Stands in for the maker's URI template library (com.appian.uri), which no registry serves:
 * parses URI templates.
 */
public interface UriTemplateFactory {

  UriTemplate build(String uriTemplate) throws UriParseException;
}
