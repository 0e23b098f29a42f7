/*
 * Checks XMLUtil. Map entries become attributes of an empty element, in the map's order, and a
 * list of child maps nests under a parent element. Text is escaped so that characters above ASCII
 * become hex references, while well-formed character references pass through unchanged. The
 * reverse conversion turns hex references back into characters, and objects go to XML and come
 * back as maps.
 */
package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMLUtilTest
{
    @Test
    void convertsMapsToXmlElements()
    {
        // LinkedHashMap keeps insertion order, so the attributes come out as name, then price,
        // which the expected string relies on.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", "a<b & \"c\"");
        map.put("price", 3);
        assertEquals("<row name=\"a&lt;b &amp; &quot;c&quot;\" price=\"3\"/>\n", XMLUtil.convertHashToXml("row", map));
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        children.add(map);
        String xml = XMLUtil.convertHashToXml("list", new LinkedHashMap<String, Object>(), "row", children);
        assertEquals("<list>\n<row name=\"a&lt;b &amp; &quot;c&quot;\" price=\"3\"/>\n</list>\n", xml);
    }

    @Test
    void escapesTextAndKeepsCharacterReferences()
    {
        // The bare & is escaped, but &amp; and &#65; pass through as finished references, and é
        // becomes &#xe9;.
        assertEquals("&amp;&amp;&#65;&#xe9;", XMLUtil.convertToXml("&&amp;&#65;é"));
        // &#xyz has no semicolon, so it is not a reference and its & is escaped; the newline is
        // expected to be dropped.
        assertEquals("a&amp;#xyzx#y", XMLUtil.convertToXml("a&#xyz\nx#y"));
        assertEquals("caf&#xe9;", XMLUtil.convertCharToHex("café"));
        // &#x; has no digits, so it is left as it is.
        assertEquals("café &#x;", XMLUtil.convertToSpecialChar("caf&#xe9; &#x;"));
    }

    @Test
    void writesASurrogatePairAsOneReferenceAndLeavesNonHexReferences()
    {
        // The UTF-16 surrogate pair for U+1F600 becomes one reference for the whole code point,
        // not two for its halves.
        assertEquals("a&#x1f600;", XMLUtil.convertToXml("a\uD83D\uDE00"));
        assertEquals("a&#x1f600;", XMLUtil.convertToHex("a\uD83D\uDE00"));
        // &#xzz; is not hex, so it stays as text.
        assertEquals("a\uD83D\uDE00 &#xzz; é", XMLUtil.convertToSpecialChar("a&#x1f600; &#xzz; &#xe9;"));
    }

    @Test
    void convertsObjectsToXmlAndBack() throws Exception
    {
        Timer timer = new Timer();
        String xml = XMLUtil.getXMLData(timer);
        assertTrue(xml.contains("<startTime>0</startTime>"));
        Map<?, ?> back = (Map<?, ?>)XMLUtil.getObjectFromData(xml.getBytes(), Map.class);
        // A new Timer's fields are 0, and after the round trip they come back as strings, so
        // totalTime is "0".
        assertEquals("0", back.get("totalTime"));
    }
}
