package unnamed;

import java.util.Comparator;

/**
 * Compare two dex files by their number.  The name classes.dex counts
 * as number 0.
 */
public class DexFileComparator implements Comparator
{
  DexNameComparator nameComparator = new DexNameComparator();

  /**
   * Compare two dex files by their names
   */
  public int compareFiles(DexFileInfo dex1, DexFileInfo dex2)
  {
    return nameComparator.compareNames(dex1.getFile().getName(), dex2.getFile().getName());
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    // Both arguments must be DexFileInfo; any other type fails the cast.
    DexFileInfo dexOne = (DexFileInfo) o1;
    DexFileInfo dexTwo = (DexFileInfo) o2;
    return compareFiles(dexOne, dexTwo);
  }
}
