/*
 * Builds one Rule from the SAX events of a rule document. The builder starts as a system FREEFORM
 * rule whose uuid is the file name. End tags then fill in the name, parent uuid, definition and
 * metadata expression, while each namedTypedValue adds one parameter name and type id to two
 * parallel lists. The rule end tag copies those lists into the builder and stops all further
 * handling. getResult builds from whatever has been set so far.
 */
package com.torneno.environments.minimal.sax;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.TypeTransformation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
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

    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String NAMED_TYPED_VALUE = "namedTypedValue";
    private static final String TYPE = "type";
    private static final String DEFINITION = "definition";
    private static final String METADATA_EXPR = "metadataExpr";
    private static final String RULE = "rule";
    private static final String NAMESPACE = "namespace";
    private static final String PARENT_UUID = "parentUuid";

    private final Rule.RuleBuilder ruleBuilder = new Rule.RuleBuilder().setSystem(true).setType(RuleType.FREEFORM);
    /**
     * Together with insideType, tells a name end tag whether it names a parameter type, a
     * parameter or the rule itself.
     */
    private boolean insideNamedTypeValue = false;
    private boolean insideType = false;
    /**
     * Renewed at every start tag, so an end tag reads only the text that came after the most
     * recent start tag.
     */
    private StringBuilder accumulator = null;
    private boolean done = false;
    private String parameterName;
    private String parameterTypeName;
    private String parameterTypeNamespace;
    private String parentUuid;

    /**
     * Parallel lists in which index i of each describes the same parameter; the rule end tag
     * checks that their sizes match.
     */
    private final List<String> parameterNames = new ArrayList<>();
    private final List<Long> parameterTypeIds = new ArrayList<>();

    public RuleSAXHandler(String fileName) {
        ruleBuilder.setUuid(fileName);
    }

    public Rule getResult() {
        return ruleBuilder.build();
    }
    
    @Override
    public void startElement(String uri, String localName, 
        String qName, Attributes attributes) {
        if (done) {
            return;
        }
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
        if (done) {
            return;
        }
        switch (qName) {
        case UUID:
            break;
        case NAME:
            // Type is tested first, so a type name nested in a namedTypedValue is not taken as the
            // parameter name.
            if (insideType) {
                parameterTypeName = accumulator.toString();
            } else if (insideNamedTypeValue){
                parameterName = accumulator.toString();
            } else {
                String name = accumulator.toString();
                // Kept twice, e.g. "MyRule" is set as name "myrule" and original name "MyRule".
                ruleBuilder.setName(name.toLowerCase());
                ruleBuilder.setOriginalName(name);
            }
            break;
        case NAMESPACE:
            parameterTypeNamespace = accumulator.toString();
            break;
        case DEFINITION:
            String ruleDefinition = accumulator.toString();
            // The stored definition is rewritten by the strict transformer with
            // TYPE_ID_TO_TYPE_NAMESPACE_CURRENT before it is parsed into an Expression.
            String expression = EvaluationEnvironment.getStrictExpressionTransformer().toRetrievedForm(ruleDefinition,
                TypeTransformation.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
            ruleBuilder.setRuleExpression(Expression.fromStoredForm(expression));
            break;
        case METADATA_EXPR:
            ruleBuilder.setMetadataExpr(Expression.fromStoredForm(accumulator.toString()));
            break;
        case NAMED_TYPED_VALUE:
            // Uses the last name, type name and namespace read; they are not cleared between
            // parameters, so a parameter lacking one keeps the previous parameter's value.
            parameterNames.add(parameterName);
            parameterTypeIds.add(getTypeId(parameterTypeName, parameterTypeNamespace));
            insideNamedTypeValue = false;
            break;
        case TYPE:
            insideType = false;
            break;
        case RULE:
            if (parameterNames.size() != parameterTypeIds.size()) {
                throw new IllegalStateException("Parameter name / type mismatch");
            }
            // Parameter names follow the rule name: lowercased copies plus the names as written.
            ruleBuilder.setParameterNames(parameterNames.stream().map(String::toLowerCase).toArray(String[]::new));
            ruleBuilder.setOriginalParameterNames(parameterNames.toArray(new String[0]));
            ruleBuilder.setParameterTypes(parameterTypeIds.toArray(new Long[0]));
            // After this, both start and end handlers return at once for the rest of the document.
            done = true;
            break;
        case PARENT_UUID:
            parentUuid = accumulator.toString();
            ruleBuilder.setParentUuid(parentUuid);
            break;
        }
        accumulator = null;
    }
    
    /**
     * Built-in type names are checked before any namespace lookup, so they resolve whatever
     * namespace is given; "int" and "integer" both give INTEGER, and "dateTime" gives TIMESTAMP.
     */
    private static Map<String, Long> defaultTypeId = new HashMap<>();
    
    static {
        defaultTypeId.put("boolean", Type.BOOLEAN.getTypeId());
        defaultTypeId.put("date", Type.DATE.getTypeId());
        defaultTypeId.put("dateTime", Type.TIMESTAMP.getTypeId());
        defaultTypeId.put("double", Type.DOUBLE.getTypeId());
        defaultTypeId.put("int", Type.INTEGER.getTypeId());
        defaultTypeId.put("integer", Type.INTEGER.getTypeId());
        defaultTypeId.put("string", Type.STRING.getTypeId());
        defaultTypeId.put("time", Type.TIME.getTypeId());
    }

    /**
     * Returns the built-in id when the name is listed, otherwise resolves the qualified name
     * through the thunk and throws IllegalStateException when that yields no datatype.
     */
    private Long getTypeId(String parameterTypeName, String parameterTypeNamespace) {
        // Try default types
        Long fromDefaultMap = defaultTypeId.get(parameterTypeName);
        if (fromDefaultMap != null) {
            return fromDefaultMap;
        }

        // Try to resolve using thunk
        QName qName = new QName(parameterTypeNamespace, parameterTypeName);
        PortableDatatype datatype = EvaluationEnvironment.getThunk().getDatatype(qName);
        if (datatype == null) {
            throw new IllegalStateException("Unknown parameter type: " + qName);
        }
        return datatype.getId();
    }

}
