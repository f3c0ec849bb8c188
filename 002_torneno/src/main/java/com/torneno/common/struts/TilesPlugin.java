/*
 * Overrides the Tiles plug-in's property lookup so that definitions-config comes from the file
 * list of the TilesConfig held in ConfigObjectRepository.
 */
package com.torneno.common.struts;

import com.torneno.common.config.ConfigObjectRepository;

import java.util.Map;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value ="NM_SAME_SIMPLE_NAME_AS_SUPERCLASS",
       justification="A fix is inadvisable because there are no automated tests for this code.")
public class TilesPlugin
       extends org.apache.struts.tiles.TilesPlugin {

  protected Map findStrutsPlugInConfigProperties(ActionServlet servlet, ModuleConfig config) throws ServletException {
    TilesConfig tilesConfig = ConfigObjectRepository.getConfigObject(TilesConfig.class);
    
    String configf = tilesConfig.getCommaSeparatedFiles();
    
    Map props = currentPlugInConfigObject.getProperties();
    
    // Overwrites any definitions-config from the plug-in's own configuration in its property map,
    // which is returned.
    props.put("definitions-config", configf);
    
    return props;
  }

}
