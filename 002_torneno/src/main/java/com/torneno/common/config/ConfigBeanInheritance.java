/*
 * Base class for named config beans that inherit settings from parents listed by name.
 * resolveInheritance looks each parent up in a shared name-to-bean map and resolves that parent's
 * own ancestry first. It then hands the parent to the subclass's populateFromParent, so chains of
 * any depth are merged starting from the root.
 */
package com.torneno.common.config;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Common functions to handle inheritance of config beans. Enables several
 * nested levels of inheritance.
 */
public abstract class ConfigBeanInheritance {
  
  private static final String LOG_NAME = ConfigBeanInheritance.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  
  private boolean _inheritanceProcessed;
  private String _name;
  private String[] _extends;

  public void resolveInheritance(Map allItems_) throws Exception {    
    if (getExtends() != null && getExtends().length > 0 && !getInheritanceProcessed()) {
      // parents are processed in reverse order of declaration
      for(int i=getExtends().length-1; i>=0; i--) {
        ConfigBeanInheritance parent = (ConfigBeanInheritance) allItems_.get(getExtends()[i]);
        if (parent == null) {
          LOG.error("Cannot find parent for " + getName() + " of name " + getExtends()[i]);
        }
        else {
          parent.resolveInheritance(allItems_);
          populateFromParent(parent);
        }
      }
    }
    
    // The flag is set after the loop, even when there were no parents or a parent could not be
    // found. A later call therefore skips the merge and never retries a lookup that failed.
    setInheritanceProcessed(true);
  }

  public abstract void populateFromParent(ConfigBeanInheritance parent);
  
  // Accessors
  public String[] getExtends() {
    return _extends;
  }

  public void setExtends(String[] extends_) {
    _extends = extends_;
  }

  public boolean getInheritanceProcessed() {
    return _inheritanceProcessed;
  }

  public void setInheritanceProcessed(boolean inheritanceProcessed_) {
    _inheritanceProcessed = inheritanceProcessed_;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name_) {
    _name = name_;
  }

}
