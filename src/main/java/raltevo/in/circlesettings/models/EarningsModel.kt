/*
 * Earnings response made of a nullable Result. It holds summary amounts as strings and a list of
 * completed tasks, empty by default. Each TasksCompleted may carry a DeepLink that describes an
 * action and the next screen, with every field as a nullable string.
 */
package raltevo.`in`.circlesettings.models

class EarningsModel: BaseModel() {
    var result: Result? = null
    class Result {
        var claimed_rewards: String? = null
        var total_earned: String? = null
        var ready_to_withdraw: String? = null
        var tasks_completed: ArrayList<TasksCompleted> = ArrayList()
    }
    class TasksCompleted {
        var token: String? = null
        var type: String? = null
        var sub_type: String? = null
        var child_name: String? = null
        var child_contact: String? = null
        var is_withdraw: Boolean? = false
        /**
         * Nullable, so callers must handle a task that has no status.
         */
        var status: Int? = null
        var mainHeading: String? = null
        var subHeading: String? = null
        /**
         * Null when the task has no link attached.
         */
        var deepLink: DeepLink? = null
        var date: String? = null
    }
    class DeepLink{
        var actionType: String? = null
        var actionContent: String? = null
        var fullScreenActionNextScreen: String? = null
        var fullScreenActionNextScreenAction: String? = null
        var fullScreenActionNextScreenActionIntent: String? = null
        var screenParams: String? = null
        var screenParamsExtra: String? = null
    }
}
