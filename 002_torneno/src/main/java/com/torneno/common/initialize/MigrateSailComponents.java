/*
 * Runs a one-time type migration when configuration finishes. Unless the named migration flag
 * already records step 1, it changes the type of the "buttons" property on the form layout type to
 * the button layout type through the extended type service, then records step 1 so later runs skip
 * it.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;
import com.torneno.core.expr.portable.cdt.ButtonLayoutConstants;
import com.torneno.core.expr.portable.cdt.FormLayoutConstants;

import org.apache.log4j.Logger;

/**
 * Helper class for migrating SAIL components.
 */
public class MigrateSailComponents extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(MigrateSailComponents.class);
  static final String MIGRATION_FLAG_NAME = "SAILComponentMigration";
  /**
   * Step number kept in the flag. A check for this step passes once the stored version is at least
   * 1, so a later step needs a higher number.
   */
  public static final int FORM_LAYOUT_72_MIGRATION = 1;

  @Override
  public void finish() throws Exception {
    MigrationFlag flag = new MigrationFlag(MIGRATION_FLAG_NAME);
    if(!flag.hasMigrationOccurred(FORM_LAYOUT_72_MIGRATION)) {
      // Change the type of FormLayout's buttons field to ButtonLayout
      ServiceContext adminSc = ServiceLocator.getAdministratorServiceContext();
      ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(adminSc, "extended-type-service");

      LOG.debug("Migrating FormLayout's buttons field to ButtonLayout type...");
      Datatype formLayout = ets.getTypeByQualifiedName(FormLayoutConstants.QNAME);
      Datatype buttonLayout = ets.getTypeByQualifiedName(ButtonLayoutConstants.QNAME);
      ets.migrateInstancePropertyType(formLayout.getId(), "buttons", buttonLayout.getId());
      LOG.debug("FormLayout migration complete");

      // Reached only if the type change did not throw; otherwise the exception leaves finish with
      // the flag unset, and the migration runs again next time.
      flag.setMigrationOccurred(FORM_LAYOUT_72_MIGRATION);
    }
  }
}
