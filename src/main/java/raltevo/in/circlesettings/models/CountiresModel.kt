/*
 * Response that carries a country list, empty by default. Each entry holds nullable string and id
 * fields plus a selected flag that starts as false.
 */
package raltevo.`in`.circlesettings.models

class CountiresModel: BaseModel() {
    var countries : List<countryModel> = ArrayList()
    class countryModel{
        var name: String? = null
        var id: Int? = null
        var country_code: String? = null
        var image: String? = null
        var phone_regex: String? = null
        var extension: String? = null
        var misc: String? = null
        var selected: Boolean? = false
    }
}
