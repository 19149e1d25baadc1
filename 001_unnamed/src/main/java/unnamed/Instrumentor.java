package unnamed;

import org.ow2.asmdex.ApplicationVisitor;

/**
 * Adds classes to the DEX file being instrumented through an asmdex application visitor.
 */
public abstract class Instrumentor {

    /** @return 0 on success */
    public abstract int instrumentApplication(ApplicationVisitor av);
}
