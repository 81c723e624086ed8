/*
 * Runs commands through /bin/sh -c and gathers the exit code and stream text into a Result.
 * run(Param) picks a single command or an array, joins the array with &&, starts the process, then
 * hands stderr and stdout to XAsync while it waits for exit. Each stream goes to a raw consumer,
 * to a line consumer, or is collected as text. The other run, runLine, runConsole and runLog
 * overloads only fill a Param for that path.
 */
package org.fenvelio.xcommon.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.concurrent.XAsync;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.struct.XStr;

/***********************************************
 * Shell.
 ***********************************************/
public final class XShell {

    @Getter
    @AllArgsConstructor
    @Builder
    public static final class Result extends XObject {
        Integer code;
        String error;
        String output;

        public Result(@NonNull Integer code) {
            this.code = code;
        }

        /**
         * Returns this on exit code 0 so it can be chained after run; any other code throws with
         * the captured stderr text, which is null when a consumer took that stream.
         */
        public Result check() {
            if (code != 0)
                throw XError.init("Shell fail. Code " + code + ". Error " + error);
            return this;
        }
    }

    @Getter
    @Builder
    public static final class Param extends XObject {
        String command;
        String[] arrCommand;
        /**
         * processStream checks these per stream: a stream consumer wins over a line consumer, and
         * with neither the text is returned into the Result.
         */
        XConsumer<InputStream> processError;
        XConsumer<InputStream> processOutput;
        XConsumer<String> processErrorLine;
        XConsumer<String> processOutputLine;
    }


    /************************************
     * Inner.
     ************************************/
    static String buildCmd(@NonNull String[] arrCommand) {
        // Shell && runs each later command only if the previous one exits with status 0, e.g. {"cd
        // /tmp", "ls"} becomes "cd /tmp && ls".
        return String.join(" && ", arrCommand);
    }

    static Process process(@NonNull String[] arrCommand) {
        try {
            var builder = new ProcessBuilder();
            // Handing the joined string to sh -c lets the shell handle pipes, quoting and
            // redirects; an IOException from start is rethrown through XError.
            builder.command(XSeq.newArr("/bin/sh", "-c", buildCmd(arrCommand)));
            return builder.start();
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    static String processStream(@NonNull InputStream stream, XConsumer<InputStream> procStream,
            XConsumer<String> procStreamLine) {
        if (procStream != null) {
            procStream.accept(stream);
            // Both consumer cases return null, so the matching Result field stays null.
            return null;
        }
        if (procStreamLine == null) {
            return XStr.build(stream);
        }
        // reader
        try (var reader = new BufferedReader(new InputStreamReader(stream));) {
            String line;
            while ((line = reader.readLine()) != null) {
                procStreamLine.accept(line);
            }
        } catch (IOException e) {
            throw XError.init(e);
        }
        return null;
    }

    /************************************
     * Function.
     ************************************/
    public static Result run(@NonNull Param param) {
        try {
            // command
            var command = param.getCommand();
            var arrCommand = param.getArrCommand();
            // A non-null command replaces arrCommand entirely; a null or empty array after that is
            // rejected before any process starts.
            if (command != null)
                arrCommand = XSeq.newArr(command);
            if (XSeq.isEmpty(arrCommand))
                throw XError.init("Command invalid");

            // process
            var process = process(arrCommand);
            // Both readers are started before waitFor, so the streams can be drained while the
            // process runs rather than only after it exits.
            var futureError = XAsync.run(() -> processStream(process.getErrorStream(),
                    param.getProcessError(), param.getProcessErrorLine()));
            var futureOutput = XAsync.run(() -> processStream(process.getInputStream(),
                    param.getProcessOutput(), param.getProcessOutputLine()));

            // result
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
        return run(Param.builder().arrCommand(arrCommand).build());
    }

    public static Result run(@NonNull String command, @NonNull XConsumer<String> processOutputLine) {
        return run(Param.builder().command(command).processOutputLine(processOutputLine).build());
    }

    public static Result run(@NonNull String[] arrCommand, @NonNull XConsumer<String> processOutputLine) {
        return run(Param.builder().arrCommand(arrCommand).processOutputLine(processOutputLine).build());
    }

    public static Result runLine(@NonNull String command, @NonNull XConsumer<String> func) {
        // One consumer receives lines from both stderr and stdout, so Result.error and
        // Result.output both stay null.
        return run(Param.builder().command(command)
                .processErrorLine(func::accept).processOutputLine(func::accept).build());
    }

    public static Result runLine(@NonNull String[] arrCommand, @NonNull XConsumer<String> func) {
        return run(Param.builder().arrCommand(arrCommand)
                .processErrorLine(func::accept).processOutputLine(func::accept).build());
    }

    @SafeVarargs
    public static Result runConsole(@NonNull String... arrCommand) {
        // Level 1 skips this method's frame, so the trace names the caller of runConsole and is
        // passed along with each line.
        XTrace trace = new XTrace(1);
        return runLine(arrCommand, (l -> X.console(l, trace)));
    }

    @SafeVarargs
    public static Result runLog(@NonNull String... arrCommand) {
        XTrace trace = new XTrace(1);
        return runLine(arrCommand, (l -> X.log(l, trace)));
    }
}
