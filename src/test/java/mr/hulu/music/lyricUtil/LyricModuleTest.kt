/*
 * Checks LyricModule and its window through ReactHost, with frames paused so the looper clock
 * decides timing. Each test acts through module calls, taps, presses or drags. It then reads back
 * WindowManager params, private karaoke view fields and the events sent to JS. Pixel values follow
 * from the screen size, and percents place the window within the free space left beside it, not
 * across the whole screen.
 */
package mr.hulu.music.lyricUtil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// Robolectric's default screen: 320 x 470 px at density 1, so 1dp is 1px.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LyricModuleTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host and windows.
     */
    private val host = ReactHost()
    private val module = host.module

    /**
     * Closing releases the static Arguments mock. A second static mock of the same class cannot be
     * opened while it stays active.
     */
    @After fun close() = host.close()

    /**
     * Module calls only post to the UI thread, so the idle is what makes their effect visible to
     * the asserts.
     */
    private fun call(block: LyricModule.() -> Unit) { module.block(); host.idle() }
    private fun lastUpdate() = host.updates.last()
    /**
     * Width 0.5 of 320 gives a 160 px window, which many expected numbers below rely on.
     */
    private fun showHalfWidth() = host.show("Hello", "widthPercent" to 0.5)

    @Test fun `show places and styles the window from the options`() {
        val settled = host.show("Hi", "fontSize" to 30.0, "color" to "#FF0000FF", "widthPercent" to 0.5,
            "leftPercent" to 0.25, "topPercent" to 0.5, "align" to Gravity.START)
        assertEquals(listOf("resolve", true), settled)
        assertEquals(1, host.windows.size)
        assertEquals(TYPE_APPLICATION_OVERLAY, host.params.type)
        // Width is 0.5 × 320 = 160. x is 0.25 × (320 − 160) = 40, so leftPercent spreads over the
        // free width.
        assertEquals(listOf(160, 40, 234), listOf(host.params.width, host.params.x, host.params.y))
        assertEquals("Hi", host.text)
        assertEquals(30f, host.playedPaint.textSize)
        assertEquals(Color.RED, host.playedPaint.color)
        assertEquals(Gravity.START, host.karaokeField("alignGravity"))
    }

    /**
     * The promise still resolves true, but width stays 160 and text stays Hello.
     */
    @Test fun `a second show is ignored`() {
        showHalfWidth()
        assertEquals(listOf("resolve", true), host.show("Again", "widthPercent" to 1.0))
        assertEquals(listOf(1, 160, "Hello"), listOf(host.windows.size, host.params.width, host.text))
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a bad string. That exception is the
     * rejection value, and no window stays behind.
     */
    @Test fun `a failed show rejects, tears down, and the next show builds again`() {
        val settled = host.show("Hi", "color" to "not a colour")
        assertEquals("reject", settled[0])
        assertTrue(settled[1] is IllegalArgumentException)
        assertEquals(0, host.windows.size)
        assertEquals(listOf("resolve", true), host.show("Hi"))
        assertEquals(1, host.windows.size)
    }

    /**
     * Width 2.0 clamps to the full 320 px and font 100 to 60. Width 0.1 rises to 96 px (0.3 × 320)
     * and font 5 to 12. topPercent −1 pins y at 0, and leftPercent 2 puts x at 320 − 96.
     */
    @Test fun `sizes, fonts and positions are clamped`() {
        host.show("Hi", "widthPercent" to 2.0, "fontSize" to 100.0)
        assertEquals(listOf(320, 60f), listOf(host.params.width, host.playedPaint.textSize))
        call { setWidth(0.1); setFontSize(5f); setTopPercent(-1.0); setLeftPercent(2.0) }
        assertEquals(listOf(96, 12f), listOf(host.params.width, host.playedPaint.textSize))
        assertEquals(listOf(320 - 96, 0), listOf(host.params.x, host.params.y))
    }

    /**
     * Locking adds the unlock window; hiding must remove it too. Progress frozen over 5 s shows
     * the sweep stopped. The next show comes up touchable, so the lock does not carry over.
     */
    @Test fun `hide removes both windows and stops the sweep and timers`() {
        showHalfWidth()
        call { setLine("Line", null, 1000.0) }
        host.tap()
        host.press("🔒")
        val karaoke = host.karaoke
        call { hideLyricWindow() }
        assertEquals(0, host.windows.size)
        val progress = host.karaokeField("sweepProgress", karaoke)
        host.idle(5000)
        assertEquals(progress, host.karaokeField("sweepProgress", karaoke))
        assertEquals(listOf("resolve", true), showHalfWidth())
        assertEquals(0, host.params.flags and FLAG_NOT_TOUCHABLE)
    }

    /**
     * At 480 ms, progress is about half, allowing for frame steps; by 1080 ms it is exactly 1. A
     * line with duration 0 and an empty translation shows as fully played, with the translation
     * gone.
     */
    @Test fun `a line sweeps from 0 to 1 over its duration, with its translation`() {
        showHalfWidth()
        call { setLine("Line", "Translation", 1000.0) }
        assertEquals(listOf("Line", "Translation", View.VISIBLE), listOf(host.text, host.translation.text, host.translation.visibility))
        // Progress is near 0, not exactly 0, because call already idled 20 ms.
        assertEquals(0f, host.progress, 0.05f)
        host.idle(480)
        assertEquals(0.5f, host.progress, 0.1f)
        host.idle(600)
        assertEquals(1f, host.progress)
        call { setLine("Next", "", 0.0) }
        assertEquals(View.GONE, host.translation.visibility)
        assertEquals(1f, host.progress)
    }

    /**
     * A pause before any line leaves the later line free to sweep. A pause at about 300 ms holds
     * progress between 0 and 1 for 2 s, and 1 s after resume it reaches 1.
     */
    @Test fun `pause holds the sweep and resume goes on, and before any sweep it does nothing`() {
        showHalfWidth()
        call { setPaused(true) }
        call { setLine("Line", null, 1000.0) }
        host.idle(300)
        call { setPaused(true) }
        val held = host.progress
        assertTrue(held > 0f && held < 1f)
        host.idle(2000)
        assertEquals(held, host.progress)
        call { setPaused(false) }
        host.idle(1000)
        assertEquals(1f, host.progress)
    }

    /**
     * Only the text before the first newline goes to the karaoke line. The rest, newlines kept,
     * becomes the translation.
     */
    @Test fun `static text splits at the first newline and shows fully played`() {
        showHalfWidth()
        call { setText("a\nb\nc") }
        assertEquals(listOf("a", 1f, "b\nc", View.VISIBLE), listOf(host.text, host.progress, host.translation.text, host.translation.visibility))
        call { setText("solo") }
        assertEquals(View.GONE, host.translation.visibility)
    }

    /**
     * The default width is 294 px, centred at x = (320 − 294) / 2 = 13. At width 160, x = 80 =
     * (320 − 160) / 2, so the stored left percent, not the pixel x, is kept.
     */
    @Test fun `the app restyles and moves the window`() {
        host.show("Hi")
        assertEquals(listOf(294, 13), listOf(host.params.width, host.params.x))
        call { setWidth(0.5) }
        assertEquals(listOf(160, 80), listOf(host.params.width, host.params.x))
        call { setLeftPercent(0.25); setTopPercent(0.5); setAlign(Gravity.END); setFontSize(40f); setColors("#00FF00FF", null) }
        assertEquals(listOf(40, (470 - host.root.height) / 2), listOf(host.params.x, host.params.y))
        assertEquals(listOf(Gravity.END, Gravity.END), listOf(host.karaokeField("alignGravity"), host.translation.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK))
        // The translation is drawn at 0.6 of the lyric size: 40 gives 24.
        assertEquals(listOf(40f, 24f), listOf(host.playedPaint.textSize, host.translation.textSize))
        assertEquals(Color.GREEN, host.playedPaint.color)
    }

    /**
     * Taps toggle the toolbar. The ⏩ press at 3 s restarts the 4 s timer, so the toolbar is still
     * shown at 6 s and hidden by 7.1 s.
     */
    @Test fun `a tap toggles the toolbar, which hides 4 s after the last press`() {
        showHalfWidth()
        host.tap()
        assertTrue(host.toolbarShown)
        host.tap()
        assertFalse(host.toolbarShown)
        host.tap()
        host.idle(3000)
        host.press("⏩")
        host.idle(3000)
        assertTrue(host.toolbarShown)
        host.idle(1100)
        assertFalse(host.toolbarShown)
    }

    /**
     * A 6 px wobble that returns to its start counts as a tap. It shows the toolbar, leaves x and
     * y unchanged, and sends no update. Real drags move by the finger's offset, are clamped to the
     * screen, and report percents of the free space: 40 / (320 − 160) = 0.25.
     */
    @Test fun `a drag moves the window within the screen and reports where it ended`() {
        showHalfWidth()
        host.touch(100f to 100f, 106f to 106f, 100f to 100f)
        assertEquals(listOf(80, 351, 0), listOf(host.params.x, host.params.y, host.updates.size))
        assertTrue(host.toolbarShown)
        host.touch(100f to 100f, 60f to 50f, 60f to 50f)
        assertEquals(listOf(40, 301), listOf(host.params.x, host.params.y))
        assertEquals(0.25, lastUpdate().getDouble("leftPercent"), 0.001)
        assertEquals(301.0 / (470 - host.root.height), lastUpdate().getDouble("topPercent"), 0.001)
        host.touch(100f to 100f, -900f to -900f, -900f to -900f)
        assertEquals(listOf(0, 0), listOf(host.params.x, host.params.y))
        host.touch(0f to 0f, 900f to 900f, 900f to 900f)
        assertEquals(listOf(160, 470 - host.root.height), listOf(host.params.x, host.params.y))
        assertEquals(listOf(1.0, 1.0), listOf(lastUpdate().getDouble("leftPercent"), lastUpdate().getDouble("topPercent")))
    }

    /**
     * Locking hides the toolbar and sets FLAG_NOT_TOUCHABLE on the lyric window. It adds a second
     * window holding 🔓, and reports locked true; pressing 🔓 reverses all of this.
     */
    @Test fun `lock makes the window click-through and the unlock window undoes it`() {
        showHalfWidth()
        host.tap()
        host.press("🔒")
        assertEquals(2, host.windows.size)
        assertEquals(FLAG_NOT_TOUCHABLE, host.params.flags and FLAG_NOT_TOUCHABLE)
        assertTrue(lastUpdate().getBoolean("locked"))
        assertFalse(host.toolbarShown)
        host.press("🔓")
        assertEquals(1, host.windows.size)
        assertEquals(0, host.params.flags and FLAG_NOT_TOUCHABLE)
        assertFalse(lastUpdate().getBoolean("locked"))
    }

    /**
     * A+ from the default gives 24, so the default is 22. Two A− presses give 20. From 59, A+
     * stops at 60 rather than 61.
     */
    @Test fun `A- and A+ step the font by 2 within 12 to 60`() {
        showHalfWidth()
        host.press("A+")
        assertEquals(24.0, lastUpdate().getDouble("fontSize"), 0.0)
        assertEquals(24f * 0.6f, host.translation.textSize, 0.01f)
        host.press("A-"); host.press("A-")
        assertEquals(20f, host.playedPaint.textSize)
        call { setFontSize(59f) }
        host.press("A+")
        assertEquals(60.0, lastUpdate().getDouble("fontSize"), 0.0)
    }

    /**
     * A custom colour is not a preset, so the first press lands on index 1. Four more go 2, 3, 4,
     * then back to 0, which shows there are five presets.
     */
    @Test fun `the colour button steps through the presets and wraps`() {
        host.show("Hi", "color" to "#FF0000FF")
        host.press("🎨")
        assertEquals(listOf(1.0, Color.parseColor("#4FC3F7")), listOf(lastUpdate().getDouble("colorIndex"), host.playedPaint.color))
        repeat(4) { host.press("🎨") }
        assertEquals(listOf(0.0, Color.parseColor("#FFF04C")), listOf(lastUpdate().getDouble("colorIndex"), host.playedPaint.color))
    }

    /**
     * Robolectric records the started activity, so the test can read which one home launched.
     */
    @Test fun `home starts the app's launch activity`() {
        showHalfWidth()
        host.press("🏠")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("mr.hulu.music/.MainActivity", started.component!!.flattenToShortString())
    }

    /**
     * Events arrive in press order, and close sends null data after removing the window.
     */
    @Test fun `the offset buttons send half seconds and close tells the app`() {
        showHalfWidth()
        host.press("⏪"); host.press("⏩")
        host.press("✕")
        assertEquals(0, host.windows.size)
        assertEquals(listOf("onLyricOffsetAdjust" to -0.5, "onLyricOffsetAdjust" to 0.5, "onLyricWindowClosed" to null), host.events)
    }

    /**
     * An accelerometer is registered so the view's rotation listener has a sensor to hear. In
     * landscape the screen is 470 wide: width 0.5 × 470 = 235, and leftPercent 1 puts x at 470 −
     * 235.
     */
    @Test fun `rotation recomputes size and position from the stored percents`() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        host.show("Hi", "widthPercent" to 0.5, "leftPercent" to 1.0, "topPercent" to 0.0)
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0f, 0f)).build())
        assertEquals(listOf(235, 235, 0), listOf(host.params.width, host.params.x, host.params.y))
    }

    /**
     * Red is the played colour, white the unplayed one, and the translucent black is the
     * background. Centred text starts at (width − text width) / 2, and red must end by the
     * progress point. Start and end alignment put ink within 5 px of an edge. Text too long to fit
     * is squeezed through textScaleX to within 10 px of the view width.
     */
    @Test fun `the played colour covers the text up to the progress, aligned and squeezed to fit`() {
        host.show("Hi", "color" to "#FF0000FF", "fontSize" to 40.0)
        call { setLine("Lyric", null, 1000.0) }
        host.idle(480)
        val shot = host.snapshot(host.karaoke)
        val textWidth = host.playedPaint.measureText("Lyric")
        val start = (shot.width - textWidth) / 2
        val red = columns(shot) { it == Color.RED }
        val white = columns(shot) { it == Color.WHITE }
        assertTrue(red.first >= start - 1 && red.last <= start + textWidth * host.progress)
        assertTrue(white.last > red.last + textWidth / 4)
        assertTrue(columns(shot) { it == Color.argb(0xB3, 0, 0, 0) }.first < red.first)
        call { setAlign(Gravity.START) }
        assertTrue(columns(host.snapshot(host.karaoke), ::isInk).first < 5)
        call { setAlign(Gravity.END) }
        assertTrue(columns(host.snapshot(host.karaoke), ::isInk).last > shot.width - 5)
        call { setText("A line far too long to fit the floating lyric window") }
        // The squeeze is read only after a draw, since the check relies on the view having drawn.
        host.snapshot(host.karaoke)
        assertTrue(host.playedPaint.textScaleX < 1f && host.playedPaint.measureText(host.text) in shot.width - 10f..shot.width.toFloat())
    }

    /**
     * Any pixel that is not fully transparent counts as ink.
     */
    private fun isInk(pixel: Int) = Color.alpha(pixel) > 0

    /** The first and last pixel columns that hold a pixel that matches. */
    private fun columns(shot: Bitmap, matches: (Int) -> Boolean) =
        (0 until shot.width).filter { x -> (0 until shot.height).any { matches(shot.getPixel(x, it)) } }.let { it.first()..it.last() }
}
