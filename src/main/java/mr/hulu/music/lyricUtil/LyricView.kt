/*
 * Shows song lyrics in a floating overlay window drawn over other apps through WindowManager, and
 * lets the user tap, drag, lock, restyle or close it. showLyricWindow builds a FrameLayout that
 * holds the lyric container (a KaraokeTextView line plus an optional second TextView) and a
 * toolbar that starts hidden. hideLyricWindow removes that window and clears the view references.
 * Position and width are kept as fractions of the screen (leftPercent, topPercent, widthPercent)
 * and turned into pixel x, y and width when the window is shown, rotated, dragged or changed
 * through a setter. setLine starts a ValueAnimator that moves the karaoke clip from 0 to 1, and
 * setPaused pauses or resumes it. User changes are reported back through the onWindowUpdated,
 * onWindowClosed and onOffsetAdjust callbacks.
 */
package mr.hulu.music.lyricUtil

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.react.bridge.ReactContext

/**
 * 悬浮歌词视图，通过 WindowManager 以 TYPE_APPLICATION_OVERLAY 悬浮于其他应用之上。
 *
 * 功能：
 *  - 卡拉OK歌词逐字渐变进度条
 *  - 可拖动（仅解锁状态）
 *  - 点击歌词区域：显示/隐藏工具栏
 *  - 工具栏：🔒锁定 / 字体 - / 字体 + / 换色 / 主页 / 偏移 - / 偏移 + / 关闭；锁定后显示独立的 🔓 解锁按钮
 *  - 横竖屏自动适配
 */
class LyricView(private val reactContext: ReactContext) {

    /**
     * windowManager doubles as the "window is shown" flag: showLyricWindow builds only while it is
     * null, and hideLyricWindow sets it back to null.
     */
    private var windowManager: WindowManager? = null
    private var rootView: FrameLayout? = null
    private var layoutParams: WindowManager.LayoutParams? = null

    /**
     * Receives leftPercent, topPercent, widthPercent, fontSize, colorIndex and locked; fontSize
     * and colorIndex are sent as Double.
     */
    var onWindowUpdated: ((Map<String, Any>) -> Unit)? = null
    var onWindowClosed: (() -> Unit)? = null
    /**
     * The toolbar buttons call this with -0.5 or +0.5; applying the offset is left to the
     * receiver.
     */
    var onOffsetAdjust: ((deltaSeconds: Double) -> Unit)? = null

    // 可编辑状态
    private var locked = false
    // 拖动
    private var initialX = 0
    private var initialY = 0
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; each MOVE computes its delta from these
     * and from initialX/initialY, not from the previous event.
     */
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var isDragging = false
    private var downTime = 0L

    /**
     * Pixel size of the default display, read when the window is shown and again on each
     * orientation callback; both are 0 before the first show.
     */
    private var screenWidth = 0.0
    private var screenHeight = 0.0

    /**
     * leftPercent and topPercent are fractions of the free space, not of the screen: x =
     * leftPercent * (screenWidth - width). For example, 1080 px wide with widthPercent 0.92 gives
     * width 993, free space 87, and x 43 at leftPercent 0.5.
     */
    private var widthPercent = 0.92
    private var leftPercent = 0.5
    private var topPercent = 0.75
    private var fontSize = 22f
    private var alignGravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

    // 解锁按钮（独立小浮层，始终可见可点）
    private var unlockView: TextView? = null
    /**
     * Layout for the separate unlock window; it exists only while the lyric window is locked.
     */
    private var unlockParams: WindowManager.LayoutParams? = null

    /**
     * NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets touches
     * outside the overlay reach other windows; lock() adds NOT_TOUCHABLE on top of these.
     */
    private fun baseFlags(): Int =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

    /**
     * Font size bounds in sp, used by showLyricWindow, changeFontSize and setFontSize.
     */
    private val minFont = 12f
    private val maxFont = 60f
    /**
     * Each pair is (played colour, base colour); colorIndex picks the pair and cycleColor advances
     * it with wraparound.
     */
    private val colorPresets: List<Pair<String, String>> = listOf(
        "#FFF04C" to "#FFFFFF",
        "#4FC3F7" to "#FFFFFF",
        "#81F7A0" to "#FFFFFF",
        "#FF8FA3" to "#FFFFFF",
        "#FFB74D" to "#FFFFFF",
    )
    private var colorIndex = 0

