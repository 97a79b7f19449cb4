/*
 * Loads one level's objects from a JSON asset into typed lists, then positions, draws and steps
 * them every frame. The constructor reads the named level file, falling back to the hub file, and
 * turns each entry into a wall, a text label, a goal, a gate with its switches, a dripper or a
 * water hurtbox, placed at its tile coordinates times PIXELS. offsetLevel adds to a running scroll
 * offset and moves every object to its true position plus that offset and resolutionOffset. draw
 * culls and fades objects by their distance from resolutionOffset, scaled by the player's
 * remaining life, and update steps drippers, hurtboxes and nearby gates.
 */
package com.obvovio.flicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Values for gameState; a new Level starts in PLAYING.
 */
const val PLAYING = 0
const val RESTART = 1
const val NEXT = 2
const val QUIT = 3
/**
 * Side length in pixels of one tile: JSON tile coordinates are multiplied by it, and most bitmaps
 * are scaled to it.
 */
const val PIXELS = 150

// Levels are loaded from JSON files in the assets folder

class Level(private val context: Context,
            var resolutionOffset: Vector2 = Vector2(0f,0f),
            val levelName: String
            ) {

    var gameState: Int = PLAYING
    var nextLevel: String = ""
    /**
     * Running sum of every offsetLevel argument, kept apart from resolutionOffset so both can be
     * added again on each reposition.
     */
    private var levelOffset: Vector2 = Vector2(0f, 0f)


    /**
     * Each Level instance decodes and scales all of these drawables again, including every copy
     * built by loadNextLevels.
     */
    private val BLOCK_BITMAP: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.rock), PIXELS, PIXELS, true)
    private val DRIPPER_BITMAP: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.dripper), PIXELS, PIXELS, true)
    private val GRATE_OPEN_BITMAP: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.sewer_open), PIXELS, PIXELS, true)
    private val GRATE_CLOSED_BITMAP: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.sewer_closed), PIXELS, PIXELS, true)
    /**
     * Water is 105 pixels tall and is placed 45 pixels down in its tile, so 45 + 105 = 150 puts
     * its bottom edge on the tile's bottom edge.
     */
    private val WATER_BITMAP: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.water), PIXELS, 105, true)
    private val BUTTON_NOT_PRESSED: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.button), PIXELS, PIXELS, true)
    private val BUTTON_PRESSED: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.button_closed), PIXELS, PIXELS, true)
    private val FIRE_BITMAP: Bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.fire), PIXELS, PIXELS, true)

    /**
     * offsetLevel repositions every object in these lists and draw iterates over them all; update
     * touches only drippers, hurtboxes and gates.
     */
    var goals: MutableList<Goal> = mutableListOf()
    var gates: MutableList<Gate> = mutableListOf()
    var active_switches: MutableList<Switch> = mutableListOf()
    var walls: MutableList<LevelObject> = mutableListOf()
    var hurtboxes: MutableList<Hurtbox> = mutableListOf()
    var drippers: MutableList<Dripper> = mutableListOf()
    var text: MutableList<LevelText> = mutableListOf()

    /**
     * Filled from a background coroutine by loadNextLevels; the first entry added is a fresh copy
     * of this level.
     */
    var nextLevels: MutableList<Level> = mutableListOf()


    init {
        // Fall back to the hub level when the named level file does not exist
        var inputStream: InputStream
        // If the hub file is also missing, the exception from the second open is not caught and
        // the constructor fails.
        try {
            inputStream = context.assets.open("levels/$levelName.json")
        } catch (e: FileNotFoundException) {
            inputStream = context.assets.open("levels/level_hub.json")
        }

        // use closes the reader, and with it the asset stream, once the whole text has been read.
        val jsonStr = inputStream.bufferedReader().use { it.readText() }

        val json = JSONObject(jsonStr)
        val objects: JSONArray = json.getJSONArray("objects")

        // Every entry must be a JSON object with type, x and y, or getString/getDouble throw; a
        // type that no branch matches is skipped without error.
        for (index in 0 until objects.length()) {
            val obj: JSONObject = objects[index] as JSONObject
            val type: String = obj.getString("type")
            val tileX = obj.getDouble("x").toFloat()
            val tileY = obj.getDouble("y").toFloat()

            when(type) {
                "WATER" -> {
                    val pos = Vector2(tileX * PIXELS, tileY * PIXELS + 45)

                    // Speed 0 and a zero direction keep it still, with damage 10 and timeout 0.
                    // Passing this makes the Hurtbox register itself through trackHurtBox. With
                    // timeout 0 its first update marks it destroyed, because 0 <= currentTime, but
                    // destructable = false keeps it in the list.
                    val h = Hurtbox(pos, PIXELS, 105, pos, 0f, Vector2(0f, 0f), 10, 0f, this)

                    // This must come after construction, because trackHurtBox has already given
                    // the hurtbox the droplet bitmap.
                    h.bitmap = WATER_BITMAP
                    h.destructable = false
                }
                "BLOCK" -> {
                    val pos = Vector2(tileX * PIXELS, tileY * PIXELS)
                    val block = LevelObject(pos)
                    block.collider = Collider(pos.ix(), pos.iy(), PIXELS, PIXELS, arrayOf(L_COLLISION))
                    block.bitmap = BLOCK_BITMAP
                    // A block with activeCollider false still draws its bitmap, but setting
                    // collider to null also sets activeCollider to false through the LevelObject
                    // setter.
                    if(!obj.optBoolean("activeCollider", true)) {
                        block.collider = null
                    }
                    walls.add(block)
                }
                "TEXT" -> {
                    val pos = Vector2(tileX * PIXELS, tileY * PIXELS)
                    text.add(LevelText(pos, obj.getString("text")))
                }
                "GOAL" -> {
                    val pos = Vector2(tileX * PIXELS, tileY * PIXELS)
                    // to defaults to "level_test", while alwaysVisible and unlocks are required
                    // and throw when missing.
                    val to: String = obj.optString("to", "level_test")
                    val alwaysVisible: Boolean = obj.getBoolean("alwaysVisible")
                    val unlocks: JSONArray = obj.getJSONArray("unlocks")

                    val goal = Goal(pos, to)
                    for (i in 0 until unlocks.length()) {
                        goal.unlocks.add(unlocks[i].toString())
                    }
                    goal.collider = Collider(pos.ix(), pos.iy(), PIXELS, PIXELS, arrayOf(L_INTERACT))
                    goal.bitmap = FIRE_BITMAP
                    goal.alwaysVisible = alwaysVisible

                    goals.add(goal)
                }
                "GATE" -> {
                    val pos = Vector2(tileX * PIXELS, tileY * PIXELS)
                    // The gate's timeout defaults to 1.0 when the key is absent.
                    val timeout: Float = obj.optDouble("timeout", 1.0).toFloat()

                    val gate = Gate(pos, timeout, GRATE_OPEN_BITMAP, GRATE_CLOSED_BITMAP)
                    gates.add(gate)

                    // Switches are optional; each gets a 100-by-10 collider.
                    val switches: JSONArray? = obj.optJSONArray("switches")
                    if (switches != null) {
                        for (n in 0 until switches.length()) {
                            val switchObj: JSONObject = switches[n] as JSONObject
                            val switchX = switchObj.getDouble("x").toFloat()
                            val switchY = switchObj.getDouble("y").toFloat()

                            val switchPos = Vector2(switchX * PIXELS, switchY * PIXELS)
                            val s = Switch(switchPos, 100, 10, BUTTON_PRESSED, BUTTON_NOT_PRESSED)
                            // The gate setter on Switch also adds this switch to the gate's
                            // switches list, which is how the gate learns which switches it
                            // depends on.
                            s.gate = gate

                            active_switches.add(s)
                        }

                    }
                }
                "DRIPPER" -> {
                    val pos = Vector2(tileX * PIXELS, tileY * PIXELS)

                    val dir: String = obj.getString("dir")
                    // Any other direction string falls back to DOWN.
                    val dir_vector = when (dir) {
                        "DOWN" -> Vector2.DOWN
                        "UP" -> Vector2.UP
                        "LEFT" -> Vector2.LEFT
                        "RIGHT" -> Vector2.RIGHT
                        else -> Vector2.DOWN
                    }

                    val fireRate: Float = obj.optDouble("fire_rate", 1.5).toFloat()
                    val startingAmount: Float = obj.optDouble("start", 0.0).toFloat()

                    val damage: Int = obj.optInt("damage", 1)
                    val speed = obj.optDouble("speed", 1000.0).toFloat()
                    val drip_length: Int = obj.optInt("drip_length", 50)
                    // The JSON key drip_width supplies the Dripper's height argument.
                    val drip_height: Int = obj.optInt("drip_width", 50)
                    val timeout: Float = obj.optDouble("timeout", 1.0).toFloat()

                    val dripper = Dripper(pos, fireRate, startingAmount, dir_vector, damage, speed, drip_length, drip_height, timeout)
                    dripper.bitmap = DRIPPER_BITMAP
                    drippers.add(dripper)
                }
            }

            // This runs once per loaded object inside the loop. A zero argument leaves levelOffset
            // unchanged and re-places every object loaded so far at getTruePos() plus levelOffset
            // plus resolutionOffset.
            this.offsetLevel(Vector2(0f,0f))
        }
    }

    /**
     * Builds the levels the player can move to next, without blocking the caller: a reload of this
     * level, then one Level for each goal that is alwaysVisible or whose target is in
     * GameView.completedLevels.
     */
    fun loadNextLevels() {
        GlobalScope.launch {
            nextLevels.add(Level(context, this@Level.resolutionOffset, levelName))

            for (goal in goals) {
                if (!goal.alwaysVisible && !GameView.completedLevels.contains(goal.to))
                    continue

                nextLevels.add(Level(context, this@Level.resolutionOffset, goal.to))
            }
        }
    }
    
    /**
     * Called from the Hurtbox constructor; it decodes the droplet drawable again on every call and
     * scales it using the hurtbox's height as width and its length as height.
     */
    fun trackHurtBox(hb: Hurtbox) {
        val droplet: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.droplet)
        hb.bitmap = Bitmap.createScaledBitmap(droplet, hb.height, hb.length, true)
        hurtboxes.add(hb)
    }

    /**
     * Offsets accumulate: calling with (10,0) twice gives levelOffset (20,0), and each object ends
     * up at getTruePos() + (20,0) + resolutionOffset. Hurtboxes compute their true position from
     * elapsed time, so this call also moves them along their path.
     */
    fun offsetLevel(_offset: Vector2) {
        levelOffset += _offset

        val offset = levelOffset + resolutionOffset

        for (t in text) {
            t.offsetFrom(offset)
        }

        for (obj in walls) {
            obj.offsetFrom(offset)
        }

        for (hurtbox in hurtboxes) {
            hurtbox.offsetFrom(offset)
        }

        for (dripper in drippers) {
            dripper.offsetFrom(offset)
        }

        for (gate in gates) {
            gate.offsetFrom(offset)
        }

        for (sw in active_switches) {
            sw.offsetFrom(offset)
        }

        for (goal in goals) {
            goal.offsetFrom(offset)
        }
    }

    // Fades objects out the further they are from the player
    private fun changeAlpha(paint: Paint, worldObject: Vector2, player: Vector2, modifier: Float) {
        // difference sums the per-axis gaps between the absolute coordinates, and dividing by the
        // player's |x|+|y| and then by modifier gives the fade. Example: player (500,300), object
        // (600,300), modifier 0.75: difference 100, total 800, ratio 0.125, adjusted 0.1667, alpha
        // 255 - 42 = 213.
        val difference = (player.abs() - worldObject.abs()).sumAbs()
        val totalDistance = player.sumAbs()

        val ratio = difference / totalDistance

        var adjustedRatio = ratio / modifier

        // Cap off the ratio at 1.0f
        if (adjustedRatio > 1.0f)
            adjustedRatio = 1.0f

        paint.alpha = 255 - (255 * adjustedRatio).toInt()
    }

    fun draw(canvas: Canvas, paint: Paint, currentLife: Int, maxLife: Int) {
        // The visible half-extent shrinks with life: at full life it is 2 × resolutionOffset, at
        // half life 1 × resolutionOffset. within keeps only objects whose box of this size around
        // pos strictly contains resolutionOffset.
        val range = resolutionOffset * (currentLife.toFloat() / maxLife) * 2f

        // ratio × 1.5 is the fade modifier, so with less life the same distance gives a larger
        // adjusted ratio and fainter objects.
        val ratio = currentLife.toFloat() / maxLife

        val originalPaint = paint.color

        paint.color = Color.WHITE

        for (t in text) {
            if (t.pos.within(resolutionOffset, range)) {
                changeAlpha(paint, t.pos, resolutionOffset, ratio * 1.5f)
                t.draw(canvas, paint)
            }
        }

        // Paint.color holds the alpha too, so restoring it also undoes the alpha changeAlpha set
        // while drawing text.
        paint.color = originalPaint

        for (sw in active_switches) {
            if (sw.pos.within(resolutionOffset, range)) {
                changeAlpha(paint, sw.pos, resolutionOffset, ratio * 1.5f)
                sw.draw(canvas, paint)
            }
        }

        for (obj in walls) {
            if (obj.pos.within(resolutionOffset, range)) {
                changeAlpha(paint, obj.pos, resolutionOffset, ratio * 1.5f)
                obj.draw(canvas, paint)
            }
        }

        for (dripper in drippers) {
            if (dripper.pos.within(resolutionOffset, range)) {
                changeAlpha(paint, dripper.pos, resolutionOffset, ratio * 1.5f)
                dripper.draw(canvas, paint)
            }
        }

        for (gate in gates) {
            if (gate.pos.within(resolutionOffset, range)) {
                changeAlpha(paint, gate.pos, resolutionOffset, ratio * 1.5f)
                gate.draw(canvas, paint)
            }
        }

        // Hurtboxes use double the range and double the modifier, so they stay visible, and less
        // faded, farther from the centre.
        for (hurtbox in hurtboxes) {
            if (hurtbox.pos.within(resolutionOffset, range * 2f)) {
                changeAlpha(paint, hurtbox.pos, resolutionOffset, ratio * 1.5f * 2)
                hurtbox.draw(canvas, paint)
            }
        }

        // Goals draw at full opacity with no range check, but only when alwaysVisible or when
        // their target level is completed.
        paint.alpha = 255

        for (goal in goals) {
            if (!GameView.completedLevels.contains(goal.to) && !goal.alwaysVisible)
                continue

            goal.draw(canvas, paint)
        }
    }


    fun update(delta: Float) {
        for (dripper in drippers) {
            dripper.update(delta, this)
        }

        for (hurtbox in hurtboxes) {
            hurtbox.update(delta, this)
        }

        // Removal happens after the loop because removing from the list while iterating over it
        // would throw ConcurrentModificationException.
        hurtboxes.removeAll { it.destroyed && it.destructable }

        // Only update gates within five times the resolution offset of the centre
        for (gate in gates) {
            // A gate is updated only while within five times resolutionOffset of the centre;
            // farther gates keep their state unchanged.
            if (gate.pos.within(resolutionOffset, resolutionOffset * 5f)) {
                gate.update(delta, this)
            }
        }
    }
}
