/*
 * Runs the $IMPORT_DASH command with argument xip and gathers every value it outputs into a set,
 * dropping duplicates.
 */
package org.fenvelio.xcommon.system;

import java.util.HashSet;
import java.util.Set;

import org.fenvelio.xcommon.struct.XSeq;

public final class XIp {

  public static Set<String> get() {
    Set<String> set = new HashSet<>();
    XShell.run(
      XSeq.newArr("$IMPORT_DASH", "xip"),
      set::add
    ).check();
    return set;
  }

}
