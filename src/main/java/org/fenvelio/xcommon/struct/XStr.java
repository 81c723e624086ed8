/*
 * Static string helpers: UTF-8 and URL-safe Base64 byte conversion, conversion between camel,
 * Pascal, snake, upper snake and kebab naming, stream reading, joining and formatting. The style
 * conversions chain a few primitives through snake or camel form; Pascal to kebab, for instance,
 * lowers the first letter, puts underscores before capitals, then swaps '_' for '-'. Each
 * conversion has a list overload built on XSeq.map. Every join overload fills a Joiner, a thin
 * StringJoiner wrapper, through one package-private method.
 */
package org.fenvelio.xcommon.struct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;

public final class XStr {

    /**
     * Charset name for getBytes and new String; these by-name forms declare
     * UnsupportedEncodingException, which encode and decode rethrow through XError.init.
     */
    private static final String nameSetChar = "UTF-8";

    /**字符串是否为空*/
    public static boolean isEmpty(String input) {
        return input == null || input.isEmpty();
    }

    /**字符串计数*/
    public static int count(String input, String word) {
        // Counts non-overlapping occurrences from how much text removing them all deletes:
        // count("aaa", "aa") strips to "a", so (3 - 1) / 2 = 1. An empty word makes the divisor 0,
        // and the division throws ArithmeticException.
        int lengthInput = input.length();
        int lengthWord = word.length();
        return (lengthInput - input.replace(word, "").length()) / lengthWord;
    }

    /**空字符串转换*/
    public static String castEmptyOnNull(String input) {
        return input == null ? "" : input;
    }

    /**编码*/
    public static byte[] encode(@NonNull String input) {
        try {
            return input.getBytes(nameSetChar);
        } catch (UnsupportedEncodingException e) {
            throw XError.init(e);
        }
    }

    /**解码*/
    public static String decode(@NonNull byte[] arrByte) {
        try {
            return new String(arrByte, nameSetChar);
        } catch (UnsupportedEncodingException e) {
            throw XError.init(e);
        }
    }

    /**Base64(URL)字符串解码为字节*/
    public static byte[] encodeBase64(@NonNull String input) {
        // Uses the URL-safe alphabet, with '-' and '_' in place of '+' and '/'; characters outside
        // it make decode throw IllegalArgumentException.
        return Base64.getUrlDecoder().decode(input);
    }

    /**字节编码为Base64(URL)字符串*/
    public static String decodeBase64(@NonNull byte[] arrByte) {
        return Base64.getUrlEncoder().encodeToString(arrByte);
    }

    public static String toLower(@NonNull String input) {
        // toLowerCase without a Locale follows the JVM default locale, so results can differ
        // between machines; toUpper has the same property.
        return input.toLowerCase();
    }

    public static String toUpper(@NonNull String input) {
        return input.toUpperCase();
    }

