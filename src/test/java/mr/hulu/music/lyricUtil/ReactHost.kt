/*
 * Plays React Native's part for the tests. It builds a context whose device events go into a list,
 * and a static mock that makes Arguments.createMap return a JavaOnlyMap. It takes the module from
 * LyricPackage. Reads go back through Robolectric's WindowManager: the first view is the lyric
 * window and any later view the unlock button. Accessors walk a fixed child layout and read
 * private karaoke fields by reflection, so renaming those fields or reordering children breaks the
 * tests. Helpers that act idle the looper afterwards, because the module posts its work to the UI
 * thread.
 */
package mr.hulu.music.lyricUtil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Does React Native's part for the tests and LyricExample, since its JS runtime and native side
 * can't run on the JVM: builds the context, takes LyricModule from LyricPackage as the app
 * registers it, and reads the windows back off Robolectric's WindowManager. Close it after use.
 */
class ReactHost : AutoCloseable {
    /** Stand-in for React Native's JS side: the device events that reached it, in order. */
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Overriding emitDeviceEvent records each event instead of sending it to a JS runtime.
     */
    val context: ReactApplicationContext = object : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
        override fun emitDeviceEvent(eventName: String, data: Any?) { events += eventName to data }
    }

    /** Stand-in for React Native's native maps, which need its C++ side: plain Java maps. */
    private val nativeMaps = Mockito.mockStatic(Arguments::class.java).apply {
        // Every createMap gets a new JavaOnlyMap, so tests can read updates back with getDouble
        // and getBoolean.
        `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

    /**
     * single fails if the package ever registers anything other than exactly one module.
     */
    val module = LyricPackage().createNativeModules(context).single() as LyricModule
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    // With frames paused the clock drives the sweep; posted calls run once a frame passes.
    init { ShadowChoreographer.setPaused(true) }

    /**
     * A Mockito static mock belongs to the thread that opened it, so close on that same thread.
     */
    override fun close() = nativeMaps.close()

    /** Runs the main looper for ms, so calls posted to the UI thread, frames and timers happen. */
    fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Shows the window as the JS app does; the list gets "resolve" or "reject" and the value. */
    fun show(text: String?, vararg options: Pair<String, Any>): List<Any?> {
        // The promise is a dynamic proxy. Whichever method is called records its name and its last
        // argument, so reject(e) records the exception. An empty list means the promise never
        // settled.
        val settled = mutableListOf<Any?>()
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            settled += method.name; settled += args?.last(); null
        } as Promise
        // The pairs are flattened into alternating keys and values, the form JavaOnlyMap.of takes.
        module.showLyricWindow(text, JavaOnlyMap.of(*options.flatMap { it.toList() }.toTypedArray()), promise)
        // The idle runs the posted show, so the promise has settled before the list is returned.
        idle()
        return settled
    }

    /**
     * Views appear in the order they were added, which is why root is the first.
     */
    val windows: List<View> get() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
    val root get() = windows.first() as ViewGroup
    val params get() = root.layoutParams as WindowManager.LayoutParams
    val lyricArea get() = root.getChildAt(0) as ViewGroup
    val karaoke: View get() = lyricArea.getChildAt(0)
    val translation get() = lyricArea.getChildAt(1) as TextView
    val toolbar get() = root.getChildAt(1) as ViewGroup
    val toolbarShown get() = toolbar.visibility == View.VISIBLE
    val text get() = karaokeField("currentText") as String
    val progress get() = karaokeField("sweepProgress") as Float
    val playedPaint get() = karaokeField("playedPaint") as Paint
    /**
     * Throws when the field is missing or holds null.
     */
    fun karaokeField(name: String, view: View = karaoke): Any = view.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(view)!!
    val updates get() = events.filter { it.first == "onLyricWindowUpdated" }.map { it.second as JavaOnlyMap }

    /** Presses a toolbar button, or the 🔓 window, as a user does. */
    fun press(label: String) {
        // Buttons are matched by their exact text, and first throws if none matches. performClick
        // fires even while the toolbar is hidden, so tests can press without tapping first.
        val buttons = (0 until toolbar.childCount).map { toolbar.getChildAt(it) } + windows.drop(1)
        buttons.first { (it as TextView).text == label }.performClick()
        idle()
    }

    /** A finger on the lyric area: down at the first point, moved through the rest, up at the last. */
    fun touch(vararg points: Pair<Float, Float>) {
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Event times step 10 ms apart from a down time of 0. A single point would be sent
            // only as a down, with no up.
            lyricArea.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, x, y, 0))
        }
        idle()
    }

    /**
     * Down and up at the same point: no movement at all.
     */
    fun tap() = touch(50f to 50f, 50f to 50f)

    /** The lyric window as drawn on screen (needs Robolectric's native graphics). */
    fun snapshot(view: View = root): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** What the window shows, a line for the example's output. */
    fun describe() = if (windows.isEmpty()) "windows: 0" else
        "windows: ${windows.size}  x=${params.x} y=${params.y} width=${params.width}  text='$text' " +
            "translation='${if (translation.visibility == View.VISIBLE) translation.text else ""}' " +
            "progress=${"%.2f".format(progress)} fontSize=${playedPaint.textSize / context.resources.displayMetrics.scaledDensity} " +
            "toolbar=${if (toolbarShown) "shown" else "hidden"} " +
            "locked=${params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0}"
}
