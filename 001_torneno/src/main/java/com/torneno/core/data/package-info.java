/**
 * Sets the j2objc Objective-C name used for this package's translated classes.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.data;

import com.google.j2objc.annotations.ObjectiveCName;
