/*
 * Exercises the XClas reflection and conversion helpers against a small Person/Addr pair and
 * against XObj maps. The tests cover type tests, deep equality across arrays, lists and maps,
 * field access and method calls by name, and conversions that fall back to a default. They also
 * cover deep cloning, and filtering and selecting rows by plain or dotted keys. The same filter
 * and select calls work on XObj rows and on plain objects read by reflection.
 */
package org.fenvelio.xcommon.struct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XClasTest {

    /**
     * The static count and transient cache fields are here so the field lists can be seen to skip
     * them: getLsKey expects only name, age and addr.
     */
    static final class Person {
        String name;
        Integer age;
        Addr addr;
        static int count;
        transient int cache;

        /**
         * Leaves every field null, which XClas.init is checked against.
         */
        Person() {
        }

        Person(String name, Integer age, String city) {
            this.name = name;
            this.age = age;
            this.addr = new Addr();
            this.addr.city = city;
            // zip comes from age, so age 3 gives "z3", which select is later expected to keep.
            this.addr.zip = "z" + age;
        }

        /**
         * XClas.call is checked against this method, so "you" gives "hi you".
         */
        Object greet(Object other) {
            return "hi " + other;
        }
    }

    static final class Addr {
        String city;
        String zip;
    }

    @Test
    void typeTestsEqualFieldsAndCalls() {
        assertTrue(XClas.is(1, Number.class));
        assertFalse(XClas.is(new Object(), Integer.class));
        assertTrue(XClas.isInt(int.class));
        assertFalse(XClas.isInt(new Object()));
        assertTrue(org.fenvelio.xcommon.tool.XClass.isBool(true));
        assertFalse(org.fenvelio.xcommon.tool.XClass.isBool(new Object()));
        assertTrue(XClas.isSimple("s"));
        assertFalse(XClas.isSimple(new int[0]));
        assertTrue(XClas.isSeq(new int[0]));
        assertTrue(XClas.isSeq(List.of()));
        assertFalse(XClas.isSeq(Map.of()));

        // A primitive int array equals a boxed Integer array with the same elements, and equality
        // nests through lists and maps.
        assertTrue(XClas.equal(new int[] { 1, 2 }, new Integer[] { 1, 2 }));
        assertTrue(XClas.equal(List.of(Map.of("a", List.of(1))), List.of(Map.of("a", List.of(1)))));
        assertFalse(XClas.equal(Map.of("a", 1), Map.of("a", 2)));
        assertFalse(XClas.equal(List.of(1), List.of(1, 2)));
        // null against a value is unequal rather than an error.
        assertFalse(XClas.equal(null, 1));

        Person person = new Person("ann", 3, "X");
        assertEquals("ann", XClas.get(person, "name"));
        // set returns true for an existing field and false for an unknown one, and get returns
        // null for an unknown name.
        assertTrue(XClas.set(person, "name", "bob"));
        assertEquals("bob", person.name);
        assertFalse(XClas.set(person, "none", 1));
        assertNull(XClas.get(person, "none"));
        assertEquals("hi you", XClas.call(person, "greet", "you"));
        assertEquals(List.of("name", "age", "addr"), XClas.getLsKey(Person.class));
        assertEquals(Set.of("name", "age", "addr"), XClas.getMapField(Person.class).keySet());
        // Values follow the declared field order, and addr is expected to be the very object held
        // by person.
        assertEquals(List.of("bob", 3, person.addr), XClas.getLsValue(person));
        assertNull(XClas.init(Person.class).name);
        // initLike gives a fresh array of the same type and length, two here.
        assertEquals(2, ((String[]) XClas.initLike(new String[] { "a", "b" })).length);
        assertThrows(XError.class, () -> XClas.getClassByName("no.Such"));
    }

    @Test
    void conversionsWithDefaults() {
        assertEquals("1,2", XClas.toStr(List.of(1, 2)));
        assertEquals("1,2", XClas.toStr(new int[] { 1, 2 }));
        // A Timestamp of 5000 ms prints as "5", that is in seconds.
        assertEquals("5", XClas.toStr(new Timestamp(5_000)));
        assertEquals("d", XClas.toStr(null, "d"));
        // toInt trims spaces and cuts "3.9" down to 3. Text it cannot read, such as "x", gives the
        // default 7.
        assertEquals(3, XClas.toInt(" 3 "));
        assertEquals(3, XClas.toInt("3.9"));
        assertEquals(7, XClas.toInt("x", 7));
        // Scientific notation is read, so "1.5e3" gives 1500.
        assertEquals(1500L, XClas.toLong("1.5e3"));
        assertEquals(2.5f, XClas.toFloat("2.5"));
        assertEquals(9.0, XClas.toDouble("y", 9.0));
        assertTrue(XClas.toBool("true"));
        // Only lowercase "true" is read: "TRUE" gives null, and the number 1 gives the default
        // false.
        assertNull(XClas.toBool("TRUE"));
        assertEquals(false, XClas.toBool(1, false));
        // Empty items between commas are dropped, and unreadable items such as "x" are skipped,
        // leaving 1 and 3.
        assertEquals(List.of("a", "b"), XClas.toLsStr("a,,b"));
        assertEquals(List.of(1, 3), XClas.toLsInt("1,x,3"));
        assertEquals(List.of(1L, 2L), XClas.toLsLong(List.of("1", "2")));
        assertEquals(List.of(0.5), XClas.toLsDouble("0.5"));
        assertEquals(List.of(0.5f), XClas.toLsFloat("0.5"));
        assertEquals(List.of(true, false), XClas.toLsBool("true,false"));
        // An input that is not a list or delimited text, here 5, gives the default list.
        assertEquals(List.of(9), XClas.toLsInt(5, List.of(9)));
        assertEquals(Set.of(1, 2), XClas.toSetInt("1,2,1"));
        assertEquals(Set.of("a"), XClas.toSetStr(List.of("a", "a")));
        assertEquals(Set.of(true), XClas.toSetBool("true"));
        assertEquals(Set.of(2.0), XClas.toSetDouble("2"));
        assertEquals(Set.of(2f), XClas.toSetFloat("2"));
        assertEquals(Set.of(5L), XClas.toSetLong(5, Set.of(5L)));
        assertArrayEquals(new String[] { "a", "b" }, XClas.toArr(List.of("a", "b")));
        // A String array given to toArr yields the default array here, not the input.
        assertArrayEquals(new String[] { "d" }, XClas.toArr(new String[] { "x" }, new String[] { "d" }));
    }

    @Test
    void cloneIsDeep() {
        List<Object> ls = new ArrayList<>(List.of(new HashMap<>(Map.of("k", new ArrayList<>(List.of(1))))));
        List<Object> copy = XClas.clone(ls);
        assertTrue(XClas.equal(ls, copy));
        // The inner list is a new object, so the copy is deep and not only top level.
        assertNotSame(((Map<?, ?>) ls.get(0)).get("k"), ((Map<?, ?>) copy.get(0)).get("k"));

        Person person = new Person("ann", 3, "X");
        Person twin = XClas.clone(person);
        // Plain objects are cloned field by field, so addr is a new Addr with the same city.
        assertNotSame(person.addr, twin.addr);
        assertEquals("X", twin.addr.city);

        XObj obj = new XObj().put("in", new XObj().put("a", 1));
        XObj objCopy = XClas.clone(obj);
        assertNotSame(obj.getXObj("in"), objCopy.getXObj("in"));
        assertEquals(obj, objCopy);

        Timestamp time = new Timestamp(5_000);
        // The char array keeps its content, the enum constant stays equal, and the Timestamp is
        // equal but a new object.
        Map<String, Object> values = XClas.clone(Map.of("chars", "ab".toCharArray(), "unit", TimeUnit.SECONDS, "time", time));
        assertArrayEquals("ab".toCharArray(), (char[]) values.get("chars"));
        assertEquals(TimeUnit.SECONDS, values.get("unit"));
        assertEquals(time, values.get("time"));
        assertNotSame(time, values.get("time"));
    }

    @Test
    void filterAndSelectWithDottedKeys() {
        List<XObj> lsObj = new ArrayList<>(List.of(
                new XObj().put("name", "ann").put("age", 3).put("addr", new XObj().put("city", "X").put("zip", "1")),
                new XObj().put("name", "bob").put("age", 4).put("addr", new XObj().put("city", "Y").put("zip", "2"))));
        // A non-string query value must equal the row value, so age 3 keeps only ann.
        List<XObj> kept = XClas.filter(lsObj, new XObj().put("age", 3));
        assertEquals(1, kept.size());
        assertEquals("ann", kept.get(0).getStr("name"));
        // A string query matches a string value by substring.
        assertEquals(List.of(lsObj.get(0)), XClas.filter(lsObj, Map.of("name", "n")));
        // An empty query keeps every row.
        assertEquals(lsObj, XClas.filter(lsObj, Map.of()));

        // select keeps only the listed keys. "addr.city" keeps just city inside a nested XObj and
        // drops zip.
        List<XObj> selected = XClas.select(lsObj, "name", "addr.city");
        assertEquals(new XObj().put("name", "ann").put("addr", new XObj().put("city", "X")), selected.get(0));

        List<Person> people = new ArrayList<>(List.of(new Person("ann", 3, "X"), new Person("bob", 4, "Y")));
        // filter reads Person fields by reflection. A field the class lacks, such as height,
        // matches no row.
        List<Person> found = XClas.filter(people, Map.of("age", 4));
        assertEquals(1, found.size());
        assertEquals("bob", found.get(0).name);
        assertEquals(0, XClas.<List<Person>>filter(people, Map.of("height", 1)).size());

        // On plain objects select nulls every unlisted field, nested ones included: age and
        // addr.city become null while addr.zip stays "z3".
        List<Person> trimmed = XClas.select(people, "name", "addr.zip");
        assertNull(trimmed.get(0).age);
        assertNull(trimmed.get(0).addr.city);
        assertEquals("z3", trimmed.get(0).addr.zip);

        // filterSelect filters by the query first and then keeps only the selected keys of the
        // rows that are left.
        List<XObj> both = XClas.filterSelect(lsObj, new XObj().put("age", 4), new LinkedHashSet<>(List.of("name")));
        assertEquals(List.of(new XObj().put("name", "bob")), both);
    }
}
