package com.torneno.suiteapi.common;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class for handling test location and runtime information.
 * Primarily used in testing and test framework code.
 */
public final class TestLocation {
  private static boolean isInTestCode = false;

  /**
   * Sentinel meaning "no line". toString omits the ":line" suffix when lineNumber equals it.
   */
  private static final int DEFAULT_LINE_NUMBER = Integer.MIN_VALUE;
  private static final String DEFAULT_TEST_NAME = "[no test class]";
  private static final String DEFAULT_TEST_METHOD_NAME = "[no test method]";


  /**
   * The current test location.
   */
  private static final AtomicReference<TestLocation> currentTestLocation
      = new AtomicReference<>();

  /**
   * Read once at class initialization from a system property, not an environment variable. Later
   * changes to the property are not seen.
   */
  private static final boolean isJenkins = System.getProperty("JENKINS_URL") != null;

  private final String testClass;
  private final String testClassSimple;
  private final String testMethod;
  private final String filename;
  private final int lineNumber;
  private final String modifier;

  private TestLocation(Class testClass, Method testMethod, String filename, int lineNumber, String modifier) {
    this.testClass = testClass == null ? null : testClass.getName();
    this.testClassSimple = testClass == null ? null : testClass.getSimpleName();
    this.testMethod = testMethod == null ? null : testMethod.getName();
    this.filename = filename;
    this.lineNumber = lineNumber;
    this.modifier = modifier;
  }

  /**
   * The simple name is set to the same string as the full class name. Because equals compares
   * testClassSimple, a location built from strings is never equal to one built from the Class with
   * the same name.
   */
  private TestLocation(String testClass, String testMethod, String filename, int lineNumber, String modifier) {
    this.testClass = testClass;
    this.testClassSimple = testClass;
    this.testMethod = testMethod;
    this.filename = filename;
    this.lineNumber = lineNumber;
    this.modifier = modifier;
  }

  /**
   * Used by modifier() so both class names carry over unchanged.
   */
  private TestLocation(String testClass, String testClassSimple, String testMethod, String filename, int lineNumber, String modifier) {
    this.testClass = testClass;
    this.testClassSimple = testClassSimple;
    this.testMethod = testMethod;
    this.filename = filename;
    this.lineNumber = lineNumber;
    this.modifier = modifier;
  }

  /**
   * DEFAULT LINE ACCESSOR
   *
   * @param testClass The test class where the error occurred.
   * @param filename  The file of the code where the error occurred.
   * @param lineNumber The line where the error occurred.
   */
  public static TestLocation of(Class testClass, String filename, int lineNumber) {
    return new TestLocation(testClass, null, filename, lineNumber, null);
  }

  /**
   * DEFAULT LINE ACCESSOR
   *
   * @param testClass The test class where the error occurred.
   * @param filename  The file of the code where the error occurred.
   */
  public static TestLocation of(Class testClass, String filename) {
    return new TestLocation(testClass, null, filename, DEFAULT_LINE_NUMBER, null);
  }

  /**
   * DEFAULT ACCESSOR
   *
   * @param testClass The test class where the error occurred.
   */
  public static TestLocation of(Class testClass) {
    return new TestLocation(testClass, null, null, DEFAULT_LINE_NUMBER, null);
  }

  /**
   * DEFAULT LINE ACCESSOR
   *
   * @param testClass The test class where the error occurred.
   * @param testMethod The test method where the error occurred.
   * @param filename  The file of the code where the error occurred.
   * @param lineNumber The line where the error occurred.
   */
  public static TestLocation of(Class testClass, Method testMethod, String filename, int lineNumber) {
    return new TestLocation(testClass, testMethod, filename, lineNumber, null);
  }

  public static TestLocation of(String testClass, String testMethod, String filename, int lineNumber, String modifier) {
    return new TestLocation(testClass, testMethod, filename, lineNumber, modifier);
  }

  /**
   * Goes through the String path, so the simple class name equals the full class name string.
   */
  public static TestLocation of(Coverage coverage, String modifier) {
    return TestLocation.of(
        coverage.getTestClass(),
        coverage.getTestMethod(),
        coverage.getTestFilename(),
        coverage.getTestLine(),
        modifier);
  }

  public static TestLocation of(Coverage coverage) {
    return of(coverage, null);
  }

  /**
   * CONVERSION ACCESSOR
   * Uses the specified <code>testClass</code> and <code>testMethod</code>
   * in conjunction with the specified <code>filename</code>
   *
   * @param testClass The test class
   * @param testMethod The test method
   * @param filename The file of the code for which the test location is sought
   */
  public static TestLocation of(Class testClass, Method testMethod, String filename) {
    return new TestLocation(testClass, testMethod, filename, DEFAULT_LINE_NUMBER, null);
  }

