package com.obvovio.flicker

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Extends the OnGestureListener to add it's new superpowers (shares variables w/the Flicker)
 */
class FlickDetector (): GestureDetector.SimpleOnGestureListener() {

    // checks if a touch is allowed
    lateinit var slowMotion: SharedBool
    lateinit var player: Flicker

    // add player and gesture objects
    fun addPlayer(p: Flicker) {
        player = p
    }
    fun addSlowMotion(b: SharedBool) {
        slowMotion = b
    }

    override fun onDown(event: MotionEvent): Boolean {
        // update access boolean if a jump is available
        if (player.jumps > 0) {
            slowMotion.value = true
        }
        // Returning true tells GestureDetector to keep sending this gesture, so onFling can fire.
        return true

    }

    override fun onFling(event1: MotionEvent?, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

        // fling handled, disallow (set to false)
        slowMotion.value = false
        val momentum = Vector2(velocityX, velocityY)
        // update player
        player.addMomentum(momentum)

        return true
    }
}
