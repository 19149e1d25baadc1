package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * File operations and child processes.
 */
public class FileOps {

    private static final Logger logger = Logger.getLogger(FileOps.class.getName());

    private FileOps() {
    }

    public static void copyFile(String source, String destination) throws IOException {
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The path is a file, and executable when asked. */
    public static boolean fileExists(String path, boolean executable) {
        File file = new File(path);
        return file.isFile() && (!executable || file.canExecute());
    }

    /** Runs the command in workDir (created if needed); its output goes to the log. */
    public static void runCommand(List<String> args, File workDir, String errorMessage) throws ToolException {
        runCommand(args, workDir, false, null, 0, errorMessage);
    }

    /** As above; with quiet, the output is dropped unless the command fails. */
    public static void runCommand(List<String> args, File workDir, boolean quiet, String errorMessage) throws ToolException {
        runCommand(args, workDir, quiet, null, 0, errorMessage);
    }

    /**
     * Runs the command and fails with errorMessage unless it exits with 0 within timeoutMillis
     * (0: no limit). The output is kept in output when one is given.
     */
    public static void runCommand(List<String> args, File workDir, boolean quiet, ProcessOutput output,
                                  int timeoutMillis, String errorMessage) throws ToolException {
        logger.fine("Running " + String.join(" ", args));
        StringBuilder text = new StringBuilder();
        try {
            if (workDir != null) {
                workDir.mkdirs();
            }
            Process process = new ProcessBuilder(args).directory(workDir).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!quiet) {
                        logger.fine(line);
                    }
                    if (text.length() < 100000) {
                        text.append(line).append('\n');
                    }
                }
            }
            boolean done = true;
            if (timeoutMillis > 0) {
                done = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
            }
            if (output != null) {
                output.setText(text.toString());
            }
            if (!done) {
                process.destroyForcibly();
                throw new ToolException(errorMessage + ": timed out");
            }
            if (process.exitValue() != 0) {
                throw new ToolException(errorMessage + " (exit code " + process.exitValue() + "):\n" + text);
            }
        } catch (IOException e) {
            throw new ToolException(errorMessage, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ToolException(errorMessage, e);
        }
    }
}
