package raltevo.`in`.circlesettings.utils

import android.content.Context
import android.telephony.TelephonyManager

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.util.Locale

/**
 * Turns the phone-number hint picker's credential id into the national number for the phone
 * field, through Google's libphonenumber.
 */
class PhoneNumberUtils {

    /**
     * The parts of a parsed number that the login screen uses.
     */
    class PhoneNumber(val phoneNumber: String)

    companion object {

        /**
         * Formats the number in E.164 for the device's country, e.g. "09876543210" in India gives
         * "+919876543210". Returns null when libphonenumber cannot parse it.
         */
        fun formatUsingCurrentCountry(number: String, context: Context): String? {
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            try {
                val parsed = phoneNumberUtil.parse(number, getCurrentCountryIso(context))
                return phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
            } catch (e: NumberParseException) {
                return null
            }
        }

        /**
         * Parses a number formatted by formatUsingCurrentCountry. Its phoneNumber is the national
         * number, so "+919876543210" gives "9876543210".
         */
        fun getPhoneNumber(formatted: String): PhoneNumber {
            val parsed = PhoneNumberUtil.getInstance().parse(formatted, null)
            return PhoneNumber(parsed.nationalNumber.toString())
        }

        /**
         * The network's country, else the SIM's, else the default locale's, upper-cased as
         * libphonenumber's region codes are.
         */
        private fun getCurrentCountryIso(context: Context): String {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            var countryIso = telephonyManager?.networkCountryIso
            if (countryIso.isNullOrEmpty())
                countryIso = telephonyManager?.simCountryIso
            if (countryIso.isNullOrEmpty())
                countryIso = Locale.getDefault().country
            return countryIso!!.uppercase(Locale.US)
        }
    }
}
