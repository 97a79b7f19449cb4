package com.obvovio.flicker

class Spark (pos:Vector2): LevelObject(pos) {

    var currentAlive = 0f
    var offset = Vector2(0f,0f)

    val MAX_ALIVE = 0.05f
    val X_SPREAD = 50
    val Y_SPREAD = 50
    val RAND_X = 5
    val SPEED = 600f
    var additionalMovement = Vector2(0f, 0f)
    /**
     * A copy of additionalMovement taken at each respawn, so halving usedMovement.y below leaves
     * additionalMovement as it is.
     */
    private var usedMovement = additionalMovement

    override fun getTruePos(): Vector2 {
        return this.initialPos + offset
    }

    override fun update(delta: Float, level: Level) {
        // Delta is divided by a random 1..4, so respawn timing varies between sparks.
        currentAlive += (delta/(1+(0..3).random()))

        // making sure that no matter what, the particles will spawn quickly
        while (currentAlive > MAX_ALIVE) {

            usedMovement = Vector2(additionalMovement.x, additionalMovement.y)

            // reduce upward velocity
            if (usedMovement.y < 0) {
                usedMovement.y *= 0.5f
            }

            // After a long delta, the loop runs until currentAlive drops below MAX_ALIVE.
            currentAlive -= MAX_ALIVE
            // With spread 50, 25 - (0..50) gives an offset of -25..25.
            val x = X_SPREAD/2 - (0..X_SPREAD).random()
            val y = Y_SPREAD/2 - (0..Y_SPREAD).random()

            offset = Vector2(x.toFloat(),y.toFloat())
            pos = initialPos + offset

        }

        pos+=((usedMovement+randDir()+(Vector2.UP*SPEED*delta)))
        // Halved every frame, so extra movement fades: 8, 4, 2, and so on.
        usedMovement *= 0.5f

    }

    fun randDir(): Vector2 {
        return Vector2(RAND_X/2 - (0..RAND_X).random().toFloat(),1f)
    }
}
