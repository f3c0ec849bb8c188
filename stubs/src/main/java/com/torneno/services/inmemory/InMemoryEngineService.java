package com.torneno.services.inmemory;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * An engine's service held in memory, with the properties it was told to load (the default file,
 * then the custom files, which override it) and the users it was told of. It holds no types or
 * rules.
 */
public abstract class InMemoryEngineService implements LoadPropertiesSupport {
  private static final Logger LOG = Logger.getLogger(InMemoryEngineService.class);

  private final Properties properties = new Properties();
  private final Set<String> users = new TreeSet<String>();

  /**
   * @return whether the default file was read
   */
  @Override
  public synchronized boolean loadProperties(String parentDir, String fileName, String[] customFileNames) {
    boolean loaded = load(new File(parentDir, fileName));
    if (customFileNames != null) {
      for (String customFileName : customFileNames) {
        load(new File(parentDir, customFileName));
      }
    }
    return loaded;
  }

  private boolean load(File file) {
    if (!file.isFile()) {
      return false;
    }
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
      return true;
    } catch (IOException e) {
      LOG.error("Could not load the properties of " + file, e);
      return false;
    }
  }

  public synchronized String getProperty(String key) {
    return properties.getProperty(key);
  }

  public synchronized void notifyUsersCreation(String[] usernames) {
    users.addAll(Arrays.asList(usernames));
  }

  /**
   * The counts and lists of the users, types and rules held, for the kinds asked for.
   */
  public synchronized EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds) {
    EngineObjectSynchronization synchronization = new EngineObjectSynchronization();
    synchronization.setSupported(objectKinds);
    synchronization.setUserCount(users.size());
    synchronization.setUserList(users.toArray(new String[users.size()]));
    synchronization.setTypeCount(0);
    synchronization.setTypeList(new int[0]);
    synchronization.setRuleCount(0);
    synchronization.setRuleList(new String[0]);
    return synchronization;
  }
}
