package com.torneno.exprdesigner;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.data.parsemodel.ParseModelElementType;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsLiteral;
import com.torneno.core.expr.tree.IsVariable;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.TreeEvaluable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the design view's parse model of a parsed expression: a call of a function or rule
 * becomes a positional node (its arguments a list) or a keyworded node (its arguments by keyword),
 * a list a positional node of its items, a literal a literal node holding its text, a variable an
 * id node, and any other part an expression node holding its text. A node keeps the source tokens
 * around and between its children (a leaf, those before and after its text), so that the
 * expression can be written back as it was.
 */
public class ParseModelFactory {
  public static final ParseModelFactory FACTORY = new ParseModelFactory();

  protected ParseModelFactory() {
  }

  public EagerParseModel createModel(Parse parse, ParseModelDetailsVisitor... detailsVisitors) {
    return createModel(parse.getParseTree(), new Object[0], null, null, detailsVisitors);
  }

  /**
   * The parse model of the expression, parsed as at design time.
   */
  public EagerParseModel createModelFromExpression(String expression, ParseModelDetailsVisitor... detailsVisitors)
      throws ScriptException {
    return createModel(ParseFactory.createForDesignTime(expression), detailsVisitors);
  }

  private EagerParseModel createModel(Tree tree, Object[] path, ParseModelElementType elementType, Object element,
      ParseModelDetailsVisitor[] detailsVisitors) {
    EagerParseModel model = new EagerParseModel();
    model.setPath(path);
    model.setElementType(elementType);
    if (element instanceof Integer) {
      model.setElementIndex((Integer) element);
    } else if (element instanceof String) {
      model.setElementName((String) element);
    }

    List<String> tokens = textsOf(tree.getAllTokens());
    Tree[] arguments = null;
    String[] keywords = null;
    if (tree instanceof TreeEvaluable) {
      TreeEvaluable call = (TreeEvaluable) tree;
      Id id = call.getId();
      model.setName(id.getOriginalKey());
      model.setDomain(id.getDomain());
      model.setSubtypes(new ArrayList<>(Arrays.asList(subtypeOf(id))));
      arguments = call.getArgs() == null ? new Tree[0] : call.getArgs().getBody();
      keywords = call.getArgs() == null ? null : call.getArgs().getKeywords();
    } else if (tree instanceof ListAtIndices) {
      model.setSubtypes(new ArrayList<>(Arrays.asList(ParseModelNodeSubtype.VALUE)));
      arguments = tree.getBody() == null ? new Tree[0] : tree.getBody();
    }
    List<List<String>> segments = arguments == null ? null : segmentsAround(tokens, arguments);

    if (segments != null) {
      model.setTokens(segments);
      if (keywords != null && keywords.length > 0) {
        model.setType(ParseModelNodeType.KEYWORDED);
        Map<String, EagerParseModel> children = new LinkedHashMap<>();
        for (int i = 0; i < arguments.length && i < keywords.length; i++) {
          children.put(keywords[i].toLowerCase(), createModel(arguments[i], append(path, keywords[i]),
              ParseModelElementType.RULE_INPUT, keywords[i], detailsVisitors));
        }
        model.setChildrenMap(children);
      } else {
        model.setType(ParseModelNodeType.POSITIONAL);
        List<EagerParseModel> children = new ArrayList<>();
        for (int i = 0; i < arguments.length; i++) {
          children.add(createModel(arguments[i], append(path, i + 1), ParseModelElementType.LIST_ITEM, i + 1,
              detailsVisitors));
        }
        model.setChildrenList(children);
      }
    } else {
      if (tree instanceof IsLiteral) {
        model.setType(ParseModelNodeType.LITERAL);
        model.setSubtypes(new ArrayList<>(Arrays.asList(ParseModelNodeSubtype.VALUE)));
      } else if (tree instanceof IsVariable) {
        Id id = ((IsVariable) tree).getId();
        model.setType(ParseModelNodeType.ID);
        model.setName(id.getOriginalKey());
        model.setDomain(id.getDomain());
      } else {
        model.setType(ParseModelNodeType.EXPRESSION);
      }
      setLeafTokens(model, tree, tokens);
    }

    for (ParseModelDetailsVisitor visitor : detailsVisitors) {
      model.setDetails(visitor.visit(detailsOf(model)));
    }
    return model;
  }

