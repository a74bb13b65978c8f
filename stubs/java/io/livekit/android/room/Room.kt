// Stands in for LiveKit's Room (io.livekit:livekit-android): the real one needs WebRTC's native
// library, a camera, a microphone and a LiveKit media server, none of which this host has. This one
// is its own media server inside the process: Rooms that connect to the same server URL and room
// meet there (the room a JWT token names in its `video.room` grant; an opaque token joins the URL's
// one room). Connecting emits Connected; as the far end joins and publishes, ParticipantConnected
// and TrackSubscribed; as it leaves, TrackUnsubscribed and ParticipantDisconnected; disconnecting
// emits Disconnected. A run or a test plays the far end by connecting a Room of its own. Events
// reach the collectors later on the main looper, as a server's answers would.
package io.livekit.android.room

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

class Room(context: Context) {
    enum class State { DISCONNECTED, CONNECTED }

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The far end's tracks as this room receives them, by the track the far end published. */
    private val subscriptions = HashMap<Track, Track>()
    private var key = ""

    val events = EventListenable(eventFlow)
    val localParticipant = LocalParticipant(this)
    val audioHandler = AudioSwitchHandler(context)

    var state = State.DISCONNECTED
        private set

    suspend fun connect(
        url: String,
        token: String,
    ) {
        if (state == State.CONNECTED) {
            return
        }
        val claims = claimsOf(token)
        key = url + "#" + (claims?.optJSONObject("video")?.optString("room") ?: "")
        localParticipant.identity = claims?.optString("sub")?.ifEmpty { null } ?: ("participant-" + nextParticipant++)
        state = State.CONNECTED
        emit(RoomEvent.Connected(this))
        for (other in MediaServer.join(key, this)) {
            meet(other.localParticipant)
            other.meet(localParticipant)
        }
    }

    fun disconnect() {
        if (state != State.CONNECTED) {
            return
        }
        state = State.DISCONNECTED
        for (other in MediaServer.leave(key, this)) {
            for (track in localParticipant.tracks) {
                other.unsubscribe(localParticipant, track)
            }
            other.emit(RoomEvent.ParticipantDisconnected(other, localParticipant))
        }
        subscriptions.clear()
        localParticipant.cleanup()
        audioHandler.stop()
        emit(RoomEvent.Disconnected(this, null))
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
        viewRenderer.init()
    }

    internal fun trackPublished(
        publisher: LocalParticipant,
        track: Track,
    ) {
        if (state == State.CONNECTED) {
            for (other in MediaServer.others(key, this)) {
                other.subscribe(publisher, track)
            }
        }
    }

    internal fun trackUnpublished(
        publisher: LocalParticipant,
        track: Track,
    ) {
        if (state == State.CONNECTED) {
            for (other in MediaServer.others(key, this)) {
                other.unsubscribe(publisher, track)
            }
        }
    }

    private fun meet(participant: LocalParticipant) {
        emit(RoomEvent.ParticipantConnected(this, participant))
        for (track in participant.tracks) {
            subscribe(participant, track)
        }
    }

    private fun subscribe(
        publisher: Participant,
        published: Track,
    ) {
        val received = if (published is VideoTrack) VideoTrack(published.name) else AudioTrack(published.name)
        subscriptions[published] = received
        emit(RoomEvent.TrackSubscribed(this, received, publisher))
    }

    private fun unsubscribe(
        publisher: Participant,
        published: Track,
    ) {
        val received = subscriptions.remove(published) ?: return
        received.stop()
        emit(RoomEvent.TrackUnsubscribed(this, received, publisher))
    }

    private fun emit(event: RoomEvent) {
        mainHandler.post { eventFlow.tryEmit(event) }
    }

    private companion object {
        var nextParticipant = 1

        /** The claims of a JWT access token, or null for a token of another form. */
        fun claimsOf(token: String): JSONObject? {
            val parts = token.split('.')
            if (parts.size != 3) {
                return null
            }
            return try {
                JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            } catch (e: Exception) {
                null
            }
        }
    }

    /** The media server: which Rooms are in which room. */
    private object MediaServer {
        private val rooms = HashMap<String, MutableList<Room>>()

        @Synchronized
        fun join(
            key: String,
            room: Room,
        ): List<Room> {
            val members = rooms.getOrPut(key) { mutableListOf() }
            val others = members.toList()
            members.add(room)
            return others
        }

        @Synchronized
        fun leave(
            key: String,
            room: Room,
        ): List<Room> {
            val members = rooms[key] ?: return emptyList()
            members.remove(room)
            if (members.isEmpty()) {
                rooms.remove(key)
            }
            return members.toList()
        }

        @Synchronized
        fun others(
            key: String,
            room: Room,
        ): List<Room> = rooms[key].orEmpty().filter { it !== room }
    }
}
