/*
 * Checks the plugin's package functions against Robolectric. Each test builds a fresh activity,
 * hands it to UTSAndroid, calls the page functions, then reads the shadow AlarmManager and
 * NotificationManager and the "lesson_reminders" preferences to see what was scheduled, posted and
 * stored. Alarms are compared as "id@time" strings built from each PendingIntent's id extra, and
 * the stored list as its ids in order.
 */
package uts.sdk.modules.lessonReminder

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Calls the plugin as uni-app does, through the functions of this package, with Robolectric
 * playing Android.
 */
@RunWith(RobolectricTestRunner::class)
class LessonReminderTest {
	private lateinit var activity: Activity
	/**
	 * An hour ahead, so entries at this time or a few ms later count as future, while past, a
	 * minute back, must get no alarm.
	 */
	private val hour = System.currentTimeMillis() + 3_600_000
	private val past = System.currentTimeMillis() - 60_000

	@Before
	fun start() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// Replaced before each test, since the singleton would otherwise keep the previous test's
		// activity.
		UTSAndroid.activity = activity
	}

	private fun alarmManager() = shadowOf(activity.getSystemService(AlarmManager::class.java))

	/** The scheduled alarms as "id@time". */
	private fun alarms() = alarmManager().scheduledAlarms
		.map { shadowOf(it.operation).savedIntent.getStringExtra("id") + "@" + it.triggerAtTime }

	/** The plugin's preferences, where it stores the list. */
	private fun prefs() = activity.getSharedPreferences("lesson_reminders", Context.MODE_PRIVATE)

	/** The ids of the stored list. */
	private fun stored(): List<String> {
		val array = JSONArray(prefs().getString("list", null))
		// optString turns a missing id into an empty string, which the expected lists rely on.
		return (0 until array.length()).map { array.getJSONObject(it).optString("id") }
	}

	@Test
	fun setRemindersSchedulesFutureEntriesAndStoresTheList() {
		setRemindersByJs("""[{"id":"a","at":$hour,"title":"数学"},{"id":"b","at":$past},{"at":${hour + 1}}]""")
		// b, a minute past, gets no alarm; the entry without an id is keyed by its list index, 2,
		// giving "2@hour+1".
		assertEquals(setOf("a@$hour", "2@${hour + 1}"), alarms().toSet())
		// The stored list keeps every entry, the past one too, and the id-less entry reads as an
		// empty id here.
		assertEquals(listOf("a", "b", ""), stored())
	}

	@Test
	fun setRemindersReplacesTheOldAlarmsButKeepsThemOnMalformedJson() {
		setRemindersByJs("""[{"id":"a","at":$hour},{"at":$hour}]""")
		setRemindersByJs("""[{"id":"c","at":${hour + 5}}]""")
		// The second call drops both earlier alarms, the id-less one keyed 1 included.
		assertEquals(listOf("c@${hour + 5}"), alarms())
		// Malformed JSON leaves the alarms and the stored list as they were.
		setRemindersByJs("[{")
		assertEquals(listOf("c@${hour + 5}"), alarms())
		assertEquals(listOf("c"), stored())
		// An empty string, unlike malformed JSON, clears both alarms and the stored list.
		setRemindersByJs("")
		assertEquals(emptyList<String>(), alarms())
		assertEquals(emptyList<String>(), stored())
	}

	@Test
	fun cancelAllLeavesNoAlarmAndAnEmptyList() {
		setRemindersByJs("""[{"id":"a","at":$hour},{"id":"b","at":${hour + 1}}]""")
		cancelAllByJs()
		assertEquals(emptyList<String>(), alarms())
		assertEquals(emptyList<String>(), stored())
	}

	@Test
	fun permissionIsRequestedUntilGranted() {
		assertFalse(hasPermissionByJs())
		// While not granted, the request answers false yet still asks for POST_NOTIFICATIONS.
		assertFalse(requestPermissionByJs())
		assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
		// Granting through the application shadow makes both calls answer true.
		shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
		assertTrue(hasPermissionByJs())
		assertTrue(requestPermissionByJs())
	}

	@Test
	fun firedAlarmPostsItsNotificationAndLeavesTheList() {
		setRemindersByJs("""[{"id":"a","at":$hour,"title":"数学","text":"8:00 A101"},{"id":"b","at":${hour + 1}},{"at":${hour + 2}}]""")
		val alarm = alarmManager().scheduledAlarms.first { it.triggerAtTime == hour }
		// Only a's alarm is fired; idling the main looper lets its broadcast run and post the
		// notification.
		alarm.operation!!.send()
		shadowOf(Looper.getMainLooper()).idle()
		val extras = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
		assertEquals("数学", extras.getString(Notification.EXTRA_TITLE))
		assertEquals("8:00 A101", extras.getString(Notification.EXTRA_TEXT))
		// a leaves the list, and the id-less entry is now stored with its key 2 as id, where
		// before it read as empty.
		assertEquals(listOf("b", "2"), stored())
		// The entry without an id keeps its key though it moved up, so cancelling still finds its alarm.
		// Robolectric keeps the fired alarm.
		cancelAllByJs()
		// Both unfired alarms, b and 2, are gone.
		assertEquals(listOf("a@$hour"), alarms())
	}

	@Test
	fun bootSchedulesTheStoredFutureEntriesAgain() {
		// Written as the plugin stores it: one future and one past entry.
		prefs().edit().putString("list", """[{"id":"a","at":$hour},{"id":"b","at":$past}]""").commit()
		// Sent as the system does after a reboot; after idling, only the future entry is scheduled
		// again.
		activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf("a@$hour"), alarms())
	}
}
