// Stands in for the film APIs (Nguồn C, KKPhim, VSMov, Tecede, MotChill).
package com.example.hongtv.stubs

object FilmSites : Site {
    val hosts = listOf("phim.nguonc.com", "phimapi.com", "vsmov.com", "movie1-api-worker.moviehost532.example", "motchillw.sh")

    override fun answer(req: Req): Resp? = null
}
