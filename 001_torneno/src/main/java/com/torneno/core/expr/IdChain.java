/*
 * Holds a variable path made of a base Id followed by literal indices, where STRING literals stand
 * for property steps and other literals for index steps. Indices come from the constructors or
 * from appendId, and the render methods walk them in order through appendLiteralIndicesExpression,
 * which a BreakIndexPathAfter policy can cut short. equals compares the base and each index value
 * in turn, while hashCode caches a polynomial over the index values that appendId clears whenever
 * it changes the list.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Literal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class IdChain {
	private final Id base;
	private final List<Literal> literalIndices = new ArrayList<>(0);
	/**
	 * Cached hash; null means it is not yet computed or was invalidated by appendId.
	 */
	private Integer hashCode;

	public IdChain(Id base) {
		this.base = base;
	}
	
	public IdChain(Id base, String... indices) {
	    this.base = base;
	    for (int i = 0; i < indices.length; i++) {
	      literalIndices.add(new Literal(Type.STRING.valueOf(indices[i])));
	    }
	}
	
	public IdChain(Id base, List<Literal> literalIndices) {
    this.base = base;
    this.literalIndices.addAll(literalIndices);
  }
	
	/**
	 * Accepts only dotted ids because they name data keys; the key is stored as written as a
	 * STRING literal, and the cached hash is dropped because the list changed.
	 */
	public void appendId(Id id) {
	    if (!id.isDot()) {
	      throw new IllegalArgumentException("Can only append property-ids: " + id + "(base: " + base + ")");
	    }
	    literalIndices.add(new Literal(Type.STRING.valueOf(id.getOriginalKey())));
	    hashCode = null;
	}
	
	@Deprecated
	public Id[] getChain() {
		// Stops at the first non-string index, so for indices "a", 1, "b" only the base and .a are
		// returned.
		ArrayList<Id> idList = new ArrayList<>(1 + literalIndices.size());
		idList.add(base);
		for(Literal literalIndex : literalIndices) {
		    Value literalIndexValue = literalIndex.getValue();
		    if (!literalIndexValue.getType().equals(Type.STRING)) {
		      break; //Can only dump the string-based path into an id chain;
		    }
		    idList.add(Id.dotted(literalIndexValue.toString()));
		}
		return idList.toArray(new Id[]{});
	}
	
    public String getVariableExpression() {
      StringBuilder sb = new StringBuilder();

      // Starts from the base's own toString, so quotes and domain appear as Id prints them, unlike
      // getVariableName.
      sb.append(base.toString());
      return appendLiteralIndicesExpression(sb, BreakIndexPathAfter.NOTHING).toString();
    }

    /*
     * Appends to StringBuilder a first section of the index path which is appropriate to StopAfter.
     */
    private StringBuilder appendLiteralIndicesExpression(StringBuilder sb, BreakIndexPathAfter stopAfter) {
      // Example with base x and indices "a", 1, "b": NOTHING gives x.a[1].b, LEADING_PROPERTIES
      // gives x.a, and BASE gives x. Non-string values are converted to expression text inside
      // brackets.
      for (Literal literalIndex : literalIndices) {
        if (!stopAfter.acceptIndex(literalIndex)) { break; }
        if (Type.STRING.equals(literalIndex.getValue().getType())) {
          sb.append(Id.DOT).append(literalIndex.getValue().toString());
        } else {
          sb.append('[').append(ConvertToAppianExpression.of(literalIndex.getValue())).append(']');
        }
      }

      return sb;
    }


    public enum BreakIndexPathAfter { // Consumers say when they want to stop processing.
      BASE { // Stop right after the base
        @Override boolean acceptIndex(Literal literalIndex) { return false; }
      },
      LEADING_PROPERTIES { // Stop after the initial property chain.
        @Override boolean acceptIndex(Literal literalIndex) {
          return Type.STRING.equals(literalIndex.getValue().getType());
        }
      },
      NOTHING { // Don't stop until the end.
        @Override boolean acceptIndex(Literal literalIndex) {
          return true;
        }
      };

      boolean acceptIndex(Literal literalIndex) { return true; } // Accepts every index by default
    }

    /*
     * Returns the variable name for this IdChain followed by its full index path.
    */
    public String getVariableName() {
        return getVariableName(null, BreakIndexPathAfter.NOTHING);
    }
    
    public String getVariableName(Domain defaultDomain) {
        return getVariableName(defaultDomain, BreakIndexPathAfter.NOTHING);
    }
    
    /** Returns the variable name followed by the part of the index path accepted by stopAfter. */
    public String getVariableName(BreakIndexPathAfter stopAfter) {
        return getVariableName(null, stopAfter);
    }
    
    public String getVariableName(Domain defaultDomain, BreakIndexPathAfter stopAfter) {
          StringBuilder sb = new StringBuilder();
          // The base is printed through getOriginalKey, so it drops its domain when that domain
          // equals defaultDomain; a null defaultDomain always takes the unquoted toString path.
          sb.append(this.base.getOriginalKey(defaultDomain));
          return appendLiteralIndicesExpression(sb, stopAfter).toString();
    }
	
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IdChain other = (IdChain) o;
        // Base equality follows Id.equals, so case differences in the base are ignored; index
        // values are then compared with Value.equals, position by position.
        if (!this.base.equals(other.base)) {
            return false;
        }
        if (this.literalIndices.size() != other.literalIndices.size()) {
            return false;
        }
        for (int i = 0; i < this.literalIndices.size(); ++i) {
            if (!this.literalIndices.get(i).getValue().equals(other.literalIndices.get(i).getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (this.hashCode != null) {
            return this.hashCode;
        }
        // The base does not enter the hash, and equal chains still hash alike because they have
        // equal index values. For two indices with hashes h0 and h1 the result is h0*31 + h1 +
        // 961, and an empty chain hashes to 1.
        int literalIndicesLength = this.literalIndices.size();
        // Polynomial hash over the index values
        this.hashCode = IntStream.range(0, literalIndicesLength)
                .map(i -> Objects.hashCode(literalIndices.get(i).getValue()) * iPow31(literalIndicesLength - i - 1))
                .sum()
                + iPow31(literalIndicesLength);
        return this.hashCode;
    }

    /**
     * Special 32-bit overflowing integer power func for primitive 31s
     */
    private static int iPow31(int exp) {
        // Exponentiation by squaring in int arithmetic, so large powers wrap around. exp 3 is 11
        // in binary, giving result 31 and then 31*961 = 29791.
        int base = 31;
        int result = 1;
        while (exp > 0) {
            if ((exp & 1) != 0)
                result = result * base;
            exp >>= 1;
            base = base * base;
        }
        return result;
    }

    @Override
    public String toString() {
        return getVariableName();
    }
	
	public Id getBase() {
		return base;
	}
	
    public List<Literal> getLiteralIndices() {
        // Read-only view: changes must go through appendId so that the cached hash is reset.
        return Collections.unmodifiableList(literalIndices);
    }
}
