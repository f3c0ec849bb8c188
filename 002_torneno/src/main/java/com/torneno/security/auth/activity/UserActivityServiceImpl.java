package com.torneno.security.auth.activity;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Supplier;

/**
 * Keeps the users' activity in the search server's user activity repository.
 */
public class UserActivityServiceImpl implements UserActivityService {
  private static final String USER_ACTIVITY_TYPE_NAME = "UserActivity";

  private final Supplier<CdtRepo> repo;

  public UserActivityServiceImpl(Supplier<CdtRepo> repo) {
    this.repo = repo;
  }

  /**
   * The documents of the repository: one per user, with the user's name and the time of the
   * user's latest activity.
   */
  public static Schema<Datatype> getSchema() {
    Datatype dt = new Datatype();
    dt.setName(USER_ACTIVITY_TYPE_NAME);
    dt.setInstanceProperties(new NamedTypedValue[] {
        new NamedTypedValue("username", AppianTypeLong.STRING),
        new NamedTypedValue("lastActivity", AppianTypeLong.TIMESTAMP)});
    return new Schema<Datatype>(USER_ACTIVITY_TYPE_NAME, dt);
  }
}