    // 核心视图
    private var karaokeView: KaraokeTextView? = null
    private var secondaryView: TextView? = null
    private var toolbar: LinearLayout? = null

    private var orientationEventListener: OrientationEventListener? = null
    private var sweepAnimator: ValueAnimator? = null
    /**
     * Main-looper handler used only for the delayed toolbar hide.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Truncates toward zero; at density 2.75, dp(6) = 16 px.
     */
    private fun dp(v: Int): Int = (v * reactContext.resources.displayMetrics.density).toInt()

    // ============ 创建悬浮窗 ============
    @SuppressLint("ClickableViewAccessibility")
    fun showLyricWindow(
        initText: String?,
        options: Map<String, Any?>
    ) {
        // If any step fails, hideLyricWindow clears the partly built state before the exception is
        // rethrown, so windowManager is null again and a later call can start fresh.
        try {
            // A call while the window is already shown does nothing, and its text and options are
            // ignored.
            if (windowManager == null) {
                windowManager = reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                layoutParams = WindowManager.LayoutParams()

                val displayMetrics = DisplayMetrics()
                windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                screenWidth = displayMetrics.widthPixels.toDouble()
                screenHeight = displayMetrics.heightPixels.toDouble()

                // Overlay window type depends on the API level: TYPE_SYSTEM_ALERT below Android O,
                // TYPE_APPLICATION_OVERLAY from O on.
                layoutParams?.type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                } else {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                }

                val tp = options["topPercent"]
                val lp = options["leftPercent"]
                val align = options["align"]
                val color = options["color"]?.toString()
                val bgColor = options["backgroundColor"]?.toString()
                val wp = options["widthPercent"]
                val fs = options["fontSize"]

                // Values go through toString, so numbers and numeric strings both parse; anything
                // unparsable falls back to the default. leftPercent and topPercent are not clamped
                // here, unlike in the setters.
                widthPercent = (wp?.toString()?.toDoubleOrNull() ?: 0.92).coerceIn(0.3, 1.0)
                leftPercent = lp?.toString()?.toDoubleOrNull() ?: 0.5
                topPercent = tp?.toString()?.toDoubleOrNull() ?: 0.75
                fontSize = (fs?.toString()?.toFloatOrNull() ?: 22f).coerceIn(minFont, maxFont)
                // Alignment is an integer Gravity value; JS numbers arrive as doubles, such as 17.0.
                alignGravity = align?.toString()?.toDoubleOrNull()?.toInt() ?: Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

                // The width is fixed in pixels from the fraction; the height wraps the content.
                layoutParams?.width = (widthPercent * screenWidth).toInt()
                layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT

                layoutParams?.gravity = Gravity.TOP or Gravity.START
                layoutParams?.x = (leftPercent * (screenWidth - layoutParams!!.width)).toInt()
                // The view has not been measured yet, so its height is unknown and screenHeight -
                // 1 stands in for the free space; on a 2400 px screen, topPercent 0.75 gives y =
                // 1799.
                layoutParams?.y = (topPercent * (screenHeight - 1)).toInt()
                layoutParams?.flags = baseFlags()
                layoutParams?.format = PixelFormat.TRANSPARENT

                // The views must exist before addView, because rootView is the view that gets
                // added.
                buildView(initText, color, bgColor)
                windowManager?.addView(rootView, layoutParams)
                // Starts the rotation listener only once the window is on screen.
                listenOrientationChange()
            }
        } catch (e: Exception) {
            hideLyricWindow()
            throw e
        }
    }

    // ============ 构建视图 ============
    private fun buildView(initText: String?, color: String?, bgColor: String?) {
        rootView = FrameLayout(reactContext)

        // A colour passed in the options replaces only the played colour; the base colour still
        // comes from the current preset.
        val (playedColor, baseColor) = currentColors(color)

        val container = LinearLayout(reactContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(6), dp(10), dp(6))
        }

        karaokeView = KaraokeTextView(reactContext).apply {
            setTextContent(initText ?: "")
            setKaraokeTextSize(fontSize)
            setColors(playedColor, baseColor)
            setAlignGravity(this@LyricView.alignGravity)
        }

        secondaryView = TextView(reactContext).apply {
            text = ""
            // The second line always uses 60% of the main font size; changeFontSize and
            // setFontSize keep this ratio.
            textSize = fontSize * 0.6f
            setTextColor(Color.parseColor("#CCFFFFFF"))
            gravity = alignGravity
            maxLines = 1
            setShadowLayer(dp(2).toFloat(), 0f, dp(1).toFloat(), Color.parseColor("#AA000000"))
            visibility = View.GONE
        }

        container.addView(karaokeView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        container.addView(secondaryView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 仅在歌词容器上处理拖动 + 工具栏显示/隐藏
        container.setOnTouchListener(contentTouchListener)

        // The toolbar shares the root FrameLayout with the container, pinned to the top centre.
        toolbar = buildToolbar(reactContext)

        // The 36 dp top margin reserves space above the lyrics for the toolbar, so showing it does
        // not cover the text. The root wraps its content, so this margin is part of the window
        // height.
        val containerLP = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP; topMargin = dp(36) }

        val toolbarLP = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP }

        rootView!!.addView(container, containerLP)
        rootView!!.addView(toolbar, toolbarLP)
    }

    /**
     * The toolbar starts hidden and is shown only by a tap that is not a drag (see ACTION_UP).
     */
    private fun buildToolbar(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        background = makeBg("#B3000000", dp(16).toFloat())
        setPadding(dp(6), dp(3), dp(6), dp(3))
        visibility = View.GONE

        addView(makeToolBtn("🔒") { toggleLock() })
        addView(makeToolBtn("A-") { changeFontSize(-2f) })
        addView(makeToolBtn("A+") { changeFontSize(2f) })
        addView(makeToolBtn("🎨") { cycleColor() })
        addView(makeToolBtn("🏠") { openMainActivity() })
        // The offset buttons restart the 4-second hide timer themselves, and makeToolBtn restarts
        // it again after the click; the second restart only moves the same deadline.
        addView(makeToolBtn("⏪") { onOffsetAdjust?.invoke(-0.5); scheduleHideToolbar() })
        addView(makeToolBtn("⏩") { onOffsetAdjust?.invoke(0.5); scheduleHideToolbar() })
        addView(makeToolBtn("✕") { closeWindow() })
    }

    /**
     * After a click the hide timer is rescheduled only if rootView still exists, because the ✕
     * button has already torn the window down by then.
     */
    private fun makeToolBtn(label: String, click: () -> Unit) =
        TextView(reactContext).apply {
            text = label; textSize = 15f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; setPadding(dp(8), dp(4), dp(8), dp(4))
            minWidth = dp(34)
            // The click lambda runs first, so lock() has hidden the toolbar before this
            // reschedule; the delayed hide then finds it already hidden.
            setOnClickListener { click(); if (rootView != null) scheduleHideToolbar() }
        }

    private fun makeBg(colorStr: String, radius: Float) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(colorStr)); cornerRadius = radius
        }

    /**
     * The index is clamped as a guard. Both colours go through rgba2argb, so #RRGGBBAA input is
     * accepted, and Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    private fun currentColors(overrideColor: String?): Pair<Int, Int> {
        val idx = colorIndex.coerceIn(0, colorPresets.size - 1)
        val preset = colorPresets[idx]
        val p = overrideColor ?: preset.first
        val b = preset.second
        return Color.parseColor(rgba2argb(p)) to Color.parseColor(rgba2argb(b))
    }

    /**
     * Every change cancels any pending hide; showing the toolbar then starts a new 4-second
     * countdown.
     */
    private fun setToolbarVisible(visible: Boolean) {
        toolbar?.visibility = if (visible) View.VISIBLE else View.GONE
        uiHandler.removeCallbacks(hideToolbarRunnable)
        if (visible) scheduleHideToolbar()
    }

    /**
     * Removing before posting keeps at most one pending hide, so repeated taps extend the timer
     * instead of stacking it.
     */
    private fun scheduleHideToolbar() {
        uiHandler.removeCallbacks(hideToolbarRunnable)
        uiHandler.postDelayed(hideToolbarRunnable, 4000L)
    }

    private val hideToolbarRunnable = Runnable { setToolbarVisible(false) }

    private fun toggleLock() { if (locked) unlock() else lock() }

    /**
     * With NOT_TOUCHABLE, the lyric window passes every touch through, including taps meant for
     * the toolbar, so the separate unlock window is the only way back.
     */
    private fun lock() {
        locked = true
        setToolbarVisible(false)
        layoutParams?.flags = baseFlags() or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        windowManager?.updateViewLayout(rootView, layoutParams)
        showUnlockButton()
        notifyUpdated()
    }

    private fun unlock() {
        locked = false
        layoutParams?.flags = baseFlags()
        windowManager?.updateViewLayout(rootView, layoutParams)
        removeUnlockButton()
        notifyUpdated()
    }

    /**
     * The guard stops a second unlock button from being added while one is shown, or any button
     * from being added after the window is torn down.
     */
    private fun showUnlockButton() {
        if (unlockView != null || windowManager == null) return

        unlockView = TextView(reactContext).apply {
            text = "🔓"; textSize = 16f; gravity = Gravity.CENTER
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = makeBg("#99000000", dp(20).toFloat())
            setOnClickListener { unlock() }
        }

        // This is a separate window with its own overlay type and base flags, so it stays
        // touchable while the lyric window is not.
        unlockParams = WindowManager.LayoutParams().apply {
            type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            flags = baseFlags()
            format = PixelFormat.TRANSPARENT
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            // The button is placed 8 dp in from the top-end corner of the screen, independent of
            // where the lyric window sits.
            gravity = Gravity.TOP or Gravity.END
            x = dp(8); y = dp(8)
        }
        try { windowManager?.addView(unlockView, unlockParams) } catch (_: Exception) {}
    }

    private fun removeUnlockButton() {
        unlockView?.let { try { windowManager?.removeView(it) } catch (_: Exception) {} }
        unlockView = null; unlockParams = null
    }

    /**
     * The teardown runs before the callback, so the listener already sees the window gone.
     */
    private fun closeWindow() { hideLyricWindow(); onWindowClosed?.invoke() }

    /**
     * Steps of 2 sp clamped to 12..60: at 60, A+ leaves the size at 60 but still sends an update.
     */
    private fun changeFontSize(delta: Float) { fontSize = (fontSize + delta).coerceIn(minFont, maxFont); karaokeView?.setKaraokeTextSize(fontSize); secondaryView?.textSize = fontSize * 0.6f; notifyUpdated() }

    /**
     * Passing null drops any colour override from showLyricWindow, so both colours come from the
     * next preset; from the last preset the index wraps to 0.
     */
    private fun cycleColor() { colorIndex = (colorIndex + 1) % colorPresets.size; val colors = currentColors(null); karaokeView?.setColors(colors.first, colors.second); notifyUpdated() }

    /**
     * NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses the
     * top instance instead of stacking a new one.
     */
    private fun openMainActivity() {
        try { val intent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName); intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK); reactContext.startActivity(intent) } catch (_: Exception) {}
    }

    /**
     * This map is the only way state changes reach the JS side; the setters called from outside do
     * not send it.
     */
    private fun notifyUpdated() {
        onWindowUpdated?.invoke(mapOf(
            "leftPercent" to leftPercent, "topPercent" to topPercent,
            "widthPercent" to widthPercent, "fontSize" to fontSize.toDouble(),
            "colorIndex" to colorIndex.toDouble(), "locked" to locked
        ))
    }

    // ============ 触摸：拖动 + 工具栏 ============
    @SuppressLint("ClickableViewAccessibility")
    private val contentTouchListener = View.OnTouchListener { _, event ->
        when (event.action) {
            // ——— DOWN：记录起点 ———
            MotionEvent.ACTION_DOWN -> {
                // Saves the window position at the start of the gesture; every MOVE offsets from
                // this saved point.
                initialX = layoutParams?.x ?: 0; initialY = layoutParams?.y ?: 0
                initialTouchX = event.rawX; initialTouchY = event.rawY
                isDragging = false
                downTime = System.currentTimeMillis()
                true
            }
            // ——— MOVE：有偏移时执行拖动 ———
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - initialTouchX; val dy = event.rawY - initialTouchY
                // Movement of 6 dp or more on either axis turns the gesture into a drag; below
                // that, ACTION_UP treats it as a tap.
                if (!isDragging && (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6))) isDragging = true
                if (isDragging) {
                    val w = layoutParams?.width ?: 0; val h = rootView?.height ?: 0
                    // width never exceeds screenWidth because widthPercent is at most 1.0, so this
                    // upper bound stays at or above 0.
                    layoutParams?.x = (initialX + dx).toInt().coerceAtLeast(0).coerceAtMost((screenWidth - w).toInt())
                    // The y bound keeps the whole root on screen; the inner coerceAtLeast(0) stops
                    // the bound going negative when the root is taller than the screen.
                    layoutParams?.y = (initialY + dy).toInt().coerceAtLeast(0).coerceAtMost((screenHeight - h).toInt().coerceAtLeast(0))
                    windowManager?.updateViewLayout(rootView, layoutParams)
                }
                true
            }
            // ——— UP：未拖动时仅显示/隐藏工具栏（不触发锁定），拖动后才保存位置 ———
            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    val w = layoutParams?.width ?: 1; val h = rootView?.height ?: 1
                    // Pixels are turned back into fractions so that rotation and setters can
                    // re-place the window. For example, x 20 with free width 87 gives about 0.23;
                    // a full-width window has no free space, so 0.5 is stored.
                    leftPercent = if (screenWidth > w) layoutParams!!.x.toDouble() / (screenWidth - w) else 0.5
                    topPercent = if (screenHeight > h) layoutParams!!.y.toDouble() / (screenHeight - h) else topPercent
                    notifyUpdated()
                } else {
                    // A tap toggles the toolbar; setToolbarVisible also starts or cancels the hide
                    // timer.
                    setToolbarVisible(toolbar?.visibility != View.VISIBLE)
                }
                isDragging = false
                true
            }
            else -> false
        }
    }

