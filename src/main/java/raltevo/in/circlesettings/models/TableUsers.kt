/*
 * Holds one user's profile, contact, reward and activity values as plain mutable properties with
 * no logic of its own. Callers create it empty and assign what they need. Nullable strings start
 * as null, numbers at zero and the one Boolean at false, so an unset value looks the same as a
 * real zero or false.
 */
package raltevo.`in`.circlesettings.models

class TableUsers {

    var id = 0
    var phoneNo: String? = null
    var name: String? = null
    /**
     * Like every property here with a private setter, this can be read anywhere but assigned only
     * by code inside this class, and the class has no methods that assign it.
     */
    var degree: String? = null
        private set
    var fbName: String? = null
    var fbEmail: String? = null
    var fbId: String? = null
    var icon: String? = null
    var title: String? = null
    var description: String? = null
    var date: String? = null
    var otp = 0
    var isSelected = 0
    var isReferred = 0
    var isReferrerAllowed = 0
    var sessionId: String? = null
    var signupDate: String? = null
    var show = 0
    var friendRewards = 0
        private set
    var lifetimeCrown = 0
    var lifetimeLottery = 0
    var crowns = 0
    var badgeImage: String? = null
    var dateText: String? = null
    var gender: String? = null
        private set
    var isUser = 0
    var message: String? = null
    var cityName: String? = null
    var dob: String? = null
    var referralCount = 0
        private set
    var feedbackDone = 0
    var skipFacebookLogin = 0
    var profileType: String? = null
        private set
    var noOfCompletedTasks = 0
    var totalTasks = 0
    var totalFbFriends = 0
    var totalSuccessCheckins = 0
    var isCongratulated = 0
    var is_nudge = 0
        private set
    var last_nudge: String? = null
        private set
    var isMlm = 0
    var cityId = 0
    var isUserNew = 0
    var isFullCompleteFlag: Boolean = false
        private set
    var progress = 0
    var localiticsLabel: String? = null
    var userType: String? = null
    var isCountedCheckinsDone = 0
    var phoneType: String? = null
    var operator: String? = null
    var alternateEmail: String? = null
    var e2rCounterValue = 0f
    var currentE2r = 0f
    var isE2rCounter = 0
    /**
     * This is a nullable String, unlike the Double totalCrowns below, so callers must parse it
     * before doing arithmetic.
     */
    var totalCrown: String? = null
    var totalTickets: String? = null
    var locked_crown: String? = null
        private set
    var lockedTickets: String? = null
        private set
    var solidColor: String? = null
        private set
    var fadedColor: String? = null
        private set
    var accountType = 0
    var showCheckinDatetime = 0
    /**
     * The reference can't be replaced, and the ArrayList is exposed only as a read-only List of
     * further TableUsers, so outside code can't add entries through this property.
     */
    val referrals: List<TableUsers> = ArrayList()
    var revenueTransactions = 0
    var engagementTransactions = 0
    var businessTransactions = 0
    var totalWeight = 0
    var totalCrowns = 0.0

    var raltevoVoucherExpiry: String? = null
    var raltevoVoucherAmount = 0
    var ab_group: String? = null
    var admin = 0
    var lifetimePrizeWonWorth: String? = null
        private set
    var checkinOtpHandshake = 0
    var ambassador_crown: String? = null
        private set
}
