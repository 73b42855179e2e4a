package com.lanvino.common.briaapi.ipdiscoverability

import android.content.Intent
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.util.Log
import com.google.firebase.database.FirebaseDatabase

class FirebaseHandshake(val server: WebApiController) {

    private val TAG = "FirebaseHandshake"

    // default Firebase database instance
    val fb : FirebaseDatabase = FirebaseDatabase.getInstance()

    // Returns TRUE if redirect url contained needed data for
    // successful reply to a server. FALSE if did not.
    fun handleIntent(intent: Intent) : Boolean
    {
        var replied = false
        val dbNode = intent.data?.getQueryParameter("dbNode")
        if (!dbNode.isNullOrEmpty()) {
            val task = fb.reference.child(dbNode)
                .setValue(server.serverIp)
                .addOnFailureListener { e -> Log.fail(TAG, e) }
            task.addOnSuccessListener {
                Log.d(TAG, "Succesfully added node: $dbNode to db")
            }
            replied = true
        }
        return replied
    }
}
