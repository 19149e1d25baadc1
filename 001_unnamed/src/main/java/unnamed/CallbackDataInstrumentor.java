/*
 * Generates a single class, CallbackData, that stores the configured keystore password as a static
 * string constant, along with a constructor that only calls Object's constructor. The password and
 * keystore file name come from Config. If either one is missing, nothing is emitted. A static
 * flag, shared by all instances, keeps the class from being defined twice in one run.
 * instrumentApplication returns 0 on every path.
 */
package unnamed;

import java.util.logging.Logger;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class CallbackDataInstrumentor extends Instrumentor {

	private static final Logger logger = Logger.getLogger(CallbackDataInstrumentor.class.getName());
	private static boolean callbackCreated = false;


	@Override
	public int instrumentApplication(ApplicationVisitor av) {
		// The flag is static, so after any instance has written the class, every later call skips
		// it. It is set only after cv.visitEnd, so a failed generation can be tried again.
		if (callbackCreated) {
			logger.fine("Already created Lcom/dynatrace/android/callback/CallbackData;");
			return 0;
		}
		String keystoreFileName = Config.getInstance().getValue("DTXBKSFileName");
		String keystorePW = Config.getInstance().getValue("DTXBKSPassword");
		// Both settings must be non-null. Only the password ends up in the generated class; the
		// file name is just tested for null.
		if ((keystoreFileName != null) && (keystorePW != null)) {

			logger.fine("Creating Lcom/dynatrace/android/callback/CallbackData;");

		    ClassVisitor cv = av.visitClass(16,
		        "Lcom/dynatrace/android/callback/CallbackData;",
		        null, "Ljava/lang/Object;", null);

		    cv.visit(0, 20,
		        "Lcom/dynatrace/android/callback/CallbackData;", null,
		        "Ljava/lang/Object;", null);

		    cv.visitSource("CallbackData.java", null);

		    // protected static final String STARTUP_KEYSTORE_PW
		    cv.visitField(28,
		        "STARTUP_KEYSTORE_PW", "Ljava/lang/String;", null, keystorePW);

		    {
		      // constructor <init>()V
		      MethodVisitor mv = cv.visitMethod(65536, "<init>", "V", null, null);
		      mv.visitCode();

		      // invoke-direct Object.<init>
		      mv.visitMethodInsn(112,
		          "Ljava/lang/Object;", "<init>", "V", new int[] {0});

		      // return-void
		      mv.visitInsn(14);
		      mv.visitMaxs(1, 0);
		      mv.visitEnd();
		    }

		    cv.visitEnd();
	    	// Marking success here, after the class visit has ended, means a second application
	    	// visit cannot add a duplicate CallbackData definition.
	    	callbackCreated = true;
			return 0;
		}
		logger.fine("No action in application instrumentor");
		return 0;
	}
}
