// Stand-in for Google Play services' Task (needs Google services): the work runs when the Task
// is made, and each listener is called at once with its outcome.
package com.google.android.gms.tasks

class Task<T>(work: () -> T) {
    private var value: T? = null
    private var failure: Exception? = null

    init {
        try {
            value = work()
        } catch (e: Exception) {
            failure = e
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (failure == null) listener.onSuccess(value as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { listener.onFailure(it) }
        return this
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
