/*
 * Gathers server address prefixes and related values as compile-time string constants that are
 * inlined wherever they are used.
 */
package raltevo.`in`.circlesettings.utils

class Urls {
    companion object {
        const val homeButtonId = "NTQzQ1Zjbmg3TnZHRkJmZGQ1OTBCVjRqa1Y0NXhDZjZOTHhSRjY="
        const val apiVersion = "70"
        /**
         * Each prefix ends with a slash, so relative paths are appended directly after it.
         */
        const val APP_URL_PREFIX = "https://api.app.example/api/"
        const val APP_URL_PREFIX_NODE = "https://node.app.example/api/"
        const val APP_URL_PREFIX_NODE_PREFIX = "https://node.app.example/"
        const val APP_URL_PREFIX_MY_CIRCLE = "https://api.app.example/myCircle/"
        const val APP_URL_PREFIX_NODE_MY_CIRCLE = "https://node.app.example/myCircle/"
        const val APP_OFFLINE_CODE_DOWNLOAD =
        "https://node.app.example/smartsurvey/survey.zip"
    }
}
