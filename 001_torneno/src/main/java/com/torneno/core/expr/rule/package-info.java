/**
 * Sets the Objective-C name prefix used when this package is translated.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.expr.rule;

import com.google.j2objc.annotations.ObjectiveCName;
