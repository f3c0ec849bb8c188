/*
 * Wraps another ResourcePatternResolver and sorts the resources it finds for a pattern with a
 * comparator, which defaults to ResourceNameComparator. Single-resource lookups and the class
 * loader go straight to the delegate.
 */
package com.torneno.common.spring;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

public class OrderedResourcePatternResolver implements ResourcePatternResolver {
  
  private static final Logger LOG = Logger.getLogger(OrderedResourcePatternResolver.class);
  
  private final ResourcePatternResolver delegate;
  
  private Comparator<Resource> comparator;
  
  public OrderedResourcePatternResolver(ResourcePatternResolver delegate) {
    this(delegate, new ResourceNameComparator());
  }
  
  public OrderedResourcePatternResolver(ResourcePatternResolver delegate, Comparator<Resource> comparator) {
    // Both checks run at construction, so getResources never needs to guard against a null
    // delegate or comparator.
    if (delegate == null) {
      throw new NullPointerException("The delegate " + ResourcePatternResolver.class.getSimpleName() + " must not be null.");
    }
    if (comparator == null) {
      throw new NullPointerException("The comparator must not be null.");
    }
    this.delegate = delegate;
    this.comparator = comparator;
  }
  
  /**
   * Returns the delegate's resources sorted in place with the comparator.
   */
  @Override
  public Resource[] getResources(String locationPattern) throws IOException {
    Resource[] resources = this.delegate.getResources(locationPattern);
    // A null array from the delegate is passed back as is, because Arrays.sort would throw on it.
    if (resources == null) {
      return null;
    }
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("Using comparator: " + comparator.getClass().getName());
      LOG.debug("Original resources: " + Arrays.toString(resources));
    }
    
    // Sorts the delegate's array in place. For example, b.xml and a.xml come back as a.xml, b.xml
    // under the default comparator.
    Arrays.sort(resources, comparator);
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("Ordered resources: " + Arrays.toString(resources));
    }
    
    return resources;
  }
  
  @Override
  public Resource getResource(String location) {
    return this.delegate.getResource(location);
  }

  @Override
  public ClassLoader getClassLoader() {
    return this.delegate.getClassLoader();
  }

}
