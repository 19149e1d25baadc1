/*
 * Collects agent settings from an input Properties object into a separate runtime Properties
 * object, then writes that object to a properties file in the APK's properties directory.
 * buildProperties copies, checks and defaults the instrumentation keys, and setVersionInfo adds
 * version entries. writePropertiesFile stores whatever has built up, so it should be called after
 * both of them. The private helpers share one lookup rule: a key counts as set only when its value
 * is non-empty, and alternate keys and then a default are tried in turn. The two static URL
 * helpers use no instance state.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Agent properties.
 */
public class AgentProperties
{
  /**
   * Name of the file that writePropertiesFile creates inside the directory given by ApkInfo.
   */
  public final static String PROPERTIES_FILE = "Dynatrace.properties";
  public final static String LOG_LEVEL_KEY = "DTXLogLevel";
  public final static String DISABLE_BACKGROUND_SEND_KEY = "DTXDisableBackgroundModeSend";
  public final static String MONITOR_COOKIE_KEY = "DTXMonitorCookie";
  public final static String SET_COOKIES_KEY = "DTXSetCookiesForDomain";
  public final static String SPECIAL_INSTR_OPTIONS_KEY = "DTXSpecialInstrOptions";
  /** Bits of the special options: merge with force-jumbo on the dependent DEX files only, or on all. */
  public final static int FORCE_JUMBO_DEPENDENCIES = 2;
  public final static int FORCE_JUMBO_ALL = 4;
  public final static String LIFECYCLE_MONITORING_KEY = "DTXInstrumentLifecycleMonitoring";
  public final static String WEB_REQUEST_TAGGING_KEY = "DTXInstrumentWebRequestTagging";
  public final static String WEB_REQUEST_TIMING_KEY = "DTXInstrumentWebRequestTiming";
  public final static String INCLUDE_PACKAGES_KEY = "DTXIncludePackages";
  public final static String INCLUDE_ALL_PACKAGES_KEY = "DTXIncludeAllPackages";
  public final static String EXCLUDE_PACKAGES_KEY = "DTXExcludePackages";
  public final static String USE_GET_TASKS_PERMISSION_KEY = "DTXUseGetTasksPermission";
  @Deprecated
  public final static String WEB_REQUEST_ACTION_WRAPPING_KEY = "DTXInstrumentWebRequestActionWrapping";
  public final static String AUTO_USER_ACTION_KEY = "DTXInstrumentAutoUserAction";
  public final static String GPS_LOCATION_KEY = "DTXInstrumentGPSLocation";
  public final static String HYBRID_APPLICATION_KEY = "DTXHybridApplication";
  public final static String CRASH_REPORTING_KEY = "DTXCrashReportingEnabled";
  public final static String AUTO_START_KEY = "DTXAutoStart";
  public final static String AGENT_STARTUP_PATH_KEY = "DTXAgentStartupPath";
  public final static String APPLICATION_ID_KEY = "DTXApplicationID";
  public final static String ALLOW_ANY_CERT_KEY = "DTXAllowAnyCert";
  public final static String BKS_FILE_NAME_KEY = "DTXBKSFileName";
  public final static String BKS_PASSWORD_KEY = "DTXBKSPassword";
  public final static String VERSION_CODE_KEY = "DTXVersionCode";
  public final static String VERSION_NAME_KEY = "DTXVersionName";
  @Deprecated
  public final static String APP_TYPE_KEY = "DTXAppType";
  public final static String VERSION_ADK_KEY = "DTXVersionADK";
  public final static String VERSION_APKIT_KEY = "DTXVersionAPKit";
  @Deprecated
  public final static String NAME_USE_VALUE_OF_KEY = "DTXNameUseValueOf";
  public final static String AUTO_ACTION_TIMEOUT_KEY = "DTXAutoActionTimeoutMilliseconds";
  public final static String EXCLUDE_LISTENERS_KEY = "DTXExcludeListeners";
  public final static String SEND_EMPTY_AUTO_ACTION_KEY = "DTXSendEmptyAutoAction";
  public final static String AUTO_ACTION_MAX_DURATION_KEY = "DTXAutoActionMaxDurationMilliseconds";
  @Deprecated
  public final static String SHOW_FULL_WEB_REQUEST_URL_KEY = "DTXShowFullWebRequestURL";
  /**
   * Filter keys are built from this prefix, an index, a dot and a suffix, so index 0 gives
   * "DTXUrlFilter.0.UrlName" and "DTXUrlFilter.0.Filter".
   */
  public final static String URL_FILTER_PREFIX = "DTXUrlFilter.";
  public final static String URL_NAME_SUFFIX = "UrlName";
  public final static String FILTER_SUFFIX = "Filter";
  public final static String AGENT_ENVIRONMENT_KEY = "DTXAgentEnvironment";
  public final static String CLUSTER_URL_KEY = "DTXClusterURL";
  public final static String MANAGED_CLUSTER_KEY = "DTXManagedCluster";
  
