/*
 * Tests the ManifestMainInvoker launcher end to end by writing a jar that holds only a manifest,
 * starting a separate JVM on it, and comparing exit status, standard output and standard error as
 * a three-element string array. The jar must exist before any test runs, since each child process
 * reads its Main-Class and Class-Path. The nested classes are targets for the launcher to call.
 */
package com.mathworks.toolbox.parallel.invoker;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.BeforeClass;
import org.junit.Test;

public class ManifestMainInvokerTest {

    private static final String JAR = "target/manifest-only.jar";

    /**
     * The class path the child is expected to report: the two manifest entries joined by the
     * platform separator, so on Unix this is classes/:test-classes/.
     */
    private static final String CLASS_PATH = "classes/" + File.pathSeparator + "test-classes/";

    /**
     * Writes a jar holding only a manifest, whose Class-Path lets the JVM find the compiled
     * launcher and test classes beside it in target/.
     */
    @BeforeClass
    public static void writeJar() throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, ManifestMainInvoker.class.getName());
        // Class-Path entries are separated by spaces and resolved against the jar's own directory,
        // target/.
        attributes.put(Attributes.Name.CLASS_PATH, "classes/ test-classes/");
        // Closing at once writes only the manifest entry, with no class files in the jar.
        new JarOutputStream(new FileOutputStream(JAR), manifest).close();
    }

    /**
     * Runs the JVM of this test with the given arguments and returns its exit status, standard
     * output and standard error.
     */
    private static String[] java(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        // Both streams are read to their end before waitFor, and trim drops the newline that
        // println adds.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(process.waitFor()), out.trim(), err.trim()};
    }

    /**
     * A failed launch is expected to give status 1, empty standard output and only the message on
     * standard error.
     */
    private static String[] failure(String message) {
        return new String[]{"1", "", message};
    }

    @Test
    public void callsMainWithRemainingArgumentsAndManifestClassPath() throws Exception {
        // ProcessBuilder passes "b c" unsplit, so Echo sees two arguments and prints [a, b c].
        assertArrayEquals(new String[]{"0", CLASS_PATH + " [a, b c]", ""},
                java("-jar", JAR, Echo.class.getName(), "a", "b c"));
        assertArrayEquals(new String[]{"0", CLASS_PATH + " []", ""}, java("-jar", JAR, Echo.class.getName()));
    }

    @Test
    public void launchFailuresGoToStandardErrorWithStatusOne() throws Exception {
        assertArrayEquals(failure("No class provided to call the main method on."), java("-jar", JAR));
        assertArrayEquals(failure("Unable to find the class no.such.Main"), java("-jar", JAR, "no.such.Main"));
        // This test class has no static main, so the launcher can load it but not call it.
        assertArrayEquals(failure("No main method in class " + ManifestMainInvokerTest.class.getName()),
                java("-jar", JAR, ManifestMainInvokerTest.class.getName()));
        assertArrayEquals(failure("main failed"), java("-jar", JAR, Throws.class.getName()));
        // Reading Broken.VALUE runs its static initializer, and the expected message is the one
        // from parseInt, not from the error that wraps it.
        assertArrayEquals(failure("For input string: \"not a number\""), java("-jar", JAR, TouchesBroken.class.getName()));
        String launcher = ManifestMainInvoker.class.getName();
        // Started from a class directory rather than a jar, the launcher is expected to fail when
        // it opens its own location as a jar.
        assertArrayEquals(failure("Unable to create jar input stream for target/classes"),
                java("-cp", "target/classes", launcher, launcher));
    }

    /** Prints the class path that the launcher set and the arguments it was given. */
    public static class Echo {
        public static void main(String[] args) {
            System.out.println(System.getProperty("java.class.path") + " " + Arrays.asList(args));
        }
    }

    public static class Throws {
        public static void main(String[] args) {
            throw new IllegalStateException("main failed");
        }
    }

    static class Broken {
        /**
         * parseInt makes this a runtime value rather than a compile-time constant, so reading it
         * forces initialization, which throws.
         */
        static final int VALUE = Integer.parseInt("not a number");
    }

    public static class TouchesBroken {
        public static void main(String[] args) {
            System.out.println(Broken.VALUE);
        }
    }
}
