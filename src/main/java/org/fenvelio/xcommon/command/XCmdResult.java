/*
 * Holds a command run's numeric code, error text and output; Lombok generates the builder,
 * constructors and getters, while setters stay package-private.
 */
package org.fenvelio.xcommon.command;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.fenvelio.xcommon.base.XObject;

/**
 * The class <code>XCmdResult</code> is class present command execute result
 *
 */
@Getter
@Setter(value = AccessLevel.PACKAGE)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class XCmdResult extends XObject {

    /**
     * Boxed, so it stays null when the builder or the no-args constructor leaves it unset.
     */
    Integer code;

    String error;

    String output;
}
