// Stands in for the sites' own server logic: which handler answers each host. A host without a
// handler here (or whose handler returns null) is served from stubs/data/<host>/<path>, else 404.
package com.example.hongtv.stubs

object Sites {
    /**
     * Host (lowercase, exactly as in stubs/hosts) → its handler. Add one line per site, its handler
     * in a file of its own beside this one, e.g.
     *     "socolivedz.com" to SocoLiveSite,
     * where `object SocoLiveSite : Site { override fun answer(req: Req): Resp? = ... }`.
     */
    val all: Map<String, Site> = mapOf(
        "json.vnres.co" to SocoLiveSite,
        "xoilacz.vip" to XoilacSite,
        "www.youtube.com" to YoutubeSite,
    ) + StreamSites.hosts.associateWith { StreamSites } + FilmSites.hosts.associateWith { FilmSites }
}
