/*
 * Stand-in for the uni-app runtime's UTSAndroid, which no registry serves. It is not the
 * runtime: it only returns the activity that the host (the example or a test) hands it.
 */
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
	/** The activity the host runs the plugin in, handed over as uni-app does. */
	var activity: Activity? = null

	/**
	 * Gives null until a host assigns activity, whereas the uni-app runtime supplies its own
	 * current activity.
	 */
	fun getUniActivity(): Activity? = activity
}
