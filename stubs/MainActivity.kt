// Stand-in: in the app this is React Native's host screen, which renders the JS app and can't run
// here. A bare Activity, so that the lyric toolbar's home button has a launch target.
package mr.hulu.music

import android.app.Activity

class MainActivity : Activity()