// ============ 行/进度 ============
fun setLine(lrc: String, translation: String?, durationMs: Double) {
    // setTextContent resets the progress to 0, and startSweep then drives it again.
    karaokeView?.setTextContent(lrc)
    secondaryView?.let { tv ->
        if (!translation.isNullOrEmpty()) { tv.text = translation; tv.visibility = View.VISIBLE }
        else { tv.visibility = View.GONE }
    }
    // durationMs is the length of the whole line; the sweep fills the text evenly by width, not by
    // syllable.
    startSweep(durationMs)
}

/**
 * Any earlier sweep is cancelled first so two animators never write the progress. A zero or
 * negative duration paints the line fully played at once. ValueAnimator's default
 * accelerate-decelerate interpolator applies, because none is set.
 */
private fun startSweep(durationMs: Double) {
    sweepAnimator?.cancel(); val kv = karaokeView ?: return
    if (durationMs <= 0) { kv.setProgress(1f); return }
    kv.setProgress(0f)
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = durationMs.toLong()
        addUpdateListener { kv.setProgress(it.animatedValue as Float) }
    }
    anim.start(); sweepAnimator = anim
}

/**
 * After a sweep ends or is cancelled, isStarted is false and nothing happens; pause and resume act
 * only in the matching state.
 */
fun setPaused(paused: Boolean) {
    val anim = sweepAnimator ?: return
    if (!anim.isStarted) return
    if (paused) { if (anim.isRunning) anim.pause() } else { if (anim.isPaused) anim.resume() }
}

