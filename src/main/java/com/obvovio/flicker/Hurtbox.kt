package com.obvovio.flicker

class Hurtbox(_pos:Vector2, val length: Int, val height:Int, _initialPos: Vector2 = _pos,
              var SPEED: Float = 0f, var MOVE_DIR: Vector2 = Vector2(0f,0f), var damage:Int = 0, var timeout:Float = -1f, level:Level? = null):
    LevelObject(_pos, _initialPos) {

    val DEBUG = false
    var currentTime = 0f
    var destroyed = false
    var destructable = true

    init {
        this.collider = Collider(pos.ix(), pos.iy(), this.length,this.height, arrayOf(L_DAMAGE))
        level?.trackHurtBox(this)
    }

    /**
     * Position moves in a straight line from initialPos. For example, MOVE_DIR (1,0), SPEED 100
     * and currentTime 0.5 give initialPos + (50,0).
     */
    override fun getTruePos(): Vector2 {
        return initialPos + (MOVE_DIR * currentTime) * SPEED
    }

    /**
     * The && short-circuits, so currentTime only advances while timeout is non-negative. A
     * negative timeout never sets destroyed.
     */
    override fun update(delta:Float, level: Level) {

        // Confusing one line :D
        // checks if timeout is negative, and if not adds delta to current time, and then checks against
        // timeout

        if (timeout >= 0f && timeout <= run { currentTime+=delta; currentTime}) {
            if (DEBUG) {
                println("Setting hurtbox for destruction")
            }
            destroyed = true
        }
    }

}
