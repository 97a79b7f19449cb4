/*
 * onCreate creates one FlickDetector, wraps it in a GestureDetectorCompat, and hands it to the
 * GameView used as content, so gestures reach the game through it. Every touch goes to the gesture
 * detector before the default handling, and onPause and onResume forward to the view's pause and
 * resume.
 */
package com.obvovio.flicker

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat

class MainActivity : Activity() {

    lateinit var game: GameView
    private lateinit var flickDetector: FlickDetector
    private lateinit var touchDetection: GestureDetectorCompat

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        this.touchDetection.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.flickDetector = FlickDetector()
        this.touchDetection = GestureDetectorCompat(this, flickDetector)
        game = GameView(this, this.flickDetector)
        setContentView(game)
    }


    override fun onPause() {
        super.onPause()
        game.pause()
    }

    override fun onResume() {
        super.onResume()
        game.resume()
    }
}