  private final static String DOT = ".";
  private static final String MISSING_PROPERTY_MESSAGE = "Missing property %s";
  private static final Logger LOG = Logger.getLogger(AgentProperties.class.getName());

  /**
   * Source settings; this class only reads them.
   */
  private Properties settings;
  /**
   * Output filled by buildProperties and setVersionInfo; buildProperties and getProperties hand
   * out this same object, so later calls change what earlier callers already hold.
   */
  private Properties runtimeProperties;

  public AgentProperties(Properties settings)
  {
    this.settings = settings;
    runtimeProperties = new Properties();
  }

  /**
   * Build Cluster URL
   * @param baseUrl Base cluster url (with protocol)
   * @param environment Cluster environment (either context path or prefix to apply)
   * @param useContextPath True to append environment as context path, false to apply it as a prefix
   * @return the cluster url
   */
  public static String buildUrl(String baseUrl, String environment, boolean useContextPath)
  {
    String protocol = "https://";
    
    int ix = baseUrl.indexOf("://");
    if (ix >= 0)
    {
      protocol = baseUrl.substring(0, ix + 3);
      baseUrl = baseUrl.substring(ix + 3);
    }
    
    String result;
    if (useContextPath)
    {
      result = protocol + baseUrl + "/" + environment;
    }
    else
    {
      result = protocol + environment + DOT + baseUrl;
    }
    return result;
  }
  
  /**
   * Normalizes the supplied url by replacing double slashes with single ones, except after
   * the protocol of http(s) urls, and by removing a trailing slash.  If the url is null or
   * empty, this will return the fallback value.
   * 
   * @param url the url to check
   * @param fallback the url to return if the url is null or empty
   * @return a normalized url.
   */
  public static String normalizeUrl(String url, String fallback)
  {
    // A null or empty url returns the fallback as it is, without normalising it.
    if (url == null || url.length() == 0)
    {
      return fallback;
    }
    
    int index = -1; 
    
    if (url.startsWith("http"))
    {
      index = url.indexOf("//");
      int index2 = url.indexOf("//", index + 1);
      if (index2 > 0)
      {
        url = url.substring(0, index + 2) + 
          url.substring(index + 2, url.length()).replaceAll("//", "/");
      }
    }
    else
    {
      // Without an http prefix, every "//" in the url is collapsed, including one that follows a
      // protocol.
      url = url.replaceAll("//", "/");
    }

    // At most one trailing slash is removed.
    if (url.endsWith("/"))
    {
      url = url.substring(0, url.length() - 1);
    }
    
    return url;
  }

