/*
 * Instruments an Android APK from the command line. It loads a properties file into the shared
 * Config and the static AgentOptions, unpacks the APK and checks each DEX file's method count
 * against a limit. It then merges helper jars into the primary DEX, instruments the primary and
 * any secondary DEX files, writes runtime properties and repackages. When a DEX file is over its
 * limit, main runs a multidex preprocessor and repeats the whole pass on the redistributed APK.
 * Most state is static, so loadProperties must run before instrumentApk, and the class index must
 * be filled before the detection checks query it.
 */
package com.dynatrace.android.instrumentation;

import com.android.dex.Dex;
import com.android.dex.TableOfContents;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import unnamed.MetadataCollector;
import unnamed.AgentOptions;
import unnamed.AgentRegistry;
import unnamed.ClassFilter;
import unnamed.DexFile;
import unnamed.ApkPackage;
import unnamed.LogConfig;
import unnamed.FileOps;
import unnamed.ActivityFilter;
import unnamed.ListenerInstrumenter;
import unnamed.HttpInstrumenter;
import unnamed.MultiDexPreprocessor;
import unnamed.DexFileFilter;
import unnamed.AgentProperties;
import unnamed.SplitException;
import unnamed.AgentException;
import unnamed.Config;
import unnamed.FileUtils;
import unnamed.DexLimitException;
import unnamed.ToolRunner;
import unnamed.Version;
import unnamed.CallbackDataInstrumentor;

/**
 * Holds per-APK state: the APK path, the konyDetected flag and the optionalJars set. Options,
 * limits, exclusions and the working directory are static and shared across both passes that main
 * can run.
 */
public class AdkInstrumentor
{
/** Error message */
	private static final String  DEX_LIMIT_MESSAGE = "The number of methods in your "+
													  "%s DEX file exceeded %d. The configuration for the property %s does not work "+
													  "for this APK. You have to adjust the property accordingly. "+
													  "A suitable value could be %d or a value nearby.";
	private static final String  DOT = ".";
	private static final String  COMMA = ",";
	private static final int     ONE = 1;
	/**
	 * 0xFFFF is 65535. This hard cap is checked after instrumentation, separately from the
	 * configurable pre-checks against primaryDexLimit and secondaryDexLimit.
	 */
	private static final int     MAX_DEX_METHODS = 0xFFFF;  // Do not exceed this number for instrumented DEX files
	/**
	 * Holds descriptors rather than dotted names, because addExclusion converts each entry. The
	 * vector itself is handed to instrumentationConfig in instrumentWebRequests.
	 */
	private static final Vector<String> excludedList = new Vector<String>(); // A list of package names to be excluded from instrumentation
	private static final Logger  logger = Logger.getLogger(AdkInstrumentor.class.getName());

    /**
     * Package-private and replaceable through resetConfig. applyInstrumentationSettings switches
     * its features, and runInstrumentation fills it with scan results.
     */
    static AgentOptions instrumentationConfig = new AgentOptions();

    /** Set to {@code true} when the APK is instrumented again after multidex preprocessing */
    private static boolean multidexPass = false;

    /**
     * The pre-instrumentation limits are compared against the original method counts in
     * instrumentApk. They are overwritten from properties, and main resets them to these same
     * constants before the second pass.
     */
    private static int primaryDexLimit = 63519;
    private static int secondaryDexLimit = 65485;
    
    /**
     * Bit mask read from DTXSpecialInstrOptions. Bit value 1 pauses before repackaging, and the
     * FORCE_JUMBO bits steer prepareCombinedDex.
     */
    private static int specialOptions = 0;
    
    /**
     * Set by instrumentApk as soon as the APK is unpacked, so that clearDistFiles can find the
     * dist folder after any later failure.
     */
    private static String workingDir = null;
    
	private String apkPath;
	private int konyDetected = 0;
	/**
	 * Jar names that mergeDexFiles turns into dependency.dex. checkOkHttp3 and
	 * checkInstrumentationState may remove entries, so both must run before instrumentPrimaryDex.
	 */
	private Set<String> optionalJars = new HashSet<String>();
	
	/**
	 * Setting the WDIR system property is a JVM-wide side effect, and it changes on every
	 * construction, including the one made for the second pass.
	 */
	public AdkInstrumentor(String path, String wdir) {
	    apkPath = path;
	    System.setProperty("WDIR", wdir);
		optionalJars.add("Dynatrace.jar");
		optionalJars.add("InstrumentorAPI.jar");
	    optionalJars.add("InstrumentorAPI-OkHttp3.jar");
	}
	
    private static boolean isMultidexPass() {
        return multidexPass;
    }

    private static void setMultidexPass(boolean multidexPass) {
        AdkInstrumentor.multidexPass = multidexPass;
    }
	
	// Convert a class name into a descriptor format
    // e.g. ab.c.WebClient becomes Lab/c/WebClient
	public static String toDescriptor(String className) {
		// Example: "ab.c.WebClient" becomes "Lab/c/WebClient" with no trailing ';', unlike the
		// full descriptors such as "Lokhttp3/Call;" that are used with findClass. A null name is
		// returned unchanged. The dot is escaped because replaceAll takes a regular expression.
		String s = className;
        if (className != null)
        {
        	s = "L" + className.replaceAll("\\.", "/");
        }
        
        return s;
    }
	
