/*
 * Lets JavaScript drive the floating lyric window. One LyricView is built when the module is
 * built, and its three callbacks are wired then. Each bridge method posts its call to the UI
 * thread and runs it there against that view. View callbacks come back as device events: window
 * updates as a map, close with no data, and offset adjustments as seconds. Only showLyricWindow
 * settles a promise; the other calls return at once and report nothing back.
 */
package mr.hulu.music.lyricUtil

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

/**
 * 悬浮歌词的 JS 接口：每个调用都在 UI 线程上交给 LyricView，回调变为设备事件。
 */
class LyricModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val lyricView = LyricView(reactContext).apply {
        // Each value is typed by kind. Booleans stay booleans, every Number becomes a double, and
        // anything else becomes its string. So an Int font size of 24 reaches JS as 24.0.
        onWindowUpdated = { values ->
            val map = Arguments.createMap()
            values.forEach { (key, value) ->
                when (value) {
                    is Boolean -> map.putBoolean(key, value)
                    is Number -> map.putDouble(key, value.toDouble())
                    else -> map.putString(key, value.toString())
                }
            }
            emit("onLyricWindowUpdated", map)
        }
        onWindowClosed = { emit("onLyricWindowClosed", null) }
        onOffsetAdjust = { seconds -> emit("onLyricOffsetAdjust", seconds) }
    }

    override fun getName() = "LyricModule"

    private fun emit(eventName: String, data: Any?) = reactApplicationContext.emitDeviceEvent(eventName, data)

    // Views and WindowManager may only be touched on the UI thread.
    private fun ui(block: LyricView.() -> Unit) { UiThreadUtil.runOnUiThread { lyricView.block() } }

    @ReactMethod
    fun showLyricWindow(text: String?, options: ReadableMap?, promise: Promise) = ui {
        // The try runs inside the posted block, so a failure on the UI thread still reaches JS as
        // a rejection. The promise resolves only after the view call returns.
        try {
            // Null options become an empty map, so the view always gets a map.
            showLyricWindow(text, options?.toHashMap() ?: emptyMap())
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * These calls are posted and forgotten: JS learns nothing of whether they ran or failed.
     */
    @ReactMethod fun hideLyricWindow() = ui { hideLyricWindow() }
    @ReactMethod fun setLine(lrc: String, translation: String?, durationMs: Double) = ui { setLine(lrc, translation, durationMs) }
    @ReactMethod fun setPaused(paused: Boolean) = ui { setPaused(paused) }
    @ReactMethod fun setText(text: String) = ui { setText(text) }
    @ReactMethod fun setAlign(gravity: Int) = ui { setAlign(gravity) }
    @ReactMethod fun setTopPercent(pct: Double) = ui { setTopPercent(pct) }
    @ReactMethod fun setLeftPercent(pct: Double) = ui { setLeftPercent(pct) }
    @ReactMethod fun setColors(textColor: String?, backgroundColor: String?) = ui { setColors(textColor, backgroundColor) }
    @ReactMethod fun setWidth(pct: Double) = ui { setWidth(pct) }
    @ReactMethod fun setFontSize(fontSize: Float) = ui { setFontSize(fontSize) }
}
