// Stands in for the audio-switch library's AudioDevice (brought in by io.livekit:livekit-android):
// the audio outputs a call can use, known by name.
package com.twilio.audioswitch

sealed class AudioDevice {
    abstract val name: String

    data class Earpiece(override val name: String = "Earpiece") : AudioDevice()

    data class Speakerphone(override val name: String = "Speakerphone") : AudioDevice()
}
