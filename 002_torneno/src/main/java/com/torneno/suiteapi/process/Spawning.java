/*
 * Holds how a node runs several instances as a serializable bean: whether they run in parallel,
 * how their results merge and which instances run. Each field is read and set only through its own
 * plain accessor pair, with no checks between fields.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * How a node runs several instances: in parallel or one after another, how they merge, and how many.
 */
public class Spawning implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Boxed, so it stays null until set, unlike parallelExecution, which starts false.
   */
  private Integer parallelMergeType;
  private boolean parallelExecution;
  private String complexNodeMergeExpression;
  private Instances instances;

  public Integer getParallelMergeType() { return parallelMergeType; }
  public void setParallelMergeType(Integer parallelMergeType) { this.parallelMergeType = parallelMergeType; }

  public boolean isParallelExecution() { return parallelExecution; }
  public void setParallelExecution(boolean parallelExecution) { this.parallelExecution = parallelExecution; }

  public String getComplexNodeMergeExpression() { return complexNodeMergeExpression; }
  public void setComplexNodeMergeExpression(String complexNodeMergeExpression) { this.complexNodeMergeExpression = complexNodeMergeExpression; }

  public Instances getInstances() { return instances; }
  public void setInstances(Instances instances) { this.instances = instances; }
}