// ============ 横竖屏自适应 ============
private fun listenOrientationChange() {
    if (windowManager == null) return
    if (orientationEventListener == null) {
        orientationEventListener = object : OrientationEventListener(reactContext, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // The listener can still fire during teardown, so it checks the window is still
                // there before touching it.
                if (windowManager == null || rootView == null) return
                val dm = DisplayMetrics(); windowManager?.defaultDisplay?.getMetrics(dm)
                screenWidth = dm.widthPixels.toDouble(); screenHeight = dm.heightPixels.toDouble()
                // The same fractions are applied to the new screen size. The y position now uses
                // the measured root height, unlike the first placement in showLyricWindow.
                layoutParams?.width = (widthPercent * screenWidth).toInt()
                layoutParams?.x = (leftPercent * (screenWidth - (layoutParams?.width ?: 0))).toInt()
                layoutParams?.y = (topPercent * (screenHeight - (rootView?.height ?: 1))).toInt()
                windowManager?.updateViewLayout(rootView, layoutParams)
            }
        }
    }
    // On devices that cannot detect orientation the listener stays disabled, and the window keeps
    // its old pixel layout after rotation.
    orientationEventListener?.run { if (canDetectOrientation()) enable() }
}

private fun unlistenOrientationChange() { orientationEventListener?.disable() }

