/*
 * Collects fixed user-facing message texts as compile-time constants, so every caller shares one
 * wording and the compiler inlines each value where it is used.
 */
package raltevo.`in`.circlesettings.utils

class StaticStrings {
    companion object {
        const val internet_connectivity = "No internet connectivity."
        /**
         * The API failure, OTP verification and Facebook error messages carry identical text, so
         * editing one leaves the other two unchanged.
         */
        const val apiResponseFailureMessage =
            "Oops!, We apologise, something went wrong here. Please try again."
        const val OtpVerifyErrorMessage =
            "Oops!, We apologise, something went wrong here. Please try again."
        const val fbErrorMessage = "Oops!, We apologise, something went wrong here. Please try again."
        const val invalid_employee_code = "Please enter employee code"
        const val invalid_employee_name = "Please enter employee name"
        const val fbCancelMessage = "Oops!, Facebook login process was cancelled. Please try again."
        const val fbFriendsPermissionMessage =
            "Surveyo is a social experience and requires access to your Facebook friends list to function properly. We will never post without your permission."
    }
}
