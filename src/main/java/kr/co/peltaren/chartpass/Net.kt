package kr.co.peltaren.chartpass

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.LinkedHashSet
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * 네트워크 발견 + 주소 검사.
 *
 *  - 주소 모양 엄격 검사: 숫자/점으로만 된 host 는 4옥텟 IPv4(각 0..255)여야 한다.
 *  - allowedHost: 사설 IPv4 리터럴은 그대로 통과, 호스트명은 해석 결과가 모두
 *    사설 IPv4 일 때만 그중 하나(정렬 후 첫 번째)를 돌려준다.
 */
object Net {
    private val SCHEME = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*://""")
    private val HOSTPORT = Regex("""([A-Za-z0-9._-]+)(?::(\d{1,5}))?""")
    private val DIGITS = Regex("""[0-9.]+""")

    class BadAddress(msg: String) : Exception(msg)

    data class Server(val host: String, val port: Int, val version: String) {
        val key: String get() = "$host:$port"
        val url: String get() = "http://$host:$port/web/"
        fun toJson(): JSONObject = JSONObject()
            .put("host", host).put("port", port).put("version", version)
    }

    /** 사용자 입력 → (host, port). 모양이 맞지 않으면 BadAddress. */
    fun parseAddr(text: String?, defaultPort: Int): Pair<String, Int> {
        val raw = (text ?: "").trim()
        if (raw.isEmpty()) throw BadAddress("서버 주소를 넣어 주세요 (예: 192.168.0.13)")
        var s = SCHEME.replace(raw, "")
        s = s.substringBefore('/').substringBefore('?').substringBefore('#').trim()
        val m = HOSTPORT.matchEntire(s)
            ?: throw BadAddress("주소 모양이 아니에요 — 숫자와 점으로 넣어 주세요 (예: 192.168.0.13)")
        val host = m.groupValues[1]
        val portRaw = m.groupValues[2]
        // The port has at most 5 digits, so toInt cannot overflow. Values like 99999 are caught by
        // the range check.
        val port = portRaw.ifEmpty { defaultPort.toString() }.toInt()
        if (port !in 1..65535) throw BadAddress("포트 번호가 틀렸어요 (보통 8300)")
        // host 가 숫자/점뿐이면 반드시 엄격한 IPv4 여야 한다
        if (DIGITS.matches(host) && ipv4(host) == null)
            throw BadAddress("IP 주소 숫자가 틀렸어요 (예: 192.168.0.13)")
        return host to port
    }

    fun ipv4(s: String): Long? {
        val parts = s.split('.')
        if (parts.size != 4) return null
        var v = 0L
        for (p in parts) {
            if (p.isEmpty() || p.length > 3 || !p.all { it.isDigit() }) return null
            val o = p.toInt()
            if (o > 255) return null
            v = (v shl 8) or o.toLong()
        }
        return v
    }

    fun ipStr(v: Long): String =
        "${(v shr 24) and 0xff}.${(v shr 16) and 0xff}.${(v shr 8) and 0xff}." +
            "${v and 0xff}"

    fun isPrivate(ip: String): Boolean {
        val v = ipv4(ip) ?: return false
        val a = (v shr 24) and 0xff
        val b = (v shr 16) and 0xff
        return a == 10L || a == 127L ||
            (a == 172L && b in 16..31L) ||
            (a == 192L && b == 168L)
    }

    /**
     * host 가 사설 IPv4 면 그대로, 호스트명이면 해석한 IP 가 모두 사설일 때만
     * 정렬 후 첫 IP 를 돌려준다. 그 밖에는 null. resolver 주입으로 단위 테스트.
     */
    fun allowedHost(host: String, resolve: (String) -> List<String> = ::resolve4): String? {
        if (isPrivate(host)) return host
        // An all-digit host that is not a private IPv4 never reaches the resolver.
        if (DIGITS.matches(host)) return null // 숫자로만 된 host 는 IP 로 해석 금지
        val resolved = try { resolve(host) } catch (_: Exception) { emptyList() }
        if (resolved.isEmpty()) return null
        // 공개 IP 가 하나라도 섞여 있으면 거부
        if (resolved.any { !isPrivate(it) }) return null
        // 정렬해 결과를 결정적으로 고정한다
        return resolved.sorted().first()
    }

