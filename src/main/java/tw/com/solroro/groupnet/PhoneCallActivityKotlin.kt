/*
 * Runs the screen for one voice or video call on either side: it reads the peer's name, avatar,
 * call id, LiveKit token and role from the intent, plays a looping ring after 2 s, and sets up a
 * LiveKit room. The caller connects as soon as permissions are granted, while the callee connects
 * only from onAcceptClick, which also starts a busy signal repeated every 5 s. A collector on the
 * room's events drives the rest: the first subscribed track fixes the call start, stops the ring
 * and starts a 1 s duration ticker, and a disconnect on either side finishes the screen. onDestroy
 * is the single cleanup point: it disconnects, sends the available signal, reports the duration
 * when this side is the caller, frees audio, vibrates, plays the hang-up tone and cancels all
 * three handlers. A proximity sensor dims the screen and locks the hang-up and decline buttons
 * while the phone is held near the face.
 */
package tw.com.solroro.groupnet

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import listener.VoipCallListener

import com.squareup.picasso.Picasso

import app.core.ChatClient
import core.R

import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.launch

import tw.com.solroro.groupnet.Common.CircleTransformation
import tw.com.solroro.groupnet.Common.DisposableTokenRequester
import tw.com.solroro.groupnet.Common.SoundPlayer

/**
 * Call screen for both sides of a voice or video call. ChatClient calls back through
 * VoipCallListener with a call id, and only ids equal to callId act on this screen.
 */
class PhoneCallActivityKotlin : AppCompatActivity(), VoipCallListener {
    // === 通話 UI 元件 ===
    // - declineButton：撥入時拒接
    // - hangupButton：撥出時或接聽後掛斷
    // - acceptButton：撥入時接聽
    // - micToggleButton：開/關麥克風
    // - cameraToggleButton：視訊時開/關本地攝影機
    // - avatarView / nameText / durationText：對方頭像、名稱、通話時間
    // - speakerLabel：喇叭/聽筒切換（非視訊時）
    var declineButton: ImageView? = null
    var hangupButton: ImageView? = null
    var acceptButton: ImageView? = null
    private var micToggleButton: ImageView? = null
    private var cameraToggleButton: ImageView? = null
    private var avatarView: ImageView? = null
    private var nameText: TextView? = null
    private var durationText: TextView? = null
    private var speakerLabel: TextView? = null
    private var ringbackPlayer: SoundPlayer? = null
    /**
     * Created in onDestroy to play the hang-up tone once.
     */
    var hangupTonePlayer: SoundPlayer? = null
    // 來電鈴聲（撥出/撥入各播不同資源）
    private var mediaPlayer: MediaPlayer? = null
    // 距離感測：讓手機貼近耳朵時螢幕自動變暗，避免誤觸
    var sensorManager: SensorManager? = null
    var proximitySensor: Sensor? = null
    // 通話計時（遠端接通後顯示）
    var timerHandler: Handler? = null
    // 通話中定期送 busy
    var busyHandler: Handler? = null
    // 撥入未接通時 45 秒後自動退出
    var autoCloseHandler: Handler? = null
    /**
     * True when audio goes to the speakerphone. connectToRoom and onSpeakerToggle set it, and
     * updateSpeakerLabel reads it.
     */
    var speakerOn = false
    // LiveKit 會議房間與 UI 綁定；接收遠端音軌/視訊
    lateinit var room: Room
    /**
     * Comes from the isVideoCall extra. It decides whether the camera is published, which audio
     * device is the default, and whether the duration label is shown.
     */
    var isVideoCall = false
    // 後續切換麥克風/攝影機狀態
    var micEnabled = true
    /**
     * Starts true to match connectToRoom enabling the camera for video calls. onCameraToggle flips
     * it before the async change runs.
     */
    var cameraEnabled = true
    /**
     * LiveKit access token from the myToken extra; the caller and the callee both connect with it.
     */
    var myToken = ""
    /**
     * When non-empty, this URL overrides whatever URL connectToRoom is given.
     */
    var livekitServerUrl = ""
    var callerName = ""
    var callerAvatar = ""
    /**
     * onAcceptClick passes this as the fallback URL, while joinRoom reads ChatClient.socketUrl on
     * its own.
     */
    var serverUrl = ChatClient.socketUrl
    var isCaller: Boolean = false
    /**
     * Set by onAcceptClick and by the room's Connected event. onCallAnswered and
     * finishIfNotConnected check it.
     */
    var callAccepted = false
    // 後續用來顯示通話時長
    var callStartTime: Long = 0
    /**
     * Call id from the voipCid extra, 0 when absent. Listener callbacks carrying another id are
     * ignored, and onDestroy reports an end only for ids above 0.
     */
    var callId = 0

