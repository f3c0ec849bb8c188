/*
 * Parses XML of bundles/bundle-mapping elements into BundleMapping objects, each pairing a package
 * regular expression with a bundle name, and answers which bundle a class belongs to. parse builds
 * a Digester rooted at this object, so each parsed mapping comes back through addBundleMapping
 * into a sorted set. getBundle walks that set in order and returns the bundle of the first mapping
 * whose pattern matches the class's package, or logs a warning and returns null.
 */
package com.torneno.common.struts;

import com.torneno.common.config.ConfigObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;

public class BundleConfig extends ConfigObject {

  private static Logger LOG = Logger.getLogger(BundleConfig.class);

  private Digester _digester = null;
  /**
   * Ordered by BundleMapping.compareTo; since it never returns 0 between two mappings, mappings
   * with equal patterns are all kept rather than merged.
   */
  private SortedSet _bundles = new TreeSet();

  private void initDigester() {
    try {
      _digester = new Digester();
      _digester.setClassLoader(getClass().getClassLoader());
      _digester.setValidating(false);

      // Pushing this config makes it the parent object, so the addSetNext rule calls
      // addBundleMapping on it.
      _digester.push(this);
      _digester.addObjectCreate("bundles/bundle-mapping", BundleMapping.class);
      _digester.addSetProperties("bundles/bundle-mapping", "package", "package");
      _digester.addSetProperties("bundles/bundle-mapping", "bundle", "bundle");
      _digester.addSetNext("bundles/bundle-mapping", "addBundleMapping");

    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  @Override
  public void parse(InputStream inputStream, String path) {
    try {
      // A new Digester is built on each call, but the set is kept, so mappings from several parsed
      // streams add up.
      initDigester();
      _digester.parse(inputStream);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void addBundleMapping(BundleMapping bundleMapping) {
    _bundles.add(bundleMapping);
  }

  public String getBundle(Class actionClass) {
    Iterator i = _bundles.iterator();
    while (i.hasNext()) {
      BundleMapping bundleMapping = (BundleMapping) i.next();
      if (bundleMapping.match(actionClass))
        return bundleMapping.getBundle();
    }

    LOG.warn("The class " + actionClass.getName() + " does not map to any valid bundle.");
    return null;
  }

  public static class BundleMapping
                       implements Comparable {

    private String _bundle;
    private String _package;
    private Pattern _packagePattern;

    /**
     * Longer package patterns sort first so the most specific mapping is matched first.
     */
    @Override
    public int compareTo(Object other) {
      if (other instanceof BundleMapping) {
        BundleMapping bm = (BundleMapping) other;
        if (_package.length() > bm._package.length()) {
          return -1;
        } else {
          return 1;
        }
      } else {
        return 0;
      }
    }

    public String getPackage() {
      return _package;
    }

    public String getBundle() {
      return _bundle;
    }

    public void setBundle(String bundle) {
      _bundle = bundle;
    }

    public void setPackage(String packageName) {
      try {
        _package = packageName;
        // If the expression fails to compile, the pattern stays null, and match then logs the
        // resulting error and returns false.
        _packagePattern = Pattern.compile(packageName);
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
      }
    }

    public boolean match(Class actionClass) {
      try {
        String className = actionClass.getName();
        // For com.a.b.Foo this yields com.a.b; a class with no package throws here and is reported
        // as no match.
        String packageName = className.substring(0, className.lastIndexOf("."));

        Matcher matcher = _packagePattern.matcher(packageName);
        // matches requires the whole package to match, so a pattern com\.a matches com.a but not
        // com.a.b.
        if (!matcher.matches())
          return false;

        return true;
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        return false;
      }
    }
  }

}
