/*
 * Callback contract that hands a network result to its implementer as a string.
 */
package raltevo.`in`.circlesettings.interfaces

interface NetworkInterface {
    fun callback(result: String)
}
