/*
 * Turns a named client rule file into a Rule. The file provider opens the file, a SAX parser made
 * from a factory shared by this instance feeds it to a fresh ClientRuleSAXHandler, and that
 * handler builds the result. Each parse gets its own handler and a new expression environment from
 * the supplier. Any failure is logged with the uuid and returned as null instead of thrown.
 */
package com.torneno.environments.client;

import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.environments.core.ConfigurableSystemRuleProvider;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.InputStream;
import java.util.function.Supplier;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses client rules xml
 */
public class ClientRuleParser implements ConfigurableSystemRuleProvider.RuleParser {
  private final static Logger LOG = LoggerFactory.getLogger(ClientRuleParser.class);
  private final RuleFileProvider ruleFileProvider;
  private final Supplier<ExpressionEnvironment> expressionEnvironmentSupplier;
  /**
   * Configured once per instance; every parse creates its own SAXParser from it.
   */
  private final SAXParserFactory saxParserFactory = newSaxParserFactory();

  @ObjectiveCName("initWithRuleFileProvider:")
  public ClientRuleParser(RuleFileProvider ruleFileProvider) {
    // Defaults to a new DefaultExpressionEnvironment for each parse.
    this(ruleFileProvider, DefaultExpressionEnvironment::new);
  }

  public ClientRuleParser(RuleFileProvider ruleFileProvider, Supplier<ExpressionEnvironment> expressionEnvironment) {
    this.ruleFileProvider = ruleFileProvider;
    this.expressionEnvironmentSupplier = expressionEnvironment;
  }

  // Disables external entities and DTDs where the parser supports it
  private static SAXParserFactory newSaxParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {
      // the parser doesn't support these features; keep its defaults
    }
    return factory;
  }

  @Override
  public Rule parse(String uuid, String fileName) {
    ClientRuleSAXHandler saxHandler = new ClientRuleSAXHandler(uuid, expressionEnvironmentSupplier.get());
    // The stream is closed by try-with-resources whether parsing succeeds or fails.
    try (InputStream ruleStream = ruleFileProvider.getInputStream(fileName)) {
      SAXParser saxParser = saxParserFactory.newSAXParser();
      saxParser.parse(ruleStream, saxHandler);
      // The result is read only after parse returns, once the handler has seen the whole document.
      return saxHandler.getResult();
    } catch (RuntimeException e) {
      LOG.error("Could not parse rule uuid={}", uuid, e);
      return null;
    } catch (Exception e) {
      LOG.error("Could not parse rule uuid={}", uuid, e);
      return null;
    }
  }

  @Override
  public String[] getAvailableFiles() {
    // Delegates to the file provider; these names are what parse expects as fileName.
    return ruleFileProvider.getAvailableFiles();
  }
}
