package com.garmeto.gabp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 4 (Home, with the top bar) and 5 (Collection). A tall screen keeps the whole Home grid composed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class LibraryScreensTest : AppTestBase() {

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    @Test
    fun homeShowsTheLibraryAndItsTopBarWorks() {
        launch()
        waitFor("Recently added")
        waitFor("Good ")
        listOf("Collections", "Short Tales", "Long Roads", "Verse", "Bedtime").forEach { assertEquals(it, 1, count(it)) }
        assertEquals(0, count("Continue listening"))
        // Progress made elsewhere shows after a refresh from the top bar.
        runBlocking { app.api.post("progress", mapOf("id" to JsonPrimitive("owl"), "pos" to JsonPrimitive(100))) }
        tap("Refresh")
        waitFor("Continue listening")
        // The owl shows in Continue listening and in Recently added.
        assertEquals(2, count("The Sleepy Owl"))
        // Verse holds one book: it opens that book, not a collection list.
        click("Verse")
        waitFor("New Moon")
        tap("Back")
        waitFor("Collections")
        tap("More")
        click("Settings")
        waitFor("Signed in as")
    }

    @Test
    fun collectionShowsItsHeaderAndBooks() {
        launch()
        click("Short Tales")
        waitFor("4 books · 10m")
        waitFor("Little stories for a quick listen.")
        listOf("The Patient Fox", "The Lamplighter", "Kite Weather", "At the Old Well").forEach { assertEquals(it, 1, count(it)) }
        waitFor("Mara Quill · read by Jon Reed")
        click("Kite Weather")
        waitFor("The String")
        assertTrue(count("Short Tales") == 1) // the top bar names the book's collection
    }
}
