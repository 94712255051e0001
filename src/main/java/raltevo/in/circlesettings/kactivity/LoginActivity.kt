/*
 * Drives a single-screen sign-in in three modes held in `type`: Recruiter (the mode onCreate
 * leaves it in), PhoneNo and OTP, all sharing one phone field and one action button. A TextWatcher
 * and onCountrySelected enable the button by matching input against the selected country's
 * `regex`. Clicks call NewRegistrationFlowHelper, and results come back through the public
 * `*Response` methods. Sending a code is gated on a device-ID broadcast that arrives after
 * CheckPermission starts GoogleAccountDetailService. OTPs are checked when typed or when an OTP
 * broadcast arrives, and success opens HomeActivity.
 */
package raltevo.`in`.circlesettings.kactivity

import android.Manifest
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import raltevo.`in`.circlesettings.Activities.HomeActivity
import raltevo.`in`.circlesettings.R
import raltevo.`in`.circlesettings.adapters.CountriesListAdapter
import raltevo.`in`.circlesettings.fragment.CountryBottomSheetFragment
import raltevo.`in`.circlesettings.helpers.NewRegistrationFlowHelper
import raltevo.`in`.circlesettings.helpers.PermissionCheckHelper
import raltevo.`in`.circlesettings.helpers.SetFontsHelper
import raltevo.`in`.circlesettings.models.CountiresModel
import raltevo.`in`.circlesettings.models.UserCheckPhoneNumberModel
import raltevo.`in`.circlesettings.receiver.AutoCheckOTPMessage
import raltevo.`in`.circlesettings.services.GoogleAccountDetailService
import raltevo.`in`.circlesettings.utils.ConnectionDetector
import raltevo.`in`.circlesettings.utils.DialogDottedProgess
import raltevo.`in`.circlesettings.utils.GoogleApiHelper
import raltevo.`in`.circlesettings.utils.LogThis
import raltevo.`in`.circlesettings.utils.PhoneNumberUtils
import raltevo.`in`.circlesettings.utils.SessionManager
import raltevo.`in`.circlesettings.utils.StaticData

/**
 * Implements OnCountrySelectedListener so that country choice, whether the default set in
 * countryListResponse or a pick from the bottom sheet, always ends in onCountrySelected.
 */
class LoginActivity : AppCompatActivity(), CountriesListAdapter.OnCountrySelectedListener {

    /**
     * View references that stay null until setUpUIWiring runs in onCreate, which is why most uses
     * below check for null first.
     */
    var etPhoneNumber: EditText? = null
    var ll_powered_by: LinearLayout? = null
    var btnSendOTP: Button? = null
    var btnResendOTP: Button? = null
    var btnCall: Button? = null
    var icEdit: ImageView? = null
    var tvOTPTimer: TextView? = null
    var tvWelcomeMsg: TextView? = null
    var et_access_code: EditText? = null
    var tv_otp_not_received: TextView? = null
    var tv_extension: TextView? = null
    var llEnterOTPMsg: LinearLayout? = null
    var llOTPNotReceived: LinearLayout? = null
    var ll_access_code: LinearLayout? = null
    var tv_recruiter_login: TextView? = null
    var iv_flag_img: ImageView? = null
    var tv_country_name: TextView? = null
    var county_layout: LinearLayout? = null
    var phone_divider: View? = null
    /**
     * Only one countdown exists at a time, because setUpOTPProgress cancels any previous timer
     * before it creates a new one.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Stays false from launch until the first countdown finishes and goes back to false on every
     * tick, so the resend and call buttons act only after a full countdown.
     */
    var timerFlag: Boolean = false
    /**
     * Picks which branch the text watchers, the action button and onCountrySelected take, and also
     * decides whether the phone field holds a phone number or an OTP.
     */
    var type: LoginActivityType = LoginActivityType.PhoneNo
    /**
     * Built from the selected country's phone_regex in onCountrySelected and reset to null by
     * updateUITORecruiterLogin. While it is null, no phone number passes isPhoneNoValid or the
     * watchers.
     */
    var regex: Regex? = null
    /**
     * A single bottom sheet instance for the whole activity. County_layout shows it, and
     * onCountrySelected dismisses it.
     */
    val bottomSheetDialogFragment: CountryBottomSheetFragment? = CountryBottomSheetFragment()
    /**
     * Gates the action button's click handler. The watchers and response handlers set it at the
     * same moments they swap the button between the gradient and grey backgrounds.
     */
    var btn_click_flag: Boolean = false
    lateinit var context: Context
    var tv_privacy_policy: TextView? = null
    lateinit var telephonyManager: TelephonyManager
    /**
     * Set true only by a code-1 reply in userCheckPhoneResponse. After that, Recruiter mode also
     * needs the access code, and the next click goes to CheckPermission instead of another phone
     * check.
     */
    var isUserVerified: Boolean? = false
    lateinit var sessionManager: SessionManager

    /**
     * Request code for the phone-number hint picker, matched in onActivityResult. Results with
     * other codes, such as REQUEST_APP_SETTINGS from the settings screen, are ignored there.
     */
    private val RC_PHONE_HINT = 22
    private val TAG = "LoginActivty"

