/**
 * Gives this package the Objective-C name used by the J2ObjC translator.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.expr;

import com.google.j2objc.annotations.ObjectiveCName;
