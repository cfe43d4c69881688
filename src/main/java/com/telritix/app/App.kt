/*
 * Applies Material dynamic colors to the app's activities at startup when the device supports
 * them.
 */
package com.telritix.app

import android.app.Application
import com.google.android.material.color.DynamicColors

class App :Application(){
    override fun onCreate(){
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}
