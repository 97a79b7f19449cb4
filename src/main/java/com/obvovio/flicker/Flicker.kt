/*
 * Controls the player character, which stays fixed while the level is shifted opposite to its
 * momentum. Swipes go through addMomentum into safeMomentum, and update folds that in after moving
 * the level and resolving collisions. collision rebuilds the contact flags each frame from the
 * four edge colliders, which offsetBy places around pos. update then turns those flags into
 * gravity, friction, wall and ceiling rules, and refills jumps. Health is shown as the count of
 * spark objects drawn and updated.
 */
package com.obvovio.flicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.abs

class Flicker (var context: Context?,_pos: Vector2, val screen: Vector2 = Vector2(0f, 0f)) : LevelObject(_pos) {
    var DEBUG = false
        private set
    var MINIMUM_SWIPE_STRENGTH = 0
        private set
    var inAir = false
    var invincible = 0f
    var onCeiling = false
    var onGround = false
    var onLeftWall = false
    var onRightWall = false

    val JUMP_STRENGTH_X = 250f
    val JUMP_STRENGTH_Y = 300f
    val GRAVITY = 4000f
    val EXTRA_GRAVITY = 4000f

    val GROUND_FRICTION = 0.25f
    val SLIDING_GROUND_FRICTION = 0.95f
    val WALL_FRICTION = 0.85f
    val WALL_COLLISION = 0.7f
    val WIDTH = 120
    /**
     * With WIDTH 120 these are 40 and 80, so side probes are 40 wide and top/bottom probes 40
     * tall.
     */
    val WIDTH1_3 = WIDTH / 3
    val WIDTH2_3 = WIDTH1_3 * 2
    val SCREEN_NORMAL = Vector2(1f, 1f).minus(screen.normal())
    val OFFSET_MAX = 130
    val MAX_HEALTH = 5
    val INVINCIBILITY_TIME = 0.5f
    var health=MAX_HEALTH
    val buffer=50
    val buffer2=buffer/2f

    val verticalMovement=1500f
    val horizontalMovement=1750f
    /**
     * The extra arguments are passed to Vector2 along with the zero components.
     */
    var momentum=Vector2(0f, 0f, horizontalMovement, verticalMovement)
    /**
     * Holds swipe input until the next update adds it to momentum, so a swipe never changes
     * momentum mid-collision.
     */
    var safeMomentum=Vector2(0f, 0f, horizontalMovement, verticalMovement)
    var maxJumps=2
    var jumps=2


    /**
     * Edge probes are WIDTH-buffer (70) long and inset by buffer2 (25) in offsetBy, so corners
     * touching a wall don't register on both axes.
     */
    var top:Collider=Collider(0,0,WIDTH-buffer,WIDTH1_3,L_COLLISION)
    var bottom:Collider=Collider(0,0,WIDTH-buffer,WIDTH1_3,L_COLLISION)
    var left:Collider=Collider(0,0,WIDTH1_3,WIDTH-buffer,L_COLLISION)
    var right:Collider=Collider(0,0,WIDTH1_3,WIDTH-buffer,L_COLLISION)
    var interact:Collider=Collider(0,0,WIDTH-8,WIDTH-8,L_DAMAGE,L_INTERACT)
    var sparks: MutableList<Spark> = mutableListOf()

    private fun isInvincible():Boolean
    {
        return invincible>0f
    }

    private fun setInvincible()
    {
        invincible=INVINCIBILITY_TIME
    }

    init {

        offsetBy(Vector2(0f, 0f))

        val flickerBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.flicker)
        bitmap = Bitmap.createScaledBitmap(flickerBitmap!!,WIDTH,WIDTH,true)

