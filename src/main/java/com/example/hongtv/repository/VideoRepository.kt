/*
 * Holds a fixed, ordered list of display names paired with YouTube channel URLs, each pointing at
 * a channel's videos tab. It is built once, when the object is first accessed, and never changes.
 */
package com.example.hongtv.repository

object VideoRepository {
    /**
     * Several labels also appear in LiveRepository, but the two lists are written out separately.
     * Editing a name or handle in one list never updates the other.
     */
    val channels = listOf(
        "VTV Thể Thao" to "https://www.youtube.com/@vtvthethao_official/videos",
        "VTVcab Bóng Đá" to "https://www.youtube.com/@VTVcabBóngĐáTV/videos",
        "VTVcab Champions League" to "https://www.youtube.com/@OnChampionsLeague/videos",
        "On Sports Plus" to "https://www.youtube.com/@OnSportsPlus/videos",
        "On Sports" to "https://www.youtube.com/@OnSportschannel/videos",
        "TV360 Thể Thao" to "https://www.youtube.com/@tv360vtt/videos",
        "FPT Bóng Đá" to "https://www.youtube.com/@FPTBongDaOfficial/videos",
        "SCTV Bóng Đá" to "https://www.youtube.com/@sctvbongda/videos",
        "SCTV Thể Thao" to "https://www.youtube.com/@sctvthethaoofficial/videos",
        "MyTV Sports" to "https://www.youtube.com/@MyTVSportsOfficial/videos",
        "MyTV Football" to "https://www.youtube.com/@MyTVFootballOfficial/videos",
        "BLV Anh Quân" to "https://www.youtube.com/@blvanhquan68/videos",
        "Nhà Vô Địch" to "https://www.youtube.com/@NhaVoDichVTVcab/videos",
        "Vlog Minh Hải" to "https://www.youtube.com/@vlogminhhaiofficial/videos",
        "Ted Trần" to "https://www.youtube.com/@tedtrantv/videos",
        "BÓNG ĐÁ VIỆT NAM" to "https://www.youtube.com/@KenhBongDaVietNam2023/videos"
    )
}
