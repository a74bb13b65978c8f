// Stands in for LiveKit's Android SDK entry point (io.livekit:livekit-android): the real SDK needs
// WebRTC's native library, a camera, a microphone and a media server, none of which this host has.
// It makes the stand-in Room (see room/Room.kt).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
