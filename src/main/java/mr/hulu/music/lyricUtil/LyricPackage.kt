/*
 * Registers LyricModule with React Native as its only native module, with no view managers.
 */
package mr.hulu.music.lyricUtil

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 注册 LyricModule 的 React Native 包（无视图管理器）。
 */
class LyricPackage : ReactPackage {
    /**
     * Each call builds a new LyricModule and with it a new LyricView.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(LyricModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