  /**
   * CONVERSION ACCESSOR
   * Uses the specified <code>testClass</code> and <code>testMethod</code>
   *
   * @param testClass The test class
   * @param testMethod The test method
   */
  public static TestLocation of(Class testClass, Method testMethod) {
    return new TestLocation(testClass, testMethod, null, DEFAULT_LINE_NUMBER, null);
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @param filename The file of the code for which the test location is sought.
   * @param lineNumber The line number of the filename for which the test location is sought.
   * @return A test location using the current test method and class.
   */
  public static TestLocation of(String filename, int lineNumber) {
    // Takes the class and method from the current location, if any. With none set both are null,
    // and the getters fall back to the defaults. The current location's modifier and simple name
    // are not carried over.
    TestLocation currentTestLocation = TestLocation.getCurrent();
    return new TestLocation(
        currentTestLocation != null ? currentTestLocation.testClass : null,
        currentTestLocation != null ? currentTestLocation.testMethod : null,
        filename,
        lineNumber,
        null
    );
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @param filename The file of the code for which the test location is sought.
   * @return A test location using the current test method and class.
   */
  public static TestLocation of(String filename) {
    String testClass = null;
    String testMethod = null;
    TestLocation currentTestLocation = TestLocation.getCurrent();
    if (currentTestLocation != null) {
      testClass = currentTestLocation.testClass;
      testMethod = currentTestLocation.testMethod;
    }

    return new TestLocation(
        testClass,
        testMethod,
        filename,
        DEFAULT_LINE_NUMBER,
        null
    );
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @return A test location configured to differentiate from setup/teardown code.
   */
  public TestLocation before() {
    return modifier(".before");
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @return A test location configured to differentiate from setup/teardown code.
   */
  public TestLocation after() {
    return modifier(".after");
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @return A test location configured to differentiate from setup/teardown code.
   */
  public TestLocation before(String listener) {
    // A null or empty listener falls back to plain ".before", so the modifier never ends with a
    // bare dot.
    if (listener == null || listener.length() == 0) {
      return before();
    }

    return modifier(".before." + listener);
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @return A test location configured to differentiate from setup/teardown code.
   */
  public TestLocation after(String listener) {
    if (listener == null || listener.length() == 0) {
      return after();
    }

    return modifier(".after." + listener);
  }

  /**
   * CONVERSION ACCESSOR
   *
   * @return A test location modified to differentiate from setup/teardown code.
   */
  public TestLocation modifier(String modifier) {
    // Replaces any existing modifier rather than appending, and resets the line to
    // DEFAULT_LINE_NUMBER. Example: before("x") on a location with ".after" yields modifier
    // ".before.x" and no line in toString.
    return new TestLocation(
        testClass,
        testClassSimple,
        testMethod,
        filename,
        DEFAULT_LINE_NUMBER,
        modifier);
  }

  public static TestLocation getCurrent() {
    return currentTestLocation.get();
  }

  /**
   * @return if we are in test code
   */
  @Deprecated
  public static boolean isInTestCode() {
    return isInTestCode;
  }

  public static void setInTestCode(boolean arg) {
    isInTestCode = arg;
  }


  /**
   * Publishes the location's toString into the "test.location" system property, or
   * DEFAULT_TEST_NAME for null, and returns the previous location. If setProperty throws,
   * getAndSet is never reached: the current location stays as it was and null is returned.
   */
  public static TestLocation setCurrent(TestLocation in) {
    // Swallow all exceptions here
    try {

      if (in == null) {
        System.setProperty("test.location",DEFAULT_TEST_NAME);
      }
      else {
        System.setProperty("test.location",in.toString());
      }
      return currentTestLocation.getAndSet(in);

    }
    catch (Exception e) {
      return null;
    }
  }

  public String getTestClassName() {
    return testClass != null ? testClass : DEFAULT_TEST_NAME;
  }

  public String getTestMethodName() {
    String methodName = testMethod != null ? testMethod : DEFAULT_TEST_METHOD_NAME;
    // Example: method "testFoo" with modifier ".before.x" gives "testFoo.before.x". A null or
    // empty modifier leaves the name as is.
    if (modifier != null && modifier.length() > 0) {
      return methodName + modifier;
    }
    return methodName;
  }

  public String getFilename() {
    return filename;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public static boolean isRunningOnContinuousIntegrationServer() {
    return isJenkins;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();

    String className = getTestClassName();
    str.append(className);

    String testMethodName = getTestMethodName();
    if (testMethodName != null) {
      str.append('.').append(testMethodName);
    }

    // Example output: "a.B.testC (B.java:42)". Without a line it is "a.B.testC (B.java)". Without
    // a filename it is just "a.B.testC".
    if (filename != null) {
      str.append(" (").append(filename);

      if (lineNumber != DEFAULT_LINE_NUMBER) {
        str.append(':').append(lineNumber);
      }

      str.append(")");
    }

    return str.toString();
  }

  /**
   * Provide automatic equals/hashcode that can be used to dedupe entries by test location.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TestLocation that = (TestLocation) o;
    // All six fields take part, including the simple name and the modifier. Two locations
    // differing only in how they were built, or only in modifier, are distinct.
    return lineNumber == that.lineNumber &&
        Objects.equals(testClass, that.testClass) &&
        Objects.equals(testClassSimple, that.testClassSimple) &&
        Objects.equals(testMethod, that.testMethod) &&
        Objects.equals(filename, that.filename) &&
        Objects.equals(modifier, that.modifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(testClass, testClassSimple, testMethod, filename, lineNumber, modifier);
  }
}
