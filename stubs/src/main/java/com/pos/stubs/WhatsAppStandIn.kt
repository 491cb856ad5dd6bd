/*
 * Routes every request through one shared link flag and one message list. Unlike WhatsApp Web,
 * nothing is tied to a phone account: any client can flip the flag over HTTP, and a sent message
 * reaches no recipient. Pages notice a link change only by polling /admin/status and reloading.
 */
package com.pos.stubs

// STAND-IN for WhatsApp Web (web.whatsapp.com), which com.pos.desktop.WhatsAppWeb drives in a Chrome browser
// (the real one can't be had here). Point the till at it with POS_WHATSAPP_URL=http://localhost:8789. It serves
// only what WhatsAppWeb looks for: a QR canvas until the device is "linked" (the page's button, or
// `curl -X POST localhost:8789/admin/link`, stands in for the phone's scan), then the chat list `#side`;
// `/send?phone=…&text=…` opens a chat whose footer box holds the text and, on Enter, records the message and
// clears; a number that is not 91 and ten digits gets the "invalid" dialog. `GET /messages` lists what was sent.
// Everything lives in memory and is gone when it stops.

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

class WhatsAppStandIn(port: Int = 8789) : AutoCloseable {

    /** One message the page sent: to [phone] (digits, as in the link), with [text]. */
    class Sent(val phone: String, val text: String, val at: Long)

    /** The phone has "scanned the QR": pages show the chats instead of the QR. */
    @Volatile var linked = false

    private val log = java.util.Collections.synchronizedList(mutableListOf<Sent>())
    val sent: List<Sent> get() = synchronized(log) { log.toList() }

    private val server = startServer(port, ::route)
    val url: String get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange, p: List<String>) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        when ("${ex.requestMethod} ${p.joinToString("/")}") {
            "GET " -> page(ex, if (linked) chats() else qr())
            "GET send" -> {
                val phone = query["phone"].orEmpty()
                page(
                    ex, when {
                        !linked -> qr()
                        // Only the 91 prefix with exactly ten digits passes here. WhatsApp Web's
                        // send link takes numbers with any country code, so other valid
                        // international numbers wrongly get the invalid dialog in this stub.
                        !phone.matches(Regex("91\\d{10}")) -> chats() + INVALID
                        else -> chats() + chat(phone, query["text"].orEmpty())
                    },
                )
            }
            "POST messages" -> {
                log += Sent(query["phone"].orEmpty(), String(ex.bytes(), Charsets.UTF_8), System.currentTimeMillis())
                ex.send(JSONObject().put("ok", true))
            }
            "GET messages" -> ex.send(200, JSONArray(sent.map { JSONObject().put("phone", it.phone).put("text", it.text) }).toString().toByteArray())
            "GET admin/status" -> ex.send(JSONObject().put("linked", linked))
            "POST admin/link" -> { linked = true; ex.send(JSONObject().put("linked", true)) }
            "POST admin/unlink" -> { linked = false; ex.send(JSONObject().put("linked", false)) }
            else -> throw Refused(404, "NOT_FOUND", "No such page")
        }
    }

    private fun page(ex: HttpExchange, body: String) {
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>WhatsApp (stand-in)</title></head>
            |<body style="font-family:sans-serif">$body
            |<script>const linked = $linked; setInterval(() => fetch('/admin/status').then(r => r.json())
            |  .then(s => { if (s.linked !== linked) location.reload(); }), 1000);</script></body></html>""".trimMargin()
        ex.send(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    // The link button sits outside div[data-ref]: WhatsAppWeb clicks buttons in there to fetch a fresh QR.
    private fun qr() = """<div data-ref="stand-in"><canvas aria-label="Scan this QR code to link a device!" width="264" height="264"></canvas></div>
        |<p>WhatsApp Web stand-in: not linked. This button (or POST /admin/link) stands in for the phone's scan.</p>
        |<button id="link" onclick="fetch('/admin/link', {method: 'POST'})">Link this device</button>
        |<script>const g = document.querySelector('canvas').getContext('2d'); g.fillStyle = '#fff'; g.fillRect(0, 0, 264, 264);
        |g.fillStyle = '#000'; for (let y = 0; y < 33; y++) for (let x = 0; x < 33; x++) if ((x * 7 + y * 13 + x * y) % 3 === 0) g.fillRect(x * 8, y * 8, 8, 8);</script>
        |""".trimMargin()

    private fun chats() = """<div id="side"><h3>Chats</h3><p>WhatsApp Web stand-in: linked.</p></div>"""

    private fun chat(phone: String, text: String) = """<div id="main"><header>${escape(phone)}</header>
        |<footer><div contenteditable="true" role="textbox" style="white-space:pre-wrap;border:1px solid #888;min-height:2em">${escape(text)}</div></footer></div>
        |<script>const box = document.querySelector("footer div[contenteditable='true']");
        |box.addEventListener('keydown', e => {
        |  if (e.key !== 'Enter' || e.shiftKey) return;
        |  e.preventDefault();
        |  const text = box.innerText;
        |  if (!text.trim()) return;
        |  fetch('/messages?phone=${phone}', {method: 'POST', body: text}).then(() => { box.textContent = ''; });
        |});</script>""".trimMargin()

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private companion object {
        const val INVALID = """<div role="dialog"><div>Phone number shared via url is invalid.</div><button onclick="this.parentNode.remove()">OK</button></div>"""
    }
}
