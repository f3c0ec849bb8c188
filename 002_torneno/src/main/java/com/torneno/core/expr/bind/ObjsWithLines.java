package com.torneno.core.expr.bind;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.google.common.base.Optional;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * This class provides a set of classes and constructor methods that can be used to wrap common objects with the line number they occur at in source.
 */
public final class ObjsWithLines {

  private ObjsWithLines() {
    // This constructor is intentionally private because this class is not meant to be instantiated
  }

  /**
   * Base class for the various *WithLine classes to derive from. This base class was created to consolidate repeated contracts (constructor, getters, and
   * hashCode/equals).
   */
  public static abstract class ObjWithLine<T> {
    private final T object;
    /**
     * Part of equality, so the same object with a different or absent line is a different value.
     */
    private final Optional<Integer> line;

    /**
     * Private, so only the nested wrappers in this file can extend it.
     */
    private ObjWithLine(T object, Optional<Integer> line) {
      this.object = object;
      this.line = line;
    }

    public T get() {
      return object;
    }

    public Optional<Integer> line() {
      return line;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Exact class match: a TypeIdWithLine and a RuleIdWithLine holding the same Long and line
      // are not equal.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ObjWithLine<?> that = (ObjWithLine<?>)o;
      // Objects.equals lets the wrapped object or the Optional itself be null without throwing.
      return Objects.equals(object, that.object) && Objects.equals(line, that.line);
    }

    @Override
    public int hashCode() {
      // Consistent with equals, but the class is not hashed, so two wrappers of different kinds
      // holding the same values share a hash code while remaining unequal.
      return Objects.hash(object, line);
    }
  }

  /**
   * A wrapper class for {@link Id}.
   */
  public static final class IdWithLine extends ObjWithLine<Id> {
    private IdWithLine(Id id, Optional<Integer> line) {
      super(id, line);
    }
  }

  /**
   * Static constructor method for {@link IdWithLine}.
   */
  public static IdWithLine id(Id id, Optional<Integer> line) {
    // Neither argument is checked; a null id is stored and compared as null.
    return new IdWithLine(id, line);
  }

  /**
   * A wrapper class for {@link Evaluable}.
   */
  public static final class EvaluableWithLine extends ObjWithLine<Evaluable> {
    private EvaluableWithLine(Evaluable evaluable, Optional<Integer> line) {
      super(evaluable, line);
    }
  }

  /**
   * Static constructor method for {@link EvaluableWithLine}.
   */
  public static EvaluableWithLine evaluable(Evaluable evaluable, Optional<Integer> line) {
    return new EvaluableWithLine(evaluable, line);
  }

  /**
   * A wrapper class for {@link Type}.
   */
  public static final class TypeWithLine extends ObjWithLine<Type> {
    private TypeWithLine(Type type, Optional<Integer> line) {
      super(type, line);
    }
  }

  /**
   * Static constructor method for {@link TypeWithLine}.
   */
  public static TypeWithLine type(Type type, Optional<Integer> line) {
    return new TypeWithLine(type, line);
  }

  /**
   * A wrapper class for {@link com.torneno.core.expr.bind.DiscoveryBindings.TypeInfo}.
   */
  public static final class TypeInfoWithLine extends ObjWithLine<DiscoveryBindings.TypeInfo> {
    private TypeInfoWithLine(DiscoveryBindings.TypeInfo typeInfo, Optional<Integer> line) {
      super(typeInfo, line);
    }
  }

  /**
   * Static constructor method for {@link TypeInfoWithLine}.
   */
  public static TypeInfoWithLine typeInfo(DiscoveryBindings.TypeInfo typeInfo, Optional<Integer> line) {
    return new TypeInfoWithLine(typeInfo, line);
  }

  /**
   * A wrapper class for a {@link Long} typeId.
   */
  public static final class TypeIdWithLine extends ObjWithLine<Long> {
    private TypeIdWithLine(Long id, Optional<Integer> line) {
      super(id, line);
    }
  }

  /**
   * Static constructor method for {@link TypeIdWithLine}.
   */
  public static TypeIdWithLine typeId(Long id, Optional<Integer> line) {
    return new TypeIdWithLine(id, line);
  }

  /**
   * A wrapper class for {@link QName}.
   */
  public static final class QNameWithLine extends ObjWithLine<QName> {
    private QNameWithLine(QName qName, Optional<Integer> line) {
      super(qName, line);
    }
  }

  /**
   * Static constructor method for {@link QNameWithLine}.
   */
  public static QNameWithLine qName(QName qName, Optional<Integer> line) {
    return new QNameWithLine(qName, line);
  }

  /**
   * A wrapper class for an extracted {@link Long} ruleId.
   */
  public static final class RuleIdWithLine extends ObjWithLine<Long> {
    private RuleIdWithLine(Long id, Optional<Integer> line) {
      super(id, line);
    }
  }

  /**
   * Static constructor method for {@link RuleIdWithLine}.
   */
  public static RuleIdWithLine ruleId(Long id, Optional<Integer> line) {
    return new RuleIdWithLine(id, line);
  }

  /**
   * A wrapper class for an extracted {@link String} ruleUuid.
   */
  public static final class RuleUuidWithLine extends ObjWithLine<String> {
    private RuleUuidWithLine(String uuid, Optional<Integer> line) {
      super(uuid, line);
    }
  }

  /**
   * Static constructor method for {@link RuleUuidWithLine}.
   */
  public static RuleUuidWithLine ruleUuid(String uuid, Optional<Integer> line) {
    return new RuleUuidWithLine(uuid, line);
  }
}
