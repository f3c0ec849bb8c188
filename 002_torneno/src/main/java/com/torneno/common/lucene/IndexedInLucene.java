package com.torneno.common.lucene;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation placed on a class to indicate that it can be persisted to Lucene.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexedInLucene {
  /**
   * The class that translates instances of the annotated type into Lucene documents.
   */
  Class<? extends LuceneBridge> bridge();
}
