package com.torneno.common.config.persistence;

import com.torneno.common.persistence.GenericDaoMemImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Set;

/**
 * The stored configuration values, held in memory by key and written to a properties file after
 * each change, from which they are read again at the next start. A value reset to default is kept
 * as a key without a value.
 */
public class ConfigDaoFileImpl extends GenericDaoMemImpl<Config, String> implements ConfigDao {
  private static final String VALUE_PREFIX = "=";

  private final File file;

  public ConfigDaoFileImpl(File file) {
    super(Config::getKey);
    this.file = file;
    if (file.exists()) {
      Properties stored = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        stored.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read the configuration values from " + file, e);
      }
      for (String key : stored.stringPropertyNames()) {
        String entry = stored.getProperty(key);
        Config cfg = new Config(key, entry.startsWith(VALUE_PREFIX) ? entry.substring(VALUE_PREFIX.length()) : null);
        cfg.setIsDefault(!entry.startsWith(VALUE_PREFIX));
        super.createOrUpdate(cfg);
      }
    }
  }

  @Override
  public Set<String> getAllIds() {
    return super.getAllIds();
  }

  @Override
  public synchronized String create(Config cfg) {
    String key = super.create(cfg);
    save();
    return key;
  }

  @Override
  public synchronized void update(Config cfg) {
    super.update(cfg);
    save();
  }

  /**
   * Every save stamps the time of the save, discarding the caller's value.
   */
  @Override
  public synchronized Config createOrUpdate(Config cfg) {
    cfg.setUpdatedTs(new Timestamp(System.currentTimeMillis()));
    super.createOrUpdate(cfg);
    save();
    return cfg;
  }

  @Override
  public synchronized void delete(String key) {
    super.delete(key);
    save();
  }

  @Override
  public synchronized void delete(Set<String> keys) {
    super.delete(keys);
    save();
  }

  @Override
  public synchronized void deleteAll() {
    super.deleteAll();
    save();
  }

  @Override
  public synchronized void deleteAllNonSystem() {
    super.deleteAllNonSystem();
    save();
  }

  private void save() {
    Properties stored = new Properties();
    for (String key : getAllIds()) {
      Config cfg = get(key);
      stored.setProperty(key, cfg.getIsDefault() || cfg.getValue() == null ? "" : VALUE_PREFIX + cfg.getValue());
    }
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    try (OutputStream out = new FileOutputStream(file)) {
      stored.store(out, "Configuration values");
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write the configuration values to " + file, e);
    }
  }
}
