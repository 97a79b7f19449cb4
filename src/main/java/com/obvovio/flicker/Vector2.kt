/*
 * A 2D float vector whose operators return new vectors. plus, minus, times and unaryMinus clamp
 * each component to ±maxX or ±maxY through checkMax and carry the limits forward. div and within
 * do not clamp, and div returns a vector with the default limits. rootX, rootY and root2 change
 * the vector in place.
 */
package com.obvovio.flicker

import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class Vector2(var x: Float, var y: Float, val maxX:Float = 1000000f, val maxY:Float = 1000000f) {

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    companion object{
        // UP has y = -1, so y grows downward, matching Canvas coordinates.
        val UP = Vector2(0f, -1f)
        val DOWN = Vector2(0f, 1f)
        val LEFT = Vector2(-1f, 0f)
        val RIGHT = Vector2(1f, 0f)
    }

    /**
     * Returns a clamped copy, for example x = 1500000 with the default limit becomes 1000000.
     */
    private fun checkMax():Vector2 {
        var newX = this.x
        var newY = this.y
        if (this.x > maxX) {
            newX = maxX
        }
        if (this.x < -maxX) {
            newX = -maxX
        }
        if (this.y > maxY) {
            newY = maxY
        }
        if (this.y < -maxY) {
            newY = -maxY
        }
        return Vector2(newX, newY, maxX, maxY)
    }

    /**
     * Checks whether other lies strictly inside the box this ± range on both axes. For this (0,0)
     * and range (10,10), (9,-9) is inside and (10,0) is not.
     */
    fun within(other:Vector2, range:Vector2): Boolean {

        val upperBound = this + range
        val lowerBound = this - range

        val smallerCheck = (other.x < upperBound.x && other.y < upperBound.y)
        val largerCheck = (other.x > lowerBound.x && other.y > lowerBound.y)

        return (smallerCheck && largerCheck)

    }

    fun ix(): Int { return x.toInt() }
    fun iy(): Int { return y.toInt() }

    fun root2() {
        rootX()
        rootY()
    }

    // square root of the magnitude, keeping the sign
    fun rootX() {
        // For example, x = -9 gives 3 * -1 = -3.
        x = sqrt(abs(x)) * sign(x)
    }

    fun rootY() {
        y = sqrt(abs(y)) * sign(y)
    }

    /**
     * Sum of the absolute components, so (-3,4) gives 7.
     */
    fun sumAbs(): Float {
        val a = abs()
        return a.x + a.y
    }

    /**
     * Scales so that |x|+|y| equals 1, not so the vector has unit length; (3,-1) becomes
     * (0.75,-0.25).
     */
    fun normal(): Vector2 {
        val total = abs(x) + abs(y)
        val x = x/total
        val y = y/total
        return Vector2(x,y, maxX, maxY)
    }

    fun abs():Vector2 {
        return Vector2(abs(x), abs(y), maxX, maxY)
    }

    operator fun plus(inc:Vector2):Vector2 {
        return Vector2(x + inc.x, y + inc.y, maxX, maxY).checkMax()
    }

    operator fun times(inc:Vector2):Vector2 {
        return Vector2(x * inc.x, y * inc.y, maxX, maxY).checkMax()
    }

    operator fun times(inc:Float):Vector2 {
        return Vector2(x * inc, y * inc, maxX, maxY).checkMax()
    }

    operator fun times(inc:Int):Vector2 {
        return Vector2(x * inc, y * inc, maxX, maxY).checkMax()
    }
    /**
     * This is not an operator, so it is called as .div(...).
     */
    fun div(inc:Float):Vector2 {
        return Vector2(x/inc, y/inc)
    }

    fun div(d:Vector2):Vector2 {
        return Vector2(x/d.x, y/d.y)
    }

    operator fun unaryMinus(): Vector2 {
        return Vector2(-x, -y, maxX, maxY).checkMax()
    }

    operator fun minus(v:Vector2):Vector2 {
        return Vector2(x - v.x, y - v.y, maxX, maxY).checkMax()
    }

    operator fun minus(v:Float):Vector2 {
        return Vector2(x - v, y - v, maxX, maxY).checkMax()
    }

    override fun toString(): String {
        return "Vector2( $x , $y )"
    }

    /**
     * Returns the plain sum of the components, so (2,3) gives 5.
     */
    fun toFloat(): Float {
        return x + y
    }

}
