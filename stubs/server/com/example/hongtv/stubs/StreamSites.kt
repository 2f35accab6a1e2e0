// Stands in for the stream hosts: live HLS playlists computed from the path (segments on the same
// host), segment and FLV bytes, the Giovang match page with its commentators' streams, and a
// redirect host that sends /go/<path> on to the matching stream host's playlist.
package com.example.hongtv.stubs

object StreamSites : Site {
    val hosts = listOf(
        "xlzcdn.example", "socolive-cdn.example", "vsc-cdn.example", "s8-cdn.example", "phalang-cdn.example",
        "xoiche-cdn.example", "giovang.example", "film-cdn.example", "sk.mediastation.live", "redirect.example"
    )

    override fun answer(req: Req): Resp? {
        val path = req.path
        return when {
            req.host == "redirect.example" && path.startsWith("/go/") -> {
                // /go/xoiche/901.m3u8 -> https://xoiche-cdn.example/live/901/index.m3u8
                val (site, id) = path.removePrefix("/go/").removeSuffix(".m3u8").split('/', limit = 2)
                redirect("https://$site-cdn.example/live/$id/index.m3u8")
            }
            req.host == "giovang.example" && path.startsWith("/truc-tiep/") -> {
                val id = path.substringAfterLast('/')
                html("""<div class="livestream_widget" data-blv='[{"blv_name":"BLV Giò","mobile_stream_url":"https:\/\/giovang.example\/live\/$id\/mobile.m3u8","pc_stream_url":"https://giovang.example/live/$id/pc.m3u8"},{"blv_name":"","pc_stream_url":"https://giovang.example/live/$id/pc2.m3u8"}]'></div>""")
            }
            path.endsWith(".m3u8") -> m3u8(
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                    (0 until 3).joinToString("") { "#EXTINF:4.0,\nseg$it.ts\n" }
            )
            path.endsWith(".ts") -> bytes(ByteArray(188 * 8) { (it * 31 + path.length).toByte() }, "video/mp2t")
            path.endsWith(".flv") -> bytes("FLV".toByteArray() + ByteArray(64), "video/x-flv")
            else -> null
        }
    }
}
