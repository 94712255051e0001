/*
 * Response for the current user. Details default to an empty TableUsers, and the popup and
 * OTP-button flags default to 0.
 */
package raltevo.`in`.circlesettings.models

class CurrentUserModel : BaseModel() {

    var userDetails: TableUsers = TableUsers()
    var popupMessage: String? = null
    var showPopup: Int = 0
    var showPromoDialog: Int = 0
    var showFBA: Int = 0
    var showSmsOtpBtn: Int = 0
    var showCallOtpBtn: Int = 0
}
