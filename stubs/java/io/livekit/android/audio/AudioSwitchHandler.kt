// Stands in for LiveKit's AudioSwitchHandler (io.livekit:livekit-android), which routes a call's
// audio: it offers the phone's earpiece and loudspeaker and switches between them with AudioManager.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Earpiece(), AudioDevice.Speakerphone())

    var selectedAudioDevice: AudioDevice? = null
        private set

    /** Takes the audio for the call; keeps the device chosen before, else the first one. */
    fun start() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        selectDevice(selectedAudioDevice ?: availableAudioDevices.first())
    }

    fun stop() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
        audioManager.isSpeakerphoneOn = audioDevice is AudioDevice.Speakerphone
    }
}
