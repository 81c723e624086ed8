/*
 * Joins values with a delimiter, using each value's toString text; add returns this so calls can
 * be chained.
 */
package org.fenvelio.xcommon.str;

import java.util.StringJoiner;

import lombok.NonNull;

public class XStrJoiner {
  StringJoiner joiner;

  public XStrJoiner(@NonNull String delimiter) {
    joiner = new StringJoiner(delimiter);
  }

  public XStrJoiner add(Object ele) {
    if(ele == null) {
      // StringJoiner.add(null) appends the text "null", so a null element shows up as that word.
      this.joiner.add(null);
    }else {
      this.joiner.add(ele.toString());
    }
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
