/*
 * Walks the floating lyric window end to end as a printed demo, with no assertions. Each step runs
 * an action and lets the main looper run the posted UI work. It then prints ReactHost's view of
 * the window and every device event that reached JS. It clears those events so each step shows
 * only its own. Partway through, it saves a PNG of the paused window under target.
 */
package mr.hulu.music.lyricUtil

import android.graphics.Bitmap
import android.view.Gravity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the React Native host's part, calls LyricModule as the JS app would, taps as a
 * user would, and prints after each step what the window shows and the events that reached JS.
 * Run with: mvn -q test -Dtest=LyricExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LyricExample {
    @Test fun run() = ReactHost().use { host ->
        val module = host.module
        // The idle after the action is needed because module calls only post to the UI thread;
        // without it, describe would show the state before the step.
        fun step(what: String, action: () -> Unit) {
            println("> $what")
            action(); host.idle()
            println("  ${host.describe()}")
            host.events.forEach { (name, data) -> println("  JS got $name $data") }
            host.events.clear()
        }
        step("showLyricWindow('Ready', fontSize 26, color #FF5A5AFF, widthPercent 0.9, topPercent 0.3)") {
            println("  promise: " + host.show("Ready", "fontSize" to 26.0, "color" to "#FF5A5AFF", "widthPercent" to 0.9, "topPercent" to 0.3))
        }
        step("setLine('Twinkle twinkle little star', 'a translation', 2000 ms)") { module.setLine("Twinkle twinkle little star", "a translation", 2000.0) }
        step("1 s later") { host.idle(1000) }
        // The first idle runs the posted pause; only then does the 1 s wait show the sweep
        // holding.
        step("setPaused(true), then 1 s") { module.setPaused(true); host.idle(); host.idle(1000) }
        val shot = host.snapshot()
        // The folder is made first because opening a file stream fails when its parent directory
        // is missing.
        File("target").mkdirs()
        File("target/lyric-window.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved target/lyric-window.png (${shot.width} x ${shot.height})")
        step("setPaused(false), then 1 s") { module.setPaused(false); host.idle(); host.idle(1000) }
        step("setText('Static line\\nits second line')") { module.setText("Static line\nits second line") }
        step("setWidth(0.6), setAlign(START), setFontSize(30)") { module.setWidth(0.6); module.setAlign(Gravity.START); module.setFontSize(30f) }
        step("tap the lyrics") { host.tap() }
        step("press A+") { host.press("A+") }
        step("press 🎨") { host.press("🎨") }
        step("press ⏩ then ⏪") { host.press("⏩"); host.press("⏪") }
        // Down at (100, 100), moved to and released at (60, 40): 40 px left and 60 px up.
        step("drag 40 px left and 60 px up") { host.touch(100f to 100f, 60f to 40f, 60f to 40f) }
        step("press 🔒") { host.press("🔒") }
        step("press 🔓") { host.press("🔓") }
        step("tap, then press 🏠") { host.tap(); host.press("🏠") }
        // Reads Robolectric's record of started activities. It prints null if the home button
        // started none.
        println("  started: " + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.flattenToShortString())
        // Left alone, the toolbar hides 4 s after the last press.
        step("toolbar left alone for 4 s") { host.idle(4000) }
        step("tap, then press ✕") { host.tap(); host.press("✕") }
    }
}
