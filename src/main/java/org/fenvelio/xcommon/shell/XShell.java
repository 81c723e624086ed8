/*
 * Runs shell commands through /bin/sh and returns their exit code and output. run joins the
 * commands with " && ", starts one process, and drains stderr and stdout on two XAsync tasks while
 * the calling thread waits for the exit code. Each stream goes to a raw InputStream consumer or a
 * line consumer, or is captured as text into Result; the other overloads only fill a Param.
 * Result.check turns a non-zero code into an error.
 */
package org.fenvelio.xcommon.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.async.XAsync;
import org.fenvelio.xcommon.async.XAsyncFuture;
import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.struct.XStr;
import org.fenvelio.xcommon.system.XTrace;
import org.fenvelio.xcommon.system.X;

public final class XShell {

    //=========================================================================

    @Getter
    @Builder
    public static final class Param extends XObject {
        String command;
        String[] arrCommand;

        XConsumer<InputStream> processError;
        XConsumer<InputStream> processOutput;
        XConsumer<String> processErrorLine;
        XConsumer<String> processOutputLine;
    }

    //=========================================================================

    @Getter
    @Builder
    @AllArgsConstructor
    public static final class Result extends XObject {
        /**
         * error and output are null for any stream that a consumer handled.
         */
        Integer code;
        String
            error,
            output;

        public Result(@NonNull Integer code) {
            this.code = code;
        }

        public Result check() {
            // Example: exit code 1 throws "Shell fail. Code 1. Error " followed by the captured
            // stderr, or by null when stderr went to a consumer.
            if (code == 0) return this;

            throw XError.init("Shell fail. Code " + code + ". Error " + error);
        }
    }

    //=========================================================================

    static String buildCmd(@NonNull String[] arrCommand) {
        // Example: ["cd /tmp", "ls"] becomes "cd /tmp && ls", so each command runs only if the one
        // before it exited with 0.
        return String.join(" && ", arrCommand);
    }

    static Process process(@NonNull String[] arrCommand) {
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(XSeq.newArr("/bin/sh", "-c", XShell.buildCmd(arrCommand)));
            return pb.start();
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    static String processStream(@NonNull InputStream is, XConsumer<InputStream> process, XConsumer<String> processLine) {
        // A raw consumer takes precedence over a line consumer. Both consumer branches return
        // null, so only the capture branch yields text.
        if (process != null) {
            process.accept(is);
        } else if (processLine != null) {
            // Closing the reader also closes the process stream. Lines are decoded with the
            // platform default charset.
            try (BufferedReader
                     br = new BufferedReader(new InputStreamReader(is))
            ) {
                String line;
                while ((line = br.readLine()) != null)
                    processLine.accept(line);
            } catch (IOException e) {
                throw XError.init(e);
            }
        } else
            return XStr.build(is);

        return null;
    }

    //=========================================================================

    public static Result run(@NonNull Param pi) {
        try {
            String command = pi.getCommand();
            String[]
                arrCommand = pi.getArrCommand();

            // a single command takes precedence over the command array
            if (command != null) {
                arrCommand = XSeq.newArr(command);
            }

            if (XSeq.isEmpty(arrCommand)) {
                throw XError.init("Command invalid");
            }

            Process process = XShell.process(arrCommand);

            // Both streams are read at the same time, so neither pipe can fill up and stall the
            // process while the other is read or waitFor blocks.
            XAsyncFuture
                futureError = XAsync.run(() -> XShell.processStream(process.getErrorStream(), pi.getProcessError(), pi.getProcessErrorLine()))
                , futureOutput = XAsync.run(() -> XShell.processStream(process.getInputStream(), pi.getProcessOutput(), pi.getProcessOutputLine()));

            // After waitFor, each get blocks until its reader reaches the end of its stream.
            return Result.builder()
                .code(process.waitFor())
                .error(futureError.get())
                .output(futureOutput.get())
                .build();
        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }

    public static Result run(@NonNull String... arrCommand) {
        return run(Param.builder()
            .arrCommand(arrCommand)
            .build());
    }

    public static Result run(@NonNull String command, @NonNull XConsumer<String> processOutputLine) {
        return run(Param.builder()
            .command(command)
            .processOutputLine(processOutputLine)
            .build());
    }

    public static Result run(@NonNull String[] arrCommand, @NonNull XConsumer<String> processOutputLine) {
        return run(Param.builder()
            .arrCommand(arrCommand)
            .processOutputLine(processOutputLine)
            .build());
    }

    //=========================================================================

    public static Result runLine(@NonNull String command, @NonNull XConsumer<String> func) {
        // The same func receives the lines of both streams from two readers, so stderr and stdout
        // lines can arrive in any order relative to each other.
        return run(Param.builder()
            .command(command)
            .processErrorLine(func::accept)
            .processOutputLine(func::accept)
            .build());
    }

    public static Result runLine(@NonNull String[] arrCommand, @NonNull XConsumer<String> func) {
        return run(Param.builder()
            .arrCommand(arrCommand)
            .processErrorLine(func::accept)
            .processOutputLine(func::accept)
            .build());
    }

    @SafeVarargs
    public static Result runConsole(@NonNull String... arrCommand) {
        // The trace is built here on the calling thread and shared by every line passed to
        // X.console.
        XTrace t = new XTrace(1);
        return XShell.runLine(arrCommand, l -> X.console(l, t));
    }

    @SafeVarargs
    public static Result runLog(@NonNull String... arrCommand) {
        // As in runConsole, a single trace made on the calling thread goes with every logged line.
        XTrace t = new XTrace(1);
        return XShell.runLine(arrCommand, l -> X.log(l, t));
    }

    //=========================================================================
}
