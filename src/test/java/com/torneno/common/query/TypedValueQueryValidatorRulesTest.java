/*
 * Tests TypedValueQueryValidator against a string property "name" and an integer property "size".
 * After validate, the validator exposes the positions of the selected aliases. Bad paging and
 * invalid aggregations are rejected with specific error codes. When a query selects nothing,
 * validate fills in the projection and the sort.
 */
package com.torneno.common.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class TypedValueQueryValidatorRulesTest {
  /**
   * The validator is shared by the tests' assertions. getAliasesPosition reflects the last
   * validate call, so it must be read right after that call.
   */
  private final TypedValueQueryValidator validator = new TypedValueQueryValidator(
      ServiceContextFactory.getAdministratorServiceContext(),
      new PropertyDescriptor[] {new PropertyDescriptor(Type.STRING, "name"), new PropertyDescriptor(Type.INTEGER, "size")});

  @Test
  public void selectionGetsAliasPositionsAndBadQueriesAreRejected() {
    validator.validate(TypedValueQuery.builder()
        .select(QueryBuilderTools.Selector.column("name"), QueryBuilderTools.Selector.column("size", "s"))
        .page(new PagingInfo(0, 10, new SortInfo("s", false)))
        .build());
    // The unaliased column keeps its field name "name", and "size" is listed under its alias "s",
    // in selection order. The sort names the alias "s", not the field.
    assertEquals(Arrays.asList("name", "s"), Arrays.asList(validator.getAliasesPosition().keySet().toArray()));

    // A start index of -1 is below the smallest allowed start of 0.
    assertRejected(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL,
        TypedValueQuery.builder().select(QueryBuilderTools.Selector.column("name")).page(-1, 10).build());
    // an average of text
    assertRejected(ErrorCode.QUERY_VALIDATOR_INVALID_AGGREGATION_HEURISTIC, TypedValueQuery.builder()
        .groupBy(QueryBuilderTools.Aggregator.group("size"))
        .aggregate(QueryBuilderTools.Aggregator.aggregation("name", "avg", true, AggregationFunction.AVG))
        .page(0, 10).build());
  }

  @Test
  public void withoutSelectionTheColumnsFollowThePropertiesAndTheFirstSorts() {
    // A validator with three properties and a query that has no selection.
    Query<TypedValue> query = new TypedValueQueryValidator(ServiceContextFactory.getAdministratorServiceContext(),
        new PropertyDescriptor[] {new PropertyDescriptor(Type.STRING, "name"), new PropertyDescriptor(Type.INTEGER, "size"),
            new PropertyDescriptor(Type.DOUBLE, "price")})
        .validate(TypedValueQuery.builder().page(0, 10).build());
    // With no selection, the projection lists every property in descriptor order.
    assertEquals("name,size,price", query.getProjection().getColumns().stream().map(Column::getField).collect(Collectors.joining(",")));
    // The default sort is on the first property.
    assertEquals("name", query.getPagingInfo().getSort().get(0).getField());
  }

  /**
   * The rejection must be an AppianRuntimeException; any other exception escapes and fails the
   * test. assertSame compares the ErrorCode by identity.
   */
  private void assertRejected(ErrorCode expectedCode, Query<TypedValue> query) {
    try {
      validator.validate(query);
      fail();
    } catch (AppianRuntimeException expected) {
      assertSame(expectedCode, expected.getErrorCode());
    }
  }
}
