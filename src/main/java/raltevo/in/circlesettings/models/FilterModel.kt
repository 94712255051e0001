/*
 * Response with a list of filters, empty by default. Each filter has a name, a number and a
 * selected flag that defaults to false.
 */
package raltevo.`in`.circlesettings.models

class FilterModel: BaseModel() {
    var filter : List<filterModel> = ArrayList()
    class filterModel{
        var name: String? = null
        var int: Int? = null
        var selected: Boolean? = false
    }
}
