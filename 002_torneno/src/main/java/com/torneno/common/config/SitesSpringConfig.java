/*
 * Declares the Spring beans for sites: two colour populators, a style generator built from every
 * SiteStylesPopulator bean in the context, and the site and template services, which share the
 * injected SiteDao.
 */
package com.torneno.common.config;

import com.torneno.sites.backend.SiteDao;
import com.torneno.sites.backend.SiteService;
import com.torneno.sites.backend.SiteServiceImpl;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.sites.backend.SiteTemplateServiceImpl;
import com.torneno.sites.backend.derivedStyles.HeaderBarBackgroundColorPopulator;
import com.torneno.sites.backend.derivedStyles.SelectedTabBackgroundColorPopulator;
import com.torneno.sites.backend.derivedStyles.SiteStylesGenerator;
import com.torneno.sites.backend.derivedStyles.SiteStylesGeneratorImpl;
import com.torneno.sites.backend.derivedStyles.SiteStylesPopulator;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SitesSpringConfig {

  @Bean
  public HeaderBarBackgroundColorPopulator headerBarBackgroundColorPopulator() {
    return new HeaderBarBackgroundColorPopulator();
  }

  @Bean
  public SelectedTabBackgroundColorPopulator selectedTabBackgroundColorPopulator() {
    return new SelectedTabBackgroundColorPopulator();
  }

  /**
   * Spring fills the list with every bean of type SiteStylesPopulator, so adding a populator bean
   * changes the generated styles without editing this method.
   */
  @Bean
  public SiteStylesGenerator siteStylesGenerator(List<SiteStylesPopulator> populators) {
    return new SiteStylesGeneratorImpl(populators);
  }

  /**
   * The service receives the generator bean above, so site styles come from that same populator
   * list.
   */
  @Bean
  public SiteService siteService(SiteDao siteDao, SiteStylesGenerator siteStylesGenerator) {
    return new SiteServiceImpl(siteDao, siteStylesGenerator);
  }

  @Bean
  public SiteTemplateService siteTemplateService(SiteDao siteDao) {
    return new SiteTemplateServiceImpl(siteDao);
  }
}