    /**
     * Shows one toast per denied permission and calls onHasPermissions only if every result was
     * granted. An empty results map therefore counts as all granted.
     */
    fun handlePermissionResults(
        results: Map<String, Boolean>,
        onHasPermissions: () -> Unit,
    ) {
        var permissionsDenied = false
        for (entry in results.entries) {
            if (!entry.value) {
                Toast
                    .makeText(
                        this,
                        "Missing permission: " + entry.key,
                        Toast.LENGTH_SHORT,
                    ).show()
                permissionsDenied = true
            }
        }

        if (!permissionsDenied) {
            onHasPermissions.invoke()
        }
    }

    /**
     * Registers the result launcher first, which has to happen before the activity is started, so
     * this must stay called from onCreate. It then requests only the permissions currently denied.
     */
    fun requestPermissions(onHasPermissions: () -> Unit) {
        val requester =
            registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) { results: Map<String, Boolean> ->
                handlePermissionResults(
                    results,
                    onHasPermissions,
                )
            }

        val requiredPermissions =
            listOf(
                "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA",
            )

        val deniedPermissions: MutableList<String> = ArrayList<String>()
        for (permission in requiredPermissions) {
            if (ContextCompat
                    .checkSelfPermission(
                        this,
                        permission,
                    ) == PackageManager.PERMISSION_DENIED
            ) {
                deniedPermissions.add(permission)
            }
        }

