/*
 * Stand-in for the realtime database client (com.google.firebase:firebase-database is not served):
 * a path into FirebaseDatabase's in-memory tree.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The node at [path] (its keys from the root) of [database]. */
class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /** The node at [pathString] below this one; "/" separates its keys. */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split("/").filter { it.isNotEmpty() })

    /** Writes [value] at this node, replacing what was there; null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        synchronized(database.root) {
            var node: MutableMap<String, Any?> = database.root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[key] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
            }
            val last = path.lastOrNull()
            if (last == null) {
                node.clear()
                @Suppress("UNCHECKED_CAST")
                if (value is Map<*, *>) node.putAll(value as Map<String, Any?>)
            } else if (value == null) {
                node.remove(last)
            } else {
                node[last] = value
            }
        }
        return Tasks.forResult(null)
    }

    /** Reads this node once, as a peer does after the write. */
    fun get(): Task<DataSnapshot> {
        synchronized(database.root) {
            var value: Any? = database.root
            for (key in path) value = (value as? Map<*, *>)?.get(key)
            return Tasks.forResult(DataSnapshot(value))
        }
    }
}
