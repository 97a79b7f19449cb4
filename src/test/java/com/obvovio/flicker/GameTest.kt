package com.obvovio.flicker

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does; every game a test starts is paused after it. */
@RunWith(RobolectricTestRunner::class)
abstract class GameTest {
    private val started = mutableListOf<ActivityController<MainActivity>>()

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }

    /** The started game with its loop paused and the player resting on the floor, to be stepped by hand. */
    fun paused(controller: ActivityController<MainActivity> = start()): GameView {
        val game = controller.pause().get().game
        step(game) { game.player.onGround }
        return game
    }

    /** One frame of GameView.update at a fixed delta, until [done] or [seconds] have passed. */
    fun step(game: GameView, seconds: Float = 3f, done: () -> Boolean = { false }): Boolean {
        repeat((seconds * 100).toInt()) {
            game.player.update(0.01f, game.level)
            game.level.update(0.01f)
            if (done()) return true
        }
        return false
    }

    /** Moves the level so that [obj]'s cell is centred on the player, as collisions move it. */
    fun moveTo(game: GameView, obj: LevelObject) {
        val player = game.player.pos + Vector2(60f, 60f)
        game.level.offsetLevel(Vector2(player.x - obj.pos.x - 75f, 0f))
    }

    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        return done()
    }

    @After
    fun pauseAll() = started.forEach { it.get().game.pause() }
}
