/*
 * Launches MainActivity and checks that its content view is the GameView on the test level and
 * that launch saves progress. It also checks that the loop places the player and keeps running,
 * and that pausing stops it.
 */
package com.obvovio.flicker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : GameTest() {
    @Test
    fun startsTheGameOnTheTestLevelAndPauses() {
        val controller = start()
        val activity = controller.get()
        val game = activity.game
        assertSame(game, activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals("level_test", game.level.levelName)
        val progress = activity.openFileInput("progress.json").reader().readText()
        assertTrue(progress.contains("level1") && progress.contains("level_test"))

        // Positions are compared as strings to avoid exact float equality.
        val placed = game.adjustedScreenDimensions - Vector2(60, 60)
        assertTrue(waitFor { game.player.pos.toString() == placed.toString() })
        val frame = game.oldTime
        assertTrue(waitFor { game.oldTime != frame }) // the loop goes on past its first drawn frame

        controller.pause()
        val last = game.oldTime
        // If the loop were still running, oldTime would change within these 100 ms.
        Thread.sleep(100)
        assertEquals(last, game.oldTime)
    }
}
