package com.obvovio.flicker

/**
 * Game state codes.
 */
const val PLAYING = 0
const val RESTART = 1
const val NEXT = 2
const val QUIT = 3
/**
 * Side of one grid cell in pixels. Switch places and centres itself within this cell.
 */
const val PIXELS = 150
