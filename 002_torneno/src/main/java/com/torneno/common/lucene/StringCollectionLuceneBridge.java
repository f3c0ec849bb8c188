/*
 * Adds a string collection to a Lucene document as one multi-valued field, dropping null elements
 * first and passing the string _null_ and the store and index settings to a shared helper.
 */
package com.torneno.common.lucene;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class StringCollectionLuceneBridge {
  public void set(String name, Collection<String> values, Document document, Field.Store storeStrategy,
                  Field.Index analyzed) {
    // Null values are filtered out before the multi-valued field is added
    values = Collections2.filter(values, Predicates.notNull());
    Documents.addMultiValuedField(document, name, values, "_null_", storeStrategy, analyzed);
  }
}
