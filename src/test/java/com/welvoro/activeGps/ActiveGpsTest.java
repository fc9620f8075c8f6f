/*
 * Checks ActiveGps.parseXmlToStringResponse against typical ASMX reply bodies: it must return the
 * unescaped text of a root element with the expected name.
 */
package com.welvoro.activeGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ASMX reply rules every upload rests on. */
@RunWith(RobolectricTestRunner.class)
public class ActiveGpsTest {
    @Test
    public void textOfFirstElementUnescaped() throws Exception {
        assertEquals("{\"a\":\"<b> & c\"}", ActiveGps.parseXmlToStringResponse(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">{&quot;a&quot;:&quot;&lt;b&gt; &amp; c&quot;}</string>", "string"));
        // A root with no XML declaration still parses, and a numeric result comes back as text.
        assertEquals("1", ActiveGps.parseXmlToStringResponse("<int xmlns=\"http://tempuri.org/\">1</int>", "int"));
        // A self-closed element gives the empty string, not null.
        assertEquals("", ActiveGps.parseXmlToStringResponse("<string xmlns=\"http://tempuri.org/\" />", "string"));
        // A root with a different name, or a body that is not XML, must throw.
        assertThrows(Exception.class, () -> ActiveGps.parseXmlToStringResponse("<int>1</int>", "string"));
        assertThrows(Exception.class, () -> ActiveGps.parseXmlToStringResponse("Server Error", "int"));
    }
}
