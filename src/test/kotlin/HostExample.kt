/*
 * Runs the plugin's page calls once against a Robolectric activity and prints what comes of them:
 * the permission answers, the alarms scheduled as id and time, and the notifications those alarms
 * post once sent. Nothing is asserted, so the printed lines are the only result.
 */
package uts.sdk.modules.lessonReminder

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the uni-app host's part, with Robolectric as Android, and prints what the
 * plugin does. It asserts nothing, so the plain test run leaves it out; run it with
 * `mvn -q test -Dtest=HostExample -Dreminders='[...]'`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		// uni-app hands the plugin its activity.
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// Set before any page call, so the package functions below find an activity to work with.
		UTSAndroid.activity = activity
		// One hour ahead in epoch milliseconds; the default second lesson adds 1_800_000 ms, half
		// an hour, so both alarms lie in the future.
		val hour = System.currentTimeMillis() + 3_600_000
		// A -Dreminders system property replaces this default two-lesson list, whose "at" values
		// are epoch milliseconds.
		val json = System.getProperty("reminders")
			?: """[{"id":"math","at":$hour,"title":"数学","text":"8:00 A101"},{"id":"english","at":${hour + 1_800_000},"title":"英语","text":"9:00 B202"}]"""

		// The page's calls.
		println("hasPermissionByJs() -> ${hasPermissionByJs()}")
		println("requestPermissionByJs() -> ${requestPermissionByJs()}")
		setRemindersByJs(json)
		println("setRemindersByJs($json)")
		// Sorted by trigger time so the print follows the lessons' order; each PendingIntent's
		// saved intent carries the entry's id extra.
		val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }
		for (alarm in alarms) {
			println("alarm ${shadowOf(alarm.operation).savedIntent.getStringExtra("id")} at ${Date(alarm.triggerAtTime)}")
		}

		// Android fires each alarm when its time comes.
		for (alarm in alarms) alarm.operation!!.send()
		// Sending only queues the broadcasts on the main looper; idling runs them, so the
		// notifications exist before they are read below.
		shadowOf(Looper.getMainLooper()).idle()
		for (notification in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
			val extras = notification.extras
			println("notification: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}")
		}
	}
}
