/*
 * Pulls a single text value out of an XML web-service reply by stepping through pull-parser events
 * until the first start tag with the wanted name.
 */
package com.welvoro.activeGps;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Helpers for the replies of the ASMX web services.
 */
public class ActiveGps {

    /**
     * Text of the first element named tag in an ASMX reply, e.g. "1" from
     * {@code <int xmlns="http://tempuri.org/">1</int>}, with its entities unescaped. Throws when the
     * reply is not XML or has no such element; never returns null.
     */
    public static String parseXmlToStringResponse(String xml, String tag) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only the local name is compared, so an element in any namespace matches. nextText
            // also throws when the element holds child elements instead of plain text.
            if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                return parser.nextText();
            }
        }
        throw new Exception("No se encontro el elemento " + tag + " en la respuesta");
    }
}