    /**
     * The order matters. Views must be wired before updateUITORecruiterLogin and
     * setupClickListeners touch them, so the screen always opens in Recruiter mode with no country
     * selected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        context = this
        sessionManager = SessionManager(context)
        sessionManager.setIsRecruiter("false")
        setUpUIWiring()
        updateUITORecruiterLogin()
        setupClickListeners()
        // Shown while the country list loads, and hidden again by countryListResponse whatever the
        // response code.
        DialogDottedProgess.sharedInstance.showProgressDialog(context)
        NewRegistrationFlowHelper(context).getCountryList()
        // Launches the phone-number hint picker at once. The chosen number comes back through
        // onActivityResult and is written into etPhoneNumber.
        try {
            startIntentSenderForResult(getPhoneHintIntent().intentSender, RC_PHONE_HINT, null, 0, 0, 0, null)
        } catch (e: IntentSender.SendIntentException) {
            Log.e(TAG, "Unable to start hint intent", e)
        }

    }

    /**
     * Also runs again from updateUITORecruiterLogin, which re-looks-up every view and resets the
     * country row to its unselected state.
     */
    fun setUpUIWiring() {
        etPhoneNumber = findViewById(R.id.et_phone_no)
        ll_powered_by = findViewById(R.id.ll_powered_by)
        et_access_code = findViewById(R.id.et_access_code)
        btnSendOTP = findViewById(R.id.btn_send_otp)
        btnResendOTP = findViewById(R.id.btn_resend_otp)
        btnCall = findViewById(R.id.btn_call)
        icEdit = findViewById(R.id.ic_edit)
        tvOTPTimer = findViewById(R.id.tv_otp_timer)
        tvWelcomeMsg = findViewById(R.id.tv_welcome_msg)
        tv_otp_not_received = findViewById(R.id.tv_otp_not_received)
        llEnterOTPMsg = findViewById(R.id.ll_enter_otp_text_views)
        llOTPNotReceived = findViewById(R.id.ll_didnt_receive_otp)
        ll_access_code = findViewById(R.id.ll_access_code)
        tv_recruiter_login = findViewById(R.id.tv_recruiter_login)
        county_layout = findViewById(R.id.country_layout)
        iv_flag_img = findViewById(R.id.iv_flag_img)
        tv_country_name = findViewById(R.id.tv_country_name)
        tv_extension = findViewById(R.id.tv_extension)
        phone_divider = findViewById(R.id.phone_divider)
        tv_privacy_policy = findViewById(R.id.tv_privacy_policy)
        // Lets links in the privacy-policy text respond to taps.
        tv_privacy_policy!!.setMovementMethod(LinkMovementMethod.getInstance());
        // Hides the flag, dialling extension and divider, and shows the placeholder region text,
        // until onCountrySelected shows them again.
        setCountry()
        setFonts()


    }

    private fun setCountry() {
        tv_extension!!.setVisibility(View.GONE)
        iv_flag_img!!.setVisibility(View.GONE)
        phone_divider!!.setVisibility(View.GONE)
        tv_country_name!!.setText("Select Region")

    }

    /**
     * Each SetFontsHelper is bound to one view, so a new helper is made per view and the shared
     * variable is reassigned.
     */
    private fun setFonts() {
        var setFontsHelper = SetFontsHelper(tvWelcomeMsg!!, context)
        setFontsHelper.setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
        setFontsHelper = SetFontsHelper(tvOTPTimer!!, context)
        setFontsHelper.setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
        setFontsHelper = SetFontsHelper(etPhoneNumber!!, context)
        setFontsHelper.setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
        setFontsHelper = SetFontsHelper(tv_otp_not_received!!, context)
        setFontsHelper.setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
    }

