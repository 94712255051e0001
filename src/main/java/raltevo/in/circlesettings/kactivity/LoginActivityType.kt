/*
 * Enum with three constants that tell the kinds of login activity apart.
 */
package raltevo.`in`.circlesettings.kactivity

enum class LoginActivityType {
    OTP,
    PhoneNo,
    Recruiter
}
