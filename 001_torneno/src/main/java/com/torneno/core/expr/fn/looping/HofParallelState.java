/*
 * Immutable state for nested parallel looping: depth counts the nesting levels and bloom is the
 * product of the widths of every level so far.
 */
package com.torneno.core.expr.fn.looping;

public final class HofParallelState {

  private final int depth;
  private final int width;
  private final int bloom;

  public static HofParallelState initial(int width) {
    return new HofParallelState(0, width, width);
  }

  private HofParallelState(int depth, int width, int bloom) {
    this.depth = depth;
    this.width = width;
    this.bloom = bloom;
  }

  public HofParallelState nest(int width) {
    // For example, initial(4) then nest(3) gives depth 1, width 3 and bloom 12.
    return new HofParallelState(depth + 1, width, width * bloom);
  }

  public int getDepth() {
    return depth;
  }

  public int getWidth() {
    return width;
  }

  public int getBloom() {
    return bloom;
  }

}
