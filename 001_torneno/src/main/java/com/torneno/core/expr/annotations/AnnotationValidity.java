/*
 * Holds fixed, named annotation lists, one for each kind of variable and two for actor definition
 * and invocation. Each list is built from literal strings, and every one of those strings is a key
 * in ActorAnnotation. Each name passed to named repeats its field's name, so a renamed field needs
 * the matching string changed too.
 */
package com.torneno.core.expr.annotations;

import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AnnotationListNamed;

public final class AnnotationValidity {
  /**
   * The constructor is private, so the class cannot be instantiated and serves only as a holder of
   * constants.
   */
  private AnnotationValidity() {
  }
  
  /**
   * This is the widest variable list, with seven entries. It is the only variable list that
   * includes declare, type, arv, saveInto, scope and logChanges.
   */
  public static final AnnotationListNamed PV_VARIABLE_ANNOTATIONS = AnnotationList.valueOf(
    Annotation.valueOf("declare"),
    Annotation.valueOf("logChanges"),
    Annotation.valueOf("type"),
    Annotation.valueOf("arv"),
    Annotation.valueOf("saveInto"),
    Annotation.valueOf("snapshot"),
    Annotation.valueOf("scope")
  ).named("PV_VARIABLE_ANNOTATIONS");

  /**
   * This list, like PP and TP below, holds only snapshot. Snapshot therefore appears in all four
   * variable lists.
   */
  public static final AnnotationListNamed AC_VARIABLE_ANNOTATIONS = AnnotationList.valueOf(
    Annotation.valueOf("snapshot")
  ).named("AC_VARIABLE_ANNOTATIONS");

  public static final AnnotationListNamed PP_VARIABLE_ANNOTATIONS = AnnotationList.valueOf(
    Annotation.valueOf("snapshot")
  ).named("PP_VARIABLE_ANNOTATIONS");

  public static final AnnotationListNamed TP_VARIABLE_ANNOTATIONS = AnnotationList.valueOf(
    Annotation.valueOf("snapshot")
  ).named("TP_VARIABLE_ANNOTATIONS");

  /**
   * The definition list has 35 entries, including targetCompletion and its Days and Lag variants.
   */
  public static final AnnotationListNamed ACTOR_DEFINITION_ANNOTATION_LIST = AnnotationList.valueOf(
    Annotation.valueOf("process"),
    Annotation.valueOf("creator"),
    Annotation.valueOf("designer"),
    Annotation.valueOf("owner"),
    Annotation.valueOf("export"),
    Annotation.valueOf("priority"),
    Annotation.valueOf("targetCompletion"),
    Annotation.valueOf("description"),
    Annotation.valueOf("version"),
    Annotation.valueOf("timezone"),
    Annotation.valueOf("cleanup"),
    Annotation.valueOf("label"),
    Annotation.valueOf("emailFolder"),
    Annotation.valueOf("eventReceiver"),
    Annotation.valueOf("public"),
    Annotation.valueOf("notificationSettings"),
    Annotation.valueOf("task"),
    Annotation.valueOf("start"),
    Annotation.valueOf("end"),
    Annotation.valueOf("terminate"),
    Annotation.valueOf("targetCompletionDays"),
    Annotation.valueOf("targetLagDays"),
    Annotation.valueOf("name"),
    Annotation.valueOf("friendlyName"),
    Annotation.valueOf("onComplete"),
    Annotation.valueOf("runAsDesigner"),
    Annotation.valueOf("conflictPiecemeal"),
    Annotation.valueOf("conflictWhole"),
    Annotation.valueOf("loopHead"),
    Annotation.valueOf("refreshDefaultValues"),
    Annotation.valueOf("allowsBack"),
    Annotation.valueOf("onCreate"),
    Annotation.valueOf("enableActorTimeout"),
    Annotation.valueOf("canvas"),
    Annotation.valueOf("recurring")
  ).named("ACTOR_DEFINITION_ANNOTATION_LIST");

  /**
   * Label is the only entry shared with the definition list. The other three entries appear only
   * here.
   */
  public static final AnnotationListNamed ACTOR_INVOCATION_ANNOTATION_LIST = AnnotationList.valueOf(
    Annotation.valueOf("chain"),
    Annotation.valueOf("label"),
    Annotation.valueOf("overrideAssignment"),
    Annotation.valueOf("timeout")
  ).named("ACTOR_INVOCATION_ANNOTATION_LIST");
}
