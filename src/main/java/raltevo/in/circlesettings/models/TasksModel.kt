/*
 * Models a task response as a BaseModel with an optional Result, which holds summary texts, member
 * counters and one FriendDetails per friend. Every FriendDetails field is nullable and starts as
 * null, so callers must handle absent values.
 */
package raltevo.`in`.circlesettings.models

class TasksModel: BaseModel(){
    var result: Result?=null

    class Result{
        var referralLink: String?=null
        var notificationMessage: String?=null
        var dailyTask: String?=null
        var appInstall: String?=null
        var total_members = 0
        var current_active_members = 0
        var add_member_check = 0
        /**
         * Starts as an empty mutable list rather than null, so iterating it needs no null check.
         */
        var friends = arrayListOf<FriendDetails>()
    }
    class FriendDetails{
        var phone_no: String?=null
        var name: String?=null
        var user_id: String?=null
        var daily_activity_count: Int?=null
        var push_notification_count: Int?=null
        var extra_text: String?=null
        var about_to_removed: Boolean?=null
        var status: String?=null
        var reason: String?=null
        var last_activity: String?=null
        var daily_activity_status: Int?=null
        var push_notification_status: Int?=null
        var referral_status: Int?=null
        var app_installation_status: Int?=null
        var referralMessage: String?=null
        var survey_link: String?=null

    }
}
