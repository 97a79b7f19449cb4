// Stand-in for androidx.core's GestureDetectorCompat, which no registry here serves: only what
// MainActivity calls. Each event is handed on to the platform's GestureDetector, which does the work.
package androidx.core.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class GestureDetectorCompat(context: Context, listener: GestureDetector.OnGestureListener) {
    private val detector = GestureDetector(context, listener)

    fun onTouchEvent(event: MotionEvent?): Boolean = event != null && detector.onTouchEvent(event)
}
