/*
 * Builds a freeform Rule from SAX events for a rule XML document. The constructors seed a
 * RuleBuilder with the uuid, the system flag and an expression environment, and the parser then
 * drives startElement, characters and endElement. Each element's text is gathered in a fresh
 * accumulator and consumed when that element closes. The insideType and insideNamedTypeValue flags
 * decide whether a name element belongs to a parameter type, a parameter or the rule itself.
 * Parameter names and type ids are gathered in parallel lists and passed to the builder when the
 * rule or interface element closes, and all later events are ignored. getResult builds the rule
 * once parsing is over.
 */
package com.torneno.core.expr.portable.ruleprovider;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.TypeTransformation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.type.PortableDatatype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RuleSAXHandler extends DefaultHandler {

  private final static String UUID = "uuid";
  private final static String NAME = "name";
  private final static String NAMED_TYPED_VALUE = "namedTypedValue";
  private final static String TYPE = "type";
  private final static String DEFINITION = "definition";
  private final static String METADATA_EXPR = "metadataExpr";
  private final static String ASYNC_PLACEHOLDER_EXPR = "asyncPlaceholderExpr";
  private final static String RULE = "rule";
  private final static String INTERFACE = "interface";
  private final static String NAMESPACE = "namespace";
  private final static String PARENT_UUID = "parentUuid";
  private final static String FUNCTION_CATEGORY = "functionCategory";

  /**
   * Made by the overridable getRuleBuilder, which the constructor calls before any subclass fields
   * are initialised.
   */
  protected final Rule.RuleBuilder ruleBuilder;
  /**
   * Set when the rule or interface element closes; after that, start and end events return at
   * once, so trailing elements cannot change the rule.
   */
  private boolean done;
  private boolean insideType;
  private boolean insideNamedTypeValue;
  /**
   * Holds the text of the most recently opened element; a container's own text before its first
   * child is lost when the child starts, and text after any end tag is dropped because this is
   * null then.
   */
  private StringBuilder accumulator;

  private String parameterName;
  private String parameterTypeName;
  private String parameterTypeNamespace;
  /**
   * Parallel lists: entry i of each describes parameter i, so they are always appended together.
   */
  private final List<String> parameterNames = new ArrayList<>();
  private final List<Long> parameterTypeIds = new ArrayList<>();
  private final ExpressionEnvironment expressionEnvironment;

  public RuleSAXHandler(String fileName) {
    this(fileName, true);
  }

  public RuleSAXHandler(String fileName, ExpressionEnvironment expressionEnvironment) {
    this(fileName, true, expressionEnvironment);
  }

  public RuleSAXHandler(String fileName, boolean isSystem) {
    this(fileName, isSystem, null);
  }

  public RuleSAXHandler(String fileName, boolean isSystem, ExpressionEnvironment expressionEnvironment) {
    ruleBuilder = getRuleBuilder().setSystem(isSystem).setType(RuleType.FREEFORM);
    ruleBuilder.setUuid(fileName);
    // A null environment falls back to DefaultExpressionEnvironment, which serves both definition
    // transforms and lookups of type names that are not built in.
    this.expressionEnvironment = expressionEnvironment == null ? new DefaultExpressionEnvironment() : expressionEnvironment;
  }

  protected Rule.RuleBuilder getRuleBuilder() {
    return new Rule.RuleBuilder();
  }

  public Rule getResult() {
    return ruleBuilder.build();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (done) {
      return;
    }

    // Only these two elements open a context; name elements nested in them are told apart in
    // endElement by the flags.
    switch (qName) {
    case NAMED_TYPED_VALUE:
      insideNamedTypeValue = true;
      break;
    case TYPE:
      insideType = true;
      break;
    }
    accumulator = new StringBuilder();
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (accumulator != null) {
      accumulator.append(ch, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    String name;

    if (done) {
      return;
    }

    switch (qName) {
    case NAME:
      // The type context is checked first because a type's name sits inside a namedTypedValue; a
      // name outside both is the rule's own, e.g. "MyRule" is stored as name "myrule" with
      // original name "MyRule".
      if (insideType) {
        parameterTypeName = accumulator.toString();
      } else if (insideNamedTypeValue) {
        parameterName = accumulator.toString();
      } else {
        name = accumulator.toString();
        ruleBuilder.setName(name.toLowerCase());
        ruleBuilder.setOriginalName(name);
      }
      break;

    case DEFINITION:
      String ruleDefinition = accumulator.toString();
      ruleBuilder.setRuleExpression(transformExpression(ruleDefinition));
      break;

    case METADATA_EXPR:
      ruleBuilder.setMetadataExpr(Expression.fromStoredForm(accumulator.toString()));
      break;

    case ASYNC_PLACEHOLDER_EXPR:
      ruleBuilder.setAsyncPlaceholderExpr(Expression.fromStoredForm(accumulator.toString()));
      break;

    case RULE:
    case INTERFACE:
      // Checks the pairing before names are lower-cased, e.g. ["Amount"] becomes ["amount"], while
      // the original spelling and the type ids keep the same order.
      if (parameterNames.size() != parameterTypeIds.size()) {
        throw new IllegalStateException("The number of parameter names and types did not match.");
      }
      ruleBuilder.setParameterNames(parameterNames.stream().map(String::toLowerCase).toArray(String[]::new));
      ruleBuilder.setOriginalParameterNames(parameterNames.toArray(new String[0]));
      ruleBuilder.setParameterTypes(parameterTypeIds.toArray(new Long[0]));
      done = true;
      break;

    case NAMESPACE:
      parameterTypeNamespace = accumulator.toString();
      break;

    case NAMED_TYPED_VALUE:
      // Records a parameter when its element closes, pairing the last name seen with the type id
      // resolved from the last type name and namespace seen.
      parameterNames.add(parameterName);
      parameterTypeIds.add(getTypeId(parameterTypeName, parameterTypeNamespace));
      insideNamedTypeValue = false;
      break;

    case TYPE:
      insideType = false;
      break;

    case PARENT_UUID:
      ruleBuilder.setParentUuid(accumulator.toString());
      break;

    case FUNCTION_CATEGORY:
      ruleBuilder.setFunctionCategory(accumulator.toString());
      break;

    case UUID:
    default:
      break;
    }
    accumulator = null;
  }


  /**
   * Overridable; the default rewrites type ids in the stored definition into the current
   * type-namespace form through the environment's strict transformer, then parses the result.
   */
  protected Expression transformExpression(String ruleDefinition) {
    return Expression.fromStoredForm(expressionEnvironment.getStrictExpressionTransformer()
          .transformTypes(ruleDefinition, TypeTransformation.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT, null));
  }

  /**
   * Built-in type names resolved without the environment; both "int" and "integer" map to INTEGER,
   * and "dateTime" maps to TIMESTAMP.
   */
  private static Map<String,Long> defaultTypeId = new HashMap<>();
  static {
    defaultTypeId.put("boolean",   Type.BOOLEAN.getTypeId());
    defaultTypeId.put("date",      Type.DATE.getTypeId());
    defaultTypeId.put("dateTime",  Type.TIMESTAMP.getTypeId());
    defaultTypeId.put("double",    Type.DOUBLE.getTypeId());
    defaultTypeId.put("int",       Type.INTEGER.getTypeId());
    defaultTypeId.put("integer",   Type.INTEGER.getTypeId());
    defaultTypeId.put("string",    Type.STRING.getTypeId());
    defaultTypeId.put("time",      Type.TIME.getTypeId());
  }

  /**
   * Built-in names win whatever the namespace, e.g. "string" in any namespace gives Type.STRING's
   * id; any other name needs a datatype the thunk knows, or an IllegalStateException is thrown.
   */
  protected Long getTypeId(String parameterTypeName, String parameterTypeNamespace) {
    Long fromDefaultMap = defaultTypeId.get(parameterTypeName);

    if(fromDefaultMap != null) {
      return fromDefaultMap;
    }
    // Not a built-in type name: look the qualified name up through the environment's thunk
    QName qName = new QName(parameterTypeNamespace, parameterTypeName);
    PortableDatatype datatype = expressionEnvironment.getThunk().getDatatype(qName);
    if (datatype == null) {
      throw new IllegalStateException("Unknown parameter type: " + qName);
    }
    return datatype.getId();
  }
}
