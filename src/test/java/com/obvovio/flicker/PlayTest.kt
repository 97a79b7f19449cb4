/*
 * Drives play through real touch events and through frames stepped by hand at a fixed 0.01 s
 * delta. It covers flings, landing, wall and ceiling collisions, damage and invincibility, gates
 * with their switches, and goals. Collisions are set up by moving the level with offsetLevel or
 * moveTo rather than by steering the player. Tests that need the game loop itself to restart a
 * level or change levels place the player with runOnto, resume the activity and poll with waitFor.
 * The other tests stay paused throughout.
 */
package com.obvovio.flicker

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayTest : GameTest() {
    /**
     * The touch is dispatched through the activity, so its gesture detector sees it; x stays fixed
     * at 160.
     */
    private fun touch(activity: MainActivity, action: Int, y: Float, time: Long) =
        activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 160f, y, 0))

    /**
     * The finger travels 200 pixels up in 20 ms, which reads as an upward fling; [down] runs while
     * the finger is still held.
     */
    private fun flingUp(activity: MainActivity, down: () -> Unit = {}) {
        touch(activity, MotionEvent.ACTION_DOWN, 400f, 0)
        down()
        touch(activity, MotionEvent.ACTION_MOVE, 300f, 10)
        touch(activity, MotionEvent.ACTION_UP, 200f, 20)
    }

    @Test
    fun flingSlowsTimeWhileDownThenThrowsTwiceAndLandingRefillsJumps() {
        val controller = start()
        val game = paused(controller)
        val player = game.player
        // Time slows only while the finger is down and returns to normal on release.
        flingUp(controller.get()) { assertTrue(game.slowMotion.value) }
        assertFalse(game.slowMotion.value)
        // Negative y is upward, so this first fling throws the player up and leaves one jump.
        assertTrue(player.safeMomentum.y < 0)
        assertEquals(1, player.jumps)
        step(game, 0.1f)
        assertFalse(player.onGround)

        flingUp(controller.get())
        // The second fling, made in the air, uses up the last jump.
        assertEquals(0, player.jumps)
        assertTrue(player.safeMomentum.y < 0)
        step(game, 0.01f)
        // With no jumps left, a fling neither slows time nor throws the player.
        flingUp(controller.get()) { assertFalse(game.slowMotion.value) }
        assertEquals(0f, player.safeMomentum.y, 0f)
        assertEquals(0, player.jumps)

        // Landing refills jumps to 2.
        assertTrue(step(game) { player.onGround })
        assertEquals(2, player.jumps)
    }

    @Test
    fun playerFallsOntoTheFloorAndStopsAgainstAWall() {
        val game = paused()
        val level = game.level
        val player = game.player
        val floor = level.walls.first { it.initialPos.x == 0f && it.initialPos.y == 150f }.collider!!
        // Moving the level down 200 leaves the player above the floor, so it falls.
        level.offsetLevel(Vector2(0f, 200f))
        assertTrue(step(game) { player.onGround })
        // A further second checks that the player stays grounded instead of bouncing off.
        step(game, 1f)
        assertTrue(player.onGround)
        // The player's bottom row, pos.y + WIDTH - 1, sits exactly on the floor's top row, with no
        // gap and no overlap.
        assertEquals(player.pos.iy() + player.WIDTH - 1, floor.box.top)

        val wall = level.walls.first { it.initialPos.x == 1800f && it.initialPos.y == 0f }.collider!!
        // Places the wall's left edge 20 units to the right of the player's right edge.
        level.offsetLevel(Vector2(player.pos.x + player.WIDTH + 20f - wall.pos.x, 0f))
        player.addMomentum(Vector2(3000f, 0f))
        assertTrue(step(game, 1f) { player.onRightWall })
        step(game, 1f)
        // The player's right column is expected to touch the wall's left column exactly.
        assertEquals(player.pos.ix() + player.WIDTH - 1, wall.box.left)
    }

    @Test
    fun playerThrownUpStopsUnderACeiling() {
        val game = paused()
        val player = game.player
        val ceiling = game.level.walls.first { it.initialPos.x == 0f && it.initialPos.y == 150f }.collider!!
        // Puts the ceiling's bottom 20 units above the player's top, within reach of the -1000
        // throw in 0.1 s.
        game.level.offsetLevel(Vector2(0f, player.pos.y - 20f - ceiling.box.bottom))
        player.momentum = Vector2(0f, -1000f)
        assertTrue(step(game, 0.1f) { player.onCeiling })
        assertEquals(player.pos.iy(), ceiling.box.bottom)
    }

    /** Moves the paused game onto [target] once its next levels are loaded, then lets its loop run on. */
    private fun runOnto(target: (Level) -> LevelObject): Pair<GameView, Level> {
        val controller = start()
        val game = paused(controller)
        val level = game.level
        // The loop swaps game.level for one of nextLevels, so they must be loaded before the loop
        // is resumed.
        assertTrue(waitFor { level.nextLevels.size == 2 })
        moveTo(game, target(level))
        controller.resume()
        return game to level
    }

    @Test
    fun waterKillsAndTheLoopRestartsTheLevel() {
        val (game, level) = runOnto { level -> level.hurtboxes.first { !it.destructable } }
        // Dying in water makes the loop switch to nextLevels[0], the level's own copy, with health
        // back at maximum.
        assertTrue(waitFor { game.level === level.nextLevels[0] })
        assertEquals("level_test", game.level.levelName)
        assertEquals(game.player.MAX_HEALTH, game.player.health)
    }

    @Test
    fun dripHurtsOnceThenInvincibilityStopsTheNextHit() {
        val game = paused()
        val level = game.level
        val player = game.player
        val water = level.hurtboxes.first { !it.destructable }
        moveTo(game, level.drippers[0])
        assertTrue(step(game) { player.health < player.MAX_HEALTH })
        // The single drip hit takes exactly DAMAGE off health.
        assertEquals(player.MAX_HEALTH - level.drippers[0].DAMAGE, player.health)

        moveTo(game, water)
        step(game, 0.1f)
        assertEquals(PLAYING, level.gameState)
        // Water within the next 0.1 s does not kill the player, who stays at one below maximum
        // health.
        assertEquals(player.MAX_HEALTH - 1, player.health)
        // Once invincibility ends, the water's hit sets the state to RESTART.
        assertTrue(step(game, 0.5f) { level.gameState == RESTART })
    }

    @Test
    fun gatePoursUntilItsSwitchIsTouchedThenCloses() {
        val game = paused()
        val level = game.level
        val gate = level.gates[0]
        // Drips poured by the gate are counted as destructable hurtboxes with damage 10.
        val drips = { level.hurtboxes.count { it.destructable && it.damage == 10 } }
        step(game, 0.1f)
        assertTrue(drips() > 0)
        assertFalse(gate.closed)

        moveTo(game, level.active_switches[0])
        // One frame on the switch is enough to trigger it and close the gate.
        step(game, 0.01f)
        assertTrue(level.active_switches[0].triggered)
        assertTrue(gate.closed)
        step(game, 1.1f)
        // After 1.1 s the drips already falling are gone, and none have been added.
        assertEquals(0, drips())
    }

    @Test
    fun goalSavesItsUnlocksAndTheLoopMovesToItsTarget() {
        val (game, level) = runOnto { level -> level.goals[0] }
        assertTrue(waitFor { game.level.levelName == "level1" })
        // The loop moves to nextLevels[1], the goal's target, and records it as currentLevel.
        assertSame(level.nextLevels[1], game.level)
        assertEquals("level1", game.currentLevel)
        // The goal's unlock, level_hub, is written to progress.json.
        assertTrue(game.context.openFileInput("progress.json").reader().readText().contains("level_hub"))
    }

    @Test
    fun goalToALevelNeitherCompletedNorAlwaysVisibleDoesNothing() {
        val game = paused()
        // Without level1 completed, this goal is neither visible nor usable.
        GameView.completedLevels.remove("level1")
        moveTo(game, game.level.goals[0])
        step(game, 0.1f)
        assertEquals(PLAYING, game.level.gameState)
        // Touching the goal sets no next level and saves none of its unlocks.
        assertNotEquals("level1", game.level.nextLevel)
        assertFalse(GameView.completedLevels.contains("level_hub"))
    }
}
