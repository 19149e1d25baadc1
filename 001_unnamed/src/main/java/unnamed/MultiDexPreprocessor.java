package unnamed;

import com.android.dex.DexException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

/**
 * This class splits the DEX files of a multi-dex APK that exceed the method limit
 * into two parts and writes the reordered DEX files into a copy of the APK.
 */
public class MultiDexPreprocessor
{
  /**
   * Appended to the APK base name. For example, "app.APK" becomes "app-multidexPreprocess.apk" in
   * the same folder.
   */
  public static final String MULTIDEX_SUFFIX = "-multidexPreprocess";
  
  static final Logger LOG = Logger.getLogger(MultiDexPreprocessor.class.getName());
  private File apkFile = null;
  private ArrayList<DexFileInfo> dexFiles = new ArrayList<DexFileInfo>();
  private File apkDir = null;
  private Properties properties = null;
  private String applicationClassName = null;
  /**
   * Set by the DexFileInfo constructor when a file named classes.dex is loaded, so loadDexFiles
   * must run before preprocess.
   */
  DexFileInfo primaryDexFile = null;

  public MultiDexPreprocessor(File apkFile, Properties properties)
  {
    this.apkFile = apkFile;
    this.properties = properties;
  }

  /**
   * Get the file into which the preprocessed apk file output is written.
   * This is <original apk name>-multidexPreprocess.apk in the same folder as the
   * input original apk file.
   */
  private File getPreprocessedApk() throws IOException 
  {
    // replace .apk file extension
    String preprocessApkName = apkFile.getCanonicalPath();
    
    // The last ".apk" is matched case-insensitively, and everything from it onward is replaced.
    int index = preprocessApkName.toLowerCase().lastIndexOf(".apk");
    
    preprocessApkName = preprocessApkName.substring(0, index) + 
        MULTIDEX_SUFFIX + ".apk";
    
    return new File(preprocessApkName);
  }
  
  /**
   * Get the list of dex files that are part of the input apk file.
   */
  public void loadDexFiles()
    throws SplitException, IOException
  {   
    String fn = apkFile.getCanonicalPath();
    
    // the APK input file needs a file extension
    int i = fn.lastIndexOf('.');
    // The unpacked APK is expected in a folder named like the APK without its extension. For
    // example, "/x/app.apk" uses "/x/app".
    if (i > 0)
    {
      // get the path without the .apk
      String path = fn.substring(0, i);
      apkDir = new File(path);
      
      // recompile and get the pre-built APK if necessary
      if (!apkDir.isDirectory())
      {
        try
        {
          new ApkRecompiler(apkFile.getCanonicalPath());
        }
        catch(Exception e)
        {
          throw new SplitException("Error creating apkRecompiler", e);
        }
      }
      
      // get list of dex files
      File[] fileList = apkDir.listFiles((dir, name) ->
          name.toLowerCase().endsWith(".dex"));
      // At least two DEX files are required; a single classes.dex is rejected as not multi-dex.
      if (fileList.length == 0)
      {
        throw new SplitException("No DEX files found");
      }
      
      if (fileList.length == 1)
      {
        throw new SplitException(String.format("'%s' is not a multi-dex APK", apkFile.getName()));
      }
      
      // ignore original classes dex files
      for (i = 0; i < fileList.length; i++)
      {
        String name = fileList[i].getName().toLowerCase();
        // Only "classes*" files count. Backups ending in "-orig.dex" or ".orig.dex" and files
        // ending in "adk.dex" are skipped.
        if (!name.endsWith("-orig.dex") && !name.endsWith(".orig.dex") && 
           name.startsWith("classes") && !name.endsWith("adk.dex"))
        {
          dexFiles.add(new DexFileInfo(this, fileList[i]));
        }
      }
      
      // sort them from classes.dex, then classes2.dex etc.
      dexFiles.sort(new DexFileComparator());
     
      // get the application class
      File manifestFile = new File(apkDir, "AndroidManifest.xml");
      if (!manifestFile.exists())
      {
        throw new SplitException(String.format("'%sAndroidManifest.xml' doesn't exist.", 
            apkDir.getCanonicalPath() + File.separator));
      }
      
      // parse the AndroidManifest.xml file.
      ManifestParser manifestParser = new ManifestParser(manifestFile);
      if (manifestParser.getApplicationClassName() == null)
      {
        throw new SplitException("missing application class definition in AndroidManifest.xml file");
      }
      // Converts to a type descriptor, so "a.b.App" becomes "La/b/App;", the form the class index
      // and split use.
      applicationClassName = "L" + manifestParser.getApplicationClassName().replace('.', '/') + ";";
    }
    else
    {
      throw new IllegalArgumentException("apkFile must point to a valid APK file.");
    }
  }
  
