package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * The declaration of one parameter of an activity class (smart service): its id and key, its type
 * and whether it is an input. The value of a bean parameter's schema is the array of its
 * properties' schemas.
 */
public class ActivityClassParameterSchema extends NamedTypedValue {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String key;
  private boolean inputToAc;

  public ActivityClassParameterSchema() {
  }

  public ActivityClassParameterSchema(Long id, String key, Long instanceType, boolean inputToAc) {
    super(key, instanceType);
    this.id = id;
    this.key = key;
    this.inputToAc = inputToAc;
  }

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }

  /**
   * True for an input of the activity, false for an output.
   */
  public boolean getInputToAc() { return inputToAc; }
  public void setInputToAc(boolean inputToAc) { this.inputToAc = inputToAc; }
}
