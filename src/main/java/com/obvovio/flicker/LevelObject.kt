package com.obvovio.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

open class LevelObject (var pos: Vector2, val initialPos: Vector2 = pos){

    /**
     * The setter keeps activeCollider true exactly when a collider is set.
     */
    var collider:Collider? = null
        set(v) {field = v; activeCollider=false; if (v != null) { activeCollider = true } }
    var activeCollider: Boolean = false
    var bitmap:Bitmap? = null

    /**
     * A bitmap takes precedence over the collider box. With neither set, nothing is drawn.
     */
    open fun draw(canvas: Canvas, paint: Paint) {
        // draws the bitmap if there is one, otherwise the collider box
        bitmap?.let {canvas.drawBitmap(it, pos.x,pos.y, paint)}
            ?: collider?.let { canvas.drawRect(it.box, paint) }
    }

    // can be overwriten if wanting to move the object based on changing pos
    open fun getTruePos(): Vector2 {
        return initialPos
    }

    /**
     * Keeps the collider on top of pos after every offset call.
     */
    open fun updateCollider() {
        collider?.offsetAbsolute(pos)
    }

    /**
     * Adds an outside origin to the object's own path position. For example, getTruePos (10,0) and
     * origin (5,5) give (15,5).
     */
    open fun offsetFrom(pos: Vector2) {
        this.pos = getTruePos() + pos
        updateCollider()
    }

    open fun offsetBy(pos: Vector2) {
        this.pos += pos
        updateCollider()
    }

    open fun offsetAbsolute(pos: Vector2) {
        this.pos = pos
        updateCollider()
    }

    open fun update(delta:Float, level: Level) {
    }

}
