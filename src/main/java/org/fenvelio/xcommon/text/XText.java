/*
 * Static helpers that read a text file by path, either whole or line by line. The line-reading
 * method does the work: top, first and list each give it a collector and an optional line limit.
 * Every IOException is rethrown through XError.init.
 */
package org.fenvelio.xcommon.text;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;

import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.function.XConsumer;

public final class XText {
    public static String all(@NonNull String path) {
        try {
            // The bytes are decoded with the platform default charset.
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    public static boolean line(
            @NonNull String path,
            @NonNull XConsumer<String> func,
            Integer numLine
    ) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            int countLine = 0;
            // A null limit reads to the end of the file, and a limit of 0 or less reads nothing.
            // The result is true whenever no exception escapes.
            while (numLine == null || countLine < numLine) {
                String line = reader.readLine();
                if (line == null) {
                    return true;
                }
                func.accept(line);
                countLine++;
            }
            return true;
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    public static boolean line(
            @NonNull String path,
            @NonNull XConsumer<String> func
    ) {
        return line(path, func, null);
    }

    public static String top(@NonNull String path, @NonNull Integer numLine) {
        // Lines are joined with no trailing newline, so an empty file yields an empty string and a
        // file of "a" and "b" yields "a\nb".
        StringJoiner joiner = new StringJoiner("\n");
        line(path, l -> joiner.add(l), numLine);
        return joiner.toString();
    }

    public static String first(@NonNull String path) {
        return top(path, 1);
    }

    public static List<String> list(@NonNull String path, Integer numLine) {
        List<String> lsLine = new ArrayList<>();
        line(path, lsLine::add, numLine);
        return lsLine;
    }

    public static List<String> list(@NonNull String path) {
        return list(path, null);
    }
}
