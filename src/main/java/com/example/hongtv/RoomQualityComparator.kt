/*
 * Orders map entries with string keys by the quality label in the key, matching case-insensitively
 * by uppercasing. Lower ranks sort first, and keys containing "SOURCE" sort last.
 */
package com.example.hongtv

import java.util.Comparator

class RoomQualityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both arguments must be a Map.Entry with a String key, or these casts throw
        // ClassCastException.
        val keyA = ((a as Map.Entry<*, *>).key as String).uppercase()
        val keyB = ((b as Map.Entry<*, *>).key as String).uppercase()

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
