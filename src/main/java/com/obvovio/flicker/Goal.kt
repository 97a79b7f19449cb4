/*
 * Level object carrying a destination string, an unlock list and a visibility flag.
 */
package com.obvovio.flicker

class Goal(pos : Vector2, val to : String): LevelObject(pos) {

    var unlocks: MutableList<String> = mutableListOf()
    var alwaysVisible = false

}
