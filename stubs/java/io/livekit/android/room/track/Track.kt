// Stands in for LiveKit's tracks (io.livekit:livekit-android): with no WebRTC, no microphone and no
// camera here, a track carries no media; it keeps what the call does to it (started, the renderers
// it draws into, the camera it faces).
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE }

    /** Whether the track plays (remote) or sends (local); stop() mutes it. */
    var started = false
        private set

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }
}

open class AudioTrack(name: String) : Track(name)

open class VideoTrack(name: String) : Track(name) {
    val renderers = mutableListOf<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) {
        renderers.add(renderer)
        renderer.showTrack(this)
    }
}

class LocalAudioTrack(name: String) : AudioTrack(name)

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

class LocalVideoTrack(name: String, var options: LocalVideoTrackOptions) : VideoTrack(name) {
    /** Turns to the camera at [position]; with none given it stays on the one it has. */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        if (position != null) {
            options = options.copy(position = position)
        }
    }
}

/** A track as published by a participant. */
class TrackPublication(val track: Track?, val source: Track.Source)