    public static List<String> toLower(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toLower(e));
    }

    public static List<String> toUpper(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toUpper(e));
    }

    /**驼峰转换成蛇形*/
    public static String toSnakeFromCamel(@NonNull String data) {
        StringBuilder builder = new StringBuilder();
        // For each index the lambda receives, an uppercase letter becomes '_' plus its lowercase
        // form and any other character is copied, so the 'N' of "userName" yields "_n". A leading
        // capital also gets an underscore, which is why the Pascal path lowers the first letter
        // beforehand.
        X.repeat(data.length(), idx -> {
            char character = data.charAt(idx);
            if (Character.isUpperCase(character)) {
                builder.append("_");
                builder.append(Character.toLowerCase(character));
            } else builder.append(character);
        });
        return builder.toString();
    }

    /**蛇形大写转换为蛇形*/
    public static String toSnakeFromSnakeUpper(@NonNull String input) {
        return toLower(input);
    }

    /**蛇形转换为蛇形大写*/
    public static String toSnakeUpperFromSnake(@NonNull String input) {
        return toUpper(input);
    }

    /**驼峰转换为蛇形大写*/
    public static String toSnakeUpperFromCamel(@NonNull String input) {
        return toSnakeUpperFromSnake(toSnakeFromCamel(input));
    }

    /**短横线转换为蛇形大写*/
    public static String toSnakeUpperFromKebab(@NonNull String input) {
        return toSnakeUpperFromSnake(toSnakeFromKebab(input));
    }

    /**帕斯卡转换为蛇形大写*/
    public static String toSnakeUpperFromPascal(@NonNull String input) {
        return toSnakeUpperFromSnake(toSnakeFromPascal(input));
    }

    /**短横线转换为蛇形*/
    public static String toSnakeFromKebab(@NonNull String input) {
        return input.replace('-', '_');
    }

    /**帕斯卡转换为蛇形*/
    public static String toSnakeFromPascal(@NonNull String input) {
        // Lowering the first letter first keeps out a leading underscore: "UserName" becomes
        // "userName" and then "user_name".
        return toSnakeFromCamel(toCamelFromPascal(input));
    }

    /**帕斯卡转换为驼峰*/
    public static String toCamelFromPascal(@NonNull String input) {
        // Only the first character changes. An empty input makes substring(0, 1) throw
        // StringIndexOutOfBoundsException; toPascalFromCamel and every chain that reaches either
        // method do the same.
        return toLower(input.substring(0, 1)) + input.substring(1);
    }

    /**蛇形转换为驼峰*/
    public static String toCamelFromSnake(@NonNull String input) {
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < input.length(); idx++) {
            char character = input.charAt(idx);
            // An underscore at index 0 or at the end is kept as is; others are dropped and the
            // next character is raised: "user_name" becomes "userName".
            if (idx > 0 && idx < input.length() - 1 && character == '_') {
                builder.append(Character.toUpperCase(input.charAt(idx + 1)));
                // Skipping the raised character stops it being copied twice. With "a__b", the
                // first '_' appends the second one unchanged and skips it, giving "a_b".
                idx++;
            } else builder.append(character);
        }
        return builder.toString();
    }

    /**蛇形大写转换为驼峰*/
    public static String toCamelFromSnakeUpper(@NonNull String input) {
        // Lowering first matters because toCamelFromSnake never lowers letters: "USER_NAME" alone
        // would give "USERNAME", while "user_name" gives "userName".
        return toCamelFromSnake(toSnakeFromSnakeUpper(input));
    }

    /**短横线转换为驼峰*/
    public static String toCamelFromKebab(@NonNull String input) {
        // Kebab passes through snake so hyphens follow the underscore rules: "user-name" becomes
        // "userName".
        return toCamelFromSnake(toSnakeFromKebab(input));
    }

    /**驼峰转换为帕斯卡*/
    public static String toPascalFromCamel(@NonNull String input) {
        return toUpper(input.substring(0, 1)) + input.substring(1);
    }

    /**蛇形转换为帕斯卡*/
    public static String toPascalFromSnake(@NonNull String input) {
        return toPascalFromCamel(toCamelFromSnake(input));
    }

    /**蛇形大写转换为帕斯卡*/
    public static String toPascalFromSnakeUpper(@NonNull String input) {
        return toPascalFromCamel(toCamelFromSnakeUpper(input));
    }

    /**短横线转换为帕斯卡*/
    public static String toPascalFromKebab(@NonNull String input) {
        return toPascalFromCamel(toCamelFromKebab(input));
    }

    /**蛇形转换为短横线*/
    public static String toKebabFromSnake(@NonNull String input) {
        // Every underscore becomes a hyphen, including leading and trailing ones.
        return input.replace('_', '-');
    }

    /**蛇形大写转换为短横线*/
    public static String toKebabFromSnakeUpper(@NonNull String input) {
        return toKebabFromSnake(toSnakeFromSnakeUpper(input));
    }

    /**驼峰转换为短横线*/
    public static String toKebabFromCamel(@NonNull String input) {
        return toKebabFromSnake(toSnakeFromCamel(input));
    }

    /**帕斯卡转换为短横线*/
    public static String toKebabFromPascal(@NonNull String input) {
        return toKebabFromSnake(toSnakeFromPascal(input));
    }


    /**切割边缘*/
    public static String sliceEdge(@NonNull String input) {
        // Drops the first and last character: "[ab]" gives "ab" and a one-character string gives
        // "". An empty string throws because the end index is -1.
        return input.substring(1, input.length() - 1);
    }

    /**
     * This and the following list overloads return the result of XSeq.map, applying the matching
     * single-string conversion to each element.
     */
    public static List<String> toSnakeFromCamel(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeFromCamel(e));
    }

    public static List<String> toSnakeFromSnakeUpper(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeFromSnakeUpper(e));
    }

    public static List<String> toSnakeUpperFromSnake(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeUpperFromSnake(e));
    }

    public static List<String> toSnakeUpperFromCamel(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeUpperFromCamel(e));
    }

    public static List<String> toSnakeUpperFromKebab(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeUpperFromKebab(e));
    }

    public static List<String> toSnakeUpperFromPascal(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeUpperFromPascal(e));
    }

    public static List<String> toSnakeFromKebab(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeFromKebab(e));
    }

    public static List<String> toSnakeFromPascal(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toSnakeFromPascal(e));
    }

    public static List<String> toCamelFromPascal(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toCamelFromPascal(e));
    }

    public static List<String> toCamelFromKebab(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toCamelFromKebab(e));
    }

    public static List<String> toCamelFromSnake(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toCamelFromSnake(e));
    }

    public static List<String> toCamelFromSnakeUpper(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toCamelFromSnakeUpper(e));
    }

    public static List<String> toPascalFromCamel(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toPascalFromCamel(e));
    }

    public static List<String> toPascalFromKebab(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toPascalFromKebab(e));
    }

    public static List<String> toPascalFromSnake(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toPascalFromSnake(e));
    }

    public static List<String> toPascalFromSnakeUpper(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toPascalFromSnakeUpper(e));
    }

    public static List<String> toKebabFromSnake(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toKebabFromSnake(e));
    }

    public static List<String> toKebabFromCamel(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toKebabFromCamel(e));
    }

    public static List<String> toKebabFromSnakeUpper(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toKebabFromSnakeUpper(e));
    }

    public static List<String> toKebabFromPascal(@NonNull Iterable<String> coll) {
        return XSeq.map(coll, e -> toKebabFromPascal(e));
    }

    /**构造*/
    public static String build(@NonNull InputStream stream) {
        try {
            StringBuilder builder = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default, not UTF-8.
            // try-with-resources closes the reader, and with it the caller's stream.
            try(Reader reader = new BufferedReader(new InputStreamReader(stream))) {
                int c;
                while ((c = reader.read()) != -1) {
                    // read() returns a UTF-16 unit from 0 to 65535, or -1 at the end, so the cast
                    // keeps every character.
                    builder.append((char)c);
                }
            }
            // An empty stream yields null rather than an empty string.
            if (builder.length() == 0) return null;
            return builder.toString();
        } catch (IOException e) {
            throw XError.init(e);
        }
    }

    /**连接*/
    static String join(@NonNull Object delimiter, @NonNull XConsumer<Joiner> func) {
        // The callback fills the Joiner before it is rendered; the public overloads differ only in
        // how they supply elements.
        Joiner joiner = new Joiner(delimiter.toString());
        func.accept(joiner);
        return joiner.toString();
    }

    /**连接*/
    public static String join(@NonNull Object delimiter, @NonNull Iterable<?> collObject) {
        // As a non-varargs overload, this one wins when a List is passed alone, so the list's
        // elements are joined rather than the list as one element.
        return join(delimiter, j -> {
            for (Object object : collObject) {
                j.add(object);
            }
        });
    }

    /**连接*/
    @SafeVarargs
    public static <V> String join(@NonNull Object delimiter, @NonNull V... arrObject) {
        // The delimiter goes through toString, so a char or number works: join(',', 1, 2) gives
        // "1,2".
        return join(delimiter, j -> {
            for (Object object : arrObject) {
                j.add(object);
            }
        });
    }

    /**格式化*/
    @SafeVarargs
    public static <V> String format(@NonNull String format, V... arrObject) {
        return String.format(format, arrObject);
    }

    /**格式化时间, 秒*/
    @SafeVarargs
    public static <V> String formatSec(@NonNull String format, @NonNull Number timestampMs, V... arrObject) {
        // The pattern is used twice: XTime.toStrSec first renders the timestamp with it, then the
        // rendered text becomes the String.format pattern for arrObject, so any '%' left in it is
        // read as a format specifier.
        String result = XTime.toStrSec(timestampMs, format);
        return format(result, arrObject);
    }

    /**格式化时间, 毫秒*/
    @SafeVarargs
    public static <V> String formatMs(@NonNull String format, @NonNull Number timestampMs, V... arrObject) {
        // Same two passes as formatSec, with XTime.toStrMs rendering the timestamp.
        String result = XTime.toStrMs(timestampMs, format);
        return format(result, arrObject);
    }

    public static final class Joiner {

        StringJoiner joiner;

        public Joiner(@NonNull String delimiter) {
            joiner = new StringJoiner(delimiter);
        }

        public Joiner add() {
            // Adds an empty element, which still costs a delimiter: add("a").add().add("b") with
            // "," gives "a,,b".
            return add("");
        }

        public Joiner add(Object ele) {
            // StringJoiner writes a null element as the text "null", so nulls still appear in the
            // output.
            if (ele == null) joiner.add(null);
            else joiner.add(ele.toString());
            return this;
        }

        public int length() {
            return joiner.length();
        }

        @Override
        public String toString() {
            return joiner.toString();
        }
    }

    /**
     * Fluent wrapper over StringBuilder; append returns this so calls can be chained.
     */
    public static final class Builder {

        StringBuilder builder = new StringBuilder();

        public Builder append(Object ele) {
            // The Object cast selects StringBuilder.append(Object), which writes "null"; an uncast
            // null would be ambiguous between the append overloads.
            if (ele == null) builder.append((Object)null);
            else builder.append(ele.toString());
            return this;
        }

        public int length() {
            return builder.length();
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }
}
