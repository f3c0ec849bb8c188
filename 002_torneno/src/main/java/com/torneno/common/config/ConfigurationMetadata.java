/*
 * Collects config-object definitions from every parse call into one list keyed by name. Each
 * element is validated and converted, then either appended or swapped in place of an earlier
 * definition with the same name. Parsing several files this way merges them: later files win by
 * name, while the order stays that of first appearance.
 */
package com.torneno.common.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The config object that reads config files into {@link ConfigurationDefinition}s, in file order.
 * A config file looks like:
 *
 * <pre>
 * &lt;config-objects&gt;
 *   &lt;config-object name="timer" type="com.torneno.common.initialize.InitializeTimer" lazy="false" depends=""&gt;
 *     &lt;resource&gt;/WEB-INF/conf/some-file.xml&lt;/resource&gt;
 *     &lt;pattern&gt;/WEB-INF/conf/**&#47;*.xml&lt;/pattern&gt;
 *     &lt;exclude&gt;/WEB-INF/conf/skip.xml&lt;/exclude&gt;
 *   &lt;/config-object&gt;
 * &lt;/config-objects&gt;
 * </pre>
 *
 * A name is required and unique; a later definition with the same name replaces the earlier one.
 */
public class ConfigurationMetadata extends ConfigObject {
  private final List<ConfigurationDefinition> metadatas = new ArrayList<>();

  public ConfigurationMetadata() {
  }

  public List<ConfigurationDefinition> getMetadatas() {
    // This is a read-only view, so it also shows definitions added by later parses.
    return Collections.unmodifiableList(metadatas);
  }

  @Override
  public void parse(InputStream resource) throws Exception {
    Node document = parseResourceAsNode(resource);
    // Matches config-object elements at any depth, in document order. An invalid element throws
    // and leaves the earlier elements of the same file already added.
    NodeList definitions = ((org.w3c.dom.Document) document).getElementsByTagName("config-object");
    for (int i = 0; i < definitions.getLength(); i++) {
      add(toDefinition((Element) definitions.item(i)));
    }
  }

  /**
   * Does a linear scan by name. With [a, b] stored, a new a gives [new a, b], and a keeps its
   * position.
   */
  private void add(ConfigurationDefinition definition) {
    for (int i = 0; i < metadatas.size(); i++) {
      if (metadatas.get(i).getName().equals(definition.getName())) {
        metadatas.set(i, definition);
        return;
      }
    }
    metadatas.add(definition);
  }

  @SuppressWarnings("unchecked")
  private static ConfigurationDefinition toDefinition(Element element) throws ClassNotFoundException {
    String name = StringUtils.trimToNull(element.getAttribute("name"));
    if (name == null) {
      throw new IllegalArgumentException("A config-object needs a name");
    }
    ConfigurationDefinition definition = new ConfigurationDefinition();
    definition.setName(name);
    // A missing type attribute reads as an empty string, which Class.forName rejects with
    // ClassNotFoundException.
    Class<?> type = Class.forName(element.getAttribute("type").trim());
    if (!ConfigObject.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("The config-object " + name + " has the type " + type.getName() + ", which is no " +
          ConfigObject.class.getName());
    }
    definition.setType((Class<? extends ConfigObject>) type);
    // Only "true", in any letter case, gives true; a missing or any other value gives false.
    definition.setLazy(Boolean.parseBoolean(element.getAttribute("lazy").trim()));
    definition.setDepends(StringUtils.trimToNull(element.getAttribute("depends")));
    addTexts(element, "resource", definition.getResources());
    addTexts(element, "pattern", definition.getPatterns());
    addTexts(element, "exclude", definition.getExcludes());
    return definition;
  }

  private static void addTexts(Element element, String tagName, Set<String> to) {
    // Searches all descendants, not just direct children. Blank texts are skipped, and the target
    // set drops repeated values.
    NodeList children = element.getElementsByTagName(tagName);
    for (int i = 0; i < children.getLength(); i++) {
      String text = StringUtils.trimToNull(children.item(i).getTextContent());
      if (text != null) {
        to.add(text);
      }
    }
  }
}
