/*
 * Plain JUnit tests for Net's parsing, host filtering, scan planning and its real HTTP calls.
 * allowedHost is given resolver lambdas, and candidates is checked for subnet bounds, a size cap
 * and overlap handling. health and scan run against servers bound to several loopback addresses on
 * one shared port.
 */
package kr.co.peltaren.chartpass

import ChartPassServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NetTest {
    /**
     * Fails the test if called, which shows that literal IPs are judged without a name lookup.
     */
    private val noResolver: (String) -> List<String> = { error("resolver called for $it") }

    @Test fun parseAddrStripsSchemePathAndPort() {
        // Spaces, scheme, path, query and fragment are stripped, and the typed port 8400 beats the
        // default 8300.
        assertEquals("192.168.0.13" to 8400, Net.parseAddr(" http://192.168.0.13:8400/web/?a#b ", 8300))
        assertEquals("nas.local" to 8300, Net.parseAddr("nas.local", 8300))
    }

    @Test fun parseAddrRejectsBadInput() {
        for ((text, message) in listOf(
            " " to "서버 주소를 넣어 주세요 (예: 192.168.0.13)",
            "my server" to "주소 모양이 아니에요 — 숫자와 점으로 넣어 주세요 (예: 192.168.0.13)",
            "192.168.0.13:99999" to "포트 번호가 틀렸어요 (보통 8300)",
            "192.168.0.256" to "IP 주소 숫자가 틀렸어요 (예: 192.168.0.13)",
            "192.168.13" to "IP 주소 숫자가 틀렸어요 (예: 192.168.0.13)",
        )) {
            val e = assertThrows(Net.BadAddress::class.java) { Net.parseAddr(text, 8300) }
            // The input text is the assertion message, so a failure names its case.
            assertEquals(text, message, e.message)
        }
    }

    @Test fun allowedHostKeepsToPrivateAddresses() {
        assertEquals("172.16.5.1", Net.allowedHost("172.16.5.1", noResolver))
        assertNull(Net.allowedHost("172.32.5.1", noResolver))
        assertEquals("10.0.0.9", Net.allowedHost("nas", { listOf("192.168.0.2", "10.0.0.9") }))
        assertNull(Net.allowedHost("nas", { listOf("192.168.0.2", "172.32.0.1") }))
        // A failed lookup yields null instead of an exception.
        assertNull(Net.allowedHost("nas", { throw java.net.UnknownHostException(it) }))
    }

    @Test fun candidatesCoverEachNetOnceWithinTheCap() {
        val c24 = Net.candidates(listOf("192.168.0.77" to 24))
        // A /24 gives hosts .1 to .254, without the network and broadcast addresses.
        assertEquals(254, c24.size)
        assertEquals(listOf("192.168.0.1", "192.168.0.254"), listOf(c24.first(), c24.last()))
        val c16 = Net.candidates(listOf("10.1.6.9" to 16))
        assertEquals(listOf(1022, "10.1.4.1", "10.1.7.254"), listOf(c16.size, c16.first(), c16.last()))
        // /31 and /32 both give the two hosts of the /30 around 10.0.0.6.
        assertEquals(listOf("10.0.0.5", "10.0.0.6"), Net.candidates(listOf("10.0.0.6" to 31)))
        assertEquals(listOf("10.0.0.5", "10.0.0.6"), Net.candidates(listOf("10.0.0.6" to 32)))
        // Two addresses in the same /24 are scanned once, not twice.
        assertEquals(254, Net.candidates(listOf("192.168.0.1" to 24, "192.168.0.9" to 24)).size)
        val wide = listOf("10.0.0.1" to 16, "10.1.0.1" to 16, "10.2.0.1" to 16)
        // Three /16 nets together are expected to give exactly twice SCAN_CAP addresses.
        assertEquals(Net.SCAN_CAP * 2, Net.candidates(wide).size)
    }

    @Test fun parseHealthKnowsOnlyChartPass() {
        assertEquals(Net.Server("h", 1, "0.4.3"),
            Net.parseHealth("h", 1, """{"product":"chartpass","version":"0.4.3"}"""))
        assertNull(Net.parseHealth("h", 1, """{"product":"other","version":"1"}"""))
        // A body that is not JSON is rejected with null, not an exception.
        assertNull(Net.parseHealth("h", 1, "<html>"))
    }

    @Test fun healthAndScanFindOnlyChartPassServers() {
        // The socket only reserves a free port number and is closed at once; all three servers
        // then bind that port on different loopback addresses.
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val servers = listOf(ChartPassServer.start("127.0.0.1", port, "0.4.3"),
            ChartPassServer.start("127.0.0.2", port, "0.4.2"),
            HttpServer.create(InetSocketAddress("127.0.0.3", port), 0).apply {
                createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
                start()
            })
        try {
            assertEquals(Net.Server("127.0.0.1", port, "0.4.3"), Net.health("127.0.0.1", port))
            assertNull(Net.health("127.0.0.3", port))
            assertEquals(listOf("127.0.0.1:$port", "127.0.0.2:$port"),
                Net.scan(port, listOf("127.0.0.1" to 29)).map { it.key })
        } finally {
            // Runs even when an assertion fails, so the shared port is freed.
            servers.forEach { it.stop(0) }
        }
    }
}
