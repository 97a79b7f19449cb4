/*
 * Checks how a Level is read from its file, chained to the levels after it, saved as progress and
 * drawn, starting from the test level that MainActivity opens. Most tests begin from paused(), so
 * the loop is stopped and the player rests on the floor before anything is checked. Levels are
 * then shifted with offsetLevel instead of being played through. Progress goes through
 * progress.json and the shared GameView.completedLevels list, which several tests edit to hide a
 * goal. Drawing tests render one frame by hand in native graphics mode and read back pixel
 * colours.
 */
package com.obvovio.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class LevelTest : GameTest() {
    @Test
    fun readsTheTestLevelIntoItsLists() {
        val level = paused().level // the paused steps ran collisions past the block with no collider
        assertEquals(21, level.walls.size)
        // Exactly one wall has no collider, and after those steps it is expected to report its
        // collider as inactive.
        assertFalse(level.walls.single { it.collider == null }.activeCollider)
        assertEquals("Fling to jump", level.text.single().text)
        // Water is the only hurtbox that is not destructable, which is how later tests find it.
        val water = level.hurtboxes.single { !it.destructable }
        assertEquals(150, water.length)
        // assertSame expects the dripper to fire along the shared Vector2.DOWN instance, not an
        // equal copy.
        assertSame(Vector2.DOWN, level.drippers.single().FIRE_DIR)
        val gate = level.gates.single()
        // Gate and switch are linked both ways: the gate lists the switch and the switch points
        // back at the gate.
        assertEquals(listOf(level.active_switches.single()), gate.switches)
        assertSame(gate, level.active_switches.single().gate)
        val goal = level.goals.single()
        assertEquals("level1", goal.to)
        assertEquals(listOf("level_hub"), goal.unlocks)
        // The goal is not always visible, so whether it is drawn and usable depends on
        // completedLevels.
        assertFalse(goal.alwaysVisible)
    }

    @Test
    fun unknownLevelNameLoadsTheHub() {
        val game = paused()
        // This name has no level of its own, yet the level keeps it while taking the hub's two
        // goals.
        val level = Level(game.context, game.level.resolutionOffset, "nowhere")
        assertEquals("nowhere", level.levelName)
        assertEquals(listOf("level1", "level_test"), level.goals.map { it.to })
    }

    @Test
    fun nextLevelsAreAFreshCopyThenEachReachableGoalTarget() {
        val game = paused()
        // Next levels load off the test thread, so the test polls for up to ten seconds.
        assertTrue(waitFor { game.level.nextLevels.size == 2 })
        assertNotSame(game.level, game.level.nextLevels[0])
        // Index 0 is a separate instance of the current level, and the entries after it are goal
        // targets.
        assertEquals(listOf("level_test", "level1"), game.level.nextLevels.map { it.levelName })

        // With level1 no longer completed, the hub's goal to level1 drops out, leaving the hub's
        // own copy and level_test.
        GameView.completedLevels.remove("level1")
        val hub = Level(game.context, game.level.resolutionOffset, "level_hub")
        hub.loadNextLevels()
        assertTrue(waitFor { hub.nextLevels.size == 2 })
        assertEquals(listOf("level_hub", "level_test"), hub.nextLevels.map { it.levelName })
    }

    @Test
    fun progressIsSavedOnceReadBackAndWrittenAgainAfterDeletion() {
        // Launching already writes the two default completed levels to progress.json.
        val activity = start().get()
        val saved = {
            val a = JSONObject(activity.openFileInput("progress.json").reader().readText()).getJSONArray("completed")
            List(a.length()) { a.getString(it) }
        }
        assertEquals(listOf("level1", "level_test"), saved())
        GameView.saveProgress("level_hub")
        // Saving the same name twice adds it only once.
        GameView.saveProgress("level_hub")
        assertEquals(listOf("level1", "level_test", "level_hub"), saved())

        GameView.completedLevels = mutableListOf()
        // With the in-memory list emptied, constructing a GameView reads the saved list back from
        // the file.
        GameView(activity, FlickDetector())
        assertEquals(listOf("level1", "level_test", "level_hub"), GameView.completedLevels)

        GameView.deleteProgress()
        // After deletion, a new GameView writes the default two-level list again.
        GameView(activity, FlickDetector())
        assertEquals(listOf("level1", "level_test"), saved())
    }

    /** What GameView.draw does each frame, on a canvas over a bitmap the size of the screen. */
    private fun frame(game: GameView, health: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(game.screenDimensions.ix(), game.screenDimensions.iy(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A black background lets any unlit pixel be checked against Color.BLACK.
        canvas.drawColor(Color.argb(255, 0, 0, 0))
        game.paint.setColor(Color.argb(255, 255, 100, 100))
        // Health is set before level.draw because draw takes it, along with MAX_HEALTH, to size
        // the lit range.
        game.player.health = health
        game.level.draw(canvas, game.paint, game.player.health, game.player.MAX_HEALTH)
        game.player.draw(canvas, game.paint)
        return bitmap
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun objectsFadeWithDistanceAndTheRangeShrinksWithHealth() {
        val game = paused()
        // Two walls on the same row, 150 apart, give a nearer and a farther sample.
        val near = game.level.walls.first { it.initialPos.x == 0f && it.initialPos.y == 150f }.pos
        val far = game.level.walls.first { it.initialPos.x == 150f && it.initialPos.y == 150f }.pos
        val full = frame(game, game.player.MAX_HEALTH)
        // Only the red channel is compared, read at a point inside each wall's cell.
        val nearFull = Color.red(full.getPixel(near.ix() + 5, near.iy() + 100))
        val farFull = Color.red(full.getPixel(far.ix() + 5, far.iy() + 100))
        assertTrue(nearFull > farFull && farFull > 0)

        // At health 2 the near wall is expected to dim but stay lit, and the far wall to go fully
        // black.
        val low = frame(game, 2)
        assertTrue(Color.red(low.getPixel(near.ix() + 5, near.iy() + 100)) in 1 until nearFull)
        assertEquals(Color.BLACK, low.getPixel(far.ix() + 5, far.iy() + 100))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun goalIsDrawnOnlyWhenItsTargetIsCompletedOrAlwaysVisible() {
        val game = paused()
        val goal = game.level.goals[0]
        // Shifting the level left by the goal's x puts the goal at the screen's left edge, so
        // column 20 lands on it.
        game.level.offsetLevel(Vector2(-goal.pos.x, 0f))
        assertEquals(Color.rgb(255, 61, 0), frame(game, 5).getPixel(20, goal.pos.iy() + 138))
        // Once level1 is removed from completedLevels, the goal that leads there is not drawn.
        GameView.completedLevels.remove("level1")
        assertEquals(Color.BLACK, frame(game, 5).getPixel(20, goal.pos.iy() + 138))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun playerIsDrawnAtTheCentreWithASparkPerHealthPoint() {
        val game = paused()
        // Spreading the sparks 30 apart lets each one be sampled at its own point, offset 12 into
        // it.
        game.player.sparks.forEachIndexed { i, spark -> spark.pos = Vector2(5f + 30 * i, 5f) }
        val bitmap = frame(game, 3)
        val centre = game.adjustedScreenDimensions
        assertEquals(Color.rgb(255, 140, 0), bitmap.getPixel(centre.ix(), centre.iy()))
        // Health 3 should light exactly three of the sparks.
        assertEquals(3, game.player.sparks.indices.count { bitmap.getPixel(17 + 30 * it, 17) != Color.BLACK })
    }
}
