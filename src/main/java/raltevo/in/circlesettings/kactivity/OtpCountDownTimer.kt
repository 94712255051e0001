/*
 * Drives the OTP countdown shown on a LoginActivity. Each tick clears the activity's timerFlag and
 * writes the remaining seconds as 00:SS. On finish it sets timerFlag, shows 00:00 and shows or
 * hides the call and resend buttons from the StaticData flags, where 1 means visible.
 */
package raltevo.`in`.circlesettings.kactivity

import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.TextView
import raltevo.`in`.circlesettings.utils.StaticData

class OtpCountDownTimer(private val activity: LoginActivity, private val mili: Int, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        activity.timerFlag = false
        val secondInMilli: Long = 1000
        // Integer division rounds down, so 9500 ms left becomes 9 and is shown as 00:09.
        var secondRemaining = millisUntilFinished / secondInMilli
        val secondRemainingstring = if (secondRemaining < 10) "0$secondRemaining" else "" + secondRemaining
        activity.tvOTPTimer?.text = "00:$secondRemainingstring"
    }

    override fun onFinish() {

        try {
            if (StaticData.showCallOtpBtn == 1) {
                activity.btnCall?.visibility = View.VISIBLE
            } else {
                activity.btnCall?.visibility = View.GONE
            }
            if (StaticData.showSmsOtpBtn == 1) {
                activity.btnResendOTP?.visibility = View.VISIBLE
            } else {
                activity.btnResendOTP?.visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // If reading the flags throws, both buttons are shown so the user still has a way to
            // ask for a new code.
            activity.btnResendOTP?.visibility = View.VISIBLE
            activity.btnCall?.visibility = View.VISIBLE
        }

        activity.timerFlag = true
        activity.tvOTPTimer?.text = "00:00"
        activity.btnCall?.setTextColor(Color.parseColor("#6770d0"))
        activity.btnResendOTP?.setTextColor(Color.parseColor("#6770d0"))

    }
}
