// Stands in for LiveKit's room events (io.livekit:livekit-android): the events a call goes through,
// as the stand-in Room emits them, with the members the call screen reads.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

/** A room's event stream: collect [events]. */
class EventListenable<T>(val events: SharedFlow<T>)

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)

    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)

    class ParticipantConnected(room: Room, val participant: Participant) : RoomEvent(room)

    class ParticipantDisconnected(room: Room, val participant: Participant) : RoomEvent(room)

    /** The far end's track now reaches this room: play it or render it. */
    class TrackSubscribed(room: Room, val track: Track, val participant: Participant) : RoomEvent(room)

    class TrackUnsubscribed(room: Room, val track: Track, val participant: Participant) : RoomEvent(room)
}