        // 0..MAX_HEALTH is inclusive, so six sparks are built, one more than the most that draw
        // shows.
        for(i in 0..MAX_HEALTH)
        {
            val spark = Spark(pos)
            val sparkBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.spark)
            spark.bitmap = Bitmap.createScaledBitmap(sparkBitmap!!,25,25,true)
            // Integer division by a random 1..100 gives each spark a different starting phase.
            spark.currentAlive = (spark.MAX_ALIVE / (1..100).random())
            sparks.add(spark)
        }
    }

    override fun getTruePos(): Vector2 {
        // Shifts by half of WIDTH (60) from initialPos.
        return initialPos.minus(WIDTH/2f)
    }

    private fun resetFlags()
    {
        onLeftWall = false
        onRightWall = false
        onGround = false
        onCeiling = false
    }

    private fun collidesTop(level: Level, other: Collider)
    {
        // Skipped once a bottom contact was found for this wall, so a body wedged between two
        // surfaces counts as grounded rather than on the ceiling.
        if(top.collidesWith(other) && !(onCeiling or onGround))
        {
            onCeiling = true
            var offset = abs(pos.iy() - other.pos.iy() - other.HEIGHT)
            if(abs(offset) < OFFSET_MAX)
                level.offsetLevel(Vector2.UP.times(offset))
        }
    }

    private fun collidesBottom(level: Level, other: Collider)
    {
        if(bottom.collidesWith(other) && !onGround)
        {
            onGround = true
            // Example: pos.y 500 and wall top 610 give |610-500-120+1| = 9, so the level shifts 9
            // along DOWN. Offsets of OFFSET_MAX (130) or more are ignored.
            var offset = abs(other.pos.iy() - pos.iy() - WIDTH + 1)
            if(abs(offset) < OFFSET_MAX)
                level.offsetLevel(Vector2.DOWN.times(offset))
        }
    }

    private fun collidesLeft(level: Level, other: Collider)
    {
        if(left.collidesWith(other) && !onLeftWall && !onRightWall)
        {
            onLeftWall = true
            var offset = pos.ix() - abs(other.pos.ix() + other.LENGTH) + 1
            if(abs(offset) < OFFSET_MAX)
                level.offsetLevel(Vector2.RIGHT.times(offset))
        }
    }

    private fun collidesRight(level: Level, other: Collider)
    {
        if(right.collidesWith(other) && !onRightWall && !onRightWall)
        {
            onRightWall = true
            var offset = -abs(other.pos.ix() - pos.ix() - WIDTH + 1)
            if(abs(offset) < OFFSET_MAX)
                level.offsetLevel(Vector2.LEFT.times(offset))
        }
    }

    private fun collision(level:Level)
    {
        // Flags are rebuilt from scratch each frame, so a contact lasts only while the probes
        // overlap.
        resetFlags()

        // Only the side the body is moving toward is tested. Zero x counts as rightward.
        var checkRight = !(momentum.x < 0)
        val norm = momentum.normal().abs()
        // When horizontal speed dominates, side contact is resolved before floor and ceiling, and
        // otherwise the other way round.
        var verticalFirst = !(norm.x > norm.y)

        for(wall in level.walls)
        {
            if(!wall.activeCollider)continue
            // Resyncs the probes to pos before each wall, since the previous wall may already have
            // shifted the level.
            offsetBy(Vector2(0f, 0f))
            if(verticalFirst) {
                collidesBottom(level, wall.collider!!)
                collidesTop(level, wall.collider!!)
            }
            if(checkRight)
                collidesRight(level, wall.collider!!)
            else
                collidesLeft(level, wall.collider!!)
            if(!verticalFirst) {
                collidesBottom(level, wall.collider!!)
                collidesTop(level, wall.collider!!)
            }
        }
        for(sw in level.active_switches)
        {
            if(sw.collider!!.collidesWith(interact))
            {
                sw.triggered = true
                sw.gate!!.tryClose()
            }
        }
        for(goal in level.goals)
        {
            if(goal.collider!!.collidesWith(interact))
            {
                // The goal only fires if its destination is already completed or the goal is
                // marked always visible. Each listed unlock is then saved.
                if(GameView.completedLevels.contains(goal.to) || goal.alwaysVisible) {
                    level.gameState = NEXT
                    level.nextLevel = goal.to
                    for(unlock in goal.unlocks)
                    {
                        GameView.saveProgress(unlock)
                    }
                }
            }
        }
        // Checked once before the loop, so every hurtbox touched in the same frame deals its
        // damage.
        if(!isInvincible())
        {
            for(hurtbox in level.hurtboxes)
            {
                interact.offsetBy(Vector2(0f, 0f))
                if(hurtbox.collider!!.collidesWith(interact))
                {
                    hurtbox.destroyed=true
                    health-=hurtbox.damage
                    // Dying zeroes both momenta, requests a restart and refills health. Otherwise
                    // a hit grants INVINCIBILITY_TIME (0.5s).
                    if(health <= 0)
                    {
                        print("resetting")
                        momentum=momentum.times(0f)
                        safeMomentum=safeMomentum.times(0f)
                        level.gameState = RESTART
                        health=MAX_HEALTH
                    }
                    else
                        setInvincible()
                }
            }
        }
    }

    fun reset()
    {
        resetFlags()
        onGround = true
        health=MAX_HEALTH
        momentum = momentum.times(0)
        jumps=maxJumps
    }

    /**
     * A swipe spends one jump and is applied on the next update. With no jumps left it is dropped.
     */
    fun addMomentum(m:Vector2)
    {
        // SCREEN_NORMAL is one minus the normalized screen vector, and it scales the swipe per
        // axis.
        var newMomentum = m.times(SCREEN_NORMAL)
        newMomentum.rootX()
        if(newMomentum.sumAbs() < MINIMUM_SWIPE_STRENGTH)
            return
        if(jumps > 0)
        {
            jumps -= 1

            // Horizontal swipe strength is scaled by 20 after rootX.
            newMomentum.x *= 20

            // Halve momentum that opposes the new swipe
            if(momentum.x < 0 && newMomentum.x > 0 || momentum.x > 0 && newMomentum.x < 0)
                momentum.x /= 2
            if(momentum.y < 0 && newMomentum.y > 0 || momentum.y > 0 && newMomentum.y < 0)
                momentum.y /= 2
            safeMomentum = safeMomentum.plus(newMomentum)
        }
    }

    override fun offsetBy(pos: Vector2) {
        super.offsetBy(pos)
        // Left and right probes sit at x 0 and 80 and are centred vertically by buffer2. Top and
        // bottom sit at y 0 and 80 and are centred horizontally. interact is a 112-square box
        // inset by 4.
        left.offsetAbsolute(this.pos.plus(Vector2(0f, buffer2)))
        right.offsetAbsolute(this.pos.plus(Vector2(WIDTH2_3.toFloat(), buffer2)))
        top.offsetAbsolute(this.pos.plus(Vector2(buffer2, 0f)))
        bottom.offsetAbsolute(this.pos.plus(Vector2(buffer2, WIDTH2_3.toFloat())))
        interact.offsetAbsolute(this.pos.plus(Vector2(4f, 4f)))
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = Color.WHITE

        if(DEBUG) {
            left.draw(canvas, paint)
            right.draw(canvas, paint)
            top.draw(canvas, paint)
            bottom.draw(canvas, paint)
            interact.draw(canvas, paint)
        } else {
            // One spark per remaining health point. Health 5 draws sparks 0 to 4.
            var h = health - 1
            if(h >= 0)
            {
                for(i in 0..h) {
                    sparks[i].draw(canvas, paint)
                }
            }
            canvas.drawBitmap(bitmap!!, pos.x, pos.y, paint)
        }
    }

    override fun update(delta: Float, level: Level)
    {
        var h = health - 1
        if(h >= 0)
        {
            for (i in 0..h) {
                sparks[i].update(delta, level)
                // Sparks drift against the body's motion at 2.5 times the level's shift.
                sparks[i].additionalMovement = momentum.unaryMinus().times(delta).times(2.5f)
            }
        }

        // The level moves first, so collision sees this frame's positions.
        level.offsetLevel(momentum.unaryMinus().times(delta))
        collision(level)
        if(isInvincible())
            invincible-=delta
        momentum=momentum.plus(safeMomentum)
        safeMomentum=safeMomentum.times(0f)

        // After gravity, a positive y gets EXTRA_GRAVITY too (8000*delta in all), and sliding on a
        // wall multiplies it by WALL_FRICTION (0.85) each frame.
        momentum+=(Vector2.DOWN.times(GRAVITY).times(delta))
        if(momentum.y > 0)
        {
            momentum.y+=EXTRA_GRAVITY*delta
            if(onLeftWall || onRightWall)
            momentum.y*=WALL_FRICTION
        }
        if(onGround && momentum.y >= 0)
        {
            momentum.y = 0f
            safeMomentum.y=0f

            jumps=maxJumps

            // inAir is still true on the landing frame, so landing cuts x once by GROUND_FRICTION.
            // Example: 400 becomes 100, then 95 and 90.25 on later grounded frames.
            if(inAir)
            {
                momentum.x*=GROUND_FRICTION
            }
            else
            {
                momentum.x*=SLIDING_GROUND_FRICTION
            }
        }
        // Pressing into a wall refills jumps and damps x by WALL_COLLISION (0.7) per frame.
        if(momentum.x < 0 && onLeftWall || momentum.x > 0 && onRightWall) {
            jumps=maxJumps
            momentum.x *= WALL_COLLISION
        }
        if(onCeiling && momentum.y < 0) {
            momentum.y = 0f
        }

        // Set last so the next frame's friction choice knows whether this frame ended airborne.
        inAir=true
        if(onGround)inAir=false
    }
}
