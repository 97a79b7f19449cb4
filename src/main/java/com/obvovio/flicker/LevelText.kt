/*
 * A level object that draws its string at pos with a text size of 25.
 */
package com.obvovio.flicker

import android.graphics.Canvas
import android.graphics.Paint

class LevelText(pos:Vector2, val text:String):LevelObject(pos) {
    override fun draw(canvas: Canvas, paint: Paint) {
        paint.textSize = 25f
        canvas.drawText(text,pos.x,pos.y,paint)
    }
}
