/*
 * Application subclass that keeps a static reference to itself, set in onCreate, and one Volley
 * request queue built lazily on first read. getInstance returns null until onCreate has run.
 * addToRequestQueue tags each request, using the class's simple name when the given tag is empty,
 * then adds it to that queue.
 */
package raltevo.`in`.circlesettings.kactivity

import android.app.Application
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class MyCircleApplication : Application() {

    companion object {
        private var instance : MyCircleApplication? = null
        private val TAG = MyCircleApplication::class.java.simpleName

        private fun setInstance(application: MyCircleApplication) {
            this.instance = application
        }

        @Synchronized
        fun getInstance(): MyCircleApplication? {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    var requestQueue: RequestQueue? = null
        get() {
            // The queue is created once with the application context and reused on every later
            // read.
            if (field == null) {
                field = Volley.newRequestQueue(applicationContext)
            }
            return field
        }
        private set

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        request.tag = if (TextUtils.isEmpty(tag)) MyCircleApplication.TAG else tag
        this.requestQueue?.add(request)
    }

}
