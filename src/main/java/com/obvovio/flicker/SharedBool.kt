/*
 * A mutable Boolean holder, so several objects can share one flag.
 */
package com.obvovio.flicker

class SharedBool (var value:Boolean) {}
