/*
 * Tests License's trial clock, key activation and remote activation check against the shared
 * settings Store and a mock HTTP site. Each test notes the state it touches first, then checks it
 * is unchanged or writes it back, so other tests and any saved key are unaffected.
 */
package com.up10.megatv.data

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

/** Trial, expiry and key checks. No valid key is made here. */
class LicenseTest {
    private val day = 86_400_000L

    @Test fun `trial runs seven days from the first start, then expires`() {
        // The real first-start time is kept here and restored at the end, because License.refresh
        // reads it from the shared settings.
        val first = Store.settings.getLong("license_first")
        License.refresh()
        assertEquals(LicenseStatus.Trial(7), License.status)
        Store.settings.putLong("license_first", System.currentTimeMillis() - 3 * day - 1000)
        License.refresh()
        // Moving the first start back three days and one second leaves 7 − 3 = 4 trial days.
        assertEquals(LicenseStatus.Trial(4), License.status)
        Store.settings.putLong("license_first", System.currentTimeMillis() - 7 * day - 1000)
        License.refresh()
        // After seven days the status is Expired(false), which is not usable.
        assertEquals(LicenseStatus.Expired(false), License.status)
        assertFalse(License.status.usable)
        Store.settings.putLong("license_first", first)
        License.refresh()
    }

    @Test fun `activate refuses a malformed key and a key made for another code`() {
        val before = License.status
        val code = License.clientCode
        assertEquals(14, code.length)
        // With two dashes and 14 characters, the code holds 12 other characters. The keys below (a
        // short word, six groups, spaces instead of dashes, and one more five-group form) must all
        // get the same refusal.
        assertEquals(3, code.split("-").size)
        listOf("abc", "2099-1231-zzzz-zzzz-zzzz-zzzz", "20991231 0000 0000 0000 0000", "20991331-0000-0000-0000-0000")
            .forEach { assertEquals("Chave inválida. Confira o código e tente de novo.", License.activate(it)) }
        assertEquals(before, License.status)
        assertEquals(null, License.savedKey)
        assertEquals(code, License.clientCode)
    }

    @Test fun `the activation site answering not paid changes nothing`() {
        val site = MockWebServer()
        // The first reply reports a pending state although it carries a key. The second reports
        // failure.
        site.enqueue(MockResponse().setBody("""{"ok":true,"estado":"pendente","chave":"20991231-0000-0000-0000-0000"}"""))
        site.enqueue(MockResponse().setBody("""{"ok":false}"""))
        // Points ActivationSite at the mock server. The finally block clears the property so later
        // tests use the normal site.
        System.setProperty("megatv.activationSite", site.url("/").toString().trimEnd('/'))
        try {
            val before = License.status
            assertFalse(com.up10.megatv.data.ActivationSite.checkAndActivate())
            assertFalse(ActivationSite.checkAndActivate())
            assertEquals(before, License.status)
            assertEquals(null, License.savedKey)
            val url = site.takeRequest().requestUrl!!
            assertEquals("/ativa/api.php", url.encodedPath)
            val c = License.clientCode.replace("-", "")
            assertEquals(c, url.queryParameter("c"))
            // s must equal License.sign over the prefix com.up10.iptv, the dashless code and the
            // request's own t value, joined with '|'.
            assertEquals(License.sign("com.up10.iptv|$c|${url.queryParameter("t")}"), url.queryParameter("s"))
            // A second recorded request shows that the second call also reached the site.
            assertNotNull(site.takeRequest())
        } finally {
            System.clearProperty("megatv.activationSite"); site.shutdown()
        }
    }
}
