package com.obvovio.flicker

/**
 * LevelObject class that spawns hurtboxes in the level. Essentially a gun
 */
class Dripper(_pos: Vector2, val fireRate: Float = 1.5f, startAmount: Float = 0f,
              val FIRE_DIR: Vector2 = Vector2.DOWN, val DAMAGE: Int = 1, val SPEED: Float = 1000f,
              val DRIP_LENGTH: Int = 50, val DRIP_HEIGHT: Int = 50, val TIMEOUT: Float = 1f) : LevelObject(_pos) {

    // used to track how much time has passed since spawning one of these
    var fireRateCooldown: Float = startAmount

    // offset that centers each drip on the point (75, 75) of the dripper
    val DRIP_OFFSET = Vector2(75.0f, 75.0f) - Vector2(DRIP_LENGTH/2f, DRIP_HEIGHT/2f)

    override fun update(delta: Float, level: Level) {
        // A fireRate of 0 or less never fires.
        if (fireRate > 0) {
            // increment cooldown if it fires at any point
            fireRateCooldown += delta

            // check if need to fire a new hurtbox
            if (fireRateCooldown >= fireRate) {
                // Keep the leftover time so firing doesn't drift, e.g. 1.6 - 1.5 leaves 0.1. At
                // most one drip spawns per update.
                fireRateCooldown -= fireRate

                // create a new hurtbox in the level
                Hurtbox(pos + DRIP_OFFSET, DRIP_LENGTH, DRIP_HEIGHT, initialPos+DRIP_OFFSET, SPEED, FIRE_DIR, DAMAGE, TIMEOUT,level)
            }
        }
    }
}
