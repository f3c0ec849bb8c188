/*
 * Lists the client modes, each paired with the string constant exposed under the SAIL binding
 * name, and maps such a string back to its mode.
 */
package com.torneno.common.clientstate;

public enum ClientMode {
  TEMPO ("TEMPO"),
  EMBEDDED ("EMBEDDED"),
  SITES ("SITES"),
  ADMIN ("ADMIN"),
  DESIGN ("DESIGN"),
  TEST ("TEST");
  
  private final String sailConstant; 
  
  public static final String SAIL_BINDING_NAME = "clientMode";
  
  private ClientMode(String sailConstant) {
    this.sailConstant = sailConstant;
  }
  
  public String getSailValue() {
    return this.sailConstant;
  }
  
  /**
   * Scans every mode in declaration order and returns null when no constant matches, which
   * includes a null argument.
   */
  public static ClientMode getClientMode(String sailConstant){
    for (ClientMode clientMode: ClientMode.values()){
      if (clientMode.getSailValue() != null && clientMode.getSailValue().equals(sailConstant)){
        return clientMode;
      }
    }
    return null;
  }

}
