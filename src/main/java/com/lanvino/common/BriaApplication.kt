package com.lanvino.common

import android.app.Application
import android.os.Process
import com.lanvino.common.modules.BriaGraph

/** The app: it builds [BriaGraph] when Android starts it. */
class BriaApplication : Application() {
    companion object {
        private lateinit var sInstance: BriaApplication

        @JvmStatic
        fun getInstance(): BriaApplication = sInstance
    }

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        BriaGraph.init(this)
    }

    /** Ends the app's process, once the accounts have handed their registration over. */
    fun die() {
        BriaGraph.accounts.shutdown()
        Process.killProcess(Process.myPid())
    }
}
