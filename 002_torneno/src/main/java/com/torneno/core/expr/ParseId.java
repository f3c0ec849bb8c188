/*
 * Builds string identifiers for parsed nodes as chains of links, each pointing back to its prefix
 * parent, starting from the Root made by root(). Callers extend a chain with index(), node(),
 * rule() and argument(). The first two reuse one child link per parent and move it with at(),
 * until nest() drops those cached children. toString() climbs to the nearest link with cached
 * text, then builds downward, caching the text at every link. Equality and hash codes follow the
 * parent chain by reference plus each link's own id, and nothing here is synchronized.
 */
package com.torneno.core.expr;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Human-readable identifier for parsed nodes.
 * It compares links in chains by identity; this is not right in general.
 *
 * Child index and node links are reused; call nest() to drop them so that
 * following calls create new child links.
 */
@NotThreadSafe
public abstract class ParseId
        implements Cloneable {

  /**
   * Each kind of index has a one-character prefix written before its number; several kinds share
   * '@', so their ids look alike in the string.
   */
  public static enum IndexType {
    TREE_BRANCH('@'),
    CHOOSE('@'),
    FUNCTION('@'),
    IF('@'),
    LIST('@'),
    HIGHER_ORDER_FUNCTION('|'),
    TYPE_CONSTRUCTOR('@'),
    KEYWORDS('@'),
    BIND('*');

    private final Pattern regexp;
    private final char prefix;

    private IndexType(char prefix) {
      // Quoting the prefix keeps characters such as '|' and '*' literal, so the pattern matches
      // the prefix followed by one or more digits, for example '|12'.
      final String regexp = Pattern.quote(String.valueOf(prefix)) + "[0-9]+";
      this.regexp = Pattern.compile(regexp);
      this.prefix = prefix;
    }

    public char getPrefix() {
      return prefix;
    }
  }

  /**
   * Deletes every prefix-plus-digits run for each given type in turn; remove("5@2|1",
   * IndexType.LIST) gives "5|1", and CHOOSE or IF would give the same because they share '@'. With
   * no types the input comes back unchanged.
   */
  public static String remove(String parseId,
                              IndexType... toRemove) {
    for (IndexType indexType : toRemove) {
      parseId = indexType.regexp.matcher(parseId).replaceAll("");
    }
    return parseId;
  }

  /**
   * Factory method
   * @return new ParseId Root
   */
  public static ParseId root() {
    return new Root();
  }

  //--- node types

  private static class Root
          extends ParseId {

    private Root() {
      super(null, null);
    }

    /**
     * Root contributes no text, so a chain's string starts with its first child link.
     */
    @Override
    public void buildString(StringBuilder sb, boolean root) {
    }

    @Override
    protected boolean isRoot() {
      return true;
    }
  }

  private static class Node
          extends ParseId {

    private static final char PARSE_ID_CHAR_BEFORE_NODE = '_';
    /**
     * A node whose id equals this value writes nothing at all, not even the separator.
     */
    private static final int BLANK_NODE_ID = Integer.MIN_VALUE;
    protected int nodeId;

    private Node(String source, ParseId prefixParent, int nodeId) {
      super(null, prefixParent);
      this.nodeId = nodeId;
    }

    /**
     * Moves this reused link to a new id and clears only its own cached string.
     */
    public ParseId.Node at(int nodeId) {
      this.nodeId = nodeId;
      resetString();
      return this;
    }

    @Override
    public void buildString(StringBuilder sb, boolean root) {
      // The separator is left out right under the root: root().node(null, 1) prints "1", and
      // node(null, 2) on that link prints "1_2".
      if (nodeId != BLANK_NODE_ID) {
        if (!root) {
          sb.append(PARSE_ID_CHAR_BEFORE_NODE);
        }
        sb.append(Integer.toString(nodeId));
      }
    }

    /**
     * Two nodes match when their ids are equal and, through the base class, they hang off the very
     * same parent object.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Node)) { return false; }
      Node other = (Node) o;
      if (other.nodeId != this.nodeId) { return false; }
      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return super.hashCode() + 3 * nodeId;
    }
  }

  /**
   * Node identified by a rule name.
   */
  private static class RuleNode
          extends ParseId {

    private static final String PARSE_ID_CHAR_BEFORE_RULE_NAME = "__";
    private final String ruleName;

    private RuleNode(String source, ParseId prefixParent, String ruleName) {
      super(null, prefixParent);
      this.ruleName = ruleName;
    }

    @Override
    public void buildString(StringBuilder sb, boolean root) {
      sb.append(PARSE_ID_CHAR_BEFORE_RULE_NAME).append(ruleName);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RuleNode)) { return false; }
      RuleNode other = (RuleNode) o;
      if (!(other.ruleName.equals(this.ruleName))) { return false; }
      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return super.hashCode() + 7 * ruleName.hashCode();
    }
  }

  /**
   * Node identified by an argument number.
   */
  private static class ArgumentNumber
          extends ParseId {

    private static final char PARSE_ID_CHAR_BEFORE_COUNT_ID = '^';
    private int indexId;

    private ArgumentNumber(String source, ParseId prefixParent, int indexId) {
      super(null, prefixParent);
      this.indexId = indexId;
    }

    public void buildString(StringBuilder sb, boolean root) {
      sb.append(PARSE_ID_CHAR_BEFORE_COUNT_ID).append(Integer.toString(indexId));
    }

    public ParseId.ArgumentNumber at(int indexId) {
      this.indexId = indexId;
      resetString();
      return this;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ArgumentNumber)) { return false; }
      ArgumentNumber other = (ArgumentNumber) o;
      if (other.indexId != this.indexId) { return false; }
      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return super.hashCode() + 13 * indexId;
    }
  }

  private static class IndexNode
          extends ParseId {

    private static final char PARSE_ID_CHAR_BEFORE_COUNT_ID = '@';
    private final IndexType source;
    protected int indexId;

    private IndexNode(IndexType source, ParseId prefixParent, int indexId) {
      super(source, prefixParent);
      this.source = source;
      this.indexId = indexId;
    }

    @Override
    public final void buildString(StringBuilder sb, boolean root) {
      sb.append(getParseIdChar()).append(Integer.toString(indexId));
    }

    protected char getParseIdChar() {
      return source.getPrefix();
    }

    public final ParseId.IndexNode at(int indexId) {
      this.indexId = indexId;
      resetString();
      return this;
    }

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof IndexNode)) { return false; }
      IndexNode other = (IndexNode) o;
      if (other.indexId != this.indexId) { return false; }
      return super.equals(o);
    }

    @Override
    public final int hashCode() {
      return super.hashCode() + 13 * indexId;
    }
  }

  //---------------------

  private ParseId prefixParent;
  private boolean root;
  private IndexNode indexNode;
  private Node node;
  private int size;
  private String string;

  /**
   * Constructor for subclasses.
   */
  private ParseId(IndexType source, ParseId prefixParent) {
    this.prefixParent = prefixParent;
    // The root flag is true for a link with no parent or whose parent is the Root; buildString
    // uses it to drop a leading separator.
    this.root = prefixParent == null || prefixParent.isRoot();
    // Size counts links including the Root: Root is 1, its child 2, and so on; toString uses it to
    // presize its buffers.
    size = prefixParent != null ? prefixParent.size + 1 : 1;
  }

  /**
   * Overwritten by Root.
   * @return true if this node is root.
   */
  protected boolean isRoot() {
    return false;
  }

  /**
   * Forgets the reused child links, so the next index() or node() call makes a fresh child instead
   * of moving the earlier one, which leaves links already handed out unchanged.
   */
  public void nest() {
    indexNode = null;
    node = null;
  }

  /**
   * Builds the child IndexNode, or reuses the existing one moved to the
   * given index.
   * @param source the index type for the node.
   * @param indexId the index in the source.
   * @return the index node
   */
  public ParseId index(IndexType source, int indexId) {
    // The first call creates the child; later calls ignore source and only move the existing child
    // to indexId, so every holder of that child sees the new index.
    if (indexNode == null) {
      return indexNode = new IndexNode(source, this, indexId);
    }

    return indexNode.at(indexId);
  }

  public ParseId node(String source, int nodeId) {
    if (node == null) {
      return node = new Node(source, this, nodeId);
    }

    return node.at(nodeId);
  }

  /**
   * Rule and argument links are never cached, so each call gives a new link.
   */
  public ParseId rule(String source, String name) {
    return new RuleNode(source, this, name);
  }

  public ParseId argument(String source, int argumentNumber) {
    return new ArgumentNumber(source, this, argumentNumber);
  }

  public final int size() {
    return size;
  }

  @Override
  public String toString() {
    // A cached string is returned as is; at() clears the cache only on the link it moves.
    if (string != null) { return string; }
    final int size = size();
    StringBuilder sb = new StringBuilder(size * 6);
    Deque<ParseId> chain = new ArrayDeque<ParseId>(size);

    ParseId element = this;

    // Climbs from this link toward the Root, pushing links with no cached text; the first cached
    // ancestor's text seeds the buffer and ends the climb.
    do {
      if (element.string != null) {
        sb.append(element.string);
        break;
      }
      chain.push(element);
      element = element.prefixParent;
    } while (element != null);

    // Pops links from the top of the chain downward, so each appends after its parent's text, and
    // stores the text built so far on each link; for root().node(null, 5).index(IndexType.LIST, 2)
    // the node caches "5" and the index link "5@2".
    while (!chain.isEmpty()) {
      element = chain.pop();
      element.buildString(sb, element.root);
      element.string = sb.toString();
    }
    return string;
  }

  public abstract void buildString(StringBuilder sb, boolean root);

  /**
   * Clear string value [updates]
   */
  protected void resetString() {
    string = null;
  }

  /**
   * Note that for unchained ParseIds (prefixParent == nil)
   * you must use == instead of .equals()
   * @return true if the parse ids are the same tree link.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ParseId)) { return false; }
    ParseId other = (ParseId) o;
    // Parents are compared by reference, not by content, so separately built chains with the same
    // text are not equal.
    return other.prefixParent == this.prefixParent;
  }

  @Override
  public int hashCode() {
    // The hash recurses up the whole parent chain, one step per link.
    return prefixParent != null ? prefixParent.hashCode() : 0;
  }

  @Override
  public Object clone() {
    // The identity map records each link already copied, so shared links are cloned once and the
    // copy keeps the same sharing.
    Map<ParseId, ParseId> alreadyCloned = new IdentityHashMap<ParseId, ParseId>();
    try {
      return deepClone(alreadyCloned);
    } catch (CloneNotSupportedException e) {
      throw new UnsupportedOperationException(e);
    }
  }

  protected Object deepClone(Map<ParseId, ParseId> alreadyCloned)
          throws CloneNotSupportedException {
    ParseId clone = alreadyCloned.get(this);
    if (clone != null) { return clone; }

    // Object.clone makes a shallow copy, including the cached string and root flag; the link
    // fields below are then replaced with deep copies.
    clone = (ParseId) super.clone();
    alreadyCloned.put(this, clone);

    clone.prefixParent = prefixParent == null ? null : (ParseId) prefixParent.deepClone(alreadyCloned);
    clone.indexNode = indexNode == null ? null : (IndexNode) indexNode.deepClone(alreadyCloned);
    clone.node = node == null ? null : (Node) node.deepClone(alreadyCloned);
    return clone;
  }
}
