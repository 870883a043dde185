/*
 * Keeps process-wide call state in one singleton that the screening service writes to; answer,
 * disconnect and the speaker act on the stored call and on an audio manager that initialized must
 * set first.
 */
package net.vellevex.botu_guardian.call

import android.content.Context
import android.media.AudioManager
import android.telecom.Call
import android.telecom.VideoProfile

object CallManager {
    var lastPhoneState: String? = null
    var phoneNumber: String? = null
    var currentCall: Call? = null
    private var audioManager: AudioManager? = null
    var callDirection: Int? = null

    fun initialized(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun answer() {
        currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
        openSpeaker()
    }

    fun disconnect() {
        currentCall?.disconnect()
    }

    fun openSpeaker() {
        // The mode is set to in-call before speakerphone is turned on; both steps are skipped if
        // initialized never ran or destroy has run.
        audioManager?.mode = AudioManager.MODE_IN_CALL
        audioManager?.isSpeakerphoneOn = true
    }

    fun destroy() {
        currentCall = null
        audioManager = null
    }
}
