/*
 * Feeds PlistParser one XML plist that uses each value tag and checks the JSONObject it returns.
 * Strings, integers, reals and booleans become JSON values, while data and date keep their text.
 */
package com.welmetix.json

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlistParserTest {

    @Test
    fun plistBecomesJson() {
        val json = PlistParser().parseString("""<?xml version="1.0" encoding="UTF-8"?>
            <plist version="1.0"><dict>
              <key>name</key><string>Living room</string>
              <key>port</key><integer>7000</integer>
              <key>volume</key><real>0.5</real>
              <key>on</key><true/>
              <key>muted</key><false/>
              <key>pk</key><data>AAEC</data>
              <key>empty</key><string/>
              <key>rows</key><array><dict><key>id</key><integer>1</integer></dict><string>skipped</string></array>
              <key>child</key><dict><key>k</key><date>2026-01-01T00:00:00Z</date></dict>
            </dict></plist>""")
        assertEquals("Living room", json.getString("name"))
        assertEquals(7000, json.getInt("port"))
        assertEquals(0.5, json.getDouble("volume"), 0.0)
        assertEquals(true, json.getBoolean("on"))
        assertEquals(false, json.getBoolean("muted"))
        // The data element's Base64 text is kept as it is, not decoded into bytes.
        assertEquals("AAEC", json.getString("pk"))
        assertEquals("", json.getString("empty"))
        // Only the dict inside the array survives; the plain string element is dropped, so the
        // length is 1.
        assertEquals(1, json.getJSONArray("rows").length())
        assertEquals(1, json.getJSONArray("rows").getJSONObject(0).getInt("id"))
        // A nested dict becomes a nested object, and the date stays as its ISO text.
        assertEquals("2026-01-01T00:00:00Z", json.getJSONObject("child").getString("k"))
    }
}
