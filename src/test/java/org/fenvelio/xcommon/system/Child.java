/*
 * Runs one of X's process helpers in a separate JVM, picked by the first argument, and prints to
 * stdout what a parent test checks. run launches this class with the parent's java binary and
 * classpath in a given directory, adding any extra JVM options. It drains stdout and stderr on
 * background tasks and waits up to 60 seconds. It returns the exit code and both outputs as
 * strings.
 */
package org.fenvelio.xcommon.system;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.fenvelio.xcommon.concurrent.XAsync;
import org.fenvelio.xcommon.struct.XStr;

/** A child JVM that runs one use of X's process helpers, for the tests that need an exit. */
public final class Child {

    public static void main(String[] args) {
        // X starts before the use, so its start-up time does not count against XDestruct's time.
        X.log("child " + args[0]);
        // Each mode ends the JVM in its own way, so the parent can check the exit code and the
        // output together.
        switch (args[0]) {
            case "info":
                // The fields are joined with "|" so the parent can split them.
                System.out.println(X.name + "|" + X.host + "|" + X.branch + "|" + X.dirProject + "|"
                        + new XConfig("xtest_shadow").getStr("from") + "|" + X.prometheus.getIsDummy());
                X.exit(0);
                break;
            case "stop":
                // Two stop hooks are registered in a known order, so the order of their printed
                // lines shows the order in which they run.
                X.onStop(() -> System.out.println("stop registered first"));
                X.onStop(() -> System.out.println("stop registered last"));
                X.exit(0);
                break;
            case "main":
                // The task throws "boom", so the parent sees how X.main reports a failing task.
                X.main(() -> {
                    throw XError.init("boom");
                });
                break;
            case "destruct":
                // The 200 ms destruct timer runs out well before the 5 s sleep ends, so "alive"
                // shows whether the process survived it.
                new XDestruct(200L);
                X.sleep(5000);
                System.out.println("alive");
                X.exit(0);
                break;
            case "cancel":
                // After cancel, the 1.5 s sleep outlasts the 200 ms timer, and "alive" should be
                // printed.
                new XDestruct(200L).cancel();
                X.sleep(1500);
                System.out.println("alive");
                X.exit(0);
                break;
            default:
                // An unknown mode fails loudly instead of exiting quietly.
                throw new IllegalArgumentException(args[0]);
        }
    }

    /** Exit code, stdout and stderr of a child JVM run in dir with extra JVM options. */
    public static String[] run(File dir, String mode, String... options) {
        List<String> command = new ArrayList<>();
        // Using the parent's java.home runs the child on the same JVM as the tests.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        // The same classpath lets the child load Child, X and the test resources.
        command.add(System.getProperty("java.class.path"));
        // The options go before the class name, so the JVM reads them rather than main.
        command.addAll(List.of(options));
        command.add(Child.class.getName());
        command.add(mode);
        try {
            Process process = new ProcessBuilder(command).directory(dir).start();
            // Both pipes are read at the same time, so a full buffer on either one cannot stall
            // the child before waitFor.
            var out = XAsync.run(() -> XStr.build(process.getInputStream()));
            var err = XAsync.run(() -> XStr.build(process.getErrorStream()));
            // A child still running after 60 s is killed forcibly, and the later waitFor then
            // returns its exit code.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            // A null from XStr.build, which comes from an empty stream, becomes "".
            return new String[] { String.valueOf(process.waitFor()), Objects.toString(out.get(), ""), Objects.toString(err.get(), "") };
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