// ============ KaraokeTextView ============

inner class KaraokeTextView(context: Context) : View(context) {
    /**
     * All three paints share the bold typeface, text size and scaleX, so the outline, base and
     * played passes line up glyph for glyph.
     */
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL; typeface = Typeface.DEFAULT_BOLD }
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFF04C"); style = Paint.Style.FILL; typeface = Typeface.DEFAULT_BOLD }
    /**
     * The stroke pass is drawn first, under the fill, giving a dark 3 dp outline around the
     * glyphs.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B3000000"); style = Paint.Style.STROKE; strokeWidth = dp(3).toFloat(); strokeJoin = Paint.Join.ROUND; typeface = Typeface.DEFAULT_BOLD }
    private var currentText = ""
    private var sweepProgress = 0f
    private var alignGravity = Gravity.CENTER

    /**
     * New text always restarts at 0 progress; requestLayout is needed because the measured height
     * depends on the font.
     */
    fun setTextContent(t: String) { currentText = t; sweepProgress = 0f; requestLayout(); invalidate() }
    fun setProgress(p: Float) { sweepProgress = p.coerceIn(0f, 1f); invalidate() }
    /**
     * Converts sp to px with scaledDensity, so the user's system font scale applies.
     */
    fun setKaraokeTextSize(sp: Float) {
        val sd = reactContext.resources.displayMetrics.scaledDensity
        basePaint.textSize = sp * sd; playedPaint.textSize = sp * sd
        strokePaint.textSize = sp * sd; requestLayout(); invalidate()
    }
    fun setColors(played: Int, base: Int) { playedPaint.color = played; basePaint.color = base; invalidate() }
    fun setAlignGravity(g: Int) { alignGravity = g; invalidate() }

    /**
     * The height ignores the parent's height spec: it is the font's top-to-bottom line height plus
     * padding and 4 dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val fm = playedPaint.fontMetrics
        val h = (fm.bottom - fm.top + paddingTop + paddingBottom + dp(4)).toInt()
        setMeasuredDimension(width, h)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (currentText.isEmpty()) return
        var scaleX = 1f

        // The scale is reset to 1 before measuring, so the natural width is not affected by the
        // previous frame's squeeze.
        basePaint.textScaleX = scaleX; playedPaint.textScaleX = scaleX; strokePaint.textScaleX = scaleX
        val textW0 = playedPaint.measureText(currentText)
        val availW = width - paddingLeft - paddingRight
        // 文本过宽时横向压缩以完整显示
        if (textW0 > availW && textW0 > 0f) scaleX = availW / textW0
        // For example, text 1200 px wide in 960 px of space gives scaleX 0.8, which squeezes
        // glyphs horizontally instead of wrapping or cutting them.
        basePaint.textScaleX = scaleX; playedPaint.textScaleX = scaleX; strokePaint.textScaleX = scaleX
        val textW = textW0 * scaleX
        // Only an exact START/LEFT or END/RIGHT value picks an edge; combined values such as 17
        // fall to the centring branch. The result is never left of the left padding.
        val startX = when (alignGravity) {
            Gravity.START, Gravity.LEFT -> paddingLeft.toFloat()
            Gravity.END, Gravity.RIGHT -> width - paddingRight - textW
            else -> (width - textW) / 2f
        }.coerceAtLeast(paddingLeft.toFloat())
        val fm = playedPaint.fontMetrics
        // Moves the baseline so the middle of the font box sits at the vertical centre of the
        // view.
        val centerY = height / 2f - (fm.top + fm.bottom) / 2f
        c.drawText(currentText, startX, centerY, strokePaint)
        c.drawText(currentText, startX, centerY, basePaint)
        // The played paint is drawn only inside a clip growing from startX; with textW 400 and
        // progress 0.25 the clip is 100 px wide. save/restore keeps the clip from leaking into
        // later drawing.
        if (sweepProgress > 0f) {
            val clipRight = startX + textW * sweepProgress
            c.save()
            c.clipRect(startX, 0f, clipRight, height.toFloat())
            c.drawText(currentText, startX, centerY, playedPaint)
            c.restore()
        }
    }
}

/**
 * Can be called more than once: every step checks for null, and removeView errors are ignored.
 */
