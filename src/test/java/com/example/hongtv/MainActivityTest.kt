/*
 * Launches the app and checks that the tab row shows the title of every MainViewModel.Category
 * entry.
 */
package com.example.hongtv

import com.example.hongtv.viewmodel.MainViewModel
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsWithTheTabRow() {
        waitForText("Trực tiếp")
        MainViewModel.Category.entries.forEach { assertTrue(it.title, shows(it.title)) }
    }
}
