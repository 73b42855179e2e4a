package com.lanvino.common.briaapi.ipdiscoverability

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lanvino.common.briaapi.WebApiController

class IntentHandshake(val server: WebApiController){

    private val TAG = "IntentHandshake"


   // Returns TRUE if redirect url contained needed data for
   // successful reply to a server. FALSE if did not.
    fun handleIntent(intent: Intent, activity: Activity) : Boolean
    {
        var replied = false
        val updateEndpoint = intent.data?.getQueryParameter("updateUrl")
        if(!updateEndpoint.isNullOrEmpty())
        {
            val updateUrl = "http://$updateEndpoint?ip=${server.serverIp}"
            val updateEvent = Intent(Intent.ACTION_VIEW)
            updateEvent.data = Uri.parse(updateUrl)
            activity.startActivity(updateEvent)
            replied = true
        }
        return replied
    }
}
