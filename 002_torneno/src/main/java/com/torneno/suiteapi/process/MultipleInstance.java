package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * Running a node more than once: on a recurrence, or as several spawned instances.
 */
public class MultipleInstance implements Serializable {

  private static final long serialVersionUID = 1L;

  private Recurrence recurrence;
  private Spawning spawning;

  public Recurrence getRecurrence() { return recurrence; }
  public void setRecurrence(Recurrence recurrence) { this.recurrence = recurrence; }

  public Spawning getSpawning() { return spawning; }
  public void setSpawning(Spawning spawning) { this.spawning = spawning; }
}
