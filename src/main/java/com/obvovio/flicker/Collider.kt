package com.obvovio.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

const val L_COLLISION = 0
const val L_DAMAGE = 1
const val L_INTERACT = 2

/**
 * Colliders only touch when they share at least one tag, so one built with the default empty tags
 * never collides.
 */
class Collider (initialX: Int, initialY: Int, val LENGTH: Int, val HEIGHT: Int, val tags: Array<Int> = arrayOf()) {

    constructor(initialX: Int, initialY: Int, LENGTH: Int, HEIGHT: Int, vararg tags: Int) :
        this(initialX, initialY, LENGTH, HEIGHT, tags.toTypedArray())

    var pos = Vector2(initialX, initialY)
    /**
     * box caches pos, so every change to pos must be followed by updateBox() or collision checks
     * use the old spot.
     */
    var box = Rect(pos.ix(), pos.iy(), pos.ix() + LENGTH, pos.iy() + HEIGHT)
    val initialPos = Vector2(initialX, initialY)

    fun updateBox() {
        box.left = pos.ix()
        box.top = pos.iy()
        box.right = pos.ix() + LENGTH
        box.bottom = pos.iy() + HEIGHT
    }

    /**
     * Offsets the collider RELATIVE TO THE INITIAL LOCATION
     */
    fun offsetFrom(pos: Vector2) {
        // Not cumulative, e.g. initial (10, 20) plus (5, 5) gives (15, 25) on every call.
        this.pos = initialPos.plus(pos)
        updateBox()
    }

    /**
     * Offsets the collider FROM WHERE IT IS KNOWN TO BE
     */
    fun offsetBy(pos: Vector2) {
        this.pos += pos
        updateBox()
    }

    /**
     * Offsets the collider TO A PARTICULAR LOCATION (NOT BASED ON PREVIOUS POSITION)
     */
    fun offsetAbsolute(pos: Vector2) {
        this.pos = pos
        updateBox()
    }

    fun collidesWith(other: Collider): Boolean {
        // Same layer colliders can collide with each other
        for (tag in tags) {
            if (tag in other.tags) { // same layer
                // Stops at the first shared tag. Rects that only share an edge don't count as
                // intersecting.
                return Rect.intersects(box, other.box)
            }
        }

        return false
    }

    /**
     * Draws an image matching the collider based on its position
     * @param paint Draw style.
     */
    fun draw(canvas: Canvas, paint: Paint, bitmap: Bitmap? = null) {

        // a Bitmap was passed to this, draw it onto the canvas
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, pos.x, pos.y, paint)
        }
        // no bitmap? draw a box to show the hitbox
        else {
            // This changes the caller's paint, so the white stays for later draws with it.
            paint.color = Color.WHITE // draw white rectangle
            canvas.drawRect(box, paint)
        }
    }
}