  /**
   * Build properties used by the agent to configure instrumentation.
   * @param options the instrumentation options
   * @return the runtime properties
   */
  public Properties buildProperties(AgentOptions options)
  {
    // Auto start is on unless the setting is "false" in any letter case; a missing or empty value
    // counts as on.
    boolean autoStart = !"false".equalsIgnoreCase(findProperty(AUTO_START_KEY, null));
    copyProperty(AUTO_START_KEY);

    if (autoStart)
    {
      // Under auto start, a missing application ID throws IllegalArgumentException naming the key.
      // An environment setting takes precedence over the startup path, and the cluster URL and
      // managed-cluster flag are copied only in that case. With auto start off, none of these keys
      // is required or copied.
      setRequiredProperty(APPLICATION_ID_KEY);
      if (findProperty(AGENT_ENVIRONMENT_KEY, null) == null)
      {
        setRequiredProperty(AGENT_STARTUP_PATH_KEY);
      }
      else
      {
        setRequiredProperty(AGENT_ENVIRONMENT_KEY);
        copyProperty(CLUSTER_URL_KEY);
        copyProperty(MANAGED_CLUSTER_KEY);
      }
    }

    // copyProperty writes an entry only when the setting is non-empty; absent keys leave no entry
    // in the runtime properties.
    copyProperty(WEB_REQUEST_ACTION_WRAPPING_KEY);
    
    copyProperty(SEND_EMPTY_AUTO_ACTION_KEY);
    
    // Instrumentation options default to the values of the supplied options.
    setOptionalProperty(LIFECYCLE_MONITORING_KEY, String.valueOf(options.getLifecycleMonitoring()));
    // A non-empty setting for the key wins over the value taken from the options.
    setOptionalProperty(WEB_REQUEST_TAGGING_KEY, String.valueOf(options.getWebRequestTagging()));
    setOptionalProperty(WEB_REQUEST_TIMING_KEY, String.valueOf(options.getWebRequestTiming()));
    setOptionalProperty(AUTO_USER_ACTION_KEY, String.valueOf(options.getAutoUserAction()));
    copyProperty(LOG_LEVEL_KEY);
    copyProperty(DISABLE_BACKGROUND_SEND_KEY);
    copyProperty(HYBRID_APPLICATION_KEY);
    copyProperty(MONITOR_COOKIE_KEY);
    copyProperty(SET_COOKIES_KEY);
    setOptionalProperty(CRASH_REPORTING_KEY, String.valueOf(options.getCrashReporting()));

    copyProperty(ALLOW_ANY_CERT_KEY);
    copyProperty(BKS_FILE_NAME_KEY);
    copyProperty(SHOW_FULL_WEB_REQUEST_URL_KEY);
    copyProperty(NAME_USE_VALUE_OF_KEY);
    copyProperty(AUTO_ACTION_TIMEOUT_KEY);
    copyProperty(AUTO_ACTION_MAX_DURATION_KEY);

    // URL filter pairs follow a numbered key scheme, so they are copied separately rather than by
    // key name.
    fixUrlFilters();

    return this.runtimeProperties;
  }

  /**
   * adkVersion must not be null, because Properties rejects null values with a
   * NullPointerException. This method writes into the same runtime object as buildProperties, so
   * the two can run in either order before the file is written.
   */
  public void setVersionInfo(String adkVersion, int appType)
  {
    runtimeProperties.setProperty(VERSION_APKIT_KEY, Version.getVersionString());
    runtimeProperties.setProperty(VERSION_ADK_KEY, adkVersion);

    String appTypeString = null;    
    // With type 0, the app type is written only if the settings already supply one.
    if (appType != 0)
    {
      appTypeString = String.valueOf(appType);
    }
    setOptionalProperty(APP_TYPE_KEY, appTypeString);
  }
  
