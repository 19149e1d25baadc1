/*
 * Wraps one DEX file together with its method and string counts, read from the file's table of
 * contents at construction. It also marks whether the file is the primary classes.dex and, if so,
 * registers itself on the owning MultiDexPreprocessor.
 */
package unnamed;

import com.android.dex.Dex;
import com.android.dex.TableOfContents;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;

public class DexFileInfo 
{
  final MultiDexPreprocessor owner;
  File file;
  int methodCount;
  int stringCount;
  boolean primary;
  
  
  public DexFileInfo(MultiDexPreprocessor owner, File file)
  {
    this.owner = owner;
    this.file = file;    
    // If reading fails, the error is logged and both counts stay 0.
    readDexCounts();
    
    // The name check ignores case, and a later primary file replaces the owner's earlier
    // reference.
    if (file.getName().toLowerCase().equals("classes.dex"))
    {
      primary = true;
      owner.primaryDexFile = this;
    }
    else
    {
      primary = false;
    }
  }

  private void readDexCounts()
  {
    try
    {
      Dex dex = new Dex(file);
      TableOfContents tableOfContents = dex.getTableOfContents();
      
      methodCount = tableOfContents.methodIds.size;
      stringCount = tableOfContents.stringIds.size;
    }
    catch (Exception e)
    {
      MultiDexPreprocessor.LOG.log(Level.SEVERE, "Failed to get method/string count", e);
    }
  }

  protected void deleteFile() throws IOException
  {
    // Files.delete throws when the file is missing.
    Files.delete(file.toPath());
  }
  
  public int getStringCount()
  {
    return stringCount;
  }
  
  /**
   * Get the dex file
   */
  public File getFile() {
    return file;
  }
  
  public int getMethodCount() {
    return methodCount;
  }

  /**
   * Property indicating whether this is the primary dex file of the apk, i.e. its
   * name is classes.dex.
   */
  public boolean isPrimary() {
    return primary;
  }
  
  @Override
  public String toString()
  {
    // For example: dexfile='classes2.dex', methodCount=120, stringCount=300.
    final String formatString = "dexfile='%s', methodCount=%d, stringCount=%d"; 
    return String.format(formatString, file.getName(), 
        methodCount, stringCount);
  }
}