    /**
     * Wires every listener once. Handlers read `type`, `regex` and the flags at event time, so
     * switching modes later needs no re-registration.
     */
    fun setupClickListeners() {

        if (etPhoneNumber != null)
            etPhoneNumber!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Recomputes btn_click_flag and the button background after every edit, including
                // programmatic setText calls from mode switches and the hint picker.
                override fun afterTextChanged(s: Editable?) {

                    // In PhoneNo mode the number must fully match the country regex, so with no
                    // country chosen (regex null) the button always stays grey.
                    if (type == LoginActivityType.PhoneNo) {
                        if (regex != null && regex!!.matches(s!!)) {
                            if (btnSendOTP != null) {
                                btn_click_flag = true
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                            } else {
                                btn_click_flag = false
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                            }
                        } else {
                            btn_click_flag = false
                            if (btnSendOTP != null)
                                btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                        }
                    } else if (type == LoginActivityType.OTP) {
                        // In OTP mode the same field holds the code, and exactly 4 characters
                        // enables the button. For example, "123" disables it and "1234" enables
                        // it.
                        if (s?.length == 4) {
                            btn_click_flag = true
                            if (btnSendOTP != null)
                                btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                        } else {
                            btn_click_flag = false
                            if (btnSendOTP != null)
                                btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                        }
                    } else if (type == LoginActivityType.Recruiter) {
                        // In Recruiter mode, a matching number alone is enough before the phone
                        // check. Once isUserVerified is true, the access code must also be exactly
                        // 4 characters long.
                        if (regex != null && regex!!.matches(s!!)) {
                            if (!isUserVerified!!) {
                                btn_click_flag = true
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                            } else {
                                if (et_access_code != null && et_access_code!!.text != null && et_access_code!!.text.length == 4) {
                                    btn_click_flag = true
                                    if (btnSendOTP != null)
                                        btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                                } else {
                                    btn_click_flag = false
                                    if (btnSendOTP != null)
                                        btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                                }
                            }
                        } else {
                            btn_click_flag = false
                            if (btnSendOTP != null)
                                btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                        }
                    }

                }
            })
        if (et_access_code != null)
            et_access_code!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Access-code edits matter only in Recruiter mode. An empty field disables the
                // button, and a 4-character code is accepted here provided the phone number still
                // matches the regex.
                override fun afterTextChanged(s: Editable?) {

                    if (type == LoginActivityType.Recruiter) {
                        if (s?.length == 0) {
                            btn_click_flag = false
                            if (btnSendOTP != null)
                                // The empty-code case uses a different grey drawable from the
                                // other disabled states.
                                btnSendOTP!!.setBackgroundResource(R.drawable.round_corner_grey_background)
                        } else {
                            if (s?.length == 4 && regex != null && regex!!.matches(etPhoneNumber?.text.toString())) {
                                btn_click_flag = true
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                            } else {
                                btn_click_flag = false
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                            }
                        }
                    }
                }
            })
        if (btnSendOTP != null)
            // The internet check runs before btn_click_flag, so the toast appears even when the
            // button is disabled.
            btnSendOTP!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {

                        if (btn_click_flag) {

                            DialogDottedProgess.sharedInstance.showProgressDialog(context)
                            // The branches run in this order. PhoneNo with a valid number goes to
                            // CheckPermission. Recruiter with a valid number before verification
                            // runs the server phone check. Recruiter after verification with a
                            // non-empty access code goes to CheckPermission. Otherwise, a
                            // 4-character field is sent as an OTP, which is the OTP-mode path. The
                            // progress dialog is shown before the branch is chosen.
                            if (type == LoginActivityType.PhoneNo && isPhoneNoValid(etPhoneNumber?.text.toString())) {
                                StaticData.userPhoneNumber = etPhoneNumber?.text.toString()
                                sessionManager.setRecruiterAccessCode(et_access_code?.text.toString())
                                CheckPermission()
                                closeSoftKeyboard(etPhoneNumber?.rootView)
                            } else if (type == LoginActivityType.Recruiter && isPhoneNoValid(etPhoneNumber?.text.toString()) && !isUserVerified!!) {
                                StaticData.userPhoneNumber = etPhoneNumber?.text.toString()
                                NewRegistrationFlowHelper(context).getUserCheckPhone()
                            } else if (type == LoginActivityType.Recruiter && isPhoneNoValid(etPhoneNumber?.text.toString()) && et_access_code?.text.toString().length != 0 && isUserVerified!!) {
                                StaticData.userPhoneNumber = etPhoneNumber?.text.toString()
                                StaticData.userAccessCode = et_access_code?.text.toString()
                                sessionManager.setRecruiterAccessCode(et_access_code?.text.toString())
                                CheckPermission()
                                closeSoftKeyboard(etPhoneNumber?.rootView)
                            } else if (etPhoneNumber?.text.toString().length == 4) {
                                // A typed OTP is sent with autodetect 0, while codes from the OTP
                                // broadcast go through verifyOtpFromServer with 1.
                                NewRegistrationFlowHelper(context).verifyOTPApiHit(etPhoneNumber?.text.toString(), 0)
                            }
                        }
                    } else
                        Toast.makeText(context, "Sorry no internet connectivity", Toast.LENGTH_SHORT).show()
                }
            })
        if (btnCall != null)
            // The progress dialog is shown on every tap. The call request and the 20-second
            // restart happen only once the previous countdown has finished.
            btnCall!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    DialogDottedProgess.sharedInstance.showProgressDialog(context)
                    if (timerFlag) {
                        setUpOTPProgress(20 * 1000)
                        NewRegistrationFlowHelper(context).generateOTPViaCall()
                    }

                }
            })
        if (btnResendOTP != null)
            // Resend reuses the number and access code stored in StaticData by the earlier send,
            // then restarts the countdown at 20 seconds.
            btnResendOTP!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (timerFlag) {
                        setUpOTPProgress(20 * 1000)
                        NewRegistrationFlowHelper(context).generateOTPApiHit(StaticData.userPhoneNumber, StaticData.userAccessCode)
                    }
                }
            })
        if (icEdit != null)
            // Goes back to the Recruiter entry screen. Clearing the phone-given flag stops
            // updateUIToPhoneNo from refilling the old number later.
            icEdit!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    updateUITORecruiterLogin()
                    sessionManager.setUserAccountType(0)
                    sessionManager.setIsPhoneNoGiven(false)
                }
            })
        if (tv_recruiter_login != null)
            // Toggles between PhoneNo and Recruiter. The session flag written here is read later
            // by registerPhoneNoResponse and otpVerifyResponse to choose their branches.
            tv_recruiter_login!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (type == LoginActivityType.PhoneNo) {
                        updateUITORecruiterLogin()
                        sessionManager.setIsRecruiter("true")
                    } else {
                        updateUIToPhoneNo()
                        sessionManager.setIsRecruiter("false")
                    }
                }

            })
        if (county_layout != null)
            // Opens the country picker. Its selection reaches this activity through
            // onCountrySelected, which also dismisses the sheet.
            county_layout!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (bottomSheetDialogFragment != null)
                        bottomSheetDialogFragment!!.show(supportFragmentManager, bottomSheetDialogFragment!!.getTag())
                }

            })


    }

    /**
     * Hides resend and call and starts an OtpCountDownTimer, which shows the seconds left as "00:SS"
     * and, after `mili` milliseconds, shows whichever of the two buttons the backend's flags in
     * StaticData allow.
     */
    private fun setUpOTPProgress(mili: Int) {

        if (btnCall != null)
            btnCall!!.setVisibility(View.GONE)
        if (btnResendOTP != null)
            btnResendOTP!!.setVisibility(View.GONE)
        if (tvOTPTimer != null)
            tvOTPTimer!!.setVisibility(View.VISIBLE)
        if (tvOTPTimer != null)
            tvOTPTimer!!.setOnClickListener(null)
        // Cancelling before replacing keeps an old timer from firing onFinish and showing the
        // buttons early.
        if (countDownTimer != null) {
            if (countDownTimer != null)
                countDownTimer!!.cancel()
            countDownTimer = null
        }
        // Resend and call options come back once the countdown is over
        countDownTimer = OtpCountDownTimer(this, mili, mili.toLong(), 1000).start()
    }

    /**
     * Waits for the in-app "deviceId" broadcast that follows CheckPermission, and sends the OTP
     * request only when the extra equals 1. It unregisters itself first, so it handles one
     * broadcast per registration.
     */
    internal var deviceIdReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogThis().flow("UserRegistration : onReceive,DeviceId Broadcast")
            if (intent.hasExtra("deviceId") && intent.getIntExtra("deviceId", 0) == 1) {
                registerDeviceIdReceiver(false)
                NewRegistrationFlowHelper(context).generateOTPApiHit(StaticData.userPhoneNumber, StaticData.userAccessCode)
            }
        }
    }
    var autoCheckOTPMessage: AutoCheckOTPMessage = AutoCheckOTPMessage()
    /**
     * Every register and unregister failure is caught and printed. Unregistering a receiver that
     * is not registered throws on Android, and this method is often called to unregister twice.
     */
    fun registerAutoCheckOTPReceiver(register: Boolean) {
        LogThis().flow("UserRegistration : Auto OTP Check Receiver :" + register)
        try {
            if (register) {
                var filter = IntentFilter()
                // Listens for incoming-SMS broadcasts at the highest priority value, so this
                // receiver is ordered ahead of others for ordered broadcasts.
                filter.addAction("android.provider.Telephony.SMS_RECEIVED")
                filter.setPriority(Int.MAX_VALUE)
                context.registerReceiver(autoCheckOTPMessage, filter)
            } else
                context.unregisterReceiver(autoCheckOTPMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only MAIN-action broadcasts that carry an "otpCheck" extra reach the mReceiver path.
     */
    internal var intentFilter = IntentFilter("android.intent.action.MAIN")
    /**
     * When an OTP broadcast arrives, it stops both the SMS and otpCheck receivers and submits the
     * extra's "otp" value with autodetect 1. A missing "otp" extra throws here.
     */
    internal var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogThis().flow("UserRegistration : AutoCheckOTP onReceive")
            if (intent.hasExtra("otpCheck")) {
                registerAutoCheckOTPReceiver(false)
                registerOTPCheckReceiver(false)
                verifyOtpFromServer(intent.getStringExtra("otp")!!, 1)
            }
        }
    }
    /**
     * Same handling as mReceiver, registered for the "otpCheck" action instead of MAIN.
     */
    internal var otpCheckReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogThis().flow("UserRegistration : AutoCheckOTP onReceive")
            if (intent.hasExtra("otpCheck")) {
                registerAutoCheckOTPReceiver(false)
                registerOTPCheckReceiver(false)
                verifyOtpFromServer(intent.getStringExtra("otp")!!, 1)
            }
        }
    }

    /**
     * Registration adds both mReceiver and otpCheckReceiver, but unregistration removes only
     * otpCheckReceiver. MReceiver is removed in verifyOtpFromServer.
     */
    fun registerOTPCheckReceiver(receiver: Boolean) {
        LogThis().flow("UserRegistration : OTP Check Receiver :" + receiver)
        if (receiver) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these
            // receivers.
            ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(context, otpCheckReceiver, IntentFilter("otpCheck"), ContextCompat.RECEIVER_NOT_EXPORTED)
        } else
            context.unregisterReceiver(otpCheckReceiver)
    }

    /**
     * Unlike the OTP helpers, this has no try block, so unregistering when not registered throws
     * to the caller.
     */
    private fun registerDeviceIdReceiver(register: Boolean) {
        LogThis().flow("UserRegistration : DeviceId Receiver" + register)
        if (register) {
            ContextCompat.registerReceiver(context, deviceIdReceiver, IntentFilter("deviceId"), ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            context.unregisterReceiver(deviceIdReceiver)
        }
    }

    /**
     * Called with a typed or broadcast OTP. It tears down all OTP listeners before asking the
     * server to verify.
     */
    fun verifyOtpFromServer(otp: String, autodetect: Int) {
        // When called from a receiver, otpCheckReceiver is already unregistered, so the second
        // unregister throws. The catch absorbs it, and the server call below still runs.
        try {
            context.unregisterReceiver(mReceiver)
            registerOTPCheckReceiver(false)
            registerAutoCheckOTPReceiver(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        NewRegistrationFlowHelper(context).verifyOTPApiHit(otp, autodetect)
    }


    /**
     * Resets the screen to Recruiter entry, clearing verification, the button flag and the regex.
     * Calling setUpUIWiring again puts back the unselected country row, so a country must be
     * picked again before any number validates.
     */
    fun updateUITORecruiterLogin() {
        if (tvWelcomeMsg != null)
            tvWelcomeMsg!!.setVisibility(View.VISIBLE)
        if (ll_access_code != null)
            ll_access_code!!.setVisibility(View.GONE)
        if (llEnterOTPMsg != null)
            llEnterOTPMsg!!.setVisibility(View.GONE)
        if (llOTPNotReceived != null)
            llOTPNotReceived!!.setVisibility(View.GONE)
        if (tv_recruiter_login != null)
            tv_recruiter_login!!.setVisibility(View.GONE)
        if (county_layout != null)
            county_layout!!.setVisibility(View.VISIBLE)

        // With isUserVerified false, the next valid number triggers the server phone check rather
        // than asking for the access code.
        isUserVerified = false
        btn_click_flag = false
        regex = null
        setUpUIWiring()
        Picasso.with(context).load(R.drawable.flag_dummy).placeholder(R.drawable.flag_dummy).into(iv_flag_img)
        val content = SpannableString(getString(R.string.user_login))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        tv_recruiter_login?.setText(content)
        (findViewById<TextView>(R.id.tv_welcome_msg)).setText("Welcome")
        tv_country_name?.setText("Select Region")
        // `type` is set before the fields are cleared, so the watcher run by setText below takes
        // the Recruiter branch.
        type = LoginActivityType.Recruiter
        if (btnSendOTP != null)
            btnSendOTP!!.setText("VERIFY")
        if (etPhoneNumber != null)
            etPhoneNumber!!.setHint("Enter phone number")
        etPhoneNumber?.setText("")
        et_access_code?.setText("")
    }

    /**
     * Turns the phone field into the OTP field. It hides the entry rows, labels the button LOGIN,
     * clears the input and starts a 60-second countdown before resend or call appear.
     */
    fun updateUIToOTP() {
        if (tvWelcomeMsg != null)
            tvWelcomeMsg!!.setVisibility(View.GONE)
        if (ll_powered_by != null)
            ll_powered_by!!.setVisibility(View.GONE)
        if (ll_access_code != null)
            ll_access_code!!.setVisibility(View.GONE)
        if (llEnterOTPMsg != null)
            llEnterOTPMsg!!.setVisibility(View.VISIBLE)
        if (llOTPNotReceived != null)
            llOTPNotReceived!!.setVisibility(View.VISIBLE)

        if (tv_recruiter_login != null)
            tv_recruiter_login!!.setVisibility(View.GONE)

        if (county_layout != null)
            county_layout!!.setVisibility(View.GONE)
        if (tv_extension != null)
            tv_extension!!.setVisibility(View.GONE)
        if (phone_divider != null)
            phone_divider!!.setVisibility(View.GONE)
        type = LoginActivityType.OTP

        if (btnSendOTP != null)
            btnSendOTP!!.setText("LOGIN")

        // Shows the number the code went to as the dialling extension text followed by the number
        // stored in the session.
        val phoneNumberTxt = findViewById<TextView>(R.id.tv_phone_number);
        if (phoneNumberTxt != null)
            phoneNumberTxt!!.setText(tv_extension!!.getText().toString() + sessionManager.userPhoneNo)

        if (etPhoneNumber != null)
            etPhoneNumber!!.setText("")
        if (etPhoneNumber != null)
            etPhoneNumber!!.setHint("Enter otp")
        type = LoginActivityType.OTP
        // The first wait is 60 seconds, and later resends and calls use 20.
        setUpOTPProgress(60 * 1000)
    }

    /**
     * Restores the normal phone-entry screen. Unlike updateUITORecruiterLogin, it keeps the
     * current regex and wired views, and it does not hide the country details shown by
     * onCountrySelected.
     */
    fun updateUIToPhoneNo() {
        if (tvWelcomeMsg != null)
            tvWelcomeMsg!!.setVisibility(View.VISIBLE)
        if (ll_access_code != null)
            ll_access_code!!.setVisibility(View.GONE)
        if (llEnterOTPMsg != null)
            llEnterOTPMsg!!.setVisibility(View.GONE)
        if (llOTPNotReceived != null)
            llOTPNotReceived!!.setVisibility(View.GONE)
        if (tv_recruiter_login != null)
            tv_recruiter_login!!.setVisibility(View.VISIBLE)
        if (county_layout != null)
            county_layout!!.setVisibility(View.VISIBLE)

        val content = SpannableString(getString(R.string.recruiter_login))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        tv_recruiter_login?.setText(content)
        (findViewById<TextView>(R.id.tv_welcome_msg)).setText("Welcome")

        tv_country_name?.setText("Select Region")
        type = LoginActivityType.PhoneNo

        if (btnSendOTP != null)
            btnSendOTP!!.setText("SEND OTP")

        if (etPhoneNumber != null)
            etPhoneNumber!!.setHint("Enter phone number")

        // When a number was sent before, it is refilled here. The setText passes through the
        // watcher, which recomputes btn_click_flag against the regex, and the gradient background
        // is then applied.
        if (sessionManager.getIsPhoneNoGiven()) {
            btn_click_flag = true
            if (etPhoneNumber != null)
                etPhoneNumber!!.setText(sessionManager.userPhoneNo)
            if (btnSendOTP != null)
                btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)

        }
    }

    /**
     * Must finish before the OTP is requested. It stores ANDROID_ID as the device ID, listens for
     * the "deviceId" broadcast and starts GoogleAccountDetailService. The same sequence is
     * repeated in three places and has to stay identical.
     */
    fun CheckPermission() {

        // When the helper reports no runtime check is needed, it goes straight to the start
        // sequence in the else branch.
        val doAction = PermissionCheckHelper.CheckAndroidVersion()
        if (doAction) {
            var permissions = ArrayList<Int>()
            permissions.add(PermissionCheckHelper.PHONE_STATE)
            if (PermissionCheckHelper.CheckMultiplePermission(permissions, context).size > 0) {

                // Request code 1 sends the result to the matching case in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(PermissionCheckHelper.CheckMultiplePermission(permissions, context),
                            1)
            } else {

                telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                sessionManager.setDeviceID(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                registerDeviceIdReceiver(true)
                val mServiceIntent = Intent(context, GoogleAccountDetailService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android O and later, a service started with startForegroundService must
                    // call startForeground soon after, or the system stops the app.
                    startForegroundService(mServiceIntent)
                } else
                    startService(mServiceIntent)
            }
        } else {

            telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            sessionManager.setDeviceID(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
            registerDeviceIdReceiver(true)
            val mServiceIntent = Intent(context, GoogleAccountDetailService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent)
            } else
                startService(mServiceIntent)

        }
    }

    /**
     * Only the READ_PHONE_STATE entry in the result arrays is acted on. A grant runs the same
     * start sequence as CheckPermission, and a denial shows one of two dialogs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    // The permission names are compared case-insensitively, matched by index with
                    // grantResults.
                    if (permissions.get(i).equals(Manifest.permission.READ_PHONE_STATE, ignoreCase = true)) {
                        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                        sessionManager.setDeviceID(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                        registerDeviceIdReceiver(true)
                        val mServiceIntent = Intent(context, GoogleAccountDetailService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(mServiceIntent)
                        } else
                            startService(mServiceIntent)
                    }
                } else {
                    // If the rationale should be shown, the dialog offers another request (type
                    // 1). Otherwise the user has blocked further prompts, so the dialog offers the
                    // app settings page (type 2).
                    if (permissions.get(i).equals(Manifest.permission.READ_PHONE_STATE, ignoreCase = true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                showPermissionDialog(1, "Glintly needs access to your phone state for registration process. ")
                            } else {
                                showPermissionDialog(2, "It looks like you have turned off permission required for this feature.It can be enabled under Phone Settings >Apps >Glintly >Permissions")
                            }
                        } else {
                            TODO("VERSION.SDK_INT < M")
                        }
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * Builds a borderless custom dialog whose confirm text and action depend on dialogType, 1 or
     * 2. Any exception while building it is swallowed, and then no dialog appears.
     */
    fun showPermissionDialog(dialogType: Int, message: String) {
        try {
            // Hides the loading dialog so it does not stay on screen behind or over this prompt.
            DialogDottedProgess.sharedInstance.hideProgressDialog()
            val alert = Dialog(context)
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setContentView(R.layout.dialog_settings_permission)
            alert.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alert.show()

            val tvAllowPermission = alert.findViewById(R.id.tv_addto_calender) as TextView
            val tvNotNow = alert.findViewById(R.id.tv_not_now) as TextView
            val tvNotInfoNow = alert.findViewById(R.id.tv_permission_text) as TextView
            tvNotInfoNow.setText(message)
            tvNotNow.setText("Cancel")
            // Types other than 1 and 2 keep the layout's default confirm text and do nothing on
            // confirm except close the dialog.
            when (dialogType) {
                1 -> tvAllowPermission.setText("Grant Permission")
                2 -> tvAllowPermission.setText("Open Settings")
            }

            tvNotNow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alert.dismiss()
                }
            })

            tvAllowPermission.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    when (dialogType) {
                        // Runs CheckPermission again, which requests the permission again if it is
                        // still missing.
                        1 -> CheckPermission()
                        2 -> {
                            val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                                    .parse("package:" + packageName)
                            )
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // Opens this app's details page in system settings. The result code
                            // is not handled in onActivityResult.
                            startActivityForResult(intent, StaticData.REQUEST_APP_SETTINGS)
                            alert.dismiss()
                        }
                    }
                    alert.dismiss()
                }

            })
        } catch (e: Exception) {

        }

    }

    /**
     * Code 1 parses the country list, marks the entry named India as selected, saves it to the
     * session and applies it. Code 8 shows the server message. Any other code shows a connectivity
     * toast. Parse errors are swallowed silently.
     */
    fun countryListResponse(responseCode: Int, msg: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        try {
            when (responseCode) {
                1 -> {
                    val countriesModel = Gson().fromJson(msg, CountiresModel::class.java);
                    for (countries in countriesModel.countries!!) {
                        // Lower-casing the name makes the match case-insensitive, so "INDIA" or
                        // "India" both become the default selection.
                        if (countries.name!!.toLowerCase() == "india") {
                            countries.selected = true
                        }
                    }

                    val countryList = Gson().toJson(countriesModel);
                    // onCountrySelected reads the list back from the session, so it must be saved
                    // before that call.
                    sessionManager.setCountriesList(countryList)
                    onCountrySelected()
                }
                // Code 8 shows the server message as it is.
                8 -> {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
                else -> Toast.makeText(context, "Connectivity Error.", Toast.LENGTH_LONG).show()

            }
        } catch (ex: Exception) {

        }

    }

    /**
     * Handles the reply to the Recruiter phone check. Code 1 marks the user verified, then either
     * continues straight to CheckPermission with an empty access code or asks for one.
     */
    fun userCheckPhoneResponse(responseCode: Int, msg: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        try {
            when (responseCode) {
                1 -> {
                    val userCheckPhoneModel = Gson().fromJson(msg, UserCheckPhoneNumberModel::class.java);
                    // Set before the registered-user check, so a second tap will not repeat the
                    // phone check either way.
                    isUserVerified = true
                    if (userCheckPhoneModel.isRegisteredUser!!) {
                        StaticData.userPhoneNumber = etPhoneNumber?.text.toString()
                        StaticData.userAccessCode = ""
                        sessionManager.setRecruiterAccessCode("")
                        CheckPermission()
                        closeSoftKeyboard(etPhoneNumber?.rootView)
                    } else {
                        // An unregistered number needs an access code. The button stays grey until
                        // the access-code watcher sees a non-empty code and a matching number.
                        ll_access_code!!.setVisibility(View.VISIBLE)
                        if (btnSendOTP != null)
                            btnSendOTP!!.setText("SEND OTP")
                        btn_click_flag = false
                        if (btnSendOTP != null)
                            btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                    }
                }
                8 -> {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
                else -> Toast.makeText(context, "Connectivity Error.", Toast.LENGTH_LONG).show()

            }
        } catch (ex: Exception) {

        }

    }

    /**
     * Handles the reply to the OTP or call request. Code 1 opens OTP entry, or in recruiter mode
     * verifies at once with the phone field's text. Code 3 confirms a call. Code 8 shows the
     * server's message. Any other code shows a generic error.
     */
    fun registerPhoneNoResponse(responseCode: Int, errorMessage: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        try {
            when (responseCode) {
                1 -> {

                    // getIsRecruiter reads the "true"/"false" string set by the recruiter toggle
                    // and onCreate.
                    if (sessionManager.getIsRecruiter()!!) {
                        NewRegistrationFlowHelper(context).verifyOTPApiHit(etPhoneNumber?.text.toString(), 0)
                    } else {
                        updateUIToOTP()
                    }
                    sessionManager.setIsPhoneNoGiven(true)
                    // OTP listeners are armed only after a send succeeds, and are removed again in
                    // verifyOtpFromServer.
                    registerOTPCheckReceiver(true)
                    registerAutoCheckOTPReceiver(true)
                    //=-------------------Auto SMS Retriver---------------------
                    val client = SmsRetriever.getClient(this /* context */)
                    // Starts the Play services SMS Retriever. Its success and failure listeners
                    // are empty, so the result is not checked here.
                    val task = client.startSmsRetriever()
                    task.addOnSuccessListener { }
                    task.addOnFailureListener { }


                }
                3 -> {
                    // Code 3 only confirms that a call is on the way. It does not change the mode
                    // or the timer.
                    Toast.makeText(context, "You will receive call shortly.", Toast.LENGTH_LONG).show()
                }
                8 -> {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                }
                else -> Toast.makeText(context, "Login Error.", Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {

        }


    }

    /**
     * Code 1 means verified, so it leaves for HomeActivity. Code 0 shows an invalid-code toast
     * whose wording depends on the recruiter flag. Other codes only hide the progress dialog.
     */
    fun otpVerifyResponse(responceCode: Int, msg: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        when (responceCode) {
            1 -> {
                try {
                    registerAutoCheckOTPReceiver(false)
                    // A typed code leaves the OTP-check receivers registered; they go with the screen.
                    try {
                        context.unregisterReceiver(mReceiver)
                        registerOTPCheckReceiver(false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    sessionManager.setDownloadOfflineData("true")
                    // The offline-data flag is set before HomeActivity starts. finish() then
                    // removes the login screen from the back stack.
                    startActivity(Intent(context, HomeActivity::class.java))
                    finish()
                } catch (ex: Exception) {

                }

            }
            0 -> {
                try {
                    if (!sessionManager.getIsRecruiter()!!)
                        Toast.makeText(context, "Invalid OTP.", Toast.LENGTH_LONG).show()
                    else
                        Toast.makeText(context, "Invalid Access Code.", Toast.LENGTH_LONG).show()
                } catch (ex: Exception) {

                }
            }
        }
    }

    /**
     * Hides the keyboard for the window that owns `view`. With a null view the token is null and
     * the call has no window to act on.
     */
    private fun closeSoftKeyboard(view: View?) {
        try {
            val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Builds a GoogleApiClient managed by this activity's lifecycle with the Credentials API, then
     * returns the PendingIntent for a hint picker that lists only phone numbers.
     */
    private fun getPhoneHintIntent(): PendingIntent {
        val mGoogleApiClient = GoogleApiClient.Builder(this)
            .addApi(Auth.CREDENTIALS_API)
            .enableAutoManage(
                this,
                GoogleApiHelper.getSafeAutoManageId()
            ) { connectionResult -> Log.e(TAG, "Client connection failed: " + connectionResult.errorMessage) }
            .build()
        // Phone numbers are offered, email addresses are turned off, and the picker shows a cancel
        // button.
        val hintRequest = HintRequest.Builder()
            .setHintPickerConfig(
                CredentialPickerConfig.Builder()
                    .setShowCancelButton(true)
                    .build()
            )
            .setPhoneNumberIdentifierSupported(true)
            .setEmailAddressIdentifierSupported(false)
            .build()
        return Auth.CredentialsApi.getHintPickerIntent(mGoogleApiClient, hintRequest)

    }

    /**
     * Only RC_PHONE_HINT results are handled. A cancelled picker gives null data or no credential,
     * and nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_PHONE_HINT) {
            if (data != null) {
                val credential =
                    data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                credential?.let {
                    // Formats the picked credential id for the device's current country. A number
                    // that cannot be formatted is logged and dropped.
                    val phoneNumber =
                        PhoneNumberUtils.formatUsingCurrentCountry(
                            credential.id, this
                        )

                    if (phoneNumber == null) {
                        Log.e(
                            TAG,
                            "Unable to normalize phone number from hint selector:" + credential.id
                        )
                        return
                    }

                    // Only the phoneNumber part of the parsed result goes into the field. The
                    // extension display comes from the selected country instead.
                    val parsePhoneNumber = PhoneNumberUtils.getPhoneNumber(phoneNumber)
                    // This setText runs the phone watcher, so the number is checked against the
                    // regex straight away.
                    etPhoneNumber!!.setText(parsePhoneNumber.phoneNumber)

                }
            }
        }
    }

    /**
     * Applies whichever entries are marked selected in the session's country list. It shows the
     * flag, name and extension, builds `regex`, and then recomputes the button state for any
     * number already typed.
     */
    override fun onCountrySelected() {
        tv_extension!!.setVisibility(View.VISIBLE)
        iv_flag_img!!.setVisibility(View.VISIBLE)
        phone_divider!!.setVisibility(View.VISIBLE)
        // Read from the session rather than from a field, so the selection written by
        // countryListResponse or the picker is the one used.
        var countiresModel = Gson().fromJson(sessionManager.countriesList, CountiresModel::class.java)
        for (countries in countiresModel.countries!!) {

            // Every selected entry is applied in turn, so if several are marked, the last one's
            // regex and display win.
            if (countries.selected!!) {
                tv_country_name!!.setText(countries.name)
                tv_extension!!.setText(countries.extension)
                Picasso.with(context).load(countries.image).placeholder(R.drawable.flag_dummy).into(iv_flag_img)
                // A null phone_regex on the selected country throws here.
                regex = Regex(countries.phone_regex!!)
                bottomSheetDialogFragment?.dismiss()
                // An empty field leaves the button state unchanged. Only an already-typed number
                // is checked again against the new regex.
                val phnumber: String = findViewById<EditText>(R.id.et_phone_no).text.toString()
                if (type == LoginActivityType.PhoneNo && phnumber.length > 0) {
                    if (regex != null && regex!!.matches(phnumber)) {
                        btn_click_flag = true
                        if (btnSendOTP != null)
                            btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                    } else {
                        btn_click_flag = false
                        if (btnSendOTP != null)
                            btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                    }
                } else if (type == LoginActivityType.Recruiter && phnumber.length > 0) {
                    // Recruiter mode uses the same rule as the phone watcher: before verification
                    // a matching number is enough, and after it the access code must be 4
                    // characters.
                    if (regex != null && regex!!.matches(phnumber)) {
                        if (!isUserVerified!!) {
                            btn_click_flag = true
                            if (btnSendOTP != null)
                                btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                        } else {
                            if ((et_access_code?.text == null || et_access_code?.text!!.length != 4) && isUserVerified!!) {
                                btn_click_flag = false
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                            } else {
                                btn_click_flag = true
                                if (btnSendOTP != null)
                                    btnSendOTP!!.setBackgroundResource(R.drawable.login_new_gradient_background)
                            }
                        }
                    } else {
                        btn_click_flag = false
                        if (btnSendOTP != null)
                            btnSendOTP!!.setBackgroundResource(R.drawable.login_grey_background)
                    }
                }
            }
        }
    }

    /**
     * Kotlin's Regex.matches needs the whole string to match. With a pattern like "[0-9]{10}",
     * "9876543210" passes but "+919876543210" fails, and everything fails while no country is
     * selected.
     */
    fun isPhoneNoValid(phoneNum: String): Boolean = regex != null && regex!!.matches(phoneNum)


}
