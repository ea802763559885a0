import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts the program's classes in a child JVM, in a working folder of its own, as a user runs them. */
final class ProgramRun {

    static Process start(File dir, String mainClass, String... args) throws Exception {
        return start(Map.of(), dir, mainClass, args);
    }

    /** with these variables added to its environment */
    static Process start(Map<String, String> environment, File dir, String mainClass, String... args) throws Exception {
        // Same java binary and class path as the test JVM, so the child finds both program and
        // test classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Error output is merged in, so run returns it along with normal output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // These variables are added to the inherited environment, not used in place of it.
        builder.environment().putAll(environment);
        return builder.start();
    }

    /** runs to its end and returns what it printed */
    static String run(File dir, String mainClass, String... args) throws Exception {
        Process process = start(dir, mainClass, args);
        // A program reading standard input sees its end instead of waiting.
        process.getOutputStream().close();
        // Output is drained before waiting, so a full pipe cannot block the child.
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        // ISO-8859-1 maps every byte to one char, so no output byte is lost or altered.
        return new String(output, "ISO-8859-1");
    }
}
