/*
 * Unchecked exception with static check helpers that return their argument when a condition holds
 * and throw an XError otherwise, so checks can sit inside expressions. init makes a Throwable the
 * cause and uses any other object's toString as the message.
 */
package org.fenvelio.xcommon.error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.StringJoiner;

import lombok.NonNull;

import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.struct.XSeq;

public final class XError extends RuntimeException {
    XError(@NonNull String message) {
        super(message);
    }

    XError(@NonNull Throwable e) {
        super(e);
    }

    public static XError init(@NonNull Object object) {
        if (object instanceof Throwable) return new XError((Throwable) object);
        return new XError(object.toString());
    }

    @SafeVarargs
    public static <V> XError createClassInvalid(@NonNull V... arrObject) {
        StringJoiner joiner = new StringJoiner(", ");
        for (var object : arrObject) joiner.add(object.getClass().getName());
        return XError.init("Class invalid " + joiner);
    }

    /**
     * Returns object as soon as XClas.is accepts one of the classes. With an empty arrCls it
     * always throws, and the message names the object's class.
     */
    public static <V> V checkClassInvalid(@NonNull V object, @NonNull Class<?>... arrCls) {
        for (var cls : arrCls) if (XClas.is(object, cls)) return object;
        throw createClassInvalid(object);
    }

    /**
     * Returns object when it equals one of arrValue and throws otherwise. The message lists the
     * allowed values.
     */
    @SafeVarargs
    public static <V> V checkNotIn(@NonNull V object, @NonNull V... arrValue) {
        for (var value : arrValue) if (object.equals(value)) return object;
        throw XError.init(String.format("'%s' not in '%s'", object, XSeq.newArrayList(arrValue)));
    }

    private static XError createFieldNull(@NonNull String name) {
        return XError.init(String.format("'%s' null", name));
    }

    /**
     * Checks in two passes and throws on the first null found. For an XObj, each listed name is
     * read through get. Then any object's fields from XClas.getLsField whose names are listed are
     * read reflectively. A listed name with no such field is ignored by the second pass.
     */
    public static <V> V checkFieldNull(@NonNull V object, @NonNull String... arrNameField) {
        if (object instanceof XObj objX)
            XSeq.forEach(arrNameField, e -> {
                if (objX.get(e) == null) throw createFieldNull(e);
            });
        Set<String> setNameField = XSeq.newHashSet(arrNameField);
        XClas.getLsField(object.getClass()).forEach(field -> {
            String nameField = field.getName();
            if (!setNameField.contains(nameField)) return;
            if (XClas.get(object, field) == null) throw createFieldNull(nameField);
        });
        return object;
    }

    public static <V> V checkPrefix(@NonNull V object, @NonNull Object prefix) {
        if (object.toString().startsWith(prefix.toString())) return object;
        throw XError.init(String.format("'%s' not prefix '%s'", object, prefix));
    }

    /**
     * Renders the exception's printStackTrace output into a String instead of a stream.
     */
    public static String getStack(@NonNull Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
