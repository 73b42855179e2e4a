/*
 * Stand-in for the realtime database client (com.google.firebase:firebase-database is not served):
 * an in-memory tree of values, one per process, holding only the members the app calls.
 */
package com.google.firebase.database

/** The default database: a tree of nested maps whose leaves are the values written. */
class FirebaseDatabase private constructor() {

    internal val root = HashMap<String, Any?>()

    /** The reference to the root of the tree. */
    val reference: DatabaseReference = DatabaseReference(this, emptyList())

    companion object {
        private val sInstance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = sInstance
    }
}
