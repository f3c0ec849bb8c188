/**
 * Gives the datetime function package the Objective-C name prefix SAIL for j2objc translation.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.expr.fn.datetime;

import com.google.j2objc.annotations.ObjectiveCName;
