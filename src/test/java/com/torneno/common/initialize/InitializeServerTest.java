package com.torneno.common.initialize;

import static org.junit.Assert.assertEquals;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.struts.StrutsConfig;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class InitializeServerTest {
  @Test
  public void loadsTheConfigurationObjectsOfTheShippedConfigFile() {
    InitializeServer.main(new String[] {"002_torneno/src/main/webapp/WEB-INF/conf/dataload/config.xml"});

    assertEquals(new LinkedHashSet<>(Arrays.asList("struts", "tiles", "bundles", "locales", "smart-services")),
        ConfigObjectRepository.getInstance().getConfigObjectNames());
    assertEquals(true, ConfigObjectRepository.getConfigObject(StrutsConfig.class).isInitialized());
  }
}
