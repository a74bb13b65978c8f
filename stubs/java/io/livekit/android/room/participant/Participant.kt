// Stands in for LiveKit's participants (io.livekit:livekit-android): the local one publishes its
// microphone and camera tracks into the stand-in Room, which hands them to the far end.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant(identity: String) {
    var identity: String = identity
        internal set
}

class LocalParticipant internal constructor(private val room: Room) : Participant("") {
    private val publications = LinkedHashMap<Track.Source, TrackPublication>()

    /** The published tracks, in the order they were published. */
    val tracks: List<Track>
        get() = publications.values.mapNotNull { it.track }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.CAMERA, enabled)

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    fun unpublishTrack(track: Track) {
        val source = publications.entries.firstOrNull { it.value.track === track }?.key ?: return
        publications.remove(source)
        track.stop()
        room.trackUnpublished(this, track)
    }

    /** Turning a source on publishes its track the first time and unmutes it after; off mutes it. */
    private fun setTrackEnabled(
        source: Track.Source,
        enabled: Boolean,
    ): Boolean {
        val published = publications[source]?.track
        if (!enabled) {
            published?.stop()
            return true
        }
        if (published != null) {
            published.start()
            return true
        }
        val track =
            if (source == Track.Source.CAMERA) {
                LocalVideoTrack("camera", LocalVideoTrackOptions(CameraPosition.FRONT))
            } else {
                LocalAudioTrack("microphone")
            }
        track.start()
        publications[source] = TrackPublication(track, source)
        room.trackPublished(this, track)
        return true
    }

    internal fun cleanup() {
        for (track in tracks) {
            track.stop()
        }
        publications.clear()
    }
}
