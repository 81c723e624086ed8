/*
 * Builds the unchecked XError exception and uses it for argument checks. Each check* method
 * returns its argument unchanged when the test passes, so calls can be nested in expressions.
 * Otherwise it throws an XError built through init. init keeps a Throwable as the cause and turns
 * any other object into a message through toString. getStack renders a throwable's full stack
 * trace as text.
 */
package org.fenvelio.xcommon.system;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.StringJoiner;

import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;

public final class XError extends RuntimeException {
  XError(@NonNull String message) {
    super(message);
  }
  XError(@NonNull Throwable e) {
    super(e);
  }

  /**
   * A Throwable becomes the cause, so its own message and trace stay reachable; any other object
   * contributes only its toString text.
   */
  public static XError init(@NonNull Object object) {
    return object instanceof Throwable t ? 
      new XError(t) : 
      new XError(object.toString());
  }
  @SafeVarargs
  public static <V> XError createClassInvalid(@NonNull V... arrObject) {
    StringJoiner joiner = new StringJoiner(", ");
    for (Object object : arrObject) {
      joiner.add(object.getClass().getName());
    }
    return XError.init("Class invalid " + joiner);
  }
  /**
   * Passes if XClas.is accepts the object for any of the listed classes; with no classes given it
   * always throws, naming the object's class.
   */
  public static <V> V checkClassInvalid(
      @NonNull V object, 
      @NonNull Class<?>... arrCls) {
    for (Class<?> cls : arrCls) {
      if (XClas.is(object, cls)) {
        return object;
      }
    }
    throw XError.createClassInvalid(object);
  }
  /**
   * Returns the object when equals matches one of the values; otherwise it throws with both the
   * object and the allowed values in the message.
   */
  @SafeVarargs
  public static <V> V checkNotIn(
      @NonNull V object, 
      @NonNull V... arrValue) {
    for (V value : arrValue) {
      if (object.equals(value)) {
        return object;
      }
    }
    throw XError.init(String.format("'%s' not in '%s'", object, XSeq.newArrayList(arrValue)));
  }
  private static XError createFieldNull(@NonNull String name) {
    return init(String.format("'%s' null", name));
  }
  /**
   * An XObj is first checked by key through get. Then the fields XClas.getLsField reports for the
   * object's class are read reflectively, and only those whose names appear in arrNameField are
   * tested. For a non-XObj, a listed name that matches no field passes without error.
   */
  public static <V> V checkFieldNull(
    @NonNull V object,  
    @NonNull String... arrNameField) {
    if (object instanceof XObj objX) {
      XSeq.forEach(arrNameField, e -> {
        if (objX.get(e) == null) {
          throw XError.createFieldNull(e);
        }
      });
    }
    Set<String> setNameField = XSeq.newHashSet(arrNameField);
    XClas.getLsField(object.getClass()).forEach(field -> {
      String nameField = field.getName();
      if (!setNameField.contains(nameField)) {
        return;
      }
      if (XClas.get(object, field) == null) {
        throw XError.createFieldNull(nameField);
      }
    });
    return object;
  }
  public static <V> V checkPrefix(@NonNull V object, @NonNull Object prefix) {
    if (object.toString().startsWith(prefix.toString())) {
      return object;
    }
    throw XError.init(String.format("'%s' not prefix '%s'", object, prefix));
  }
  public static String getStack(@NonNull Throwable e) {
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
