/*
 * Defines a query over TypedValue data that JAXB can read and write as XML, together with a
 * builder and static helpers for assembling its criteria. Callers build leaf filters with
 * FilterOpLiteral (compare a column with a TypedValue) or FilterOpExpr (compare it with an
 * expression string). They combine those filters into AND, OR and NOT trees with LogicalOp, then
 * hand the tree to TypedValueBuilder. The builder's build goes through the base builder and
 * newQuery into the private constructor, so callers do not construct queries directly. JAXB
 * instead uses the no-argument constructor and fills the criteria property through the element
 * names mapped on getCriteria.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.common.Preview;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.Hidden;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.GwtCompatible;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@Hidden
@XmlRootElement(namespace="http://www.appian.com/ae/types/2009", name="query")
@XmlType(namespace="http://www.appian.com/ae/types/2009", name="Query",
  propOrder={"projection", "criteria", "pagingInfo"})
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({TypedValueFilter.class, TypedValueLogicalExpression.class})
@Preview
@GwtCompatible
public class TypedValueQuery extends Query<TypedValue> {

  //for JAXB
  private TypedValueQuery(){
  }

  // Private, so a TypedValueQuery with projection, criteria and paging is only created from
  // newQuery in TypedValueBuilder.
  private TypedValueQuery(final Projection<? extends Column> projection, final Criteria criteria, final PagingInfo pagingInfo){
    // The raw cast drops the wildcard bound on the projection so it can be handed to the
    // superclass constructor.
    super((Projection) projection, criteria, pagingInfo);
  }

  // This class's own criteria slot. getCriteria reads it and setCriteria writes it, so the value a
  // caller gets back is whatever was last stored here.
  private Criteria criteria;

  // XmlElements ties each concrete criteria class to its own element name: logicalExpression,
  // filter or search. On write, the element name follows the object's runtime class; on read, the
  // element name decides which class is created.
  @Override
  @XmlElements({@XmlElement(name="logicalExpression", namespace="http://www.appian.com/ae/types/2009",type=TypedValueLogicalExpression.class) ,
    @XmlElement(name="filter", namespace="http://www.appian.com/ae/types/2009", type=TypedValueFilter.class),
    @XmlElement(name="search", namespace="http://www.appian.com/ae/types/2009", type=Search.class)})
  public Criteria getCriteria() {
    return criteria;
  }

  // Protected, so only subclasses and code in this package can replace the criteria after
  // construction.
  protected void setCriteria(Criteria criteria){
    this.criteria = criteria;
  }

  public static TypedValueBuilder builder() {
    return new TypedValueBuilder();
  }

  // Starts a builder from an existing query by handing it to the base builder's constructor, so
  // later calls adjust that query's settings instead of starting empty.
  public static TypedValueBuilder builder(final Query<TypedValue> query){
    return new TypedValueBuilder(query);
  }

  public static final class TypedValueBuilder extends Query.Builder<TypedValue> {

    protected TypedValueBuilder(){
    }

    protected TypedValueBuilder(final Query<TypedValue> query){
      super(query);
    }

    @Override
    public TypedValueQuery build(){
      // The cast holds as long as the base build creates its result through newQuery, which here
      // always returns a TypedValueQuery.
      return (TypedValueQuery) super.build();
    }

    @Override
    protected TypedValueQuery newQuery(final Projection<? extends Column> projection, final Criteria criteria, final PagingInfo pagingInfo){
      return new TypedValueQuery(projection, criteria, pagingInfo);
    }

    /**
     * These empty subclasses make the shared selector, aggregator, order and search helpers
     * reachable under this builder's name without adding behaviour.
     */
    public static final class Selector extends QueryBuilderTools.Selector {}
    public static final class Aggregator extends QueryBuilderTools.Aggregator {}
    public static class Order extends QueryBuilderTools.Order {}
    public static final class SearchOp extends QueryBuilderTools.SearchOp {}

    /**
     * Hook for the base builder to combine conditions; it delegates to the List overload of
     * LogicalOp.operation, so the result is a TypedValueLogicalExpression.
     */
    protected LogicalExpression<?> newLogicalOperation(final LogicalOperator lo, final List<Criteria> conditions) {
      return LogicalOp.operation(lo, conditions);
    }

    public static final class LogicalOp {
      public static LogicalExpression<TypedValue> operation(LogicalOperator operator, Criteria... conditions) {
        return new TypedValueLogicalExpression(operator, conditions);
      }

      public static LogicalExpression<TypedValue> operation(LogicalOperator operator, List<? extends Criteria> conditions) {
        return new TypedValueLogicalExpression(operator, conditions);
      }

      /**
       * A single argument resolves here, not to the varargs overload, and produces an AND over a
       * one-element list.
       */
      public static LogicalExpression<TypedValue> and(Criteria c1) {
        List<Criteria> criterias = Lists.newArrayList(c1);
        return and(criterias);
      }

      /**
       * Requiring c1 means at least one condition is always present. For example, and(a, b, c)
       * puts a first and then appends b and c, giving [a, b, c].
       */
      public static LogicalExpression<TypedValue> and(Criteria c1, Criteria... c) {
        List<Criteria> criterias = Lists.newArrayList(c1);

        for (Criteria criteria : c) {
          criterias.add(criteria);
        }
        return and(criterias);
      }


      /**
       * An explicit array argument resolves here before the varargs overload is considered.
       * Arrays.asList wraps the array without copying, so the list is a fixed-size view backed by
       * the caller's array.
       */
      public static LogicalExpression<TypedValue> and(Criteria[] c) {
        return and(Arrays.asList(c));
      }

      /**
       * Every and overload ends here, so AND expressions are built in one place.
       */
      public static LogicalExpression<TypedValue> and(List<? extends Criteria> c) {
        return new TypedValueLogicalExpression(LogicalOperator.AND, c);
      }

      public static LogicalExpression<TypedValue> or(Criteria c1) {
        List<Criteria> criterias = Lists.newArrayList(c1);
        return or(criterias);
      }

      /**
       * Mirrors the varargs and: or(a, b) collects [a, b] and hands it to the List overload.
       */
      public static LogicalExpression<TypedValue> or(Criteria c1, Criteria... c) {
        List<Criteria> criterias = Lists.newArrayList(c1);

        for (Criteria criteria : c) {
          criterias.add(criteria);
        }
        return or(criterias);
      }

      public static LogicalExpression<TypedValue> or(Criteria[] c) {
        return or(Arrays.asList(c));
      }

      /**
       * Every or overload ends here, so OR expressions are built in one place.
       */
      public static LogicalExpression<TypedValue> or(List<? extends Criteria> c) {
        return new TypedValueLogicalExpression(LogicalOperator.OR, c);
      }

      /**
       * NOT takes exactly one condition, so it has no list or varargs form.
       */
      public static LogicalExpression<TypedValue> not(Criteria c) {
        return new TypedValueLogicalExpression(LogicalOperator.NOT, c);
      }
    }

    public static final class FilterOpLiteral {
      /**
       * Every literal-value helper below funnels into this one constructor call, giving each a
       * column name, an operator and a TypedValue.
       */
      public static Filter<TypedValue> newFilter(String c, FilterOperator fo, TypedValue v) {
        return new TypedValueFilter(c, fo, v);
      }

      public static Filter<TypedValue> filter(String c, FilterOperator fo, TypedValue v) {
        return newFilter(c, fo, v);
      }

      public static Filter<TypedValue> equal(String c, TypedValue v) {
        return eq(c, v);
      }
      public static Filter<TypedValue> eq(String c, TypedValue v) {
        return newFilter(c, FilterOperator.EQUALS, v);
      }

      public static Filter<TypedValue> isNull(String c) {
        // IS_NULL and NOT_NULL need no comparison value, so the value slot is passed as null.
        return newFilter(c, FilterOperator.IS_NULL, null);
      }

      /**
       * Produces the same NOT_NULL filter as notNull; the two names are interchangeable.
       */
      public static Filter<TypedValue> isNotNull(String c) {
        return newFilter(c, FilterOperator.NOT_NULL, null);
      }

      public static Filter<TypedValue> startsWith(String c, TypedValue prefix) {
        return newFilter(c, FilterOperator.STARTS_WITH, prefix);
      }

      public static Filter<TypedValue> endsWith(String c, TypedValue suffix) {
        return newFilter(c, FilterOperator.ENDS_WITH, suffix);
      }

      public static Filter<TypedValue> includes(String c, TypedValue infix) {
        return newFilter(c, FilterOperator.INCLUDES, infix);
      }

      public static Filter<TypedValue> in(String c, TypedValue value) {
        return newFilter(c, FilterOperator.IN, value);
      }

      public static Filter<TypedValue> notEquals(String c, TypedValue v) {
        return neq(c, v);
      }

      public static Filter<TypedValue> neq(String c, TypedValue v) {
        return newFilter(c, FilterOperator.NOT_EQUALS, v);
      }

      public static Filter<TypedValue> notNull(String c) {
        return newFilter(c, FilterOperator.NOT_NULL, null);
      }

      public static Filter<TypedValue> notStartsWith(String c, TypedValue prefix) {
        return newFilter(c, FilterOperator.NOT_STARTS_WITH, prefix);
      }

      public static Filter<TypedValue> notEndsWith(String c, TypedValue sufix) {
        return newFilter(c, FilterOperator.NOT_ENDS_WITH, sufix);
      }

      public static Filter<TypedValue> notIncludes(String c, TypedValue infix) {
        return newFilter(c, FilterOperator.NOT_INCLUDES, infix);
      }

      public static Filter<TypedValue> notIn(String c, TypedValue value) {
        return newFilter(c, FilterOperator.NOT_IN, value);
      }

      /**
       * Both ends are inclusive: between("age", a, b) becomes AND(age >= a, age <= b). It returns
       * Criteria rather than Filter because the result is a logical expression, not a single
       * filter.
       */
      public static Criteria between(String c, TypedValue a, TypedValue b) {
        return LogicalOp.and(gte(c, a), lte(c, b));
      }

      public static Filter<TypedValue> greaterThan(String c, TypedValue v) {
        return gt(c, v);
      }

      public static Filter<TypedValue> gt(String c, TypedValue v) {
        return newFilter(c, FilterOperator.GREATER_THAN, v);
      }

      public static Filter<TypedValue> greaterThanOrEqual(String c, TypedValue v) {
        return gte(c, v);
      }

      public static Filter<TypedValue> gte(String c, TypedValue v) {
        return newFilter(c, FilterOperator.GREATER_EQUALS_THAN, v);
      }

      public static Filter<TypedValue> lessThan(String c, TypedValue v) {
        return lt(c, v);
      }

      public static Filter<TypedValue> lt(String c, TypedValue v) {
        return newFilter(c, FilterOperator.LESS_THAN, v);
      }

      public static Filter<TypedValue> lessThanOrEqual(String c, TypedValue v) {
        return lte(c, v);
      }

      public static Filter<TypedValue> lte(String c, TypedValue v) {
        return newFilter(c, FilterOperator.LESS_EQUALS_THAN, v);
      }
    }

    /**
     * Same operator set as FilterOpLiteral, but the right-hand side is an expression string rather
     * than a TypedValue.
     */
    public static final class FilterOpExpr {
      public static Filter<TypedValue> newFilter(String c, FilterOperator fo, String expr) {
        return new TypedValueFilter(c, fo, expr);
      }

      /**
       * The constructor only takes the expression, so the value is attached afterwards with
       * setValue. This lets a filter carry both an expression and a TypedValue.
       */
      public static Filter<TypedValue> newFilter(String c, FilterOperator fo, String expr, TypedValue value) {
        TypedValueFilter filter = new TypedValueFilter(c, fo, expr);
        filter.setValue(value);
        return filter;
      }

      /**
       * Builds through the three-argument newFilter, so the resulting filter carries an expression
       * and no TypedValue.
       */
      public static Filter<TypedValue> filter(String c, FilterOperator fo, String expr) {
        return newFilter(c, fo, expr);
      }

      public static Filter<TypedValue> equal(String c, String x) {
        return eq(c, x);
      }
      public static Filter<TypedValue> eq(String c, String x) {
        return newFilter(c, FilterOperator.EQUALS, x);
      }

      public static Filter<TypedValue> isNull(String c) {
        // Passes a null expression because IS_NULL has nothing to compare against.
        return newFilter(c, FilterOperator.IS_NULL, null);
      }

      public static Filter<TypedValue> startsWith(String c, String x) {
        return newFilter(c, FilterOperator.STARTS_WITH, x);
      }

      public static Filter<TypedValue> endsWith(String c, String x) {
        return newFilter(c, FilterOperator.ENDS_WITH, x);
      }

      public static Filter<TypedValue> includes(String c, String x) {
        return newFilter(c, FilterOperator.INCLUDES, x);
      }

      public static Filter<TypedValue> in(String c, String x) {
        return newFilter(c, FilterOperator.IN, x);
      }

      public static Filter<TypedValue> notEquals(String c, String x) {
        return neq(c, x);
      }

      public static Filter<TypedValue> neq(String c, String x) {
        return newFilter(c, FilterOperator.NOT_EQUALS, x);
      }

      public static Filter<TypedValue> notNull(String c) {
        // NOT_NULL, like IS_NULL, carries a null expression.
        return newFilter(c, FilterOperator.NOT_NULL, null);
      }

      public static Filter<TypedValue> notStartsWith(String c, String x) {
        return newFilter(c, FilterOperator.NOT_STARTS_WITH, x);
      }

      public static Filter<TypedValue> notEndsWith(String c, String x) {
        return newFilter(c, FilterOperator.NOT_ENDS_WITH, x);
      }

      public static Filter<TypedValue> notIncludes(String c, String x) {
        return newFilter(c, FilterOperator.NOT_INCLUDES, x);
      }

      public static Filter<TypedValue> notIn(String c, String x) {
        return newFilter(c, FilterOperator.NOT_IN, x);
      }

      /**
       * Inclusive range over expressions: between("d", "x", "y") yields AND(d >= x, d <= y), built
       * with LogicalOp.and just like the literal version.
       */
      public static Criteria between(String c, String a, String b) {
        return LogicalOp.and(gte(c, a), lte(c, b));
      }

      public static Filter<TypedValue> greaterThan(String c, String x) {
        return gt(c, x);
      }

      public static Filter<TypedValue> gt(String c, String x) {
        return newFilter(c, FilterOperator.GREATER_THAN, x);
      }

      public static Filter<TypedValue> greaterThanOrEqual(String c, String x) {
        return gte(c, x);
      }

      public static Filter<TypedValue> gte(String c, String x) {
        return newFilter(c, FilterOperator.GREATER_EQUALS_THAN, x);
      }

      public static Filter<TypedValue> lessThanOrEqual(String c, String x) {
        return lte(c, x);
      }

      public static Filter<TypedValue> lte(String c, String x) {
        return newFilter(c, FilterOperator.LESS_EQUALS_THAN, x);
      }

      /**
       * lessThan is an alias for lt, which, like the other comparison helpers, calls the
       * three-argument newFilter with LESS_THAN.
       */
      public static Filter<TypedValue> lessThan(String c, String x) {
        return lt(c, x);
      }

      public static Filter<TypedValue> lt(String c, String x) {
        return newFilter(c, FilterOperator.LESS_THAN, x);
      }
    }
  }

}
