/*
 * Checks by reflection that the generated resource class R has the expected layout. Each nested
 * class of R except styleable must hold static ids that share one block, unique to that class,
 * whose high byte is 0x7f. Its entry numbers must run from 0 to n-1, and no id may repeat across
 * types. In styleable, each int array must be sorted. Each index named array_attr must select that
 * attr's R.attr id from the array with the longest matching name.
 */
package nl.daldevel.vangsten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RTest {
    /**
     * Maps each static field to its value by name; field.get(null) needs no instance because the
     * fields are static.
     */
    private static Map<String, Object> values(Class<?> type) throws IllegalAccessException {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                values.put(field.getName(), field.get(null));
            }
        }
        return values;
    }

    @Test
    public void eachTypeKeepsItsIdsInOneBlockOfItsOwn() throws IllegalAccessException {
        Set<Integer> blocks = new HashSet<Integer>();
        Set<Integer> ids = new HashSet<Integer>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable holds arrays and indices rather than ids, so the second test checks it.
            if (type == R.styleable.class) {
                continue;
            }
            String name = type.getSimpleName();
            Map<String, Object> values = values(type);
            assertTrue(name + " holds no id", !values.isEmpty());
            // Any one id gives the block as its top 16 bits, e.g. 0x7f030005 >>> 16 is 0x7f03,
            // whose high byte 0x7f the next line requires.
            int block = (Integer) values.values().iterator().next() >>> 16;
            assertEquals(name + " is not an app package type", 0x7f, block >>> 8);
            assertTrue(name + " shares its block with another type", blocks.add(block));
            for (Map.Entry<String, Object> value : values.entrySet()) {
                int id = (Integer) value.getValue();
                assertEquals(name + "." + value.getKey() + " is outside its block", block, id >>> 16);
                // ids spans every type, so a repeat anywhere in R fails here.
                assertTrue(name + "." + value.getKey() + " repeats an id", ids.add(id));
                // n distinct entries below n are exactly the entries 0 to n-1
                assertTrue(name + "." + value.getKey() + " is past entry n-1", (id & 0xffff) < values.size());
            }
        }
    }

    @Test
    public void eachStyleableIndexPointsAtItsAttrInASortedArray() throws IllegalAccessException {
        Map<String, Object> styleable = values(R.styleable.class);
        Map<String, Object> attrs = values(R.attr.class);
        for (Map.Entry<String, Object> value : styleable.entrySet()) {
            if (value.getValue() instanceof int[]) {
                int[] array = (int[]) value.getValue();
                // Sorting a clone leaves the array in R untouched, since the indices are checked
                // against it below.
                int[] sorted = array.clone();
                Arrays.sort(sorted);
                assertTrue(value.getKey() + " is not sorted", Arrays.equals(sorted, array));
                continue;
            }
            String index = value.getKey();
            String arrayName = null;
            // The longest prefix wins: for Foo_Bar_baz with arrays Foo and Foo_Bar, Foo_Bar is
            // chosen and the attr is baz.
            for (Map.Entry<String, Object> other : styleable.entrySet()) {
                String name = other.getKey();
                if (other.getValue() instanceof int[] && index.startsWith(name + "_")
                        && (arrayName == null || name.length() > arrayName.length())) {
                    arrayName = name;
                }
            }
            assertTrue(index + " indexes no array", arrayName != null);
            String attr = index.substring(arrayName.length() + 1);
            assertTrue(index + " names no attr", attrs.containsKey(attr));
            int[] array = (int[]) styleable.get(arrayName);
            // An index past the array's end throws ArrayIndexOutOfBoundsException, which also
            // fails the test.
            assertEquals(index + " does not point at R.attr." + attr, attrs.get(attr), array[(Integer) value.getValue()]);
        }
    }
}
