/*
 * Response with a nullable Result of a name, links and share texts, plus a mutable list of user
 * details. Each entry in that list is an id and a session id.
 */
package raltevo.`in`.circlesettings.models

class RaltevoDetailsModel : BaseModel() {

    var result: Result? = null

    class Result {
        var name: String? = null
        var self_link: String? = null
        var user_detail: MutableList<UserDetail?> = mutableListOf()
        var help_link: String? = null
        var invite_text: String? = null
        var tips_tricks_link: String? = null
        var share_text: String? = null
        var share_link: String? = null
    }

    class UserDetail {
        var id: Int? = null
        var session_id: String? = null
    }
}