fun hideLyricWindow() {
    uiHandler.removeCallbacks(hideToolbarRunnable); sweepAnimator?.cancel(); sweepAnimator = null
    removeUnlockButton()
    windowManager?.let { wm ->
        rootView?.let { root ->
            try { wm.removeView(root) } catch (_: Exception) {}
        }
        // The view references are cleared only when a window manager existed; callers then see the
        // window as gone.
        rootView = null; karaokeView = null; secondaryView = null; toolbar = null
        windowManager = null; layoutParams = null; unlistenOrientationChange()
    }
    // A later showLyricWindow always starts unlocked.
    locked = false
}

fun setText(text: String) {
    // With limit 2, "a\nb\nc" becomes "a" and "b\nc"; only the first piece gets the karaoke line.
    val parts = text.split("\n", limit = 2)
    karaokeView?.setTextContent(parts.getOrNull(0) ?: "")
    // Static text is shown fully coloured, and any running sweep is stopped so it cannot overwrite
    // that progress.
    karaokeView?.setProgress(1f); sweepAnimator?.cancel()
    secondaryView?.let { tv ->
        parts.getOrNull(1).let { t ->
            if (!t.isNullOrEmpty()) { tv.text = t; tv.visibility = View.VISIBLE }
            else { tv.visibility = View.GONE }
        }
    }
}

