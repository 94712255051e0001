/*
 * Status, error and upload-id fields shared by the response models that extend it.
 */
package raltevo.`in`.circlesettings.models

open class BaseModel {

    var errorMessage: String? = null
    var errordesc: String? = null
    var responseCode: Int = 0
    var responseFlag: Int = 0
    var uploadId: Int = 0
}