  /**
   * The tokens of the node split around the tokens of its children: before the first, between
   * each two, and after the last; null when the children's tokens are not found in order.
   */
  private static List<List<String>> segmentsAround(List<String> tokens, Tree[] children) {
    List<List<String>> segments = new ArrayList<>();
    int position = 0;
    for (Tree child : children) {
      List<String> childTokens = child == null ? new ArrayList<>() : textsOf(child.getAllTokens());
      int start = indexOf(tokens, childTokens, position);
      if (start < 0) {
        return null;
      }
      segments.add(new ArrayList<>(tokens.subList(position, start)));
      position = start + childTokens.size();
    }
    segments.add(new ArrayList<>(tokens.subList(position, tokens.size())));
    return segments;
  }

  private static int indexOf(List<String> tokens, List<String> part, int from) {
    for (int i = from; i + part.size() <= tokens.size(); i++) {
      if (tokens.subList(i, i + part.size()).equals(part)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A leaf holds its text as its value; the tokens before it (a keyword, whitespace) and after it
   * (a separator, whitespace) are kept as its two token lists.
   */
  private static void setLeafTokens(EagerParseModel model, Tree tree, List<String> tokens) {
    int before = Math.min(sizeOf(tree.getPrependSourceAsDeque()), tokens.size());
    int after = Math.min(sizeOf(tree.getAppendSourceAsDeque()), tokens.size() - before);
    List<String> prepended = new ArrayList<>(tokens.subList(0, before));
    List<String> appended = new ArrayList<>(tokens.subList(tokens.size() - after, tokens.size()));
    String text = String.join("", tokens.subList(before, tokens.size() - after));
    String trimmed = text.trim();
    int leading = trimmed.isEmpty() ? text.length() : text.indexOf(trimmed);
    if (leading > 0) {
      prepended.add(text.substring(0, leading));
    }
    if (leading + trimmed.length() < text.length() && !trimmed.isEmpty()) {
      appended.add(0, text.substring(leading + trimmed.length()));
    }
    model.setValue(trimmed);
    model.setTokens(new ArrayList<>(Arrays.asList(prepended, appended)));
  }

  private static int sizeOf(java.util.Collection<?> tokens) {
    return tokens == null ? 0 : tokens.size();
  }

  /**
   * A call in the rule domain is a call of a rule, in the system rule domain (a!) of a system rule;
   * any other is a call of a function.
   */
  private static ParseModelNodeSubtype subtypeOf(Id id) {
    if (Domain.RULE.equals(id.getDomain())) {
      return ParseModelNodeSubtype.RULE;
    }
    return Domain.SYS.equals(id.getDomain()) ? ParseModelNodeSubtype.SYSTEMRULE : ParseModelNodeSubtype.FUNCTION;
  }

  /**
   * The node as its visitors see it: its type, subtypes, name, value, element name and path, and
   * the details given by the visitors before.
   */
  @SuppressWarnings("unchecked")
  private static Value<Dictionary> detailsOf(EagerParseModel model) {
    List<String> subtypes = new ArrayList<>();
    for (ParseModelNodeSubtype subtype : model.getSubtypes()) {
      subtypes.add(subtype.toString());
    }
    Variant[] path = new Variant[model.getPath().length];
    for (int i = 0; i < path.length; i++) {
      Object element = model.getPath()[i];
      path[i] = new Variant(element instanceof Integer ? Type.INTEGER.valueOf((Integer) element) : Type.STRING.valueOf(String.valueOf(element)));
    }
    String[] keys = {EagerParseModel.TYPE, EagerParseModel.SUBTYPE, EagerParseModel.NAME, EagerParseModel.VALUE,
        EagerParseModel.ELEMENT_NAME, EagerParseModel.PATH, EagerParseModel.DETAILS};
    Value[] values = {Type.STRING.valueOf(model.getType().value()),
        Type.LIST_OF_STRING.valueOf(subtypes.toArray(new String[0])),
        Type.STRING.valueOf(model.getName()),
        Type.STRING.valueOf(model.getValue()),
        Type.STRING.valueOf(model.getElementName()),
        Type.LIST_OF_VARIANT.valueOf(path),
        model.getDetails() == null ? Type.NULL.nullValue() : model.getDetails()};
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }

  private static List<String> textsOf(TokenCollection tokens) {
    return tokens == null ? new ArrayList<>() : new ArrayList<>(tokens.toTextList());
  }

  private static Object[] append(Object[] path, Object element) {
    Object[] longer = Arrays.copyOf(path, path.length + 1);
    longer[path.length] = element;
    return longer;
  }
}
