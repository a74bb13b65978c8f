// Stands in for LiveKit's SurfaceViewRenderer (a SurfaceView that WebRTC draws video frames into):
// there are no frames here, so it keeps the track it shows, and clearImage() blanks it to black.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.SurfaceView
import io.livekit.android.room.track.VideoTrack

class SurfaceViewRenderer
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : SurfaceView(context, attrs) {
        var initialized = false
            private set
        var track: VideoTrack? = null
            private set

        internal fun init() {
            initialized = true
        }

        internal fun showTrack(videoTrack: VideoTrack) {
            track = videoTrack
        }

        fun clearImage() {
            track = null
            setBackgroundColor(Color.BLACK)
        }
    }
