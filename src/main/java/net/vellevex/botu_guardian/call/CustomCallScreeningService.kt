/*
 * Screens each call as it starts and settles it through respondToCall by allowing or rejecting it.
 * Outgoing calls, calls with the prompt switch off, and calls lacking a number, device id or
 * network client pass at once. For an incoming number the stored white and black lists are checked
 * first, then a remote fraud check runs on an IO coroutine. The call is rejected only when the
 * interception switch is on and the server says to intercept; if the request throws, the local
 * black-list result decides instead.
 */
package net.vellevex.botu_guardian.call

import android.content.SharedPreferences
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

import com.google.gson.reflect.TypeToken
import com.quatato.lib_net.extend.createJsonBodyForObject
import com.quatato.lib_net.extend.gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.vellevex.botu_guardian.MyNativePlugin
import net.vellevex.botu_guardian.net.AppRepository

class CustomCallScreeningService : CallScreeningService() {
    /**
     * Only one lookup runs at a time: each new screening cancels the previous coroutine before
     * launching its own.
     */
    private var job: Job? = null
    private var sharedPreferences: SharedPreferences? = null
    private var appRepository: AppRepository? = null
    /**
     * Set by checkLocalBlackWhiteList before the lookup starts and read only when the remote check
     * throws.
     */
    private var localBlackWhiteListProceedCallInterception = false
    override fun onScreenCall(callDetails: Call.Details) {
        Log.e("---------","onScreenCall")
        val screeningStartTime = System.currentTimeMillis()
        // 首先设置现在的状态是无效的
        CallManager.lastPhoneState = null

        // 来电还是去电
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CallManager.callDirection = callDetails.callDirection
        }
        // 忽略非来电
        if (CallManager.callDirection == null) {
            passCall(callDetails)
        } else if (CallManager.callDirection != Call.Details.DIRECTION_INCOMING) {
            passCall(callDetails)
        } else {
            // 获取手机号码
            val phoneNumber = callDetails.handle.schemeSpecificPart
            CallManager.phoneNumber = phoneNumber
            // 是否打开来电提示开关
            sharedPreferences = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            // The flutter. prefix and the store name match how the Flutter shared-preferences
            // plugin saves values, so both switches default to off when never set.
            val showCallPromptSwitch = sharedPreferences?.getBoolean("flutter.callPromptSwitch", false) ?: false
            val callInterceptionSwitch = sharedPreferences?.getBoolean("flutter.callInterceptionSwitch", false) ?: false
            if (!showCallPromptSwitch) {
                // 如果没有打开来电提示，则不进行来电的详细信息显示
                passCall(callDetails)
            } else {
                // The client is built once per service instance, and only if a base URL is stored;
                // without one, api stays null and every lookup lets the call pass.
                if (appRepository == null) {
                    val baseUrl = sharedPreferences?.getString("flutter.base_url", null)
                    baseUrl?.let { appRepository = AppRepository(this, it) }
                }
                if (phoneNumber == null) {
                    passCall(callDetails)
                } else {
                    // Must run before the coroutine starts, since the catch block relies on the
                    // flag it sets.
                    checkLocalBlackWhiteList(callInterceptionSwitch, phoneNumber)
                    if (job != null) {
                        job?.cancel()
                    }
                    job = CoroutineScope(Dispatchers.IO).launch {
                        val deviceId = sharedPreferences?.getString("flutter.device_id", null)
                        if (deviceId == null) {
                            passCall(callDetails)
                        } else {
                            try {
                                // 获取接口
                                val api = appRepository?.api
                                if (api == null) {
                                    passCall(callDetails)
                                } else {
                                    val resultBean = api.checkFraudIncomingCall(
                                        createJsonBodyForObject(
                                            mapOf(
                                                Pair("callPhone", phoneNumber),
                                                Pair("deviceId", deviceId),
                                            )
                                        )
                                    ).data
                                    resultBean?.let {
                                        // Both the floating window and the response are made on
                                        // the main thread.
                                        withContext(Dispatchers.Main) {
                                            // Example: with the switch on and isIntercept true the
                                            // call is rejected; with the switch off and
                                            // isIntercept true the tag is still shown and the call
                                            // is allowed.
                                            if (callInterceptionSwitch && resultBean.isIntercept) {
                                                interceptionCall(callDetails)
                                            } else {
                                                // 展示悬浮窗
                                                if (!it.callTag.isNullOrEmpty()) {
                                                    FloatingWindowManager.showWindow(
                                                        this@CustomCallScreeningService,
                                                        it.callTag
                                                    )
                                                }
                                                passCall(callDetails)
                                            }
                                        }
                                    } ?: passCall(callDetails)
                                }
                            } catch (e: Exception) {
                                // Any failure of the request or its parsing falls back to the
                                // local lists: only a black-listed, non-white-listed number with
                                // the switch on is rejected.
                                if (localBlackWhiteListProceedCallInterception) {
                                    interceptionCall(callDetails)
                                } else {
                                    passCall(callDetails)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The white list wins over the black list. A number on neither list, or the switch off, leaves
     * the flag false, whatever an earlier call set.
     */
    private fun checkLocalBlackWhiteList(callInterceptionSwitch: Boolean, phoneNumber: String) {
        localBlackWhiteListProceedCallInterception = false
        if (callInterceptionSwitch) {
            val curr = BlackWhiteNumberBean(phone = phoneNumber)
            // 如果用户添加在白名单里面，那么即使来电拦截开关开着，也不会拦截
            val callInterceptionWhiteListJson = sharedPreferences?.getString("flutter.callInterceptionWhiteList", "")
            // A missing or empty stored string makes fromJson return null, which counts as not
            // listed.
            val whiteList: ArrayList<BlackWhiteNumberBean>?  = gson.fromJson(callInterceptionWhiteListJson, object : TypeToken<ArrayList<BlackWhiteNumberBean>>() {}.type)
            // contains compares by phone alone, so a stored entry with phone 123 and any id or
            // remarks matches, while +86123 does not.
            if (whiteList != null && whiteList.contains(curr)) {
                localBlackWhiteListProceedCallInterception = false
            } else {
                val callInterceptionBlackListJson = sharedPreferences?.getString("flutter.callInterceptionBlackList", "")
                val blackList: ArrayList<BlackWhiteNumberBean>?  = gson.fromJson(callInterceptionBlackListJson, object : TypeToken<ArrayList<BlackWhiteNumberBean>>() {}.type)
                if (blackList != null && blackList.contains(curr)) {
                    localBlackWhiteListProceedCallInterception = true
                }
            }
        }
    }

    private fun passCall(callDetails: Call.Details) {
        Log.e("---------","passCall")
        // A default response lets the call ring through.
        val response = CallResponse.Builder().build()
        respondToCall(callDetails, response)
    }

    private fun interceptionCall(callDetails: Call.Details) {
        Log.e("---------","interceptionCall")
        // The plugin is told of the interception before the call is rejected.
        MyNativePlugin.sendCallProcessing("INTERCEPTION")
        val response = CallResponse.Builder().setDisallowCall(true).build()
        respondToCall(callDetails, response)
    }
}
