package com.galnotix.app.ui

import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

// Unlocks the screen orientation once the device is physically held in the matching position.
class DramaReleaseOrientationListener(
    private val activity: DramaActivity,
    private val landscape: Boolean,
) : OrientationEventListener(activity) {
    override fun onOrientationChanged(deg: Int) {
        if (deg == ORIENTATION_UNKNOWN) return
        // Landscape accepts 60–120 or 240–300 degrees; portrait accepts within 20 degrees of
        // upright, wrapping past 340.
        val matches = if (landscape) deg in 60..120 || deg in 240..300 else deg <= 20 || deg >= 340
        if (matches) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Stops listening so the unlock happens only once.
            disable()
        }
    }
}
