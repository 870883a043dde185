/*
 * Turns phone-state broadcasts into RINGING, OFFHOOK or IDLE labels for MyNativePlugin, and closes
 * the overlay panel on IDLE. The last seen state is kept in CallManager.lastPhoneState, so a
 * repeated broadcast of the same state is ignored.
 */
package net.vellevex.botu_guardian.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import net.vellevex.botu_guardian.MyNativePlugin

class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
         val phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.e("---------", "实际 $this $phoneState")
            // Other actions, and a state that is null or empty, return early.
            if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED || TextUtils.isEmpty(phoneState)) {return}
                //和上次的状态比较
                if (CallManager.lastPhoneState != phoneState) {
                    // The non-null assertion holds because the isEmpty check already returned on
                    // null.
                    CallManager.lastPhoneState = phoneState!!
                    
                    when (phoneState) {
                        TelephonyManager.EXTRA_STATE_RINGING -> {
                            Log.e("---------", "$this $phoneState")
                            MyNativePlugin.sendPhoneState("RINGING");
                        }
                        TelephonyManager.EXTRA_STATE_OFFHOOK -> { //摘机
                            Log.e("---------", "$this $phoneState")
                            MyNativePlugin.sendPhoneState("OFFHOOK");
                        }
                        TelephonyManager.EXTRA_STATE_IDLE -> { // 挂机
                            Log.e("---------", "$this $phoneState")
                            // The panel is closed before IDLE is reported.
                            FloatingWindowManager.closeWindow()
                            MyNativePlugin.sendPhoneState("IDLE");
                        }
                    }
                }
    }
}
