// Stands in for Xoilac's site (xoilacz.vip): a match page whose server list names direct
// playlists, an ajax link answering JSON, and an embed page holding its playlist in the text.
package com.example.hongtv.stubs

object XoilacSite : Site {
    override fun answer(req: Req): Resp? {
        val slug = req.path.substringAfterLast('/')
        return when {
            req.path.startsWith("/truc-tiep/") -> html(
                """<html><body><h1>${slug.replace('-', ' ')}</h1>
                <div id="player" data-names='{"0":"BLV Quang Huy"}'
                     data-servers='[["https:\/\/xlzcdn.example\/live\/$slug\/sd.m3u8","https://xoilacz.vip/ajax/stream?id=$slug&amp;q=hd"],["https://xoilacz.vip/embed/$slug"]]'></div>
                </body></html>"""
            )
            req.path == "/ajax/stream" -> json("""{"link":"https:\/\/xlzcdn.example\/live\/${req.query["id"]}\/${req.query["q"]}.m3u8"}""")
            req.path.startsWith("/embed/") -> html("""<script>var player = new Player({ source: "https://xlzcdn.example/live/$slug/fhd.m3u8" });</script>""")
            else -> null
        }
    }
}
