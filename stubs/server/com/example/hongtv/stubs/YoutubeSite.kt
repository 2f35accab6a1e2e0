// Stands in for YouTube's channel pages.
package com.example.hongtv.stubs

object YoutubeSite : Site {
    override fun answer(req: Req): Resp? = null
}
