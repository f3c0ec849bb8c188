package com.torneno.suiteapi.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a public type whose form may still change.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Preview {
}
