package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function to return true when the instance is a currently operating remote dev
 * environment and false otherwise.
 *
 * The instance counts as remote dev when the file
 * <code>/usr/local/appian/ae/logs/ec2_id.log</code> exists and the base URI
 * ends with ':8080'.
 */
public class IsRemoteDevEnvironment extends Function {
  public final static String FN_NAME = "isRemoteDevEnvironment";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  
  private static final String REMOTE_DEV_ONLY_FILE_PATH = "/usr/local/appian/ae/logs/ec2_id.log";
  private static final Logger LOG = LoggerFactory.getLogger(IsRemoteDevEnvironment.class);
  private final SettingsProvider settingsProvider;

  /**
   * A null provider is accepted here; isRunningInRemoteDev rejects it when evaluated.
   */
  public IsRemoteDevEnvironment(SettingsProvider settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public Value eval(EvalPath ep, Value[] params, AppianScriptContext ctx) throws ScriptException {
    try {
      // Any failure is logged and answered false, so this function never fails an expression. A
      // null provider or base URI ends up here too.
      return Type.getBooleanValue(isRunningInRemoteDev(settingsProvider));
    } catch (Exception e) {
      LOG.warn("Failed to properly check if instance is running in remote dev", e);
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
  }

  /**
   * Checks if instance is operating as Remote Dev
   */
  @SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
  public static boolean isRunningInRemoteDev(SettingsProvider settingsProvider) {
    Objects.requireNonNull(settingsProvider);
    // Both conditions are required. isFile is false for a directory. The base URI is only read
    // once the file is found, so a missing file skips the settings lookup.
    return new File(REMOTE_DEV_ONLY_FILE_PATH).isFile() && settingsProvider.getBaseUri().endsWith(":8080");
  }
}
