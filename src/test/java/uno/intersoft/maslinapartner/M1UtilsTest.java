/*
 * Checks how m1Utils.JSONtoMAP turns JSON text into Java collections, run under Robolectric.
 * Nested objects must come back as HashMap and arrays as ArrayList, and numbers must print as
 * their integer text. Strings keep their exact text, a JSON null stays as a key mapped to null,
 * and null, empty or malformed input returns null.
 */
package uno.intersoft.maslinapartner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uno.intersoft.maslinapartner.utils.m1Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class M1UtilsTest {

    @Test
    public void nestedObjectsAreHashMapsAndArraysAreArrayLists() {
        Map<String, Object> map = m1Utils.JSONtoMAP("{\"LoginData\":{\"Modules\":[{\"ID\":1}]}}");

        assertTrue(map.get("LoginData") instanceof HashMap);
        Object modules = ((Map) map.get("LoginData")).get("Modules");
        assertTrue(modules instanceof ArrayList);
        assertTrue(((List) modules).get(0) instanceof HashMap);
    }

    @Test
    public void numbersKeepTheirIntegerText() {
        Map<String, Object> map = m1Utils.JSONtoMAP("{\"ResponseCode\":0,\"ID\":1,\"Big\":12345678901}");

        assertEquals("0", map.get("ResponseCode").toString());
        assertEquals("1", map.get("ID").toString());
        // 12345678901 is beyond the int range, so this checks that a value that large still prints
        // as plain digits.
        assertEquals("12345678901", map.get("Big").toString());
    }

    @Test
    public void stringsStayVerbatimAndJsonNullIsNull() {
        Map<String, Object> map = m1Utils.JSONtoMAP("{\"PrimaryAccount\":\"True\",\"DirectChat\":\"0\",\"Note\":null}");

        assertEquals("True", map.get("PrimaryAccount"));
        assertEquals("0", map.get("DirectChat"));
        // containsKey tells a key mapped to null apart from a missing key, because get returns
        // null for both.
        assertTrue(map.containsKey("Note"));
        assertNull(map.get("Note"));
    }

    @Test
    public void badInputGivesNull() {
        assertNull(m1Utils.JSONtoMAP(null));
        assertNull(m1Utils.JSONtoMAP(""));
        assertNull(m1Utils.JSONtoMAP("not json"));
    }
}
