package com.torneno.common.spring;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Resource loader that allows you to optionally override other resources by providing
 * an "override" resource that has an "-override" suffix. This should really only be used
 * if you have lists of resources that you want to iterate over.
 * Note, this will cause the resources that are overridden to be ignored.
 * <p>
 * For example:
 *   file1.properties
 *   file1-override.properties
 * will cause "file1-override.properties" to be loaded in place of "file1.properties".
 */
public class SelectiveResourcePatternResolver implements ResourcePatternResolver {
  
  private static final Logger LOG = Logger.getLogger(SelectiveResourcePatternResolver.class);
  
  private final ResourcePatternResolver delegate;
  
  private String overrideResourceFilenameSuffix = "-override";
  
  public SelectiveResourcePatternResolver(ResourcePatternResolver delegate) {
    if (delegate == null) {
      throw new NullPointerException("The delegate " + ResourcePatternResolver.class.getSimpleName() + " must not be null.");
    }
    this.delegate = delegate;
  }
  
  public String getOverrideResourceFilenameSuffix() {
    return overrideResourceFilenameSuffix;
  }

  public void setOverrideResourceFilenameSuffix(String overrideResourceFilenameSuffix) {
    this.overrideResourceFilenameSuffix = overrideResourceFilenameSuffix;
  }

  /**
   * Returns the delegate's resources without those overridden by an "-override" resource.
   */
  @Override
  public Resource[] getResources(String locationPattern) throws IOException {
    Resource[] resources = this.delegate.getResources(locationPattern);
    if (resources == null) {
      return null;
    }
    
    // Maps the filename being overridden to the override resource that replaces it.
    Map<String, Resource> overriddenResources = new HashMap<String, Resource>();
    
    // Get the set of all override resources (and what they are overriding)
    for (Resource resource : resources) {
      String filename = getResourceFilename(resource);
  
      // The base name drops both the directory and the extension: "conf/file1-override.properties"
      // gives "file1-override".
      String filenameWithoutExtension = FilenameUtils.getBaseName(filename);
      if (filenameWithoutExtension.endsWith(overrideResourceFilenameSuffix)) {
        // Remove the override suffix from the non-extension part of the filename and reconstitute the overridden filename
        String extension = FilenameUtils.getExtension(filename);
        // Example with the default suffix: "file1-override" (14 chars) minus "-override" (9)
        // leaves idx 5. That gives "file1" + "." + "properties" = "file1.properties".
        int idx = filenameWithoutExtension.length() - overrideResourceFilenameSuffix.length();
        String overriddenResourceFilename = filenameWithoutExtension.substring(0, idx) + "." + extension;
        // If two overrides target the same filename, the later one in delegate order is kept. This
        // only changes which resource the log message names.
        overriddenResources.put(overriddenResourceFilename, resource);
      }
    }
    
    // Return if there are no "-override" resources
    if (overriddenResources.isEmpty()) {
      // With no overrides, the delegate's array is returned as is.
      return resources;
    }
    
    List<Resource> filteredResources = new ArrayList<Resource>();
    for (Resource resource : resources) {
      String filename = getResourceFilename(resource);
      // Only add those that aren't overridden
      if (!overriddenResources.containsKey(filename)) {
        filteredResources.add(resource);
      }
      else if (LOG.isInfoEnabled()) {
        LOG.info("Resource " + resource.getDescription() + " will not be loaded because it's overridden by " + overriddenResources.get(filename).getDescription());
      }
    }
    return filteredResources.toArray(new Resource[filteredResources.size()]);
  }
  
  protected String getResourceFilename(Resource resource) {
    try {
      String name = resource.getFilename();
      return name == null ? resource.getDescription() : name;
    } catch (IllegalStateException e) {
      // In the event the filename cannot be determined
      return resource.getDescription();
    }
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
