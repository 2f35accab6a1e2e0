/*
 * Unit-tests FilmRepository's two parsers on literal response bodies, without any network.
 * parseFilmList must accept each source's list shape and return the same Film fields. Relative
 * image paths are resolved against the base that the body itself names. parseFilmDetail must
 * return the film plus the first server's playable episodes, or null when the body lacks what it
 * needs.
 */
package com.example.hongtv

import com.example.hongtv.model.FilmDetail
import com.example.hongtv.repository.FilmRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilmRepositoryTest {
    private val repo = FilmRepository()
    /**
     * Flattens each parsed film into its six fields so that one assertEquals compares the whole
     * result, and it passes the same second argument, x, in every case.
     */
    private fun list(body: String) = repo.parseFilmList(body, "x").map { listOf(it.name, it.slug, it.thumbUrl, it.posterUrl, it.description, it.format) }

    @Test
    fun parseFilmListReadsEverySourceShape() {
        // nguonc: items with absolute images, description and quality
        assertEquals(listOf(listOf("A", "a", "http://i/a.jpg", "http://i/p.jpg", "d", "HD")),
            list("""{"status":"success","items":[{"name":"A","slug":"a","thumb_url":"http://i/a.jpg","poster_url":"http://i/p.jpg","description":"d","quality":"HD"}]}"""))
        // kkphim list: relative images under pathImage; an item without slug is left out
        assertEquals(listOf(listOf("B", "b", "https://cdn/m/b.jpg", "https://cdn/m/b.jpg", null, "Tập 2")),
            list("""{"status":true,"items":[{"name":"B","slug":"b","poster_url":"b.jpg","episode_current":"Tập 2"},{"name":"C"}],"pathImage":"https://cdn/m/"}"""))
        // v1 API: data.items under APP_DOMAIN_CDN_IMAGE; tecede: data as a list
        assertEquals(listOf("https://cdn/u/c.jpg", "https://cdn/u/cp.jpg"),
            list("""{"data":{"items":[{"name":"C","slug":"c","thumb_url":"/u/c.jpg","poster_url":"u/cp.jpg"}],"APP_DOMAIN_CDN_IMAGE":"https://cdn/"}}""")[0].subList(2, 4))
        // A bare data array is also accepted, and only the slug is checked for it.
        assertEquals("t", list("""{"data":[{"name":"T","slug":"t","current_episode":"Full"}]}""")[0][1])
        // MotChill text/x-component: film objects anywhere in the JSON rows, others skipped, one film once
        assertEquals(listOf(listOf("M", "/phim/m", "http://i/m.jpg", "http://i/mp.jpg", null, null), listOf("N", "/phim/n", "", "", null, null)),
            list("0:I[\"app/page\",\"default\"]\n1:[\"\$\",\"div\",null,{\"films\":[{\"name\":\"M\",\"slug\":\"/phim/m\",\"thumbnail\":\"http://i/m.jpg\",\"poster\":\"http://i/mp.jpg\"}]}]\n" +
                "2:{\"x\":{\"name\":\"M\",\"slug\":\"/phim/m\"},\"y\":[{\"name\":\"N\",\"slug\":\"/phim/n\"}]}\n"))
        // An HTML challenge page, truncated JSON and a body without items each give an empty list
        // rather than throwing, so the three concatenate to nothing.
        assertEquals(emptyList<Any>(), list("<html>Just a moment...</html>") + list("""{"status":"success","items":[""") + list("""{"status":true}"""))
    }

    /**
     * Only the first server's items count, and an item with neither embed nor m3u8 is dropped, so
     * episode 2 and server S2 do not appear.
     */
    @Test
    fun parseFilmDetailReadsEpisodesOfTheFirstServer() {
        val nguonc = repo.parseFilmDetail("""{"movie":{"name":"A","slug":"a","description":"d","episodes":[{"server_name":"S1","items":[
            {"name":"1","embed":"https://e/1","m3u8":""},{"name":"2","embed":"","m3u8":""}]},{"server_name":"S2","items":[{"name":"x","embed":"https://e/x"}]}]}}""", "nguonc")!!
        assertEquals(listOf(FilmDetail.Episode("1", "https://e/1", "")), nguonc.episodes)
        // kkphim keeps episodes beside movie rather than inside it and uses server_data,
        // link_embed and link_m3u8. Its content field becomes the description.
        val kk = repo.parseFilmDetail("""{"status":true,"movie":{"name":"B","slug":"b","content":"c"},"episodes":[{"server_name":"S","server_data":[{"name":"1","link_embed":"https://e/b1","link_m3u8":"https://c/b1.m3u8"}]}]}""", "kkphim")!!
        assertEquals(listOf("B", "c"), listOf(kk.film.name, kk.film.description))
        assertEquals(listOf(FilmDetail.Episode("1", "https://e/b1", "https://c/b1.m3u8")), kk.episodes)
        // For motchild the film object sits in a numbered component row, and its slug keeps the
        // leading /phim/ path.
        val motchill = repo.parseFilmDetail("0:I[\"app/phim\"]\n1:{\"film\":{\"name\":\"M\",\"slug\":\"/phim/m\",\"episodes\":[{\"name\":\"T1\",\"m3u8\":\"https://c/m1.m3u8\"}]}}\n", "motchild")!!
        assertEquals(listOf("/phim/m", "https://c/m1.m3u8"), listOf(motchill.film.slug, motchill.episodes.single().m3u8))
        // A movie without a name, and a component body with no film row, both yield null.
        assertNull(repo.parseFilmDetail("""{"movie":{"slug":"no-name"}}""", "nguonc"))
        assertNull(repo.parseFilmDetail("0:I[\"app/phim\"]\n", "motchild"))
    }
}
