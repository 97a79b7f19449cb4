package com.obvovio.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

class Switch(_pos: Vector2, length: Int, width: Int, var pressed: Bitmap, var not_pressed:Bitmap): LevelObject(_pos) {

    /**
     * Each assignment adds this switch to the new gate's list. An earlier gate keeps it.
     */
    var gate:Gate? = null
        set(g) {
            field = g
            g?.let{ it.switches?.add(this) }
        }

    /**
     * Every set, even to the same value, calls tryClose before the bitmap changes.
     */
    var triggered = false
        set(v) {
            field = v

            // when switch is triggered check if all switches are in the gate if it is one
            gate?.tryClose()

            if (v) {
                bitmap = pressed
            } else {
                bitmap = not_pressed
            }
        }

    // subtracting length because width is the length of the switch (baby)
    val offset = Vector2((PIXELS-length)/2f, (PIXELS-width).toFloat())
    /**
     * Half of PIXELS, so this is the centre of the cell.
     */
    val toMiddle = Vector2(75f,75f)

    init {
        bitmap = this.not_pressed
        val colliderPos = pos + offset
        collider = Collider(colliderPos.ix(), colliderPos.iy(),
            width, length, arrayOf(L_INTERACT))
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        // draw a line to the gate while the switch isn't triggered
        if (!triggered) {
            // Starts at the bottom centre of the cell, pos + (75,150). A null gate throws here
            // while untriggered.
            var me = pos+(toMiddle)+Vector2(0f,PIXELS/2f)
            var g = gate!!.pos+(toMiddle)
            canvas.drawLine(me.x,me.y,g.x,g.y,paint)
        }

        super.draw(canvas, paint)
    }

    override fun updateCollider() {
        // The collider is always set in init.
        collider!!.offsetAbsolute(pos+offset)
    }

}
