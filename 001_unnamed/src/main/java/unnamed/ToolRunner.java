/*
 * Builds command lines for external Android tools and runs each one as a child process through
 * FileOps.runCommand. These tools are apktool, the dx dexer, aapt (through apktool's cm command),
 * dexdump and java -version. Dex merging is different: it runs inside this process with DexMerger,
 * after checking the id-table limits. The Java executable and class path are each worked out once
 * and cached in static fields that every command shares. Most apktool operations start from
 * baseCommand, append their subcommand, and let addFrameArgs insert a framework directory when one
 * is configured.
 */
package unnamed;

import com.android.dex.Dex;
import com.android.dex.DexException;
import com.android.dex.DexIndexOverflowException;
import com.android.dex.TableOfContents;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolRunner {

	/**
	 * The limits are compared with >, so combined counts up to 65535 pass and 65536 or more fails.
	 */
	public static final int MAX_METHOD_COUNT = 0xFFFF;
	public static final int MAX_STRING_COUNT = 0xFFFF;
    public static final int MAX_FIELD_COUNT = 0xFFFF;
	/**
	 * These are bit flags for the jumboMode argument of mergeDexFiles. Only the WARNING and INFO
	 * bits are ever tested, so a mode of 0 or JUMBO_OFF treats string overflow as fatal.
	 */
	public static final int JUMBO_OFF = 1;
	public static final int JUMBO_WARNING = 2;              // output a warning
	private static final int JUMBO_ALL = JUMBO_OFF | JUMBO_WARNING;
	private static final int JUMBO_INFO = 4;                // only log an info message

	private static final Logger logger = Logger.getLogger(ToolRunner.class.getName());
	/**
	 * Both caches are filled on first use and never reset, so later changes to the environment or
	 * properties are not seen.
	 */
	private static String javaPath = null;

	private static String classPath = null;

	/**
	 * Joins the environment value and the property value. For example, env "a.jar" and property
	 * "b.jar" give "a.jar:b.jar" on Unix. An empty property is ignored.
	 */
	private static String getClassPath() {
		if (classPath == null) {
			// Combine the CLASSPATH environment variable and the
			// CLASSPATH system property.
			classPath = System.getenv("CLASSPATH");
			String cpprop = System.getProperty("CLASSPATH");
			if (cpprop != null && cpprop.isEmpty() == false) {
		        if (classPath == null) {
		            classPath = cpprop;
		        } else {
		            classPath += File.pathSeparator + cpprop;
		        }
		    }

			// Falls back to the current directory only when neither source supplied a value.
			if (classPath == null) classPath = ".";	// default
		}

		return classPath;
	}

	public static String getJavaPath() {
		if (javaPath == null) {
			// For example, java.home "/opt/jdk" on Linux gives "/opt/jdk/bin/java".
			javaPath = String.format("%s%sbin%sjava",
									System.getProperty("java.home"),
									File.separator, File.separator);
			// add .exe for Windows
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				javaPath += ".exe";
			}
			if (FileOps.fileExists(javaPath, true) == false) {
				// Plain "java" leaves the operating system to find the executable through PATH
				// when launching the process.
				javaPath = "java";	// can't find java in the java.home, fall back to the one on the path
			}
		}
		return javaPath;
	}

	/**
	 * The environment variable takes precedence over the system property. The directory is passed
	 * only when it contains a regular file named 1.apk. The list is modified in place and returned
	 * for chaining.
	 */
	private static List<String> addFrameArgs(List<String> args) {
		String extraFrameworkPath = System.getenv("FW_APK_DIR");
		if (extraFrameworkPath == null) {
			extraFrameworkPath = System.getProperty("FW_APK_DIR");
		}
		if ((extraFrameworkPath != null) && (extraFrameworkPath.length() > 0)) {
			File f = new File(extraFrameworkPath + File.separator + "1.apk");
			if (f.exists() && f.isFile()) {
				args.add("--frame-path");
				args.add(extraFrameworkPath);
			}
		}
		return args;
	}

	/**
	 * Returns a new list on each call, so callers can append to it safely. apktool runs verbose
	 * (-v) when FINE logging is enabled and quiet (-q) otherwise.
	 */
	private static List<String> baseCommand() {
		List<String> args = new ArrayList<String>();
		args.add(getJavaPath());
		args.add("-cp");
		args.add(getClassPath());
		args.add("brut.apktool.Main");
	    if (logger.isLoggable(Level.FINE)) {
	        args.add("-v");
	    } else {
	        args.add("-q");
	    }
		return args;
	}

	public static void extractApk(String originalApk, String baseFolder)
			throws Exception {
		List<String> args = baseCommand();
		// apktool decode: -s leaves classes.dex undecoded and -f overwrites an existing output
		// folder.
		args.add("d");
		args.add("-s");
		args.add("-f");
		args = addFrameArgs(args);
		args.add(originalApk);
		args.add("-o");
		args.add(baseFolder);
		// The child runs in this process's working directory, so relative paths mean the same to it.
		FileOps.runCommand(args, null, "extracting the apk failed");
	}

	/** Packs the unpacked APK in baseFolder again; apktool writes it to baseFolder/dist/. */
	public static void buildApk(String baseFolder) throws Exception {
		List<String> args = baseCommand();
		args.add("b");
		args = addFrameArgs(args);
		args.add(baseFolder);
		FileOps.runCommand(args, null, "building the apk failed");
	}

	/**
	 * The AAPT_PATH property takes priority. Otherwise the bundled aapt is located through
	 * getToolPath, which throws FileNotFoundException before anything runs if the tool is missing.
	 */
	public static void compileManifest(String EMADir, String outputFile) throws Exception {
		List<String> args = baseCommand();
		args.add("cm");
		args.add("-f");
		String aaptPath = System.getProperty("AAPT_PATH");
		if (aaptPath != null) {
			args.add("-a");
			args.add(aaptPath);
		} else {
			args.add("-a");
			args.add(getToolPath("aapt"));
		}
		args = addFrameArgs(args);
		args.add(EMADir);
		args.add(outputFile);
		FileOps.runCommand(args, null, "compile android manifest failed");
		// The command finishing is not taken as proof of success; the compiled output file must
		// also exist.
		if (FileOps.fileExists(outputFile, false) == false) {
			throw new ToolException("compile android manifest failed");
		}
	}

	/**
	 * Windows is checked before mac. For example, WDIR "/w" on Linux with toolName "aapt" gives
	 * "/w/tools/linux/aapt".
	 */
	public static String getToolPath(String toolName) throws FileNotFoundException {
		String WDIR = System.getProperty("WDIR");

		String toolPath = null;
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			toolPath = WDIR + "\\tools\\win\\" + toolName + ".exe";
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			toolPath = WDIR +  "/tools/MacOS/" + toolName;
		} else {
			toolPath = WDIR + "/tools/linux/" + toolName;
		}
		if (FileOps.fileExists(toolPath, true) == false) {
			throw new FileNotFoundException("Cannot find " + toolName + " at " + toolPath);
		}
		return toolPath;
	}

	/**
	 * The file names are relative to WDIR/deps/. Each one is checked before dx starts, so one
	 * missing file aborts with no partial output. dx receives them in the Set's iteration order.
	 */
	public static void dexifyFiles(Set<String> files, String outputFile, boolean jumbo) throws Exception {
		List<String> args = new ArrayList<String>();
		args.add(getJavaPath());
		args.add("-cp");
		args.add(getClassPath());
		args.add("com.android.dx.command.Main");
		args.add("--dex");
		if (jumbo == true) {
			args.add("--force-jumbo");
		}
		args.add("--output");
		args.add(outputFile);
		for (String file : files) {
			// The name is replaced with its full path so that both the error message and the dx
			// argument show the real location.
			file = getDepsDir() + file;
			if (new File(file).exists() == false) {
				throw new FileNotFoundException(file.toString() + " does not exist.");
			}
			args.add(file);
			logger.fine("dexifyFile: " + file + " to " + outputFile);
		}
		FileOps.runCommand(args, null, "dexify file failed");
	}

	private static String getDepsDir() {
		String WDIR = System.getProperty("WDIR");
		return (WDIR + "/deps/");
	}

	public static void removeOldFrameworks() throws Exception {
		List<String> args = new ArrayList<String>();
		args.addAll(baseCommand());
		args.add("empty-framework-dir");
		FileOps.runCommand(args, null, "removing old framework directories failed");
	}

	public static JavaVersion getJavaVersion() throws Exception {
		List<String> args = new ArrayList<String>();
		args.add(getJavaPath());
		args.add("-version");
		ProcessOutput output = new ProcessOutput();
		FileOps.runCommand(args, null, true, output, 1000, "failed to execute 'java -version'");
		return output.getJavaVersion();
	}

	/**
	 * Returns 0 once the merged file is written. It returns 1 on string overflow without
	 * permission or on DexIndexOverflowException, 2 on field overflow, 3 on a "Multiple dex files"
	 * DexException and 4 on any other failure. Method overflow is the exception to this: it throws
	 * DexLimitException.
	 */
	public static int mergeDexFiles(String left, String right,
									String output, int jumboMode)
									throws DexLimitException {
	    logger.fine(String.format("dexMergeFiles: %s + %s = %s",
	    							left, right, output));
		DexMerger merger;
		int result = 0;
		try {
			Dex dexLeft = new Dex(new File(left));
			Dex dexRight = new Dex(new File(right));

            TableOfContents leftTable = dexLeft.getTableOfContents();
            TableOfContents rightTable = dexRight.getTableOfContents();

            final int totalMethods =
                    leftTable.methodIds.size + rightTable.methodIds.size;
            logger.fine(String.format("%d + %d = %d methods",
                    leftTable.methodIds.size, rightTable.methodIds.size, totalMethods));

            // For example, 40000 + 30000 = 70000 methods is more than 65535, so the method throws
            // before either dex file is merged.
            if (totalMethods > MAX_METHOD_COUNT) {
            	final String msg = "dexMergeFiles: skip merging due to large number of methods";
                throw new DexLimitException(msg);
            }

            final int totalStrings =
                    leftTable.stringIds.size + rightTable.stringIds.size;
            final int totalFields =
                    leftTable.fieldIds.size + rightTable.fieldIds.size;

            // see if its ok to have jumbo string ids
            if (totalStrings > MAX_STRING_COUNT) {
                final String msg = String.format("%d + %d = %d strings ... jumbo option = %d",
                        leftTable.stringIds.size, rightTable.stringIds.size, totalStrings, jumboMode);
                if ((jumboMode & JUMBO_INFO) > 0) {
                    logger.info(msg);
                } else if ((jumboMode & JUMBO_WARNING) > 0) {
                    logger.warning(msg);
                    logger.warning(String.format("May need to rerun using %s = %d",
                            "DTXSpecialInstrOptions",
                            JUMBO_INFO));
                } else {
                    // jumbo mode is off
                    logger.severe(msg);
                    return 1;
                }
            }

            // see if its ok to have jumbo field ids
             if (totalFields > MAX_FIELD_COUNT) {
                final String msg = String.format("%d + %d = %d fields",
                        leftTable.fieldIds.size, rightTable.fieldIds.size, totalFields);
                logger.severe(msg);
                return 2;
             }

			// With CollisionPolicy.FAIL, a class present in both inputs makes merge throw a
			// DexException, which is handled below.
			merger = new DexMerger(new Dex[]{dexLeft, dexRight}, CollisionPolicy.FAIL);
			Dex dexMerged = merger.merge();
			dexMerged.writeTo(new File(output));
			logger.fine(String.format("dexMergeFiles: merged file %s created.", output));
		} catch (DexIndexOverflowException diox) {
			result = 1;
			logger.log(Level.SEVERE, diox.toString(), diox);
		} catch (DexException dex) {
			final String msg = dex.toString();
			logger.log(Level.SEVERE, msg, dex);
			// The kind of DexException is told apart only by the text of its message.
			if ((msg != null) && msg.contains("Multiple dex files")) {
				result = 3;
			} else {
				result = 4;
			}
		} catch (DexLimitException dle) {
			// This catch exists only to pass the exception on; without it, the generic catch below
			// would turn method overflow into code 4.
			throw dle;
		} catch (Exception exception) {
			result = 4;
			logger.log(Level.SEVERE, exception.toString(), exception);
		}
		return result;
	}

	public static void dexdumpTest(String dexFile) throws Exception {
		List<String> args = new ArrayList<String>();
		String dexdumpPath = System.getProperty("DEXDUMP_PATH");
		// The DEXDUMP_PATH property overrides the bundled dexdump, which is looked up only when
		// the property is absent.
		if (dexdumpPath != null) {
			args.add(dexdumpPath);
		} else {
			args.add(ToolRunner.getToolPath("dexdump"));
		}
		args.add("-d");
		args.add(dexFile);
		FileOps.runCommand(args, null, true, "dexdump test failed");
		logger.fine("dexdumpTest for " + dexFile + " was successfully");
	}
}
