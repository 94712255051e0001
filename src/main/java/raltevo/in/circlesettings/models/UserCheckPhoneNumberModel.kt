/*
 * Extends BaseModel with a phone-number check's status code and registered flag, both nullable.
 */
package raltevo.`in`.circlesettings.models

class UserCheckPhoneNumberModel: BaseModel(){
    var status:Int? = 0

    var isRegisteredUser: Boolean? = false
}
