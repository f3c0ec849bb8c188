package com.torneno.security.user.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes sure the current user has a row in the primary data source before the user's data is
 * written there.
 */
public class EnsureCurrentUserIsInPrimaryDataSourceAspect {
  /**
   * Marks the methods that write the current user's data to the primary data source.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserInPrimaryDataSource {
  }
}
