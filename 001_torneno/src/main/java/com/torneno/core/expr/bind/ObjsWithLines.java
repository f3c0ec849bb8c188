/*
 * Groups small immutable pairs that tie a value to a source line number, each built through a
 * static factory method. The pair classes share an abstract base that stores the value and the
 * line. Equality requires the same concrete class, so a TypeIdWithLine and a RuleIdWithLine
 * holding the same Long and the same line are not equal. LiteralUuidWithLine adds a literal type
 * and a record relationship path, and compares and hashes all four fields.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.portable.Type;

import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * A small collection of simple objects which also keep track of line information.
 */
public final class ObjsWithLines {

  /**
   * Private constructor so the holder cannot be instantiated.
   */
  private ObjsWithLines() {
  }

  /**
   * The line is a nullable Integer; equals and hashCode use Objects helpers, so a null value or
   * line compares safely.
   */
  public static abstract class ObjWithLine<T> {
    protected final T object;
    protected final Integer line;

    /**
     * The private constructor limits subclasses to those nested in this class, and the private
     * subclass constructors leave the static factories as the only way to create instances.
     */
    private ObjWithLine(T object, Integer line) {
      this.object = object;
      this.line = line;
    }

    public T get() {
      return object;
    }

    public Integer line() {
      return line;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Compares exact runtime classes rather than using instanceof, which keeps wrappers of the
      // same Long or String type distinct.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      @SuppressWarnings("unchecked")
      ObjWithLine<Object> that = (ObjWithLine<Object>) o;
      return Objects.equals(object, that.object) && Objects.equals(line, that.line);
    }

    @Override
    public int hashCode() {
      // Hashes the same two fields that equals compares.
      return Objects.hash(object, line);
    }
  }

  public static final class IdWithLine extends ObjWithLine<Id> {
    private IdWithLine(Id id, Integer line) {
      super(id, line);
    }
  }

  public static IdWithLine id(Id id, Integer line) {
    return new IdWithLine(id, line);
  }

  public static final class EvaluableWithLine extends ObjWithLine<Evaluable> {
    private EvaluableWithLine(Evaluable evaluable, Integer line) {
      super(evaluable, line);
    }
  }

  public static EvaluableWithLine evaluable(Evaluable id, Integer line) {
    return new EvaluableWithLine(id, line);
  }

  public static final class TypeWithLine extends ObjWithLine<Type> {
    private TypeWithLine(Type type, Integer line) {
      super(type, line);
    }
  }

  public static TypeWithLine type(Type type, Integer line) {
    return new TypeWithLine(type, line);
  }

  public static final class TypeInfoWithLine
      extends ObjWithLine<TopLevelDiscoveryBindings.TypeInfo> {
    private TypeInfoWithLine(TopLevelDiscoveryBindings.TypeInfo typeInfo, Integer line) {
      super(typeInfo, line);
    }
  }

  public static TypeInfoWithLine typeInfo(TopLevelDiscoveryBindings.TypeInfo typeInfo, Integer line) {
    return new TypeInfoWithLine(typeInfo, line);
  }

  /**
   * This and RuleIdWithLine both wrap a Long but are separate classes, so the kind of id is part
   * of equality.
   */
  public static final class TypeIdWithLine extends ObjWithLine<Long> {
    private TypeIdWithLine(Long id, Integer line) {
      super(id, line);
    }
  }

  public static TypeIdWithLine typeId(Long id, Integer line) {
    return new TypeIdWithLine(id, line);
  }

  public static final class QNameWithLine extends ObjWithLine<QName> {
    private QNameWithLine(QName qName, Integer line) {
      super(qName, line);
    }
  }

  public static QNameWithLine qName(QName qName, Integer line) {
    return new QNameWithLine(qName, line);
  }

  public static final class RuleIdWithLine extends ObjWithLine<Long> {
    private RuleIdWithLine(Long id, Integer line) {
      super(id, line);
    }
  }

  public static RuleIdWithLine ruleId(Long id, Integer line) {
    return new RuleIdWithLine(id, line);
  }

  public static final class RuleUuidWithLine extends ObjWithLine<String> {
    private RuleUuidWithLine(String uuid, Integer line) {
      super(uuid, line);
    }
  }

  public static RuleUuidWithLine ruleUuid(String uuid, Integer line) {
    return new RuleUuidWithLine(uuid, line);
  }

  public static final class LiteralUuidWithLine extends ObjWithLine<String> {
    private final Type literalType;
    private final List<String> recordRelationshipPath;

    /**
     * The relationship path list is kept as given, not copied, and may be null.
     */
    private LiteralUuidWithLine(Type type, String uuid, Integer line, List<String> recordRelationshipPath) {
      super(uuid, line);
      this.literalType = type;
      this.recordRelationshipPath = recordRelationshipPath;
    }

    public String uuid() {
      return super.get();
    }

    public Type type() {
      return literalType;
    }

    public List<String> getRecordRelationshipPath() {
      return recordRelationshipPath;
    }

    public boolean hasRecordRelationships() {
      // Both a null path and an empty path count as having no relationships.
      return recordRelationshipPath != null && !recordRelationshipPath.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      LiteralUuidWithLine that = (LiteralUuidWithLine) o;
      // Reads the inherited fields directly so that the type and the path also take part in
      // equality.
      return Objects.equals(super.object, that.object)
          && Objects.equals(super.line, that.line)
          && Objects.equals(literalType, that.literalType)
          && Objects.equals(recordRelationshipPath, that.recordRelationshipPath);
    }

    @Override
    public int hashCode() {
      // Hashes all four fields that equals compares.
      return Objects.hash(super.object, super.line, literalType, recordRelationshipPath);
    }
  }

  public static LiteralUuidWithLine literalUuid(Type type, String uuid, Integer line, List<String> relationshipPath) {
    return new LiteralUuidWithLine(type, uuid, line, relationshipPath);
  }
}
