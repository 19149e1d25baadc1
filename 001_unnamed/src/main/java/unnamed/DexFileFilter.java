package unnamed;

import com.dynatrace.android.instrumentation.AdkInstrumentor;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter that accepts numbered classes dex files and passes them to the callback
 */
public class DexFileFilter implements FileFilter 
{
  final ApkInfo callback;
  final AdkInstrumentor instrumentor;
  
  public DexFileFilter(AdkInstrumentor instrumentor, ApkInfo callback)
  {
    this.instrumentor = instrumentor;
    this.callback = callback;
  }

  @Override
  public boolean accept(File file) 
  {
    // The whole name must match and at least one digit is required, so classes.dex itself is not
    // accepted. The callback runs for every accepted file.
    if (file.getName().matches("classes[\\d]+.dex")) 
    {
      callback.addDexFile(file);
      AdkInstrumentor.getLogger().fine("Found " + file.getAbsolutePath()); //$NON-NLS-1$
      return true;
    }
    
    return false;
  }
}