    /** load properties file into current configuration
     * @param propertyFile file path
     * @return the instrumentation properties to override defaults  */
    public static Properties loadProperties(final String propertyFile)
    {
        if (propertyFile == null)
            throw new IllegalArgumentException("Expected a mobile agent property file name but received null.");
        
        Properties properties = null;
        try {
            // The file is decoded as UTF-8 explicitly, so the result does not depend on the
            // platform's default charset.
            try(final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(propertyFile), "utf-8")))
            {
                // Marking one character lets the reader rewind after peeking at the first
                // character.
                reader.mark(1);
                final char firstChar[] = new char[1];
                // On an empty file, read returns -1 and firstChar[0] stays '\0'. That is not the
                // BOM, so the reader is reset and an empty Properties object is loaded.
                reader.read(firstChar);

                // if this stream doesn't start with the utf8 byte order mark (U+FEFF)
                // reset the stream; otherwise skip the BOM character
                if(firstChar[0] != 0xFEFF) 
                    reader.reset();

                properties = new Properties();
                properties.load(reader);
            }
        }
        catch (final Exception ex) {
            // Any I/O or decoding failure surfaces as an IllegalArgumentException. parseArguments
            // catches it, logs it and returns null, and main then shows the usage message.
            throw new IllegalArgumentException("Failed to read mobile agent instrumentation property file " + ex.toString());
        }
        
        // Order matters: Config must hold the new values before the log level and
        // applyInstrumentationSettings read from it.
        Config.getInstance().load(properties);
        LogConfig.setLevel(Config.getInstance().getValue("DTXLogLevel"));
    	applyInstrumentationSettings();
	    return properties;
    }

    private static void applyInstrumentationSettings() {
        final Config config = Config.getInstance();
        
        // Each check passes the option's current state together with its key, and only a false
        // result acts. So these calls can only switch features off; GPS below works the other way
        // and can only switch on.
        if (!config.getBoolean(instrumentationConfig.isAutoUserActionEnabled(), "DTXInstrumentAutoUserAction")) {
        	instrumentationConfig.disableAutoUserAction();
        }
        if (!config.getBoolean(instrumentationConfig.isLifecycleMonitoringEnabled(), "DTXInstrumentLifecycleMonitoring")) {
        	instrumentationConfig.disableLifecycleMonitoring();
        }
        if (!config.getBoolean(instrumentationConfig.isWebRequestTimingEnabled(), "DTXInstrumentWebRequestTiming")) {
        	instrumentationConfig.disableWebRequestTiming();
        }
        // web request tagging can only be disabled when web request timing is disabled
        if (!instrumentationConfig.isWebRequestTimingEnabled()) {
            if (!config.getBoolean(instrumentationConfig.isWebRequestTaggingEnabled(), "DTXInstrumentWebRequestTagging")) {
            	instrumentationConfig.disableWebRequestTagging();
            }
        }
        if (!config.getBoolean(instrumentationConfig.isCrashReportingEnabled(), "DTXCrashReportingEnabled")) {
        	instrumentationConfig.disableCrashReporting();
        }
        if (config.getBoolean(instrumentationConfig.isGpsLocationEnabled(), "DTXInstrumentGPSLocation")) {
        	instrumentationConfig.enableGpsLocation();
        }

        // These fall back to the same constants as the field initializers, not to the current
        // field values. Loading a file without these keys therefore restores the defaults.
        primaryDexLimit = config.getInt(63519, "DTXPrimaryDexLimit");
        secondaryDexLimit = config.getInt(65485, "DTXSecondaryDexLimit");

        // Unlike the limits, specialOptions falls back to its current value, so bits set by an
        // earlier load survive a later file that lacks the key.
        specialOptions = config.getInt(specialOptions, "DTXSpecialInstrOptions");
        
        instrumentationConfig.setIncludeAllPackages(config.getBoolean(true, "DTXIncludeAllPackages"));
    }

    /**
     * Returns null when there are no arguments, when any step throws, or when no -prop flag was
     * given. A properties file is therefore required, even though the first argument alone is
     * validated.
     */
    private static AdkInstrumentor parseArguments(String[] args) {
        if(args == null || args.length < 1) {
            return null;
        }

        /* process command-line arguments; first argument is the APK file name, others are <key, value> pairs */
		Properties properties = null;
		String wDir = null;
		String apk = null;
		
		try {
		    // The current directory is the default; a valid -wdir replaces it.
		    wDir = System.getProperty("user.dir");
		    apk = validateApkPath(args[0]);
		    
		    // i advances inside the body, so each known flag consumes itself and its value, while
		    // an unknown flag consumes only itself. Example: ["a.apk", "-prop", "p.properties",
		    // "-wdir", "/tmp"] loads p.properties at i=1, then handles -wdir at i=3. If -prop
		    // appears twice, the last file wins.
		    for (int i=1; i<args.length; ) {
		        String argName = args[i++];
		        if ("-prop".equals(argName)) {
		            String propFile = args[i++];
		            properties = loadProperties(propFile);
		        } else if ("-wdir".equals(argName)) {
		            wDir = resolveWorkingDir(args[i++]);
		        }
		    }
		}
		catch (Exception e) {
		    logger.log(Level.SEVERE, "Failed to process the argument list", e);
		    return null;
		}
		
		if (properties != null) {
		    return new AdkInstrumentor(apk, wDir);
		}
		
		return null;
    }

	private static String validateApkPath(String argValue) {
	    String apk = argValue.trim();
		// This is a case-sensitive suffix test with no dot required. "app.APK" is rejected and
		// "myapk" is accepted.
		if(!apk.endsWith("apk")) {
		    throw new IllegalArgumentException(String.format("'%s' does not look like an APK file.", argValue));
		}
		return apk;
	}

    private static String resolveWorkingDir(String value) {
        File f = new File(value);
        // A missing directory is not an error: the value falls back to user.dir and the message is
        // logged only at FINE.
        if (f.exists()) {
            return value;
        }
        
        logger.log(Level.FINE, "The working directory specified does not exist: " + value);
        return System.getProperty("user.dir");
    }

	public static void main(String args[]) {
	    LogConfig.setVerbose(true);
		try {
		    // Leftover framework directories are removed first. A failure here is only a warning
		    // and does not stop the run.
		    ToolRunner.removeOldFrameworks();
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Unable to remove existing framework directories!", ex);
		}
		
		AdkInstrumentor tool = parseArguments(args);
        if (tool == null) {
            logger.info("Usage: java -cp ClassPaths <" + AdkInstrumentor.class.getName() + "> ApkFileName "
                    + "-prop PropertyFile -wdir AbsoluteWorkingDirPath");
			// Throwing instead of calling System.exit lets an embedding caller see the usage
			// error.
			throw new IllegalArgumentException("Usage error!");
		}
		
		// First pass. A DexLimitException starts preprocessing and a retry. Any other exception is
		// logged, the dist files are cleared, and the JVM exits with status 1.
		try {
	    	tool.instrumentApk();
		} catch (DexLimitException ex) {
	        // Too many methods in a DEX file: redistribute the classes and try again
	        logger.info(ex.getMessage() + " starting multidex preprocessor.");
	        
	        File distFile = null;
	        try {
	            // The preprocessor works on the original APK with the properties that are already
	            // loaded, and it returns the redistributed APK file.
	            MultiDexPreprocessor multidexPreprocessor = new MultiDexPreprocessor(new File(tool.apkPath), Config.getInstance().getProperties());
	            multidexPreprocessor.loadDexFiles();
	            multidexPreprocessor.logDexFiles();
	            distFile = multidexPreprocessor.preprocess();
	        }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Multidex preprocessing failed", e);
                System.exit(1);
            }

            // A null result or a path that is not a regular file ends the run with status 1; no
            // retry is attempted.
            if (distFile == null || !distFile.isFile()) {
                logger.severe("Multidex preprocessing failed");
                System.exit(1);
            }
            
	        // Recreate the instrumentor with the new file
            args[0] = distFile.getAbsolutePath();
            
            tool = parseArguments(args);
            // These assignments come after the reload, so the second pass uses the built-in limits
            // even if the properties file set others.
            primaryDexLimit = 63519;
            secondaryDexLimit = 65485;
            setMultidexPass(true);

            try {
                // There is no third attempt: any failure on the second pass, including another DEX
                // limit error, is fatal.
                tool.instrumentApk();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                clearDistFiles();
                System.exit(1);
            }
        } catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			clearDistFiles();
			System.exit(1);
		}
		
		logger.info("Auto-Instrumentation finished");
	}

    /**
     * Deletes only the direct entries of workingDir/dist. listFiles returns null when the folder
     * does not exist, and that case is skipped. Nothing happens before instrumentApk has set
     * workingDir.
     */
    static void clearDistFiles() {
        if (workingDir != null) {
            File[] files = new File (workingDir + File.separator + "dist").listFiles();
            if (files != null) {
    	        for (File f : files) {
    	            f.delete();
    	        }
    	    }
        }
    }
    
	/**
	 * Null and empty names are ignored. Duplicates are kept, because Vector.add does no membership
	 * check.
	 */
	private static void addExclusion(String className) {
		if (className != null && className.length() > 0) {
			String dexDesc = toDescriptor(className);
			logger.fine("Adding to excluded list: " + dexDesc);
			excludedList.add(dexDesc);
		}
	}
	
	private static void addExclusions(String ... packageDesc) {
		for (String aPackage : packageDesc) {
			addExclusion(aPackage);
		}
	}

    /** Reset to the default configuration */
    public static void resetConfig() {
        // Only the options object is replaced. excludedList, the limits and specialOptions keep
        // their current values.
        instrumentationConfig = new AgentOptions();
    }

	/** Instrument the given APK, repackage it to the output file */
	public ApkPackage instrumentApk() throws Exception {
		logger.info("Dynatrace Auto-Instrumentation version " + Version.getVersionString() + " for Android");
		logger.fine("Auto-Instrumentor properties: " + Config.getInstance().getProperties().toString());

		// Refuses to run when the options report nothing enabled.
		if (!instrumentationConfig.isEnabled()) {
			throw new AgentException("Not instrumenting anything!");
		}

		/* Unpack the APK and update the manifest
         */
		logger.fine("Unpacking APK and updating AndroidManifest.xml ...");
		
		// The package is unpacked here, per the preceding log line. workingDir is recorded at once
		// so that later failures can be cleaned up by clearDistFiles.
		final ApkPackage apkFile = new ApkPackage(apkPath);
		workingDir = apkFile.getWorkDir();
		
		// Searches the whole unpacked tree for a file named instant-run.zip, comparing names
		// case-insensitively.
		if (hasInstantRun(apkFile.getWorkDir())) {
			throw new SplitException("The APK file is using Instant Run! Please disable instant run!");
		}
		
		apkFile.updateManifest();
		logger.info(String.format("MinSdkVersion=%d TargetSdkVersion=%d", apkFile.getMinSdkVersion(), apkFile.getTargetSdkVersion()));

		logger.fine("Handling exclusions ...");
		
		// Each exclusion from the package is stored as a descriptor in the shared excludedList,
		// and the package's own list is then emptied.
		Vector<String> exclusionList = apkFile.getExclusions();
		if (exclusionList != null) {
			for (String desc : exclusionList) {
				addExclusion(desc);
			}
			exclusionList.clear();
		}
		
        logger.fine("Activities found in manifest: " + apkFile.getActivities().toString());
        
        // Handle runtime properties
        logger.fine("Handling runtime properties ...");
        AgentProperties runtimeProps = new AgentProperties(Config.getInstance().getProperties());

        // Built from the options as they stand now. The lists filled by the later scans are not
        // yet present at this point.
        final Properties props = runtimeProps.buildProperties(instrumentationConfig);
        if(props.getProperty("DTXInstrumentWebRequestActionWrapping", "false").equalsIgnoreCase("true")) {
            logger.warning("The DTXInstrumentWebRequestActionWrapping property is deprecated "
                    + "and might be removed in future releases");
        }

        // The manifest's application class is recorded unless it already names the agent's own
        // Application class.
        if (!"com.dynatrace.android.app.Application".equals(apkFile.getApplicationClassName())) {
            Config.getInstance().setValue("application.class", apkFile.getApplicationClassName());
        }
        
		// Check the number of methods in all DEX files against the primary and secondary limits
        int secondaryDexCount = countSecondaryDex(apkFile);
        
        int primaryDexCount = getMethodCount(getDexTableOfContents(apkFile.getPrimaryDexPath()));
        logger.info(apkFile.getPrimaryDexPath() + " ... #methods: " + primaryDexCount);
        // Over the primary limit, a multidex APK throws DexLimitException, which main answers with
        // the multidex preprocessor. A single-DEX APK gets a SplitException instead, which main
        // handles as a fatal error.
        if (primaryDexCount > primaryDexLimit) {
            if (secondaryDexCount > 0) {
                // This is a multi-dex
                throw new DexLimitException("*** Primary DEX file contains too many methods: " + primaryDexCount);
            } else {
                // This is not a multi-dex
                throw new SplitException(apkFile.getPrimaryDexPath() + " contains too many methods (count=" + primaryDexCount + ") and is no multidex apk");
            }
        }

        // Each secondary file is checked against secondaryDexLimit; the first one over the limit
        // stops the run.
        for (File secondary : apkFile.getSecondaryDexFiles()) {
        	int count = getMethodCount(getDexTableOfContents(secondary.getAbsolutePath()));
        	logger.info(secondary.getAbsolutePath() + " ... #methods: " + count);
            if (count > secondaryDexLimit) {
                throw new DexLimitException(secondary.getName() + " contains too many methods: " + count);
            }
        }

        // Must precede detectKony, checkInstrumentationState and checkOkHttp3, because all three
        // look up classes in the index built here.
        collectMetadata(apkFile);
        
        // Check for Kony
        detectKony();
       
        // Throws when the APK is already instrumented or carries an incompatible agent. It may
        // also drop the bundled agent jar from optionalJars.
        checkInstrumentationState();

        checkOkHttp3();
        
		/* Instrument the primary .dex file
		 */
		instrumentPrimaryDex(apkFile);
        // Secondary files are instrumented only after the primary one, so the index already holds
        // the combined primary classes.
        if (secondaryDexCount > 0) {
            instrumentSecondaryDex(apkFile);
        }
        
        Config config = Config.getInstance();
        // Missing version keys default to 0 here, whereas the checks elsewhere use -1.
        // konyDetected is passed as 0 or 1.
        runtimeProps.setVersionInfo(String.format("%d.%d.%d.%d",
                config.getInt(0, "DTXVersionADKmajor"),
                config.getInt(0, "DTXVersionADKminor"),
                config.getInt(0, "DTXVersionADKrevision"), 
                config.getInt(0, "DTXVersionADKbuild")), konyDetected);
        
        runtimeProps.writePropertiesFile(getAgentName(), apkFile);
        
        // Bit value 1 of specialOptions. System.console() is null when there is no interactive
        // console, for example with redirected input; the tool then only logs a warning and
        // continues without waiting.
        if ((specialOptions & 1) > 0) {
            // Optionally wait for user input before repackaging
            logger.info("Pausing before rebuilding the APK ...");
            System.out.println("Press ENTER to continue ...");
            Console  sysCon = System.console();
            if (sysCon != null) {
                sysCon.readLine();
            } else {
            	logger.warning("Pausing before rebuilding the APK ...");
            }
        }
        
		apkFile.repackage();
		return apkFile;
	}

	/**
	 * Collects metadata from the original, unmerged files. The primary DEX is registered through
	 * addDexFile, while each secondary file is only indexed.
	 */
	private void collectMetadata(ApkPackage apkFile) throws DexLimitException {
        logger.fine("Gathering application metadata ...");
        AgentRegistry agentRegistry = AgentRegistry.getInstance();
        agentRegistry.addMetadataCollector(new MetadataCollector());

        DexFile dexFile = agentRegistry.loadDexFile(apkFile.getPrimaryDexPath());
        agentRegistry.addDexFile(dexFile);

        for (File f : apkFile.getSecondaryDexFiles()) {
            DexFile secondary = agentRegistry.loadDexFile(f.getAbsolutePath());
            agentRegistry.classIndex().indexDexFile(secondary);
        }
    }

    /**
     * Returns null after logging when the file cannot be read as a DEX.
     */
    private static TableOfContents getDexTableOfContents(String path) {
        TableOfContents contents = null;
        try {
            Dex dex = new Dex(new File(path));
            contents = dex.getTableOfContents();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to get method count ... ", e);
        }

        return contents;
    }

    private static int getMethodCount(TableOfContents toc) {
        // methodIds.size is the number of entries in the DEX method_ids table, which is the count
        // the 65535 cap applies to.
        return toc.methodIds.size;
    }
    
    private static int getFieldCount(TableOfContents toc) {
        return toc.fieldIds.size;
    }

    /**
     * The array returned by listFiles is ignored. The count comes from
     * apkFile.getSecondaryDexFiles(), so the result depends on the DexFileFilter, which receives
     * apkFile, filling that list.
     */
    private int countSecondaryDex(ApkPackage apkFile) {
        final String dexFileNamePattern = "classes[\\d]+.dex";
        File file = new File(apkFile.getWorkDir());
        logger.fine("Looking for secondary DEX files in " + file.getAbsolutePath());
        file.listFiles(new DexFileFilter(this, apkFile));
        return apkFile.getSecondaryDexFiles().size();
    }

    /**
     * Sets konyDetected to 1 when the marker class is in the index. The flag is later passed to
     * setVersionInfo.
     */
    private void detectKony() {
        // Check if this is a Kony Mobile Platform application
        if (AgentRegistry.getInstance().classIndex().findClass("Lcom/konylabs/android/KonyMain;") != null) {
            konyDetected = 1;
        }
    }
    

    /** check for okhttp3 in the DEX file of the application and, if found, route the
     * OkHttpClient creation through OkCallback. */
    private void checkOkHttp3() {
        logger.fine("Checking for okhttp3 ...");
        AgentRegistry agentRegistry = AgentRegistry.getInstance();
        
        // the application uses okhttp3 if OkHttpClient and one of Call, Callback or Response exist
        boolean usesOkHttp3 = agentRegistry.classIndex().findClass("Lokhttp3/OkHttpClient;") != null;
        if (usesOkHttp3) {
            // The application seems to use okhttp3, check for okhttp3-specific classes
            usesOkHttp3 = usesOkHttp3
            && (agentRegistry.classIndex().findClass("Lokhttp3/Call;") != null
                    || agentRegistry.classIndex().findClass("Lokhttp3/Callback;") != null
                    || agentRegistry.classIndex().findClass("Lokhttp3/Response;") != null);
        }
        
        // When okhttp3 is found, a Config entry maps the OkHttpClient constructor that takes a
        // Builder to a replacement static factory. Otherwise the okhttp3 helper jar is dropped, so
        // it is not merged into dependency.dex.
        if (usesOkHttp3) {
            // replace the OkHttpClient builder constructor with OkCallback.newInstance
            Config.getInstance().setValue("Lokhttp3/OkHttpClient;.<init>.VLokhttp3/OkHttpClient$Builder;", 
                    "Lcom/dynatrace/android/callback/OkCallback;.newInstance.VLokhttp3/OkHttpClient;");
        } else {
            // remove optional InstrumentorAPI-OkHttp3.jar
            optionalJars.remove("InstrumentorAPI-OkHttp3.jar");
        }
    }

    /**
     * Outcomes in order: already instrumented, then an old agent's marker classes, then an
     * incomplete agent (Activity marker without the main agent class), then an agent with an
     * incompatible version. Each of these throws. A compatible agent leads to its jar being
     * removed from optionalJars, so it is not merged a second time.
     */
    private void checkInstrumentationState() throws Exception {
        logger.fine("Checking instrumentation state ...");
        Config config = Config.getInstance();
        
        int latestMajor = -1;
        int latestMinor = -1;
        int latestVersion = -1;
        int latestBuild = -1;

        latestMajor = config.getInt(latestMajor, "DTXVersionADKmajor");
        latestMinor = config.getInt(latestMinor, "DTXVersionADKminor");
        // Revision and build are read only when the major version is positive; otherwise they stay
        // -1.
        if (latestMajor > 0) {
            latestVersion = config.getInt(latestVersion, "DTXVersionADKrevision");
            latestBuild = config.getInt(latestBuild, "DTXVersionADKbuild");
            
            logger.info(String.format("Detected Mobile Agent %d.%d.%d.%d", latestMajor, latestMinor, latestVersion, latestBuild));
        }

        // If the apk is already auto-instrumented?
        AgentRegistry agentRegistry = AgentRegistry.getInstance();
        // already instrumented by Dynatrace
        boolean doubleInstrumented = agentRegistry.classIndex().findClass("Lcom/dynatrace/android/callback/Callback;") != null;

        // contains an old Compuware agent
        boolean oldInstrumented = agentRegistry.classIndex().findClass("Lcom/compuware/apm/uem/mobile/android/CompuwareUEM;") != null ||
                agentRegistry.classIndex().findClass("Lcom/compuware/android/app/Activity;") != null;

        if (doubleInstrumented)
        {
            throw new AgentException("This APK already underwent auto-instrumentation.");
        } else if (oldInstrumented) {
            throw new AgentException(String.format("The APK contains an incompatible " + getAgentName() +
                    " ... expected %d.%d", Version.getMajor(), Version.getMinor()));
        } else {
            if (agentRegistry.classIndex().findClass("Lcom/dynatrace/android/agent/Dynatrace;") == null) {
                if (agentRegistry.classIndex().findClass("Lcom/dynatrace/android/app/Activity;") != null) {
                    throw new AgentException("This APK contains the " + getAgentName() +
                            " but probably incorrectly obfuscated");
                }
            // check version number
            } else if (isVersionIncompatible(latestMajor, latestMinor)) {
                throw new AgentException(String.format("The APK contains an incompatible " + getAgentName() +
                        " %d.%d ... expected %d.%d", latestMajor, latestMinor, Version.getMajor(), Version.getMinor()));
            } else {
                optionalJars.remove("Dynatrace.jar");
            }
        }
    }
    
    /**
     * The -1 fallbacks make missing version keys count as a major-version mismatch.
     */
    private boolean hasIncompatibleAgent() {
        Config config = Config.getInstance();
        int latestMajor = config.getInt(-1, "DTXVersionADKmajor");
        int latestMinor = config.getInt(-1, "DTXVersionADKminor");

        return isVersionIncompatible(latestMajor, latestMinor);
    }

    /**
     * Any major mismatch is incompatible; with an equal major, only an older minor is. Example
     * with a tool reporting 8.2: APK 8.1 is incompatible, 8.3 is compatible, 7.9 is incompatible.
     */
    private boolean isVersionIncompatible(int latestMajor, int latestMinor) {
        boolean incompatible = latestMajor != Version.getMajor();
        if (!incompatible) {
            incompatible = latestMinor < Version.getMinor();
        }
        return incompatible;
    }

    private String getAgentName() {
        return "Dynatrace OneAgent (Android)";
    }

    /** @return the number of instrumented files */
    private int instrumentSecondaryDex(ApkPackage apkFile) throws Exception {
        logger.info("Handling secondary DEX files ...");
        
        int processed = 0;
        AgentRegistry agentRegistry = AgentRegistry.getInstance();
        agentRegistry.setOptions(instrumentationConfig);

        for (File secondaryDexFile : apkFile.getSecondaryDexFiles()) {
        	// Read the DEX file
            DexFile secondary = agentRegistry.loadDexFile(secondaryDexFile.getAbsolutePath());
        	// Index classes and methods
            agentRegistry.classIndex().indexDexFile(secondary);

        	String inDexFile = secondaryDexFile.getAbsolutePath();
        	String outFile = inDexFile;
			// The copy sits next to the original, e.g. classes2.dex is copied to
			// orig-classes2.dex. It is the instrumentation input and the restore source if
			// verification fails.
			String origFile = secondaryDexFile.getParent() + File.separator + "orig-" +secondaryDexFile.getName();

			int beforeCount = getMethodCount(getDexTableOfContents(inDexFile));
	        FileOps.copyFile(inDexFile, origFile);

			// Now ready to instrument the dex file
			int rc = runInstrumentation(origFile,outFile, apkFile);

			if (rc == 0) {
			    // log dex number of methods
                int afterCount = getMethodCount(getDexTableOfContents(outFile));
                
                if (afterCount > MAX_DEX_METHODS) {
                    logger.fine(String.format("%s has %d methods before instrumentation", secondaryDexFile.getName(), beforeCount));
                    logger.fine(String.format("%s has %d methods after instrumentation", secondaryDexFile.getName(), afterCount));
                    // restore original dex file
                    new File(outFile).delete();
                    new File(origFile).renameTo(new File(outFile));
                    
                    logger.fine(String.format("Restored original %s", secondaryDexFile.getName()));
                    
                    // The suggestion removes the overflow from the original count. Example: 60000
                    // methods before and 66000 after gives 60000 - (66000 - 65535) = 59535.
                    final String errorMessage = String.format(DEX_LIMIT_MESSAGE, "secondary", MAX_DEX_METHODS, "DTXSecondaryDexLimit", (beforeCount-(afterCount-MAX_DEX_METHODS)));
                    throw new AgentException(errorMessage);
                }

                logger.info(String.format("Instrumented %s ... #methods=%s", secondaryDexFile.getName(), afterCount));
                
                // Test the instrumented DEX
                ToolRunner.dexdumpTest(outFile);
                
				processed++;
			} else {
			    // A non-zero return code leaves the copy and the output in place and aborts the
			    // remaining secondary files.
			    logger.severe(String.format("Instrumentation of %s ... failed", outFile));
			    throw new AgentException(String.format("DEX instrumentation failed rc=%d", rc));
			}
        }
		
		return processed;
	}

	/**
	 * Turns optionalJars into dependency.dex, forcing jumbo mode when mergeOption is positive,
	 * then merges it with inDex into combined-classes.dex. Return codes: 1 gives an empty string
	 * so the caller can retry, 2 means too many fields, and any other non-zero code is a generic
	 * failure.
	 */
	private String mergeDexFiles(int secondaryDexCount, String workDir, String inDex, int mergeOption) throws Exception {
        // Build "dependency.dex"
        String dependencyName = workDir + File.separator + "dependency.dex";
        ToolRunner.dexifyFiles(optionalJars, dependencyName, mergeOption > 0);
        
        // Merge the main and the dependent .dex files
        String combinedName = workDir + File.separator + "combined-classes.dex";
        int mergeCmdRc = -1;
        try {
            mergeCmdRc = ToolRunner.mergeDexFiles(dependencyName, inDex, combinedName, mergeOption);
        } catch (final DexLimitException dlex) {
            // Only a multidex APK passes the DexLimitException on to main's preprocessing handler.
            // A single-DEX APK gets an AgentException carrying the same message instead.
            if (secondaryDexCount > 0) {
                throw dlex;
            } else {
                throw new AgentException(dlex.getMessage());
            }
        }
        
        if (mergeCmdRc == 1) {
        	// An empty result lets the caller retry with other merge options
        	return "";
        } else if (mergeCmdRc == 2) {
            throw new AgentException("Auto-Instrumentation cannot handle this application - too many fields");
        } else if (mergeCmdRc != 0) {
            throw new AgentException("Auto-Instrumentation failed to merge DEX files");
        }
        
        return combinedName;
	}

    /* Merge the dependent DEX files into the primary DEX file, retrying with the
	 * force-jumbo options if requested or if the plain merge does not succeed.
	 */
	private String prepareCombinedDex(ApkPackage apkFile) throws Exception {
	    String workDir = apkFile.getWorkDir();
	    String inDex = apkFile.getPrimaryDexPath();

        String combinedDex = mergeDexFiles(apkFile.getSecondaryDexFiles().size(), workDir, inDex, 0);
        
	    if ((specialOptions & AgentProperties.FORCE_JUMBO_DEPENDENCIES) > 0) {
	    	// Special mode - force-jumbo only on the dependent .dex files
	    	logger.info("Using force-jumbo only on dependent DEX files ...");
	        combinedDex = mergeDexFiles(apkFile.getSecondaryDexFiles().size(), workDir, inDex, AgentProperties.FORCE_JUMBO_DEPENDENCIES);
	    }

	    if ((specialOptions & AgentProperties.FORCE_JUMBO_ALL) > 0 || combinedDex.isEmpty()) {
	    	// Special mode - force-jumbo on all .dex files
	    	logger.info("Using force-jumbo on all DEX files ...");
	    	
	        FileUtils fu = new FileUtils(apkFile.getDexDir(), inDex);
	        // Only a status of 0 allows the all-jumbo merge. The count decides whether the primary
	        // file or the whole DEX directory is merged. Any other status leaves combinedDex as it
	        // was, which may still be empty.
	        if (fu.getStatus() == 0) {
	            if (fu.getCount() > 0) {
	                combinedDex = mergeDexFiles(apkFile.getSecondaryDexFiles().size(), workDir, inDex, AgentProperties.FORCE_JUMBO_ALL);
	            } else {
	                combinedDex = mergeDexFiles(apkFile.getSecondaryDexFiles().size(), workDir, apkFile.getDexDir(), AgentProperties.FORCE_JUMBO_ALL);
	            }
	        }
	    }
	    
        if (combinedDex.isEmpty()) {
			throw new AgentException("Auto-Instrumentation cannot handle this application - too many string constants");
		}

		return combinedDex;
    }

    /**
     * Instruments from the combined file back into the primary path, which overwrites the original
     * classes.dex. The result is then checked against the 65535 cap and dexdump, and finally the
     * agent version is checked.
     */
    private int instrumentPrimaryDex(ApkPackage apkFile) throws Exception {
        logger.info("Handling primary DEX file");
        TableOfContents toc = getDexTableOfContents(apkFile.getPrimaryDexPath());

        int originalDexMethods = getMethodCount(toc); 
        int originalDexFields = getFieldCount(toc);
        boolean hasSecondaryDex = apkFile.getSecondaryDexFiles().size() > 0;
        logger.info(String.format("Original DEX #methods=%d #fields=%d", originalDexMethods, originalDexFields));

        String combinedDex = prepareCombinedDex(apkFile);

        // Index the classes in the combined .dex file
        AgentRegistry agentRegistry = AgentRegistry.getInstance();
        agentRegistry.setOptions(instrumentationConfig);
        
        // The combined file is indexed so that the classes merged in from the helper jars can be
        // found during instrumentation.
        DexFile mainDex = agentRegistry.loadDexFile(combinedDex);
        agentRegistry.classIndex().indexDexFile(mainDex);
        
        toc = getDexTableOfContents(combinedDex);
        int combinedDexMethods = getMethodCount(toc);
        int combinedDexFields = getFieldCount(toc);
        logger.info(String.format("Combined DEX #methods=%d #fields=%d", combinedDexMethods, combinedDexFields));

        int rc = runInstrumentation(combinedDex, apkFile.getPrimaryDexPath(), apkFile);

        if (rc == 0) {
            int dexMethods = getMethodCount(getDexTableOfContents(apkFile.getPrimaryDexPath()));
            logger.info("Instrumented DEX #methods=" + dexMethods);

            if (dexMethods > MAX_DEX_METHODS) {
                // Example: 63000 original methods and 66000 after instrumentation gives a
                // suggestion of 63000 - (66000 - 65535) = 62535.
                final String errorMessage = String.format(DEX_LIMIT_MESSAGE, "primary", MAX_DEX_METHODS, "DTXPrimaryDexLimit", (originalDexMethods-(dexMethods-MAX_DEX_METHODS)));
                throw new AgentException(errorMessage);
            }
            
            // Test the instrumented DEX
            ToolRunner.dexdumpTest(apkFile.getPrimaryDexPath());
            
            Config config = Config.getInstance();
            // The version is checked again after the merge, through the same Config keys that
            // checkInstrumentationState read.
            if (hasIncompatibleAgent()) {
                throw new AgentException(
                        String.format("The APK contains an incompatible %s %d.%d",
                                getAgentName(),
                                config.getInt(-1, "DTXVersionADKmajor"),
                                config.getInt(-1, "DTXVersionADKminor")));
            }
            
            logger.info(String.format("Using %s %d.%d.%d.%d",
                    getAgentName(),
                    config.getInt(-1, "DTXVersionADKmajor"),
                    config.getInt(-1, "DTXVersionADKminor"),
                    config.getInt(-1, "DTXVersionADKrevision"),
                    config.getInt(-1, "DTXVersionADKbuild")));
        } else {
            throw new AgentException(String.format("Primary DEX instrumentation failed rc=%d", rc));
        }
        
        return 1;
    }

	/* Instrument this particular .dex file
	 */
    int runInstrumentation(String inputPath, String outputPath, ApkPackage apkPackage) {
	    logger.info("Instrumenting " + inputPath);
		
        AgentRegistry agentRegistry = AgentRegistry.getInstance();
        
        // Disassembly into the work directory happens only when FINEST logging is on, which is why
        // this path can take minutes.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("This may take a several minutes for lower end computers please be patient.");
            
            // Start the disassembly
            long startTime = System.currentTimeMillis();
            String[] ops = new String[] {
                    "-d", apkPackage.getWorkDir(), inputPath
            };
            DedexerClone deDex = new DedexerClone(ops);
            
            agentRegistry.setDisassembler(deDex);
            logger.finest(String.format("Done in %dms", System.currentTimeMillis() - startTime));
        }

        agentRegistry.instrument(ClassFilter.getDefault(), new CallbackDataInstrumentor());
        
        if (instrumentationConfig.isLifecycleMonitoringEnabled()) {
            // The manifest's activity list becomes the second ActivityFilter argument.
            instrumentActivities(apkPackage.getActivities());
        } else {
        	logger.info("Not instrumenting for activity lifecycle");
        }
        
        // Runs when either web request timing or tagging is enabled.
        if (instrumentationConfig.isWebRequestTimingEnabled() || instrumentationConfig.isWebRequestTaggingEnabled()) {
        	instrumentWebRequests(apkPackage.getPackageName());
        } else {
            logger.info("Not instrumenting web requests");
        }
        
        if (instrumentationConfig.isAutoUserActionEnabled()) {
            instrumentListeners();
        } else {
        	logger.info("Not instrumenting method enter/leave (auto user actions)");
        }

        return agentRegistry.instrumentDex(inputPath, outputPath);
    }

	private void instrumentListeners() {
	    AgentRegistry agentRegistry = AgentRegistry.getInstance();
        // The configured names are converted to descriptors without a trailing ';', matching the
        // two location entries added below.
        Vector<String> excludedListeners = getConfigList(true, "DTXExcludeListeners");

        if (!instrumentationConfig.isGpsLocationEnabled()) {
        	// Exclude location listeners unless GPS location instrumentation is enabled
        	excludedListeners.add("Landroid/location/LocationListener");
        	excludedListeners.add("Lcom/google/android/gms/location/LocationListener");
        }

        // A null or empty scan result leaves the listeners already stored in the options
        // untouched.
        Vector<String> listeners = agentRegistry.scan(new ListenerInstrumenter(null, excludedListeners));
        if (listeners != null && listeners.size() >= 1) {
            instrumentationConfig.setListeners(listeners);
        } else {
            logger.info("No classes (with interested UI listeners) found for instrumentation.");
        }
	}

    private void instrumentActivities(Vector<String> excludedActivities) {
        Vector<String> activities = AgentRegistry.getInstance().scan(new ActivityFilter(null, excludedActivities));
        if (activities != null && activities.size() >= 1) {
            instrumentationConfig.setActivities(activities);
        } else {
            logger.info("No activity classes found for instrumentation.");
        }
    }

    private void instrumentWebRequests(String packageName) {
        Vector<String> httpClasses = AgentRegistry.getInstance().scan(new HttpInstrumenter(null));
        // The scan result is stored even when it is null or empty.
        instrumentationConfig.setHttpClasses(httpClasses);

        // This runs on every DEX pass, so these entries are appended again each time. The
        // contains() filter below is unaffected by the repeats.
        addExclusions("com.dynatrace.android", "okhttp3");

        // Exclude these packages from instrumentation
        Vector<String> excludedPackages = getConfigList(false, "DTXExcludePackages");
        for (String aPackage : excludedPackages) {
            addExclusion(aPackage);
        }

        instrumentationConfig.setExcludedPackages(excludedList);

        // Included packages that are also excluded are dropped
        Vector<String> inclusions = getConfigList(true, "DTXIncludePackages")
                .stream().filter(s -> !excludedList.contains(s)).collect(Collectors.toCollection(Vector::new));

        // Include the given package name
        String desc = toDescriptor(packageName);
        // The app's own package is added after the filter, so it stays included even if it is also
        // excluded.
        if (desc != null) {
            inclusions.add(desc);
        }

        instrumentationConfig.setIncludedPackages(inclusions);
    }

	/** @return a list of class descriptors or package names of the given property
	 * @param makeDescriptor if true, the items are converted to their descriptors */
	private Vector<String> getConfigList(boolean makeDescriptor, String... key) {
	    String value = Config.getInstance().getValue(key);
	    Vector<String> items = new Vector<String>();
		if (value != null) {
			for(String s : value.split(COMMA)) {
				if (s != null) {
					s = s.trim();
					if (s.length() > 0) {
					    if (makeDescriptor) {
					        items.add(toDescriptor(s));
					    } else {
					        items.add(s);
					    }
					}
				}
			}
		}
		return items;
	}

	private boolean hasInstantRun(String path) {
		File instantRun = findFile(path, "instant-run.zip");
		return instantRun != null;
	}

	 /**
	  * Depth-first search that checks the start path itself first, matches names
	  * case-insensitively and returns the first hit, or null.
	  */
	 public File findFile(String path, String filename) {
		File file = new File(path);
		if (filename.equalsIgnoreCase(file.getName())) {
			return file;
		}
		if (file.isDirectory()) {
			for (String subfile : file.list()) {
				File ret = findFile(path+File.separator+subfile, filename);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

    /**
     * Exposes the shared logger so other classes can log under this class's name.
     */
    public static Logger getLogger() {
        return logger;
    }
}
