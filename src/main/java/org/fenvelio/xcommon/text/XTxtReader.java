package org.fenvelio.xcommon.text;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XConsumer;

/**
 * The class <code>{@link XTxtReader}</code> Reader file
 */
public final class XTxtReader
{

    /**
     * Read all text file
     *
     * @param path path file is required
     * @return text
     */
    public static String readAll(@NonNull String path)
    {

        // Try catch logic
        try
        {

            // Read file
            final byte[] bytes = Files.readAllBytes(Paths.get(path));

            // Convert text
            final String text = new String(bytes);

            // Return text
            return text;
        } catch (Throwable e)
        {

            // Throw error
            throw new RuntimeException(e);
        }
    }

    /**
     * Read all line file
     *
     * @param path path file is required
     * @return text
     */
    public static List<String> readLineAll(@NonNull String path)
    {

        // List
        final List<String> lsLine = new ArrayList<>();

        // Action
        final XConsumer<String> action = lsLine::add;

        // Read line
        XTxtReader.readLine(path, action);

        // Return list
        return lsLine;
    }

    /**
     * Read line for file
     *
     * @param path path file is required
     * @param func func is required
     * @return boolean
     */
    @SuppressWarnings({"ConvertToTryWithResources", "TryFinallyCanBeTryWithResources"})
    public static boolean readLine(@NonNull String path, @NonNull XConsumer<String> func)
    {

        // Try catch logic
        try
        {

            // File
            File file = new File(path);

            // Scanner
            Scanner scanner = new Scanner(file);

            // Try finally logic
            try
            {

                // While loop
                while (scanner.hasNextLine())
                {

                    // Text line
                    final String line = scanner.nextLine();

                    // Action
                    func.accept(line);
                }
            } finally
            {

                // Close scanner
                scanner.close();
            }

            // Return boolean
            return true;
        } catch (Throwable e)
        {

            // Throw error
            throw new RuntimeException(e);
        }
    }
}
