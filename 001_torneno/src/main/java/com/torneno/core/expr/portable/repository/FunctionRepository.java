package com.torneno.core.expr.portable.repository;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Set;

/**
 * Lookup and registration of expression functions by name or internal id. Every register method
 * returns an AutoCloseable, so a registration can be scoped with try-with-resources.
 */
public interface FunctionRepository {

  /**
   * Chooses the visibility used by the getFunction overloads that take a search mode.
   */
  enum SearchMode {
    /** Returns the public function */
    PUBLIC,
    /**
     * Returns a private function. If no private function exists, then it will return the public
     * function
     */
    ANY
  };

  /** Returns the function with the given name. If no such function exists, then it is undefined. */
  @ObjectiveCName("functionWithName:")
  Evaluable getFunction(String name);

  /** Returns the function with the given name. If no such function exists, then it is undefined. */
  @ObjectiveCName("functionWithName:searchMode:")
  Evaluable getFunction(String name, FunctionRepository.SearchMode searchMode);

  /** Returns the function with the given internal id. If no such function exists, then it is undefined. */
  @ObjectiveCName("functionWithId:")
  Evaluable getFunction(Id functionId);

  /** Returns the function with the given internal id and the given search mode. If no such function exists, then it is undefined. */
  @ObjectiveCName("functionWithId:searchMode:")
  Evaluable getFunction(Id functionId, FunctionRepository.SearchMode searchMode);

  /** Returns the names of all functions. */
  @ObjectiveCName("functionNames")
  String[] getFunctionNames();

  /**
   * Returns whether a function exists with the given name.
   * Use to avoid false positives from {@link FunctionRepository#getFunction(String)}.
   */
  @ObjectiveCName("functionExists")
  boolean checkFunctionExists(String name);

  /** Returns the internal ids of all functions. */
  @ObjectiveCName("functionIds")
  Id[] getFunctionIds();

  /** Returns the internal ids of all functions, including the special functions. */
  @ObjectiveCName("specialFunctionIds")
  Id[] getSpecialFunctionIds();

  @ObjectiveCName("javaOnlyFunctionWithName:")
  Evaluable getJavaOnlyFunction(String name);

  /** Returns the category of a resource-bound function with the given internal id. */
  @ObjectiveCName("resourceBoundCategoryWithId:")
  ResourceBoundCategory getResourceBoundCategory(Id functionId);

  /** Returns the id of the given function, as known in this repository. */
  Id idOf(Evaluable function);

  /** Registers a function. */
  AutoCloseable register(String name, Evaluable function);

  /** Registers a function. */
  AutoCloseable register(Id functionId, Evaluable function);

  /** Registers a function just for the duration of your unit test */
  AutoCloseable registerForTest(String name, Evaluable function);

  /** Registers a function, just for the duration of your unit test. */
  AutoCloseable registerForTest(Id functionId, Evaluable function);

  /** Unregisters the function with the given name. */
  @ObjectiveCName("unregisterFunctionWithName:")
  boolean unregister(String name);

  /** Unregisters the function with the id. */
  @ObjectiveCName("unregisterFunctionWithId:")
  boolean unregister(Id functionId);

  /**
   * Reads the repository-wide keyword flag. Only its setter is given an Objective-C selector; the
   * getter keeps its Java name.
   */
  boolean isKeywordSupportedInFunction();

  @ObjectiveCName("setKeywordSupportedInFunction:")
  void setKeywordSupportedInFunction(boolean enable);

  /**
   * Returned as a Set, unlike getFunctionNames and getFunctionIds, which return arrays.
   */
  Set<String> getAllowedFnFunctionNames();
}