  /**
   * Write a trace containing information about the dex files present in the apk file.
   */
  public void logDexFiles()
  {
    LOG.fine(String.format("%s contains %d DEX files:", 
        apkFile.getName(), dexFiles.size()));
    
    for (int i = 0; i < dexFiles.size(); i++)
    {
      DexFileInfo dexInfo = dexFiles.get(i);
      LOG.fine("\t" + dexInfo.toString());
    }
  }
  
  /**
   * Split a dex file into two parts. Part 1 will contain dex content for classes whose
   * declarations appear before the class index <splitIndex> in the dex file, and for
   * the classes in mainDexClassList.
   * Part 2 will contain dex content for all the remaining classes.
   * @param dexFile the dex file to split
   * @param mainDexClassList content of this file (if not null) will be the classes in
   * the first part of the split
   * @param splitIndex the class index
   * @throws IOException if something goes wrong
   * @throws DexException
   * @throws DexLimitException
   */
  private List<File> splitDex(File dexFile, Set<String> mainDexClassList, int splitIndex)
    throws IOException, DexException, DexLimitException
  {
    // asmdex API level
    int api = 262144;
    ApplicationReader reader = new ApplicationReader(api, dexFile);
    
    ApplicationWriter primaryWriter = new ApplicationWriter();
    ApplicationWriter secondaryWriter = new ApplicationWriter();
    
    // Classes are routed one by one in file order to either writer. Both parts are written even if
    // one receives no classes.
    reader.accept(
        new DexSplitVisitor(api, primaryWriter, secondaryWriter, mainDexClassList, splitIndex), 
        0);

    byte[] dexContent = primaryWriter.toByteArray();
    // The suffix is appended to the full file name, so "classes.dex" yields
    // "classes.dexsplitPart1.dex" next to the source.
    File part1 = new File(dexFile.getCanonicalPath() + "splitPart1.dex");
    FileOutputStream fos = new FileOutputStream(part1);
    fos.write(dexContent);
    fos.close();
    
    dexContent = secondaryWriter.toByteArray();
    File part2 = new File(dexFile.getCanonicalPath() + "splitPart2.dex");
    fos = new FileOutputStream(part2);
    fos.write(dexContent);
    fos.close();
    
    List<File> result = new ArrayList<File>();
    result.add(part1);
    result.add(part2);
    return result;
  }