    private fun resolve4(host: String): List<String> =
        InetAddress.getAllByName(host)
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }

    /** /api/health 응답 파싱 — 우리 server 가 아니면 null. JSON 깨짐도 null(크래시 금지). */
    fun parseHealth(host: String, port: Int, body: String?): Server? = try {
        // A null body becomes "", which JSONObject rejects, so the result is null.
        val obj = JSONObject(body ?: "")
        if (obj.optString("product") == "chartpass")
            Server(host, port, obj.optString("version"))
        else null
    } catch (_: Exception) {
        null
    }

    const val SCAN_CAP = 1022 // /22 안전판(약 1000 호스트)

    /**
     * 후보 호스트 생성(순수 함수) — 입력 순서대로 중복 없이 모으고 앞쪽 cap*2 개만 돌려준다.
     * prefix 는 cap 에서 정한 최소 prefix 보다 넓게, /30 보다 좁게는 잡지 않는다.
     */
    fun candidates(nets: List<Pair<String, Int>>, cap: Int = SCAN_CAP): List<String> {
        // Smallest prefix whose host range fits cap+2 addresses. With cap 1022, cap+2 is 1024,
        // which is 11 binary digits, so 33-11 gives /22.
        val minPrefix = 33 - Integer.toBinaryString(cap + 2).length // cap+2 개를 담는 prefix
        val out = LinkedHashSet<String>()
        for ((ip, prefix) in nets) {
            val v = ipv4(ip) ?: continue
            val p = maxOf(prefix, minPrefix)
            // Capping at /30 keeps at least two hosts. A /31 or /32 would make cnt 1 or 0 and
            // yield nothing.
            val hostBits = 32 - p.coerceAtMost(30) // /31·/32 루프 금지
            // The second mask is needed because shl on a Long carries bits past 32.
            val net = v and (0xFFFFFFFFL shl hostBits) and 0xFFFFFFFFL
            // Host numbers 1..cnt-1 skip the network and broadcast addresses. For a /24, cnt is
            // 255, so this gives .1 to .254.
            val cnt = (1L shl hostBits) - 1
            var h = 1L
            while (h < cnt) {
                out.add(ipStr(net + h))
                h++
            }
        }
        // Bounds the total across all interfaces, not each one.
        return out.toList().take(cap * 2)
    }

    /** local_nets(): 자기 인터페이스의 사설 IPv4 + prefix. 후보 생성 입력. */
    fun localNets(): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        try {
            // getNetworkInterfaces can return null when there are no interfaces.
            val ifaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            for (nif in ifaces) {
                if (nif.isLoopback || !nif.isUp) continue
                for (ia in nif.interfaceAddresses) {
                    val addr = ia.address as? Inet4Address ?: continue
                    val ip = addr.hostAddress ?: continue
                    // isPrivate accepts 127.x, so loopback addresses are dropped here explicitly.
                    if (!isPrivate(ip) || ip.startsWith("127.")) continue
                    out.add(ip to ia.networkPrefixLength.toInt())
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /** /api/health 조회(프록시 우회). timeout 1.5s 기본. */
    fun health(host: String, port: Int, timeoutMs: Int = 1500, ua: String = "ChartPassApp"):
        Server? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("http://$host:$port/api/health")
            conn = (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", ua)
            }
            // Returning here still runs the finally block, so the connection is disconnected.
            if (conn.responseCode != 200) return null
            // A body cut off at 64 KiB usually fails JSON parsing, and then the result is null.
            val body = conn.inputStream.use { readCapped(it, 64 * 1024) }
            parseHealth(host, port, body)
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    /** 바디 상한 — 잘못된 LAN 서버의 거대 응답이 앱 메모리를 터트리지 못하게. */
    fun readCapped(s: InputStream, cap: Int): String {
        val buf = ByteArrayOutputStream()
        val tmp = ByteArray(8192)
        while (buf.size() < cap) {
            // A read never asks for more than the room left, so the buffer never exceeds cap.
            val n = s.read(tmp, 0, minOf(tmp.size, cap - buf.size()))
            if (n < 0) break
            buf.write(tmp, 0, n)
        }
        return buf.toByteArray().toString(Charsets.UTF_8)
    }

    /** TCP 연결만 시도해 포트가 열려 있는지 본다. */
    private fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (_: Exception) { false }

    /** TCP 프로브 + health 확인(2단계). 자기 서버만 잡히도록 health 필수. */
    fun scan(port: Int, nets: List<Pair<String, Int>> = localNets(),
             ua: String = "ChartPassApp", timeoutMs: Int = 400): List<Server> {
        val hosts = candidates(nets)
        if (hosts.isEmpty()) return emptyList()
        val pool = Executors.newFixedThreadPool(64)
        try {
            // When the 60 s limit passes, unfinished tasks are cancelled. Their get() throws, and
            // the host is dropped.
            val alive = pool.invokeAll(hosts.map { h ->
                Callable<String?> { if (tcpOpen(h, port, timeoutMs)) h else null }
            }, 60, TimeUnit.SECONDS).mapNotNull { try { it.get() } catch (_: Exception) { null } }
            // Only hosts with an open TCP port get the slower HTTP check.
            return pool.invokeAll(alive.map { h ->
                Callable<Server?> { health(h, port, 1500, ua) }
            }, 30, TimeUnit.SECONDS).mapNotNull { try { it.get() } catch (_: Exception) { null } }
        } finally {
            // 남은 작업을 중단하고 스레드를 정리한다
            pool.shutdownNow()
        }
    }
}
