package com.torneno.core.expr;

/**
 * An annotation list with a name, used as the list of annotations valid in some place; the name
 * identifies the list in validation errors.
 */
public class AnnotationListNamed extends AnnotationList {

  private static final long serialVersionUID = 1L;

  private static final AnnotationListNamed EMPTY_ANNOTATION_LIST_NAMED =
      new AnnotationListNamed("NO_ANNOTATIONS", AnnotationList.valueOf());

  private final String name;

  AnnotationListNamed(String name, AnnotationList annotationList) {
    super(annotationList);
    this.name = name;
  }

  /**
   * The named empty list: no annotation is valid against it.
   */
  public static AnnotationListNamed valueOf() {
    return EMPTY_ANNOTATION_LIST_NAMED;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name + super.toString();
  }
}
