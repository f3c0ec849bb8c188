package com.torneno.core.expr.tree;

import com.torneno.core.expr.AnnotationList;

/**
 * Something that carries the annotations written on it in the expression.
 */
public interface AnnotationProvider {

  AnnotationList getAnnotations();
}
