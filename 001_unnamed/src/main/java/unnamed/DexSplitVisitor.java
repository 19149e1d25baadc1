package unnamed;

import java.util.Set;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;

/**
 * An ApplicationVisitor that splits classes into two dex files based on the specified index.
 */
public class DexSplitVisitor extends ApplicationVisitor
{
  private ApplicationVisitor primaryVisitor;
  private ApplicationVisitor secondaryVisitor;
  private Set<String> mainClassNames;
  private int splitIndex;
  /**
   * Starts at -1 so the first visited class gets index 0, matching the split index numbering.
   */
  private int classCounter = -1;
  
  /**
   * @param av1 the application writer for first half of the application
   * @param av2 the application writer for second half of the application
   * @param mainClassNames if not null, the classes listed in this set will be
   * written to first half of the application
   * @param splitIndex classes with index < splitIndex will be written to 
   * first half of the application
   */
  public DexSplitVisitor(
      int api, ApplicationWriter av1, ApplicationWriter av2, 
      Set<String> mainClassNames, int splitIndex)
  {
    super(api);
    primaryVisitor = av1;
    secondaryVisitor = av2;
    this.mainClassNames = mainClassNames;
    this.splitIndex = splitIndex;
  }

  @Override
  public void visit()
  {
    // Both writers receive the start and end calls so each produces a complete DEX file, even when
    // it gets no classes.
    primaryVisitor.visit();
    secondaryVisitor.visit();
  }

  @Override
  public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces)
  {
    // A class listed in mainClassNames goes to the primary part whatever its index. A null set
    // means only the index counts.
    classCounter++;
    // classes before the split index or in the list of main classes
    // are written to the first part, all others to the second part.
    if (classCounter >= splitIndex && 
        (mainClassNames == null || !mainClassNames.contains(name)))
    {
      return secondaryVisitor.visitClass(access, name, signature, superName, interfaces);
    }
    else
    {
      return primaryVisitor.visitClass(access, name, signature, superName, interfaces);
    }
  }

  @Override
  public void visitEnd()
  {
    primaryVisitor.visitEnd();
    secondaryVisitor.visitEnd();
  }
}
