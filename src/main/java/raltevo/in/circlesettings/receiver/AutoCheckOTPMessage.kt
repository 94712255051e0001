/*
 * Pulls the first run of digits out of an incoming SMS from one fixed sender ID, stores it as an
 * integer through SessionManager and rebroadcasts it as a string to this app's own receivers under
 * the "otpCheck" action. Only the first PDU of the delivery is parsed. Any failure in parsing or
 * matching is caught and logged, so nothing is stored or sent for that message.
 */
package raltevo.`in`.circlesettings.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log

import raltevo.`in`.circlesettings.utils.SessionManager

import java.util.regex.Pattern

class AutoCheckOTPMessage : BroadcastReceiver() {

    lateinit var session: SessionManager
    internal val sms = SmsManager.getDefault()
    internal var otpCode = "0"
    
    override fun onReceive(context: Context, intent: Intent) {

        val data = intent.extras
        session = SessionManager(context)
        try {
            if (data != null )
            {
                val pdus = data.get("pdus") as Array<*>
                val smsMessage :SmsMessage =  SmsMessage.createFromPdu((pdus[0] as ByteArray))

                // A sender address shorter than three characters makes the substring call below
                // throw, which the outer catch logs.
                var senderNum = smsMessage.getDisplayOriginatingAddress()
                // Drop the three-character prefix in front of the sender ID
                senderNum = senderNum.substring(3,senderNum.length)

                val message = smsMessage.getDisplayMessageBody()

                try
                {

                    if(senderNum.equals("CRWNIT", ignoreCase = true))
                    {
                        val pattern = Pattern.compile("\\d+")
                        val matcher = pattern.matcher(message)

                        // If the body has no digits, group() throws and the inner catch prints it;
                        // a digit run too long for Int fails toInt the same way, so no broadcast
                        // is sent.
                        matcher.find()
                        val otpCode = matcher.group()
                       this.otpCode =  otpCode
                        session.setSmsOtp(otpCode.trim().toInt())
                        val otpIntent = Intent("otpCheck")
                        otpIntent.putExtra("otpCheck",1)
                        otpIntent.putExtra("otp",this.otpCode)
                        // Only this app's own receivers get the code
                        otpIntent.setPackage(context.packageName)
                        context.sendBroadcast(otpIntent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                }

            }
        } catch (e: Exception) {
            Log.e("SmsReceiver", "Exception smsReceiver$e")

        }

    }

}