/**
 * The alignment is stored so views built later use it, and is applied to both lines now.
 */
fun setAlign(gravity: Int) { alignGravity = gravity; karaokeView?.setAlignGravity(gravity); secondaryView?.gravity = gravity }

fun setTopPercent(pct: Double) {
    val p = pct.coerceIn(0.0, 1.0)
    // Before the first layout the root height is 0, so the whole screen height counts as free
    // space.
    layoutParams?.y = ((screenHeight - (rootView?.height ?: 0)) * p).toInt()
    windowManager?.updateViewLayout(rootView, layoutParams); topPercent = p
}

fun setLeftPercent(pct: Double) {
    val p = pct.coerceIn(0.0, 1.0)
    // p is clamped to 0..1 so the window cannot be placed partly off the left or right edge.
    layoutParams?.x = ((screenWidth - (layoutParams?.width ?: 0)) * p).toInt()
    windowManager?.updateViewLayout(rootView, layoutParams); leftPercent = p
}

fun setColors(textColor: String?, backgroundColor: String?) {
    // Only the text colour is applied, as the played colour; the base colour stays from the
    // current preset.
    if (textColor != null) { val bc = currentColors(textColor); karaokeView?.setColors(Color.parseColor(rgba2argb(textColor)), bc.second) }
}

fun setWidth(pct: Double) {
    val p = pct.coerceIn(0.3, 1.0); val newW = (screenWidth * p).toInt(); val oldW = layoutParams?.width ?: 0
    // Keeps the window centre fixed while resizing, then clamps it to the screen. On a 1080 px
    // screen, shrinking from 993 to 540 px at x 43 gives x 43 + 226 = 269.
    layoutParams?.x = if (newW <= oldW) layoutParams!!.x + (oldW - newW) / 2 else layoutParams!!.x - (newW - oldW) / 2
    layoutParams?.x = layoutParams?.x?.coerceAtLeast(0)?.coerceAtMost((screenWidth - newW).toInt()) ?: 0
    layoutParams?.width = newW; windowManager?.updateViewLayout(rootView, layoutParams); widthPercent = p
}

/**
 * Clamped like changeFontSize, but sends no onWindowUpdated callback.
 */
fun setFontSize(fontSize: Float) {
    this.fontSize = fontSize.coerceIn(minFont, maxFont)
    karaokeView?.setKaraokeTextSize(this.fontSize)
    secondaryView?.textSize = this.fontSize * 0.6f
}

// ============ 工具 ============
// #RRGGBBAA -> #AARRGGBB
private fun rgba2argb(color: String): String = if (color.length == 9 && color.startsWith("#")) "${color[0]}${color.substring(7,9)}${color.substring(1,7)}" else color
}