        // Request missing permissions, if any.
        val permissionsArray: Array<String> = deniedPermissions.toTypedArray()
        // For example, with audio granted and camera denied, the array holds only CAMERA and the
        // dialog asks for that alone. With nothing denied the callback runs at once and no dialog
        // appears.
        if (permissionsArray.isNotEmpty()) {
            requester.launch(permissionsArray)
        } else {
            onHasPermissions.invoke()
        }
    }

    /**
     * 告知主機本端已可接聽。
     */
    fun sendAvailableSignal() {
        // Requests the sendAvailableSignal endpoint on the current server through
        // DisposableTokenRequester with no arguments; the result goes to an empty callback. It is
        // called from onDestroy.
        DisposableTokenRequester.requestDisposableToken(
            ChatClient.currentServerUrl + ChatClient.apiPath + "sendAvailableSignal",
            arrayOf<String>(),
            AvailableSignalCallback(),
        )
    }

    /**
     * 告知主機本端忙線。
     */
    private fun sendBusySignal() {
        // Sent once when the call is accepted and then every 5 s by BusySignalTicker until
        // onDestroy clears busyHandler.
        DisposableTokenRequester.requestDisposableToken(
            ChatClient.currentServerUrl + ChatClient.apiPath + "sendBusySignal",
            arrayOf<String>(),
            BusySignalCallback(),
        )
    }

    // 近距離感測器觸發 → 螢幕變黑並禁用掛斷按鈕，避免誤觸
    fun dimScreen() {
        // screenBrightness is a 0–1 fraction, so 0.001 leaves the screen almost black. Disabling
        // both end buttons keeps a touch from the cheek from ending or declining the call.
        val layoutParams = window.getAttributes()
        layoutParams.screenBrightness = 0.001f
        window.setAttributes(layoutParams)
        declineButton?.setEnabled(false)
        hangupButton?.setEnabled(false)
    }

    // 恢復螢幕亮度與按鈕可用性
    fun restoreScreen() {
        val layoutParams = window.getAttributes()
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting instead of a fixed
        // value.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.setAttributes(layoutParams)
        declineButton?.setEnabled(true)
        hangupButton?.setEnabled(true)
    }

    // 清空本地預覽並以黑底顯示
    private fun clearLocalVideo() {
        // Called after the camera track is unpublished, so the last frame does not stay on the
        // preview.
        findViewById<SurfaceViewRenderer>(R.id.local_video_view).clearImage()
        findViewById<SurfaceViewRenderer>(R.id.local_video_view).setVisibility(View.VISIBLE)
        findViewById<SurfaceViewRenderer>(R.id.local_video_view).setBackgroundColor(
            Color.BLACK,
        )
    }

    override fun onCallAnswered(cid: Int) {
        // Finishes only while this screen has not accepted the call. Once onAcceptClick or a
        // Connected event set callAccepted, an answer for the same id is ignored.
        if (callAccepted == false && cid == callId) finish()
    }

    override fun onCallEnded(cid: Int) {
        if (cid == callId) {
            finish()
        }
    }

    // 清空遠端視訊畫面
    private fun clearRemoteVideo() {
        // Called on TrackUnsubscribed; the view stays visible but without a picture.
        findViewById<SurfaceViewRenderer>(R.id.remote_video_view).clearImage()
        findViewById<SurfaceViewRenderer>(R.id.remote_video_view).setVisibility(View.VISIBLE)
    }

    // 切換喇叭/聽筒文字與底色
    fun updateSpeakerLabel() {
        if (speakerOn) {
            // Three spaces on each side widen the text against its background drawable.
            speakerLabel?.setText("   " + getResources().getString(R.string.speaker_on) + "   ")
            speakerLabel?.setBackgroundResource(R.drawable.bg_speaker_on)
        } else {
            speakerLabel?.setText("   " + getResources().getString(R.string.speaker_off) + "   ")
            speakerLabel?.setBackgroundResource(R.drawable.bg_speaker_off)
        }
    }

    fun playAudioTrack(audioTrack: AudioTrack) {
        // Starts playback for remote audio tracks and, in voice calls, for the local microphone
        // track.
        audioTrack.start()
    }

    // 顯示本地攝影機預覽，點一下預覽就切換鏡頭
    private fun bindLocalVideoTrack(localVideoTrack: LocalVideoTrack) {
        // Also makes the preview clickable, so that a tap calls switchCamera.
        localVideoTrack.addRenderer(findViewById<SurfaceViewRenderer>(R.id.local_video_view))
        findViewById<SurfaceViewRenderer>(R.id.local_video_view).setVisibility(View.VISIBLE)
        findViewById<SurfaceViewRenderer>(R.id.local_video_view).setOnClickListener(View.OnClickListener {
            onSwitchCameraClick(
                it,
            )
        })
    }

    // 顯示遠端視訊
    fun bindRemoteVideoTrack(videoTrack: VideoTrack) {
        videoTrack.addRenderer(findViewById<SurfaceViewRenderer>(R.id.remote_video_view))
        findViewById<SurfaceViewRenderer>(R.id.remote_video_view).setVisibility(View.VISIBLE)
    }

    // 主介面顯示通話格式化時間
    inner class CallDurationTicker : Runnable {
        /**
         * Each run posts a fresh ticker one second later, so once started the loop keeps going
         * until onDestroy clears timerHandler. The label only changes in voice calls and only
         * after callStartTime is set.
         */
        override fun run() {
            if (callStartTime != 0L && !isVideoCall) {
                durationText?.setVisibility(View.VISIBLE)
                durationText?.setText(formatElapsedTime())
            }
            timerHandler?.postDelayed(CallDurationTicker(), 1000)
        }
    }

    /**
     * Example: 125,000 ms elapsed gives 125 s, which formats as "02:05". Minutes do not roll over
     * into hours, so 3,700 s shows as "61:40".
     */
    private fun formatElapsedTime(): String {
        val elapsedMs = System.currentTimeMillis() - callStartTime
        val totalSeconds = elapsedMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
    }

    // 收集房間事件；撥出端直接連上房間
    private fun joinRoom() {
        // Fallback address, used only when livekitServerUrl is empty.
        var liveKitUrl = ChatClient.socketUrl
        // Runs in lifecycleScope, so the event collector and the connection are cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            // 收集房間事件
            launch {
                // collect suspends for as long as the event flow stays open. It therefore runs in
                // its own child coroutine, which lets the connect call below proceed.
                room.events.events.collect { event ->
                    if (event is RoomEvent.TrackSubscribed) {
                        event.toString()
                        // 遠端已接通：記錄時間、停止鈴聲
                        if (callStartTime == 0L) {
                            callStartTime = System.currentTimeMillis()
                            timerHandler = Handler()
                            timerHandler?.postDelayed(CallDurationTicker(), 1000)
                        }
                        ringbackPlayer?.release()

                        // Stops and drops the ring, the same cleanup the click handlers do.
                        // Setting it to null makes later cleanups skip it.
                        if (mediaPlayer != null) {
                            mediaPlayer?.stop()
                            mediaPlayer?.release()
                            mediaPlayer = null
                        }
                        // Video calls hide the name, avatar, duration and speaker label and show
                        // the mic and camera toggles instead.
                        if (isVideoCall) {
                            nameText?.setVisibility(View.INVISIBLE)
                            avatarView?.setVisibility(View.INVISIBLE)
                            durationText?.setVisibility(View.INVISIBLE)
                            speakerLabel?.setVisibility(View.INVISIBLE)
                            micToggleButton?.setVisibility(View.VISIBLE)
                            cameraToggleButton?.setVisibility(View.VISIBLE)
                            // Keeps the small local preview surface drawn above the remote video
                            // surface.
                            findViewById<SurfaceViewRenderer>(R.id.local_video_view).setZOrderOnTop(
                                true,
                            )
                        }
                        // Binds remote video to its renderer or starts remote audio, depending on
                        // the track type.
                        dispatchTrack(event)
                    } else if (event is RoomEvent.ParticipantConnected) {
                        event.toString()
                    } else if (event is RoomEvent.Connected) {
                        // Connected counts as accepted, which stops finishIfNotConnected and
                        // onCallAnswered from closing the screen.
                        callAccepted = true
                        event.toString()
                        room.audioHandler.start()
                    } else if (event is RoomEvent.Disconnected) {
                        event.toString()
                        // Either this side or the remote participant leaving closes the screen.
                        // onDestroy then disconnects once more and sends the end report.
                        finish()
                        room.disconnect()
                    } else if (event is RoomEvent.TrackUnsubscribed) {
                        clearRemoteVideo()
                    } else if (event is RoomEvent.ParticipantDisconnected) {
                        event.toString()
                        finish()
                        room.disconnect()
                    } else {
                        event.toString()
                    }
                }
            }
            // Only the caller connects here; the callee connects later from onAcceptClick.
            if (isCaller) {
                connectToRoom(
                    room,
                    liveKitUrl,
                    myToken,
                )
            }
        }
    }

    // 切換前/後鏡頭
    fun switchCamera() {
        // Returns without doing anything unless a LocalVideoTrack is published for the camera.
        val cameraPublication =
                room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        val localTrack = cameraPublication?.track
        if (localTrack !is LocalVideoTrack) {
            return
        }
        val currentCameraPosition =
                localTrack.options.position
        val newDevice =
                when (currentCameraPosition) {
                    CameraPosition.FRONT ->
                        CameraPosition.BACK
                    CameraPosition.BACK -> CameraPosition.FRONT
                    else -> null
                }
        // When the current position is neither FRONT nor BACK, null is passed as the new position.
        localTrack.switchCamera(
            position = newDevice,
        )
    }

    // 視訊時點一下預覽就切換鏡頭
    fun onSwitchCameraClick(view: View?) {
        switchCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Reads isCaller from the intent directly because the field is filled further down. Only
        // the caller sets communication mode and turns the speakerphone off here.
        if (getIntent().getBooleanExtra("isCaller", false)) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
            audioManager.setSpeakerphoneOn(false)
        }
        // Registers this screen so that ChatClient's call-answered and call-ended callbacks reach
        // it.
        ChatClient.voipCallListener = this

        // 45秒後自動關閉通話頁面
        autoCloseHandler = Handler()
        // After 45 s, onCallTimeout closes an incoming call that has not connected; a caller's
        // screen is never closed by it.
        autoCloseHandler?.postDelayed({ onCallTimeout() }, 45000)

        setContentView(R.layout.activity_phone_call)
        declineButton = findViewById<View>(R.id.decline_button) as ImageView

        hangupButton = findViewById<View>(R.id.hangup_button) as ImageView

        acceptButton = findViewById<View>(R.id.accept_button) as ImageView

        micToggleButton = findViewById<View>(R.id.mic_toggle_button) as ImageView

        cameraToggleButton = findViewById<View>(R.id.camera_toggle_button) as ImageView

        nameText = findViewById<View>(R.id.name_text) as TextView

        avatarView = findViewById<View>(R.id.avatar_image) as ImageView

        durationText = findViewById<View>(R.id.duration_text) as TextView

        speakerLabel = findViewById<View>(R.id.speaker_label) as TextView

        val intent = getIntent()
        val bundle = intent.getExtras()
        callerName = bundle?.getString("name").toString()
        callerAvatar = bundle?.getString("avatar").toString()
        // Defaults to 0 when there are no extras or the key is missing.
        callId = bundle?.getInt("voipCid") ?: 0
        // The callerName and callerImage extras, when present, replace the name and avatar read
        // above.
        if (bundle != null && bundle.containsKey("callerName")) {
            callerName = bundle?.getString("callerName").toString()
        }
        if (bundle != null && bundle.containsKey("callerImage")) {
            callerAvatar = bundle?.getString("callerImage").toString()
        }
        myToken = bundle?.getString("myToken") ?: ""
        livekitServerUrl = bundle?.getString("livekitServerURL") ?: ""
        isVideoCall = bundle?.getBoolean("isVideoCall") ?: false
        isCaller = bundle?.getBoolean("isCaller") ?: false

        // 初始介面狀態（撥出/撥入按鈕顯示）
        if (isCaller) {
            // The caller sees only hang-up; the callee sees accept and decline until accepting.
            declineButton?.setVisibility(View.INVISIBLE)
            acceptButton?.setVisibility(View.INVISIBLE)
        } else {
            hangupButton?.setVisibility(View.INVISIBLE)
        }
        if (isVideoCall) {
            speakerLabel?.setVisibility(View.INVISIBLE)
        }

        // Bind UI controls.
        acceptButton?.setOnClickListener(View.OnClickListener { v ->
            onAcceptClick(v)
        })
        declineButton?.setOnClickListener(View.OnClickListener { v ->
            onDeclineClick(v)
        })
        hangupButton?.setOnClickListener(View.OnClickListener { v ->
            onEndCallClick(v)
        })
        speakerLabel?.setOnClickListener(View.OnClickListener { v ->
            onSpeakerToggle(
                v
            )
        })
        micToggleButton?.setOnClickListener(View.OnClickListener { v ->
            onMicToggle(v)
        })
        cameraToggleButton?.setOnClickListener(View.OnClickListener { v -> onCameraToggle(v) })

        // 顯示頭像與名稱
        nameText?.setText(callerName)

        // A non-empty avatar name is loaded from the server's avatarfile folder with the default
        // avatar as placeholder. Both branches crop the image to a circle.
        if (callerAvatar != "") {
            val avatarUrl =
                ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + callerAvatar
            Picasso
                .get()
                .load(avatarUrl)
                .placeholder(R.drawable.default_avatar)
                .transform(CircleTransformation())
                .into(avatarView)
        } else {
            Picasso
                .get()
                .load(R.drawable.default_avatar)
                .transform(CircleTransformation())
                .into(avatarView)
        }

        // Builds the looping ring sound: ringback for the caller and ringtone for the callee, each
        // with its own audio usage.
        mediaPlayer = MediaPlayer()
        try {
            // 依角色（撥出/撥入）選不同鈴聲資源
            val rawResourceId =
                    (if (isCaller) R.raw.ringback else R.raw.ringtone)
            val uri =
                "android.resource://" + getPackageName() + "/" + rawResourceId
            mediaPlayer?.setDataSource(this, Uri.parse(uri))
            val audioAttributes =
                AudioAttributes
                    .Builder()
                    .setUsage(if (isCaller) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            mediaPlayer?.setAudioAttributes(audioAttributes)
            mediaPlayer?.setWakeMode(
                this,
                PowerManager.PARTIAL_WAKE_LOCK,
            )
            // Loops until accept, decline, hang-up, the first remote track or onDestroy stops it.
            mediaPlayer?.isLooping = true
            // prepare() blocks until ready. If it throws, the catch only logs, and the delayed
            // start below is never posted.
            mediaPlayer?.prepare()

            // 2秒後開始鈴聲
            val handler = Handler(Looper.getMainLooper())
            // Starts the ring 2 s later. If the player was already released and set to null by
            // then, startRingtone does nothing.
            handler.postDelayed({ startRingtone() }, 2000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 距離感測器
        sensorManager =
            getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Devices without a proximity sensor simply skip dimming.
        if (proximitySensor != null) {
            sensorManager?.registerListener(
                sensorListener,
                proximitySensor,
                SensorManager.SENSOR_DELAY_FASTEST,
            )
        }

        // 建立 LiveKit 房間並綁定視訊畫面
        room = LiveKit.create(applicationContext)
        // Both surfaces must be initialised on the room before any track renders into them.
        room.initVideoRenderer(findViewById(R.id.remote_video_view))
        room.initVideoRenderer(findViewById(R.id.local_video_view))

        // Permissions are requested on API levels above LOLLIPOP. joinRoom runs only once both are
        // granted, so a denial leaves the room unjoined.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            requestPermissions { joinRoom() }
        } else {
            joinRoom()
        }

        // 隱藏系統狀態列
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN,
        )
        // Keeps the screen on and lets the call show over the lock screen.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )

        // 初始化喇叭文字標籤
        updateSpeakerLabel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every exit path, so disconnect may run again after the click handlers already
        // called it.
        room.disconnect()
        // Marks this side as available again once the screen closes.
        sendAvailableSignal()

        // Only the caller reports the end. For example, a call started 90,500 ms ago reports
        // 90500, and a call that never connected reports 0. The millisecond count is cast to Int.
        if (isCaller && callId > 0) {
            val duration = (if (callStartTime != 0L) System.currentTimeMillis() - callStartTime else callStartTime).toInt()
            ChatClient.instance.sendCallEnded(callId, duration)
        }

        // 清理感測器並恢復亮度
        sensorManager?.unregisterListener(sensorListener)
        // Restores brightness even if the sensor left the screen dimmed.
        restoreScreen()

        // 釋放鈴聲資源
        ringbackPlayer?.release()
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }

        // 震動並播放結束音效
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 200 ms.
        v.vibrate(200)
        hangupTonePlayer = SoundPlayer(
            applicationContext,
            R.raw.hangup_tone,
        )
        hangupTonePlayer!!.play(false)
        callStartTime = 0

        // 停止計時與忙線 tick
        timerHandler?.removeCallbacksAndMessages(null)
        // Removing every callback ends both self-reposting tickers and the pending 45 s timeout.
        busyHandler?.removeCallbacksAndMessages(null)
        autoCloseHandler?.removeCallbacksAndMessages(null)
    }

    val sensorListener: SensorEventListener =
        object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
                    // values[0] is a distance in centimetres. A reading below 1 counts as near and
                    // dims the screen, and any other reading restores it.
                    if (event.values[0] < 1) {
                        dimScreen()
                    } else {
                        restoreScreen()
                    }
                }
            }

            override fun onAccuracyChanged(
                sensor: Sensor,
                accuracy: Int,
            ) {
            }
        }

    // 依軌道類型綁定遠端視訊或播放音訊
    private fun dispatchTrack(trackEvent: RoomEvent.TrackSubscribed) {
        val track = trackEvent.track
        // A VideoTrack track goes to the remote renderer and an AudioTrack to playAudioTrack. Any
        // other track type is ignored.
        if (track is VideoTrack) {
            bindRemoteVideoTrack(track)
        } else if (track is AudioTrack) {
            playAudioTrack(track)
        }
    }

    // 通話等待 45 秒仍沒連線就關閉
    fun onCallTimeout() {
        // The Handler was created on the main thread, so runOnUiThread runs the check right away.
        runOnUiThread { this.finishIfNotConnected() }
    }

    // 撥入端在 45 秒內沒接通 → 自動離開
    fun finishIfNotConnected() {
        // A caller's screen and an accepted call stay open; only a ringing incoming call is
        // closed.
        if (isCaller) {
            return
        }
        if (callAccepted) {
            return
        }
        finish()
    }

    /**
     * Sends a busy signal, then posts a new ticker 5 s later, repeating until busyHandler is
     * cleared.
     */
    inner class BusySignalTicker : Runnable {
        override fun run() {
            sendBusySignal()
            busyHandler?.postDelayed(BusySignalTicker(), 5000)
        }
    }

    // 連上房間並啟用本地音訊/視訊
    suspend fun connectToRoom(
        room: Room,
        liveKitUrl: String,
        token: String,
    ) {
        // If connecting throws, the screen finishes and nothing is published.
        try {
            room.connect(
                if (livekitServerUrl != "") {
                    livekitServerUrl
                } else {
                    (
                        liveKitUrl
                    )
                },
                token,
            )
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
            return
        }

        val localParticipant = room.localParticipant

        // The microphone is always published; the camera is published only for video calls.
        localParticipant.setMicrophoneEnabled(true)
        if (isVideoCall) {
            localParticipant.setCameraEnabled(true)
        }

        // Initialize speaker toggle button state
        val audioInputsOutputs = room.audioHandler as AudioSwitchHandler
        // Devices are matched by name: video calls pick Speakerphone and voice calls pick
        // Earpiece. If no device has that name, speakerOn keeps its previous value.
        val audioDeviceInfoList = audioInputsOutputs.availableAudioDevices
        if (isVideoCall) {
            for (audioDeviceInfo in audioDeviceInfoList) {
                if (audioDeviceInfo.name == "Speakerphone") {
                    audioInputsOutputs.selectDevice(audioDeviceInfo)
                    speakerOn = true
                }
            }
        } else {
            for (audioDeviceInfo in audioDeviceInfoList) {
                if (audioDeviceInfo.name == "Earpiece") {
                    audioInputsOutputs.selectDevice(audioDeviceInfo)
                    speakerOn = false
                }
            }
        }
        updateSpeakerLabel()

        if (isVideoCall) {
            val localVideoTrack =
                    room.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track
            if (localVideoTrack is LocalVideoTrack) {
                bindLocalVideoTrack(localVideoTrack)
            }
        } else {
            val localParticipant = room.localParticipant
            val localAudioTrack =
                    localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track

            // In voice calls the local microphone track is started as well.
            if (localAudioTrack is LocalAudioTrack) {
                playAudioTrack(localAudioTrack)
            }
        }
    }

    /**
     * Order of steps: hide accept and decline, mark the call accepted, send busy and start the 5 s
     * loop, connect in the background, stop the ring, then tell ChatClient.
     */
    fun onAcceptClick(view: View?) {
        acceptButton?.setEnabled(false)
        acceptButton?.setVisibility(View.INVISIBLE)
        declineButton?.setVisibility(View.INVISIBLE)
        hangupButton?.setVisibility(View.VISIBLE)
        callAccepted = true
        // 按下接聽：標註本端忙線
        sendBusySignal()

        busyHandler = Handler()
        // 接聽期間每 5 秒送一次 busy
        busyHandler!!.postDelayed(BusySignalTicker(), 5000)

        // connectToRoom falls back to serverUrl only when livekitServerUrl is empty.
        lifecycleScope.launch {
            // 連上 LiveKit 房間
            connectToRoom(
                room,
                serverUrl,
                myToken,
            )
        }
        if (ringbackPlayer != null) {
            ringbackPlayer!!.release()
        }
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }

        ChatClient.instance.sendVoipCallAccepted(callId)
    }

    fun onDeclineClick(view: View?) {
        declineButton?.setEnabled(false)
        // Only a callee whose call has no start time yet reports it as unaccepted; a caller
        // declining sends nothing here.
        if (callStartTime == 0L && isCaller == false) {
            // 未接起即取消
            ChatClient.instance.sendVoipCallUnaccepted(callId)
        }

        if (ringbackPlayer != null) {
            ringbackPlayer!!.release()
        }

        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }

        // 拒接：離開房間並結束頁面
        room.disconnect()
        finish()
    }

    fun onEndCallClick(view: View?) {
        // A callee hanging up after a remote track has set the start time sends no unaccepted
        // report.
        if (callStartTime == 0L && isCaller == false) {
            // 未接起即取消
            ChatClient.instance.sendVoipCallUnaccepted(callId)
        }

        if (ringbackPlayer != null) {
            ringbackPlayer!!.release()
        }

        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }

        // 主動掛斷：離開房間並結束頁面
        room.disconnect()
        finish()
    }

    /**
     * Switches between Earpiece and Speakerphone by device name. If the wanted device is missing,
     * speakerOn and the label stay as they were.
     */
    fun onSpeakerToggle(view: View?) {
        val audioInputsOutputs = room.audioHandler as AudioSwitchHandler
        val audioDeviceInfoList = audioInputsOutputs.availableAudioDevices
        if (speakerOn) {
            for (audioDeviceInfo in audioDeviceInfoList) {
                if (audioDeviceInfo.name == "Earpiece") {
                    audioInputsOutputs.selectDevice(audioDeviceInfo)
                    speakerOn = false
                    updateSpeakerLabel()
                }
            }
        } else {
            for (audioDeviceInfo in audioDeviceInfoList) {
                if (audioDeviceInfo.name == "Speakerphone") {
                    audioInputsOutputs.selectDevice(audioDeviceInfo)
                    speakerOn = true
                    updateSpeakerLabel()
                }
            }
        }
    }

    // 開/關麥克風
    fun onMicToggle(view: View?) {
        // The icon and the flag change immediately, while the actual microphone change runs in a
        // coroutine.
        if (micEnabled) {
            micEnabled = false
            micToggleButton?.setImageResource(R.drawable.ic_mic_off)
            lifecycleScope.launch { room.localParticipant.setMicrophoneEnabled(false) }
        } else {
            micEnabled = true
            micToggleButton?.setImageResource(R.drawable.ic_mic_on)
            lifecycleScope.launch { room.localParticipant.setMicrophoneEnabled(true) }
        }
    }

    // 開/關攝影機
    fun onCameraToggle(view: View?) {
        // Turning the camera off disables and unpublishes its track and blanks the preview.
        // Turning it on enables the camera again and binds the new track to the preview.
        if (cameraEnabled) {
            cameraEnabled = false
            cameraToggleButton?.setImageResource(R.drawable.ic_camera_off)
            lifecycleScope.launch {
                room.localParticipant.setCameraEnabled(false)
                val localVideoTrack =
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track
                if (localVideoTrack != null) {
                    room.localParticipant.unpublishTrack(localVideoTrack)
                    clearLocalVideo()
                }
            }
        } else {
            cameraEnabled = true
            cameraToggleButton?.setImageResource(R.drawable.ic_camera_on)
            lifecycleScope.launch {
                room.localParticipant.setCameraEnabled(true)
                val localVideoTrack =
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track
                if (localVideoTrack != null) {
                    bindLocalVideoTrack(localVideoTrack as LocalVideoTrack)
                }
            }
        }
    }

    /**
     * Called from the 2 s delayed post in onCreate; does nothing once the player has been cleared.
     */
    fun startRingtone() {
        mediaPlayer?.start()
    }
}
