/*
 * Builds a delimited string by passing each element's toString() to a wrapped StringJoiner; add
 * returns the same instance so calls can be chained.
 */
package org.fenvelio.xcommon.string;

import java.util.StringJoiner;

import lombok.NonNull;

/**
 * @apiNote 自定义字符串拼接
 */
public final class XStrJoiner {
    StringJoiner joiner;

    public XStrJoiner(@NonNull String delimiter) {
        joiner = new StringJoiner(delimiter);
    }

    public XStrJoiner add() {
        return add("");
    }

    public XStrJoiner add(Object ele) {
        // A null element is passed through, so StringJoiner appends the text "null" instead of
        // skipping it.
        if (ele == null) {
            this.joiner.add(null);
        } else {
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