  /**
   * Preprocess the apk by splitting each of its DEX files over the method limit into
   * two parts.
   * This method also updates the apk to install the new dex files, and their order.
   */
  public File preprocess()
    throws Exception
  {
    // get a reference to the preprocessed output file.
    File preprocessedApk = getPreprocessedApk();
    // ensure we have the canonical path name
    String preprocessedApkPath = preprocessedApk.getCanonicalPath();
    
    // The old output is removed before any work, so a failed run leaves no stale preprocessed APK
    // behind.
    if (preprocessedApk.exists())
    {
      preprocessedApk.delete();
    }
    
    // Set only when loadDexFiles found a classes.dex, and checked before any splitting starts.
    if (primaryDexFile == null)
    {
      throw new SplitException("Primary DEX file not found");
    }
    
    // after split, it will contain a list of sequentially numbered dex files
    // containing First classes.dex, then classes2.dex, etc
    ArrayList<File> dexFileList = new ArrayList<File>();
    
    LOG.fine("Beginning DEX split process.");
    for (int i = 0; i < dexFiles.size(); i++)
    {
      DexFileInfo dexInfo = dexFiles.get(i);

      // calculate split index
      int splitIndex = 0;

      int actualDexLimit;
      String dexLimitProperty;
      if (dexInfo.primary)
      {
        // These are default method limits, overridable per kind by property. The secondary default
        // is 65536 - 51 = 65485.
        actualDexLimit = 63519;
        dexLimitProperty = "DTXPrimaryDexLimit";
      }
      else
      {
        actualDexLimit = 65536 - 51;
        dexLimitProperty = "DTXSecondaryDexLimit";
      }

      try
      {
        String dexLimitString = properties.getProperty(dexLimitProperty);
        if (dexLimitString != null)
        {
          actualDexLimit = Integer.parseInt(dexLimitString);

          // Values above 65535 are rejected for both kinds. Only a secondary limit must also be
          // positive.
          if (actualDexLimit > ToolRunner.MAX_METHOD_COUNT)
          {
            // dex limit over the max of 64K
            throw new SplitException("invalid value for property " + dexLimitProperty);
          }
          
          if (!dexInfo.primary && actualDexLimit <= 0)
          {
            throw new SplitException("invalid value for property " + dexLimitProperty);
          }
        }
      }
      catch(NumberFormatException nfe)
      {
        throw new SplitException("invalid property " + dexLimitProperty, nfe);
      }

      // too many strings for the regular string index
      if (dexInfo.getStringCount() > ToolRunner.MAX_STRING_COUNT)
      {
        // Applied only when the string count exceeds the 16-bit index range, and done before the
        // method count is checked.
        LOG.info("Forcing jumbo string option ...");
        FileUtils.forceJumboStrings(dexInfo.getFile());
      }

      // A file strictly below its limit is kept unchanged. A count equal to the limit is split.
      if (dexInfo.getMethodCount() < actualDexLimit)
      {
        dexFileList.add(dexInfo.getFile());
      }
      else
      {
        // else we need to split the classes found in the current dex file.
        File dexFile = dexInfo.getFile();
        final ClassIndex classIndex = ClassIndex.fromDexFile(dexFile);
        MainDexSplitter mainDexSplitter = new MainDexSplitter(classIndex);

        Set<ClassNode> mainDexClassSet = null;
        Set<String> mainClassNames = null;
        // Only the primary file gets a main-class set. For secondary files, both sets stay null
        // and only the split index decides.
        if (dexInfo.primary)
        {
          // The multidex support classes, the agent classes and the configured classes
          // are kept in the primary dex file.
          Set<String> keepClasses = new HashSet<String>();
          Set<String> keepPrefixes = new HashSet<String>();
          // Prefixes end in "/" so they match whole packages only.
          keepPrefixes.add("Landroid/support/multidex/");
          keepPrefixes.add("Lcom/dynatrace/android/");

          String multidexKeeplist = properties.getProperty("DTXMultiDexKeep");
          if (multidexKeeplist != null)
          {
            String[] keepList = multidexKeeplist.split(",");
            for (String item : keepList)
            {
              item = item.trim();
              if (item.length() > 0)
              {
                // A trailing "*" makes a package prefix, so "a.b.*" becomes "La/b/". Any other
                // entry names one class, so "a.b.C.java" becomes "La/b/C;".
                if (item.endsWith("*"))
                {
                  // treat as wildcard
                  item = item.substring(0, item.length() - 1); // remove the wildcard char
                  String descriptor = "L" + item.replace('.', '/');
                  
                  keepPrefixes.add(descriptor);
                }
                else 
                {
                  // remove .java and .class extensions
                  if (item.endsWith(".java") || item.endsWith(".class"))
                  {
                    int ix = item.lastIndexOf('.');
                    item = item.substring(0, ix);
                  }
                  
                  String descriptor = "L" + item.replace('.', '/') + ";";
                  keepClasses.add(descriptor);
                }
              }
            }
          }
          
          String multidexKeeplistFile = properties.getProperty("DTXMultiDexKeepFile");
          Set<String> keeplistFileClasses = new HashSet<String>();
          if (multidexKeeplistFile != null)
          {
            // File may contain newline separated classes to keep in the first dex.
            BufferedReader br = null;
            try
            {
              br = new BufferedReader(new FileReader(multidexKeeplistFile));
              String line;
              while ((line = br.readLine()) != null)
              {
                 // Lines must already use slashes, so "a/b/C.class" becomes "La/b/C;". Lines
                 // without ".class" are ignored. The 6 is the length of ".class".
                 if (line.endsWith(".class"))
                 {
                   String descriptor = "L" + line.substring(0, line.length() - 6) + ";";
                   keeplistFileClasses.add(descriptor);
                 }
              }
              
              if (LOG.isLoggable(Level.FINE))
              {
                StringBuilder sb = new StringBuilder();
                sb.append("DTXMultiDexKeepFile content:");
                for (String className : keeplistFileClasses)
                {
                  sb.append(" " + className);
                }
                
                LOG.fine(sb.toString());
              }
            
            }
            finally
            {
              if (br != null)
              {
                br.close();
              }
            }
          }
          
          MainDexCollector mainDexCollector = new MainDexCollector(classIndex);
          mainDexClassSet = 
              mainDexCollector.collectMainDexClasses(applicationClassName, keepClasses, keepPrefixes);
          
          // Classes from the keep-list file are only added by name here. They do not take part in
          // collecting or in the split index calculation.
          mainClassNames = new TreeSet<String>();
          for (ClassNode classNode : mainDexClassSet)
          {
            mainClassNames.add(classNode.getName());
          }
          // add the class names from the keeplist file.
          mainClassNames.addAll(keeplistFileClasses);
        } // if (dexInfo.primary)
        
        // at this point mainClassNames is not null only for the primary dex file.
        splitIndex = mainDexSplitter.computeSplitIndex(mainDexClassSet, actualDexLimit);
        
        if (LOG.isLoggable(Level.FINE))
        {
          if (mainClassNames != null)
          {
            StringBuilder sb = new StringBuilder();
            
            sb.append("main dex list:");
            for (String className : mainClassNames)
            {
              sb.append(" " + className);
            }
            
            LOG.fine(sb.toString());
          }
          LOG.fine("split index for class list of dex file '" + 
              dexFile.getName() + "': " + splitIndex);
        }
        
        
        // Part 1 gets classes below splitIndex plus the named main classes, and part 2 gets the
        // rest.
        List<File> parts = splitDex(dexFile, mainClassNames, splitIndex);
        
        // add first dex file to temporary dex file list
        dexFileList.add(parts.get(0));
        
        // Both parts enter the list in order, so later DEX files shift up by one number.
        dexFileList.add(parts.get(1));

        LOG.info(String.format("Added DEX file: %s", parts.get(1).toString()));
        LOG.info(String.format("Split DEX file: %s", parts.get(0).toString()));
      }
    }
    
    // The APK is copied only after all splits have succeeded.
    LOG.info(String.format("DEX split process complete. Making a copy of '%s'.", 
        apkFile.getName()));
    
    // now make a copy of the original APK
    FileOps.copyFile(apkFile.getCanonicalPath(), preprocessedApkPath);

    // Create the reorderedDex folder if needed.
    File reorderedDexFolder = new File(apkDir, "reorderedDex");
    if (!reorderedDexFolder.isDirectory() && 
        !reorderedDexFolder.mkdirs())
    {
      throw new SplitException(String.format("Can't create dir '%s'", 
          reorderedDexFolder));
    }
    
    // Position i becomes classes(i+1).dex, with position 0 becoming classes.dex. For example,
    // after splitting classes.dex, the old classes2.dex becomes classes3.dex.
    for (int i = dexFileList.size() - 1; i >= 0; i--)
    {
      File file = dexFileList.get(i);
      File destFile = null;
      if (i == 0)
      {
        destFile = new File(reorderedDexFolder + File.separator + "classes.dex");
      }
      else
      {
        destFile = new File(reorderedDexFolder + File.separator + 
            "classes" + (i + 1) + ".dex");
      }
      
      // A leftover file from an earlier run must be removed, otherwise the copy would not replace
      // it.
      if (destFile.exists())
      {
        if (!destFile.delete())
        {
          throw new SplitException(String.format("Can't remove existing file '%s'", destFile));
        }
      }
      
      // copy the new file over
      FileOps.copyFile(file.getCanonicalPath(), destFile.getCanonicalPath());
      
      // zip updates to the apk file using jar
      updateApk(preprocessedApkPath, destFile.getParent(), destFile.getName());
    }
    
    LOG.info(String.format("Multidex preprocess complete. New APK file is '%s', and ready for instrumentation.", 
        preprocessedApk.getName()));
    
    return preprocessedApk;
  }
  
