package unnamed;

import java.util.Comparator;

public class DexNameComparator implements Comparator
{
  /**
   * Compare two dex file names
   */
  public int compareNames(String s1, String s2)
  {
    // A negative result means s1 comes before s2, and equal numbers give 0.
    return parseNumber(s1) - parseNumber(s2);
  }

  private int parseNumber(String s1)
  {
    // take the digits before the first dot, prefixed with 0 so that names
    // without digits yield 0
    String digits = s1.replaceAll("[^0-9]*([0-9]*)\\..*", "0$1");
    
    // "classes.dex" yields "0", which is 0, and "classes12.dex" yields "012", which is 12, so the
    // numbers sort numerically rather than by text.
    return Integer.parseInt(digits);
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    String name1 = (String)o1;
    String name2 = (String)o2;
    return compareNames(name1, name2);
  }
}
