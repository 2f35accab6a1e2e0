/*
 * Holds a fixed, ordered list of display names paired with YouTube channel URLs, most of them
 * pointing at a channel's streams tab. The list is built once, when the object is first accessed,
 * and it is read-only, so its order is always the declaration order.
 */
package com.example.hongtv.repository

/**
 * A singleton, so every caller reads the same list instance.
 */
object LiveRepository {
    /**
     * Each Pair holds the label as first and the URL as second. Nothing checks for duplicate names
     * or well-formed URLs.
     */
    val channels = listOf(
        "VTV Thể Thao" to "https://www.youtube.com/@vtvthethao_official/streams",
        "VTVcab Bóng Đá" to "https://www.youtube.com/@VTVcabBóngĐáTV/streams",
        "VTVcab Champions League" to "https://www.youtube.com/@OnChampionsLeague/streams",
        "On Sports Plus" to "https://www.youtube.com/@OnSportsPlus/streams",
        "On Sports" to "https://www.youtube.com/@OnSportschannel/streams",
        "TV360 Thể Thao" to "https://www.youtube.com/@tv360vtt/streams",
        "FPT Bóng Đá" to "https://www.youtube.com/@hanoiinternationalfootball7731/streams",
        "SCTV Bóng Đá" to "https://www.youtube.com/@sctvbongda/streams",
        "SCTV Thể Thao" to "https://www.youtube.com/@sctvthethaoofficial/streams",
        "MyTV Sports" to "https://www.youtube.com/@MyTVSportsOfficial/streams",
        "MyTV Football" to "https://www.youtube.com/@MyTVFootballOfficial/streams",
        "BÓNG ĐÁ VIỆT NAM" to "https://www.youtube.com/@KenhBongDaVietNam2023/streams",
        "Box Billiards Pool Vietnam" to "https://www.youtube.com/@BoxBilliardsPoolVietnam",
        "Liên Quân Mobile" to "https://www.youtube.com/@LienQuanMobileSportsGarena/streams",
        "LoL Esports VN" to "https://www.youtube.com/@lolesports_vn/streams",
        "LCK Tiếng Việt" to "https://www.youtube.com/@LCKTiengViet/streams",
        "ChimSeDiNang AOE" to "https://www.youtube.com/@chimsedinangaoe/streams",
        "Trực Tiếp Game" to "https://www.youtube.com/@tructiepgame-official/streams",
        "Chiến Thần Delta Force" to "https://www.youtube.com/@ChienThanDeltaForce/streams"
    )
}
