package com.obvovio.flicker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheGameOnTheTestLevelAndPauses() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val game = activity.game
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(view === game)
        assertEquals("level_test", game.level.levelName)
        val progress = activity.openFileInput("progress.json").bufferedReader().readText()
        assertTrue(progress.contains("level1") && progress.contains("level_test"))

        val centre = game.adjustedScreenDimensions - Vector2(60, 60)
        val deadline = System.currentTimeMillis() + 5000
        while ((game.player.pos.x != centre.x || game.player.pos.y != centre.y) && System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        assertEquals(centre.toString(), game.player.pos.toString())

        controller.pause()
        assertFalse(game.playing)
    }
}
