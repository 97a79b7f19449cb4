package com.obvovio.flicker

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.DisplayMetrics
import android.view.SurfaceView
import java.io.FileNotFoundException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Game View sorts updates and draws to canvas, essentially is the "game" loop (Each frame is refreshed here)
 */


class GameView(context: Context?, var flickDetector : FlickDetector) : SurfaceView(context), Runnable {

    /**
     * This init block runs before the property initialisers below it, so progressContext is set and
     * progress is loaded before level and player are built.
     */
    init {
        // Progress is loaded through the shared context before anything else is built
        progressContext = context!!
        loadProgress()
    }

    var game: Thread? = null // the thread that handles the updating / gamestate of the game
    var paint = Paint() // paint object that draws things
    var canvas : Canvas? = Canvas() // canvas that represents whats being shown
    @Volatile var playing : Boolean = true
    var loop: Job? = null // the coroutine that runs the game loop, waited for on pause
    var currentLevel: String = "level_test"
    var level = Level(context!!,adjustedScreenDimensions, currentLevel)
    var oldTime = System.currentTimeMillis()

    var slowMotion = SharedBool(false)

    /**
     * Returns the screen resolution in pixels
     */
    val screenDimensions : Vector2
        get(){
            val displayMetrics = DisplayMetrics()
            var windowManager = (context as Activity).windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            return Vector2(screenWidth.toFloat(),screenHeight.toFloat())
        }
    /**
     * Returns the centre point of the screen, based off screenDimensions
     */
    val adjustedScreenDimensions : Vector2
        get(){
            // (y/20)*10 equals y/2, so a 1080x1920 screen gives a centre of (540, 960).
            return screenDimensions.let { Vector2(it.x/2,(it.y/20f) * 10) }
        }

    var player: Flicker = Flicker(context, adjustedScreenDimensions, screenDimensions)

    companion object{
        var completedLevels: MutableList<String> = mutableListOf()

        @SuppressLint("StaticFieldLeak")
        lateinit var progressContext: Context

        fun deleteProgress() {
            progressContext.deleteFile("progress.json")
        }

        // Levels already in the list are skipped, so nothing is written for duplicates. Otherwise
        // the whole list is rewritten to the file.
        fun saveProgress(level: String) {
            // Adds a level to the saved json file if it has not been completed, then saves the file
            if (!completedLevels.contains(level)) {
                println("ADDING $level TO COMPLETED LEVELS")
                completedLevels.add(level)
                val obj = JSONObject()
                val arr = JSONArray(completedLevels)
                obj.put("completed", arr)
                progressContext.openFileOutput("progress.json", Context.MODE_PRIVATE).use {
                    it.write(obj.toString(4).toByteArray())
                    it.close()
                }
            }
        }

        fun loadProgress() {
            // Checks if save data exists, creates new save if it does not, opens + reads the savefile.

            var jsonString: String
            try {
                // Each line is joined with a leading newline, so the text starts with "\n". The
                // JSON parser skips that whitespace.
                jsonString = progressContext.openFileInput("progress.json").bufferedReader().useLines { lines ->
                    lines.fold("") { some, text ->
                        "$some\n$text"
                    }
                }
            }
            catch (e : FileNotFoundException) {
                // Writing the two default levels to a new, empty list creates the file, so the
                // second read below finds it.
                println("CREATING SAVE DATA")
                completedLevels = mutableListOf()
                saveProgress("level1")
                saveProgress("level_test")
                jsonString = progressContext.openFileInput("progress.json").bufferedReader().useLines { lines ->
                    lines.fold("") { some, text ->
                        "$some\n$text"
                    }
                }
            }
            val obj = JSONObject(jsonString)
            println(obj.toString(4))
            val completed = obj.getJSONArray("completed")
            // The list is replaced with the file's contents rather than merged with it.
            completedLevels = mutableListOf()
            for (i in 0 until completed.length())
                completedLevels.add(completed.get(i).toString())
        }
    }

    /**
     * Called when game object is created, things that only have to happen once go here
     */
    init {
        player.onGround = true
        flickDetector.addPlayer(player)
        flickDetector.addSlowMotion(slowMotion)
        level.loadNextLevels()

    }

    override fun run() {

        // The loop runs in a coroutine, so run returns at once. The loop ends only when playing is
        // set to false, and pause waits for it to end.
        loop = GlobalScope.launch {
            oldTime = System.currentTimeMillis()
            while (playing) {
                update() // first update all objects states

                draw() // then collect all visual data to be rendered
                when (level.gameState) {
                    RESTART -> { //If player has died
                        player.reset()
                        // This assumes nextLevels has at least one entry.
                        level = level.nextLevels[0]
                        level.loadNextLevels()
                    }
                    NEXT -> { //If player has reached goal
                        player.reset()
                        currentLevel = level.nextLevel
                        // If no entry matches nextLevel, currentLevel changes but level stays the
                        // same object.
                        for (l in level.nextLevels)
                            if (level.nextLevel == l.levelName)
                                level = l
                        level.loadNextLevels()
                    }
                    QUIT -> { // Level finished
                        playing = false
                    }
                }
            }
        }
    }

    /**
     * Called from run to update player information
     */
    fun update(){
        level.resolutionOffset = adjustedScreenDimensions
        player.pos = adjustedScreenDimensions - Vector2(player.WIDTH / 2,player.WIDTH / 2)
        //Find time difference
        val newTime = System.currentTimeMillis()
        // seconds passed calculated by finding difference between frames,
        // we use this to more accurately calculate the speed of playfield items.
        val maxTime : Float = 25f/1000f
        // The frame time is capped at 25 ms, so a 40 ms gap counts as 0.025 s. While slowMotion is set
        // and the player is airborne, it is divided by 10, giving 0.0025 s.
        var timeInSeconds : Float = (newTime - oldTime) / 1000f
        if(timeInSeconds > maxTime)
            timeInSeconds = maxTime
        if(slowMotion.value && !player.onGround) // if in the air, move the world
            timeInSeconds /= 10
        oldTime = newTime

        player.update(timeInSeconds, level)
        level.update(timeInSeconds)
    }

    /**
     * Draws to canvas
     */
    fun draw(){
        // Frames are skipped until the surface exists. Each lockCanvas is paired with
        // unlockCanvasAndPost.
        if(holder.surface?.isValid == true){

            canvas = holder.lockCanvas()
            canvas?.drawColor(Color.BLACK)
            paint.color = Color.argb(255,255,100,100)
            level.draw(canvas!!, paint, player.health, player.MAX_HEALTH)
            player.draw(canvas!!,paint)

            holder.unlockCanvasAndPost(canvas)

        }
    }

    /**
     * Function that pauses the game
     */
    fun pause(){
        playing = false
        runBlocking { loop?.join() }
    }

    /**
     * Function that resumes the game
     */
    fun resume(){
        playing = true
        run()
    }

}