  public void writePropertiesFile(String agentName, ApkInfo apkInfo) throws AgentException 
  {    
    OutputStream outputStream = null;
    try
    {
      String basePath = apkInfo.getPropertiesDirectory();

      String filePath = basePath + File.separator + PROPERTIES_FILE;
      File fileObj = new File(basePath);
      // mkdir creates only the last directory level, so the parent must already exist; if the
      // directory is still missing, opening the stream throws an IOException, which is wrapped
      // below.
      if ( !fileObj.exists() ) 
      {
        fileObj.mkdir();
      }
      
      outputStream = new FileOutputStream(filePath);
      // store adds a header comment built from the agent name and a timestamp line before the
      // entries.
      runtimeProperties.store(outputStream, agentName + " runtime properties");
      LOG.fine("Runtime properties: " + runtimeProperties.toString());
    }
    catch (IOException e)
    {
      // Every IOException, including a failure to open the file, is rethrown as AgentException
      // with the cause kept.
      throw new AgentException("Failed to create agent property file", e);
    }
    finally
    {
      if (outputStream != null)
      {
        try
        {
          // Closing in finally releases the stream even when store fails; a close failure is only
          // logged, so it never replaces the original exception.
          outputStream.close();
        }
        catch (IOException ex)
        {
          // close silently
          LOG.log(Level.FINE, "unable to close output stream", ex);
        }
      }
    }
  }

  /**
   * Alternate keys are tried in order, but the value is always stored under the primary key,
   * whichever key supplied it.
   */
  private void setRequiredProperty(String key, String... alternateKeys)
  {
    String value = findProperty(key, null, alternateKeys);
    if (value != null)
    {
      runtimeProperties.setProperty(key, value);
    }
    else
    {
      throw new IllegalArgumentException(String.format(MISSING_PROPERTY_MESSAGE, key));
    }
  }

  /**
   * The value is null only when no non-empty setting exists and the default is null; then nothing
   * is written, and any earlier entry for the key stays unchanged.
   */
  private void setOptionalProperty(String key, String defaultValue, String... alternateKeys)
  {
    String value = findProperty(key, defaultValue, alternateKeys);
    
    if (value != null)
    {
      runtimeProperties.setProperty(key, value);
    }
  }
  
  /**
   * Because the key is both the primary and the only alternate key, the setting is copied under
   * its own name when it is non-empty.
   */
  private void copyProperty(String key)
  {
    setOptionalProperty(key, null, key);
  }

  /**
   * Scans indexes upward from 0 and copies each complete name and filter pair. It stops at the
   * first index that lacks either one: with pairs 0 and 1 complete and index 2 missing its Filter,
   * 0 and 1 are copied and index 3 is never read.
   */
  private void fixUrlFilters()
  {
    int count = 0;
    String urlName;
    String filter = null;
    do
    {
      String key = count + DOT + URL_NAME_SUFFIX;
      urlName = settings.getProperty(URL_FILTER_PREFIX+key);

      if (urlName != null)
      {
        key = count + DOT + FILTER_SUFFIX;
        filter = settings.getProperty(URL_FILTER_PREFIX + key);

        if (filter != null)
        {
          //add to properties
          runtimeProperties.setProperty(URL_FILTER_PREFIX + count + DOT + URL_NAME_SUFFIX, urlName);
          runtimeProperties.setProperty(URL_FILTER_PREFIX + count + DOT + FILTER_SUFFIX, filter);
        }
      }

      count++;
    }
    while (urlName != null && filter != null);
  }

  /**
   * An empty value is treated like a missing one for the primary key and for each alternate key;
   * the default is returned unchecked, even when it is empty.
   */
  private String findProperty(String key, String defaultValue, String... alternateKeys)
  {
    String result = settings.getProperty(key);
    if (result != null && result.length() > 0)
    {
      return result;
    }

    for (String alternateKey : alternateKeys)
    {
      String altValue = settings.getProperty(alternateKey);
      if (altValue != null && altValue.length() > 0)
      {
        return altValue;
      }
    }

    // Set to default if there is no other value found
    return defaultValue;
  }

  /**
   * Returns the same live object that buildProperties returns.
   */
  public Properties getProperties()
  {
    return runtimeProperties;
  }
}
