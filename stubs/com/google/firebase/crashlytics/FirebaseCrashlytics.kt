// Stand-in for Firebase Crashlytics (an outside crash-reporting service): keeps the breadcrumbs
// and non-fatal exceptions it is given in this process, where nothing sends them anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    val messages = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()

    fun log(message: String) {
        synchronized(this) { messages += message }
    }

    fun recordException(throwable: Throwable) {
        synchronized(this) { exceptions += throwable }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