  /**
   * Use the jar utility to update contents of apk file with the specified entry.
   * @param apkFilePath full path name of the apk file to be updated
   * @param entryDir the directory containing the updated entry
   * @param entry the specific updated entry
   * @throws Exception
   */
  private void updateApk(String apkFilePath, String entryDir, String entry)
    throws Exception
  {
    List<String> command = new ArrayList<String>();
    
    String jreHome = System.getProperty("java.home");
    // When java.home points at a nested "jre" folder, the jar tool is looked up in its parent. For
    // example, "/opt/jdk/jre" gives "/opt/jdk/bin/jar".
    if (jreHome.endsWith("jre"))
    {
      jreHome = jreHome.substring(0, jreHome.length() - "jre".length());
    }
    
    if (!jreHome.endsWith(File.separator))
    {
      jreHome = jreHome + File.separator; 
    }
    
    // The flags mean: update the existing archive (u), use the given file (f), and leave its
    // manifest untouched (M).
    command.add(jreHome + "bin" + File.separator + "jar");
    //  add default jar parameters
    command.add("-Muf");
    // name of the apk with update
    command.add(apkFilePath);
    // where the entry to update in apk is coming
    command.add("-C");
    // "-C" switches into entryDir, so the entry is stored at the archive root under its bare name,
    // such as "classes2.dex".
    command.add(entryDir);
    // the entry to update.
    command.add(entry);
    
    FileOps.runCommand(command, null, "Failed to update APK with " + 
        entryDir + File.separator + entry);
  }
}
