package org.fenvelio.xcommon.text;

import java.io.FileWriter;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.string.XStrJoiner;

/**
 * The class <code>{@link XTxtWriter}</code> writer file
 */
public final class XTxtWriter extends XObject implements AutoCloseable
{

    /**
     * Path of writer text
     */
    String path;

    /**
     * Object of writer
     */
    transient FileWriter writer;

    /**
     * Constructs this class
     *
     * @param path path is required
     * @see #init(String, boolean)
     */
    public XTxtWriter(@NonNull String path)
    {
        // Opens in overwrite mode, which truncates any existing file at this path.
        this.init(path, false);
    }

    /**
     * Constructs this class
     *
     * @param path   path is required
     * @param append append to the end of file
     */
    public XTxtWriter(@NonNull String path, boolean append)
    {
        // When append is true, text goes after existing content instead of replacing it.
        this.init(path, append);
    }

    /**
     * Init
     *
     * @param path   path is required
     * @param append append to the end of file
     */
    void init(@NonNull String path, boolean append)
    {

        // Try catch logic
        try
        {
            // Any failure here, including creating the parent directory, is rethrown unchecked and
            // leaves no usable writer.
            this.path = path;

            // Name
            final String pathDirParent = XFile.dirname(path);

            // Make dir
            XFile.mkdir(pathDirParent);

            // Gets writer
            writer = new FileWriter(path, append);
        } catch (Throwable e)
        {

            // Throw error
            throw new RuntimeException(e);
        }
    }

    /**
     * Write all text to file
     *
     * @param path path is required
     * @param obj  obj is required
     * @see #write(Object)
     * @see #close()
     */
    public static void writeAll(@NonNull String path, @NonNull Object obj)
    {

        // Writer
        try (final XTxtWriter writer = new XTxtWriter(path, false))
        {

            // Write
            writer.write(obj.toString());
        }
    }

    /**
     * append all text to file
     *
     * @param path path is required
     * @param obj  obj is required
     * @see XTxtWriter#write(Object)
     * @see XTxtWriter#close()
     */
    public static void appendAll(@NonNull String path, @NonNull Object obj)
    {

        // Writer
        try (final XTxtWriter writer = new XTxtWriter(path, true))
        {

            // Write
            writer.write(obj.toString());
        }
    }

    /**
     * Write line
     *
     * @param obj obj is required
     */
    public XTxtWriter writeLine(@NonNull Object obj)
    {
        // This always uses "\n", whatever the platform's line separator.
        return this.write(obj, "\n");
    }

    /**
     * Write
     *
     * @param obj obj is required
     * @see #write(Object, String)
     */
    public XTxtWriter write(@NonNull Object obj)
    {
        return this.write(obj, "");
    }

    /**
     * Write text to file
     *
     * @param obj    obj is required
     * @param suffix suffix text is required
     */
    public XTxtWriter write(@NonNull Object obj, @NonNull String suffix)
    {

        // Try catch logic
        try
        {

            // If this obj is iter
            if (obj instanceof Iterable)
            {

                // Elements of an iterable are written as one tab-separated row; a null element
                // throws and is rethrown unchecked.
                final XStrJoiner joiner = new XStrJoiner("\t");
                ((Iterable) obj).forEach(ele -> joiner.add(ele.toString()));

                // The row is handed to writeLine, so a newline is used here in place of the given
                // suffix.
                this.writeLine(joiner);
            }
            // Else
            else
            {

                // Write to file
                writer.write(obj.toString() + suffix);
            }

            // Returning this lets calls be chained, e.g. writer.write(a).writeLine(b).
            return this;
        } catch (Throwable e)
        {

            // Throw error
            throw new RuntimeException(e);
        }
    }

    /**
     * Flush
     */
    public XTxtWriter flush()
    {

        // Try catch logic
        try
        {

            // Flush wirter
            writer.flush();
        } catch (Throwable e)
        {

            // Throw error
            throw new RuntimeException(e);
        }

        // Until flush or close, written text may still sit in the FileWriter's buffer rather than
        // in the file.
        return this;
    }

    /**
     * Override close method
     */
    @Override
    public void close()
    {

        // Try catch logic
        try
        {

            // Close writer
            writer.close();
        } catch (Throwable e)
        {

            // Throw error
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the path exactly as it was passed to the constructor.
     */
    public String getPath()
    {
        return path;
    }
}
