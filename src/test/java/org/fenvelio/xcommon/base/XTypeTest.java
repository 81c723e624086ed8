/*
 * Tests that an XType subclass turns its static int constants into id and name tables. The nested
 * State declares constants of mixed visibility and case plus a String constant, and the test
 * checks which of them become entries, how names are matched and reported, what an unknown id maps
 * to, and that the returned id list cannot be modified.
 */
package org.fenvelio.xcommon.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class XTypeTest {

    static final class State extends XType {
        static final int OPEN = 3;
        static final int closed = 1;
        private static final int HIDDEN = 9;
        static final String LABEL = "not an id";

        State() {
            // The string passed to super is what getName returns for an id with no matching
            // constant, as the check on 9 shows.
            super("UNKNOWN");
        }
    }

    @Test
    void staticIntConstantsAsIdsAndNames() {
        State state = new State();
        // Lookup ignores case: "open" finds OPEN, and the lowercase field closed is found by
        // "CLOSED" and reported under that name.
        assertEquals(3, state.getId("open"));
        assertEquals(1, state.getId("CLOSED"));
        // The private constant is not registered, so its name finds no id and its value 9 falls
        // back to the default name.
        assertNull(state.getId("hidden"));
        assertEquals("OPEN", state.getName(3));
        assertEquals("UNKNOWN", state.getName(9));
        // Ids keep declaration order, and the String constant is left out.
        assertEquals(List.of(3, 1), state.getLsId());
        assertEquals(List.of("OPEN", "CLOSED"), state.getLsName());
        assertEquals(Set.of("OPEN", "CLOSED"), state.getSetName());
        assertEquals(Map.of("OPEN", 3, "CLOSED", 1), state.getMapNameId());
        assertThrows(UnsupportedOperationException.class, () -> state.getLsId().add(5));
    }
}
