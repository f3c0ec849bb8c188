package com.torneno.core;

import com.torneno.core.expr.portable.cdt.NavigationLayoutType;

/**
 * Fixed UUIDs, file names and default values for system branding content and navigation. The UUIDs
 * are literal identifier strings, not generated ones.
 */
public final class ContentCustomBrandingConstants {

  /**
   * Root Folder UUID
   */
  public static final String UUID_BRANDING_ROOT_FOLDER = "SYSTEM_CUSTOM_BRANDING_ROOT_FOLDER";
  /**
   * Logo image node
   */
  public static final String UUID_BRANDING_LOGO_IMAGE = "SYSTEM_CUSTOM_BRANDING_LOGO_IMAGE";
  /**
   * Secondary logo image node
   */
  public static final String UUID_BRANDING_SECONDARY_LOGO_IMAGE = "SYSTEM_CUSTOM_BRANDING_SECONDARY_LOGO_IMAGE";
  /**
   * Favicon image node
   */
  public static final String UUID_BRANDING_FAVICON_IMAGE = "SYSTEM_CUSTOM_BRANDING_FAVICON_IMAGE";
  /**
   * Logo image node for sites
   */
  public static final String UUID_SITE_BRANDING_LOGO_IMAGE = "SYSTEM_SITE_BRANDING_LOGO_IMAGE";
  /**
   * favicon image node for sites
   */
  public static final String UUID_SITE_BRANDING_FAVICON_IMAGE = "SYSTEM_SITE_BRANDING_FAVICON_IMAGE";

  /**
   * File names for the site logo and favicon images, kept apart from the UUIDs above.
   */
  public static final String SITE_BRANDING_LOGO_IMAGE_NAME = "sites_logo";
  public static final String SITE_BRANDING_FAVICON_IMAGE_NAME = "sites_favicon";

  /**
   * Default logo image for sites
   */
  public static final String DEFAULT_LOGO_UUID = "SYSTEM_CONTENT_SITES_DEFAULT_LOGO";
  /**
   * Default favicon image for sites
   */
  public static final String DEFAULT_FAVICON_UUID = "SYSTEM_CONTENT_SITES_DEFAULT_FAVICON";

  /**
   * Default pwa icon image for sites
   */
  public static final String DEFAULT_PWA_ICON_UUID = "SYSTEM_CONTENT_DEFAULT_PWA_ICON";

  /* Navigation layout */
  public static final String DEFAULT_PRIMARY_NAV_LAYOUT_TYPE = NavigationLayoutType.TOPBAR.value();
  /**
   * Colors are six-digit hex RGB strings with a leading '#'. Header and sidebar layouts each have
   * their own background and selected colors.
   */
  public static final String DEFAULT_HEADER_PRIMARY_NAV_BACKGROUND_COLOR = "#0F203A";
  public static final String DEFAULT_HEADER_PRIMARY_NAV_SELECTED_COLOR = "#3FA7CE";
  public static final String DEFAULT_SIDEBAR_PRIMARY_NAV_BACKGROUND_COLOR = "#2A3445";
  public static final String DEFAULT_SIDEBAR_PRIMARY_NAV_SELECTED_COLOR = "#546686";
  /**
   * Shares DEFAULT_LOGO_UUID, so changing that constant also changes the default navigation logo.
   */
  public static final String DEFAULT_PRIMARY_NAV_LOGO_UUID = DEFAULT_LOGO_UUID;
  public static final String DEFAULT_PRIMARY_NAV_LOGO_ALT_TEXT = "Logo";

  private ContentCustomBrandingConstants() {
  }
}
