package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkManager;

/**
 * A WorkManager of the application's own, used where the application server offers none.
 */
interface AppianWorkManager extends WorkManager {
}
