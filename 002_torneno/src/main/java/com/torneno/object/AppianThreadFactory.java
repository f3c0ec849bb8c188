package com.torneno.object;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after their purpose and numbered from 0, such as "Watch-0".
 */
public class AppianThreadFactory implements ThreadFactory {
  private final String name;
  private final AtomicInteger count = new AtomicInteger();

  public AppianThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable work) {
    Thread thread = new Thread(work, name + "-" + count.getAndIncrement());
    thread.setDaemon(true);
    return thread;
  }
}
