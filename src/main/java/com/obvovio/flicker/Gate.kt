/*
 * Models a gate that, while open, keeps spawning 25 by 25 Hurtbox drips sent downward at SPEED,
 * and shows its closed bitmap once every linked switch is triggered. update turns accumulated
 * frame time into drips, tryClose is what stops them, and draw adds a line from each untriggered
 * switch to the gate.
 */
package com.obvovio.flicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

class Gate (_pos: Vector2, timeout: Float = 1f, val gate_open: Bitmap, val gate_closed: Bitmap): LevelObject(_pos) {

    var closed = false
    val timeout = timeout
    var currentTime = 0f
    var switches: MutableList<Switch> = mutableListOf()

    val Y_SPREAD = 100
    val X_SPREAD = 75
    val DRIP_TIME = 0.01f
    val SPEED = 1000f
    val DIR = Vector2.DOWN
    val DRIP_OFFSET = Vector2(X_SPREAD.toFloat(), Y_SPREAD.toFloat()) - Vector2(12.5f, 12.5f)


    init{
        bitmap = gate_open
    }


    // Attempt to close the gate, only activates once all
    // switches have been interacted with
    fun tryClose(){
        // Starts true and is ANDed with each switch, so an empty switch list closes the gate at
        // once.
        this.closed = true
        for(s in switches){
            this.closed = this.closed && s.triggered
        }
        if(this.closed){
            bitmap = gate_closed
        }
    }

    override fun draw(canvas: Canvas, paint: Paint){
        super.draw(canvas, paint)
        for(s in switches){
            if(!s.triggered){

                val me: Vector2 = s.pos.plus(s.toMiddle).plus(Vector2(0.0f,75.0f))
                val g: Vector2 = pos.plus(s.toMiddle)

                canvas.drawLine(me.x, me.y, g.x, g.y, paint)

            }
        }





    }



    override fun update(delta: Float, level: Level){

        this.currentTime += delta

        // Spawns one drip per whole DRIP_TIME accumulated, so a 0.025 s delta makes two drips and
        // carries about 0.005 s forward.
        while(
            !this.closed
            && this.currentTime >= DRIP_TIME
            ){


            this.currentTime -= DRIP_TIME

            // Jitter is 37 minus 0..75 in x and 50 minus 0..100 in y, scattering drips around
            // DRIP_OFFSET of (62.5, 87.5).
            val individualOffset = DRIP_OFFSET.plus(
                Vector2(
                    ((X_SPREAD / 2) - (0..X_SPREAD).random()).toFloat(),
                    ((Y_SPREAD / 2) - (0..Y_SPREAD).random()).toFloat()
                )
            )

            Hurtbox(
                // Pos
                (pos.plus(individualOffset)),

                // Height, Width
                25, 25,

                // Movement, direction
                (initialPos.plus(individualOffset)), SPEED, DIR,

                // Damage, timeout, level
                10, timeout, level
            )



        }

    }


}
