/*
 * Builds a one-screen start UI in code with an address field, buttons to connect and to search, a
 * status line and a list of found servers. Connect parses the typed address on the UI thread, then
 * checks the host and asks it for health on a worker thread, and posts the result back with
 * runOnUiThread. Search works the same way for the whole LAN. Both paths end in open, which swaps
 * the whole content view for a WebView on the server's url.
 */
package kr.co.peltaren.chartpass

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.concurrent.thread

/** 시작 화면: 주소로 연결하거나 LAN 에서 서버를 찾아, 고른 서버의 웹 화면을 연다. */
class MainActivity : Activity() {
    private lateinit var address: EditText
    private lateinit var status: TextView
    private lateinit var list: ListView
    /**
     * The click listener indexes this list by row position, so scan replaces it together with the
     * adapter to keep rows and servers aligned.
     */
    private var servers = emptyList<Net.Server>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        address = EditText(this).apply { hint = "192.168.0.13"; isSingleLine = true }
        status = TextView(this)
        list = ListView(this).apply { setOnItemClickListener { _, _, i, _ -> open(servers[i]) } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(address)
            addView(Button(context).apply { text = "연결"; setOnClickListener { connect() } })
            addView(Button(context).apply { text = "찾기"; setOnClickListener { scan() } })
            addView(status)
            addView(list)
        })
    }

    private fun connect() {
        // parseAddr throws BadAddress for unusable text; its message is shown as is, and no
        // network call is made. With no port typed, DEFAULT_PORT is used.
        val (host, port) = try {
            Net.parseAddr(address.text.toString(), BuildConfig.DEFAULT_PORT)
        } catch (e: Net.BadAddress) {
            status.text = e.message
            return
        }
        status.text = "연결하는 중…"
        // Android does not allow network calls on the main thread, so views are only touched
        // inside runOnUiThread.
        thread {
            val ip = Net.allowedHost(host)
            // allowedHost gives null for a host outside the LAN, and then health is never asked,
            // so server is null as well.
            val server = ip?.let { Net.health(it, port) }
            runOnUiThread {
                // ip is tested first so a refused host shows the LAN message rather than the
                // no-answer one.
                when {
                    ip == null -> status.text = "같은 네트워크(LAN) 안의 서버만 열 수 있어요"
                    server == null -> status.text = "ChartPass 서버가 답하지 않아요"
                    else -> open(server)
                }
            }
        }
    }

    private fun scan() {
        status.text = "서버를 찾는 중…"
        thread {
            val found = Net.scan(BuildConfig.DEFAULT_PORT)
            runOnUiThread {
                servers = found
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    found.map { "${it.key}  v${it.version}" })
                status.text = if (found.isEmpty()) "서버를 찾지 못했어요" else "서버 ${found.size}대"
            }
        }
    }

    /**
     * The start screen's views are dropped here; the WebView becomes the only content.
     */
    private fun open(server: Net.Server) {
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            loadUrl(server.url)
        })
    }
}
