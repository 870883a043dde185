/*
 * Robolectric tests of call screening and the call overlay. Each test writes the settings the Dart
 * side would, screens a call through CustomCallScreeningService, then checks three things: the
 * screening response, the overlay window and what native code sent to Dart through DartSide.
 * Lookups go over HTTP to a FraudCheckServer that each test instance starts on a free loopback
 * port. tearDown stops that server and closes the overlay, so neither outlives its test.
 */
package net.vellevex.botu_guardian

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.android.internal.telecom.IInCallAdapter
import fraudcheck.FraudCheckServer
import net.vellevex.botu_guardian.call.CallManager
import net.vellevex.botu_guardian.call.CustomCallScreeningService
import net.vellevex.botu_guardian.call.FloatingWindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val dart = DartSide()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; server.port reads the bound one, which settings()
     * writes as the base URL.
     */
    private val server = FraudCheckServer(0).start()
    private val windowManager = context.getSystemService(WindowManager::class.java)

    /**
     * The tests expect the lookup to flag fraud with the tag Fraud and interception, and
     * telemarketing with the tag Telemarketing, whose call passes even with interception on;
     * unknown is not reported.
     */
    private val fraud = "+8613800138000"
    private val telemarketing = "+8613900139000"
    private val unknown = "+8613700137000"

    @After
    fun tearDown() {
        server.stop()
        // Closing here keeps an overlay from one test out of the next, where overlay() would find
        // it or, with two windows, find none.
        FloatingWindowManager.closeWindow()
    }

    /** The settings as the Dart side writes them. */
    private fun settings(
        baseUrl: String? = "http://127.0.0.1:${server.port}",
        deviceId: String? = "device-1",
        prompt: Boolean = true,
        interception: Boolean = true,
        whiteList: List<String> = emptyList(),
        blackList: List<String> = emptyList()
    ) {
        // listOf("a") gives [{"id":"1","phone":"a","remarks":null}]; an empty list gives [].
        fun json(phones: List<String>) = phones.joinToString(",", "[", "]") { """{"id":"1","phone":"$it","remarks":null}""" }
        // clear() drops keys from an earlier call in the same test, and putString with null
        // removes a key, so a null baseUrl or deviceId leaves it absent; commit() writes at once,
        // before the service reads the file.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear()
            .putString("flutter.base_url", baseUrl).putString("flutter.device_id", deviceId)
            .putBoolean("flutter.callPromptSwitch", prompt).putBoolean("flutter.callInterceptionSwitch", interception)
            .putString("flutter.callInterceptionWhiteList", json(whiteList))
            .putString("flutter.callInterceptionBlackList", json(blackList)).commit()
    }

    /** Screens a call from [number] through [service], by default a new one; the response it sent. */
    private fun screen(
        number: String,
        direction: Int = Call.Details.DIRECTION_INCOMING,
        service: CustomCallScreeningService = Robolectric.buildService(CustomCallScreeningService::class.java).create().get()
    ): ShadowCallScreeningService.RespondToCallInput {
        // The previous response is kept so that, when a test reuses a service, its old answer is
        // not taken for the new one.
        val earlier = shadowOf(service).lastRespondToCallInput.orElse(null)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction).build())
        val deadline = System.currentTimeMillis() + 10_000
        // Polls by identity for up to 10 s, idling the main looper so posted work runs and
        // sleeping so the HTTP lookup on other threads can finish.
        while (shadowOf(service).lastRespondToCallInput.orElse(null) === earlier && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // With a new service and no response, get() throws and the test fails; with a reused
        // service that timed out, the earlier response comes back.
        return shadowOf(service).lastRespondToCallInput.get()
    }

    /**
     * The overlay is the one window holding tv_prompt2; this is null when there is none or more
     * than one.
     */
    private fun overlay(): View? =
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.singleOrNull { it.findViewById<View>(R.id.tv_prompt2) != null }

    private fun overlayText() = overlay()?.findViewById<TextView>(R.id.tv_prompt2)?.text?.toString()

    @Test
    fun aFlaggedCallIsInterceptedWhenTheUserAllowsIt() {
        settings()
        // With prompt and interception on, the flagged call is refused, Dart hears one
        // onCallProcessing with INTERCEPTION, and no overlay is shown.
        assertTrue(screen(fraud).callResponse.disallowCall)
        assertEquals(listOf("onCallProcessing" to "INTERCEPTION"), dart.received)
        assertEquals(null, overlay())
    }

    @Test
    fun aFlaggedCallShowsItsTagAndPassesWhenInterceptionIsOffOrNotAsked() {
        settings(interception = false)
        assertFalse(screen(fraud).callResponse.disallowCall)
        assertEquals(context.getString(R.string.fraud_incoming_call_prompt2) + "Fraud", overlayText())
        // Closed between the two halves so the second check reads a new overlay, not the first
        // one.
        FloatingWindowManager.closeWindow()

        settings()
        assertFalse(screen(telemarketing).callResponse.disallowCall)
        assertEquals(context.getString(R.string.fraud_incoming_call_prompt2) + "Telemarketing", overlayText())
        assertEquals(emptyList<Any>(), dart.received)
    }

    @Test
    fun anUnflaggedCallPassesWithNoOverlay() {
        settings(blackList = listOf(unknown))
        // The server answers and does not report unknown, so the call passes although it is on the
        // local black list.
        assertFalse(screen(unknown).callResponse.disallowCall)
        assertEquals(null, overlay())
    }

    @Test
    fun callsPassWithoutAPromptDeviceIdOrBaseUrlAndOutgoing() {
        // Each missing switch or setting on its own lets the flagged call through, as does an
        // outgoing call with full settings, and none of them reaches Dart.
        settings(prompt = false)
        assertFalse(screen(fraud).callResponse.disallowCall)
        settings(deviceId = null)
        assertFalse(screen(fraud).callResponse.disallowCall)
        settings(baseUrl = null)
        assertFalse(screen(fraud).callResponse.disallowCall)
        settings()
        assertFalse(screen(fraud, Call.Details.DIRECTION_OUTGOING).callResponse.disallowCall)
        assertEquals(emptyList<Any>(), dart.received)
    }

    @Test
    fun whenTheLookupFailsTheLocalListsDecide() {
        // Stopping the server first makes every lookup fail, so only the local lists are left.
        server.stop()
        // One service screens the first two calls, so screen() must tell its second response from
        // the first.
        val service = Robolectric.buildService(CustomCallScreeningService::class.java).create().get()
        settings(blackList = listOf(unknown))
        assertTrue(screen(unknown, service = service).callResponse.disallowCall)
        settings(interception = false, blackList = listOf(unknown))
        assertFalse(screen(unknown, service = service).callResponse.disallowCall)
        settings(whiteList = listOf(unknown), blackList = listOf(unknown))
        // With the number on both lists the white list wins; only the first, intercepted call
        // reached Dart.
        assertFalse(screen(unknown).callResponse.disallowCall)
        assertEquals(listOf("onCallProcessing" to "INTERCEPTION"), dart.received)
    }

    @Test
    fun phoneStateBroadcastsReachDartOncePerChange() {
        fun broadcast(state: String) {
            context.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // lastPhoneState is shared across tests; resetting it keeps a state left by an earlier
        // test from swallowing the first RINGING.
        CallManager.lastPhoneState = null
        broadcast(TelephonyManager.EXTRA_STATE_RINGING)
        // The repeated RINGING adds no second event, as the final list shows.
        broadcast(TelephonyManager.EXTRA_STATE_RINGING)
        FloatingWindowManager.showWindow(context, "Fraud")
        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // The overlay outlives OFFHOOK and is closed by IDLE.
        assertTrue(overlay() != null)
        broadcast(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(null, overlay())
        assertEquals(listOf("RINGING", "OFFHOOK", "IDLE").map { "onPhoneState" to it }, dart.received)
    }

    @Test
    fun theOverlayShowsTheTagMovesWhenDraggedAndCloses() {
        FloatingWindowManager.showWindow(context, "Scam likely")
        assertEquals(context.getString(R.string.fraud_incoming_call_prompt2) + "Scam likely", overlayText())
        val view = overlay()!!
        val before = view.layoutParams as WindowManager.LayoutParams
        val (x, y) = before.x to before.y
        val now = SystemClock.uptimeMillis()
        // Dragging from (100,100) to (130,140) moves the window by (30,40): from x=0, y=0 it ends
        // at x=30, y=40.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130f, 140f, 0))
        val after = view.layoutParams as WindowManager.LayoutParams
        assertEquals(x + 30 to y + 40, after.x to after.y)
        view.findViewById<View>(R.id.iv_close).performClick()
        assertEquals(null, overlay())
    }

    @Test
    fun callManagerAnswersOnSpeakerAndDisconnects() {
        val sent = ArrayList<String>()
        // Records each adapter call as its name and its arguments after the first, so answerCall
        // with arguments (x, 0) becomes answerCall(0); returning null fits the void methods.
        val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
            sent += method.name + args.orEmpty().drop(1).joinToString(",", "(", ")")
            null
        } as IInCallAdapter
        // A Call made without its constructor; the shadow gives it the recording adapter, so
        // answer and disconnect land in sent.
        val call = Shadow.newInstanceOf(Call::class.java)
        shadowOf(call).setInCallAdapter(InCallAdapter(adapter))
        CallManager.initialized(context)
        CallManager.currentCall = call
        CallManager.answer()
        CallManager.disconnect()
        // answerCall(0) answers with video state 0, audio only, and the audio checks expect
        // in-call mode with the speaker on.
        assertEquals(listOf("answerCall(0)", "disconnectCall()"), sent)
        val audio = context.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.MODE_IN_CALL, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
    }
}
