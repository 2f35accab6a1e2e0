/*
 * Orders map entries with string keys by the quality label in the key, matching case-insensitively
 * by uppercasing. Lower ranks sort first, and keys containing "SOURCE" sort last.
 */
package com.example.hongtv

import java.util.Comparator

class RoomQualityComparator : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int {
        val keyA = a.key.uppercase()
        val keyB = b.key.uppercase()

        val orderA = when {
            keyA.contains("HD_1") || keyA.contains("HD 1") -> 0
            keyA.contains("HD_2") || keyA.contains("HD 2") -> 1
            keyA.contains("FHD") -> 3
            keyA.contains("HD") -> 2
            keyA.contains("SOURCE") -> 10
            else -> 5
        }

        val orderB = when {
            keyB.contains("HD_1") || keyB.contains("HD 1") -> 0
            keyB.contains("HD_2") || keyB.contains("HD 2") -> 1
            keyB.contains("FHD") -> 3
            keyB.contains("HD") -> 2
            keyB.contains("SOURCE") -> 10
            else -> 5
        }

        // Equal ranks compare as 0, so entries with the same label keep their relative order in a
        // stable sort.
        return orderA.compareTo(orderB)
    }
}
