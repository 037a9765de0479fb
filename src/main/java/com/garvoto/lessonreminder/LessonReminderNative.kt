/*
 * Keeps a JSON list of lesson reminders in SharedPreferences and turns each future entry into an
 * AlarmManager broadcast aimed at LessonReminderReceiver, which then calls showNotification and
 * removeTriggered. The stored list is the only shared state, and it is also the sole record of
 * what is scheduled, since cancelling rebuilds each PendingIntent from the stored id. For that
 * reason setReminders cancels using the old list before saving the new one. Each reminder id maps
 * to one request code, which keys its alarm, its content intent and its notification alike.
 */
package com.garvoto.lessonreminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray

/**
 * Native Android side of the lesson reminder plugin: schedules alarms through
 * AlarmManager, keeps the reminder list in SharedPreferences and posts the
 * notifications when the alarms fire.
 */
object LessonReminderNative {
	private const val CHANNEL_ID = "lesson_reminder"
	/**
	 * The action must be the same here and in cancelAlarm, because PendingIntent lookup compares
	 * actions.
	 */
	private const val ACTION_ALARM = "com.garvoto.app.action.LESSON_REMINDER"
	private const val PREFS_NAME = "lesson_reminders"
	private const val KEY_LIST = "list"
	private const val REQUEST_PERMISSION = 19538

	private const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

	/**
	 * Replaces all registered alarms with the given JSON list.
	 * Old alarms are cancelled first, then every future entry is scheduled.
	 */
	fun setReminders(json: String) {
		val activity = UTSAndroid.getUniActivity() ?: return
		val context = activity.applicationContext
		// Malformed JSON returns before cancelAllAlarms runs, so the old alarms and the stored
		// list stay as they were.
		val array = try {
			if (json.isEmpty()) JSONArray() else JSONArray(json)
		} catch (e: Exception) {
			return
		}

		// This must run before the new list is saved, because it reads the old list to find which
		// alarms to cancel.
		cancelAllAlarms(context)
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(KEY_LIST, array.toString())
			.apply()

		val now = System.currentTimeMillis()
		for (i in 0 until array.length()) {
			val item = array.optJSONObject(i) ?: continue
			val at = item.optLong("at", 0L)
			// A missing "at" defaults to 0, so that entry is skipped here but is still kept in the
			// stored list.
			if (at <= now) continue
			// An entry without an id falls back to its index, for example "2". cancelAllAlarms
			// uses the same fallback, so it can still find that alarm later.
			val id = item.optString("id", i.toString())
			val title = item.optString("title", "⏰ 上课提醒")
			val text = item.optString("text", "")
			scheduleAlarm(context, id, at, title, text)
		}
	}

	fun cancelAll() {
		val activity = UTSAndroid.getUniActivity() ?: return
		val context = activity.applicationContext
		cancelAllAlarms(context)
	}

	/**
	 * Requests the notification permission on Android 13+.
	 * Returns true if it is already granted, false if the request was started.
	 */
	fun requestPermission(): Boolean {
		val activity = UTSAndroid.getUniActivity() ?: return false
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
		// Before Android 13, notifications need no runtime grant, so the method reports them as
		// allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
		if (activity.checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return true
		// The answer arrives later through the activity's permission callback. So a false return
		// means the request is pending, not that it was refused.
		activity.runOnUiThread {
			activity.requestPermissions(arrayOf(POST_NOTIFICATIONS), REQUEST_PERMISSION)
		}
		return false
	}

	fun hasPermission(): Boolean {
		val activity = UTSAndroid.getUniActivity() ?: return false
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
		return activity.checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
	}

	/**
	 * Schedules again every future reminder stored in the preferences.
	 */
	fun reRegisterFromPrefs(context: Context) {
		val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getString(KEY_LIST, null) ?: return
		try {
			val array = JSONArray(raw)
			val now = System.currentTimeMillis()
			for (i in 0 until array.length()) {
				val item = array.optJSONObject(i) ?: continue
				val at = item.optLong("at", 0L)
				if (at <= now) continue
				val id = item.optString("id", i.toString())
				val title = item.optString("title", "⏰ 上课提醒")
				val text = item.optString("text", "")
				scheduleAlarm(context, id, at, title, text)
			}
		} catch (e: Exception) {
			// ignore malformed cache
		}
	}

	fun showNotification(context: Context, id: String, title: String, text: String) {
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				CHANNEL_ID,
				"上课提醒",
				NotificationManager.IMPORTANCE_HIGH
			)
			channel.description = "上课前的本地提醒"
			channel.enableVibration(true)
			manager.createNotificationChannel(channel)
		}

		val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
		val pending: PendingIntent? = if (launch != null) {
			launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
			// Using the reminder's request code keeps each reminder's tap intent separate, while
			// the same id reuses and updates its earlier intent.
			PendingIntent.getActivity(context, requestCode(id), launch, updateFlags())
		} else null

		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(context, CHANNEL_ID)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(context)
		}

		builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
			.setContentTitle(title)
			.setContentText(text)
			.setStyle(Notification.BigTextStyle().bigText(text))
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL)

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			@Suppress("DEPRECATION")
			builder.setPriority(Notification.PRIORITY_HIGH)
		}
		pending?.let { builder.setContentIntent(it) }

		try {
			// The notification id equals the request code, so a later notification for the same
			// reminder id replaces the shown one.
			manager.notify(requestCode(id), builder.build())
		} catch (e: SecurityException) {
			// POST_NOTIFICATIONS not granted; silently skip.
		}
	}

	/**
	 * Removes the fired reminder (same id and time) from the stored list.
	 */
	fun removeTriggered(context: Context, id: String, at: Long) {
		val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
		val raw = prefs.getString(KEY_LIST, null) ?: return
		try {
			val array = JSONArray(raw)
			val remaining = JSONArray()
			for (i in 0 until array.length()) {
				val item = array.optJSONObject(i) ?: continue
				val sameId = item.optString("id", "") == id
				val sameAt = item.optLong("at", -1L) == at
				// An entry is removed only when both id and time match. An entry with the same id
				// but a different "at" stays.
				if (sameId && sameAt) continue
				// An entry without an id keeps its index key, since it may move up here.
				if (!item.has("id")) item.put("id", i.toString())
				remaining.put(item)
			}
			prefs.edit().putString(KEY_LIST, remaining.toString()).apply()
		} catch (e: Exception) {
		}
	}

	private fun cancelAllAlarms(context: Context) {
		val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
		val raw = prefs.getString(KEY_LIST, null)
		if (raw != null) {
			try {
				val array = JSONArray(raw)
				for (i in 0 until array.length()) {
					val item = array.optJSONObject(i) ?: continue
					val id = item.optString("id", i.toString())
					val at = item.optLong("at", 0L)
					cancelAlarm(context, id, at)
				}
			} catch (e: Exception) {
			}
		}
		// The list is reset to an empty array even when parsing failed, so later cancels start
		// from nothing.
		prefs.edit().putString(KEY_LIST, "[]").apply()
	}

	private fun scheduleAlarm(context: Context, id: String, at: Long, title: String, text: String) {
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
		// Entries that share an id resolve to one PendingIntent, so the alarm scheduled last
		// replaces the earlier one for that id.
		val pending = PendingIntent.getBroadcast(
			context,
			requestCode(id),
			buildIntent(context, id, at, title, text),
			updateFlags()
		)
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Allowed to fire while the device is idle (Doze).
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, at, pending)
			}
		} catch (e: SecurityException) {
			// Alarm scheduling not permitted; skip.
		}
	}

	private fun cancelAlarm(context: Context, id: String, at: Long) {
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
		val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling
			// never creates one.
			PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
		} else {
			PendingIntent.FLAG_NO_CREATE
		}
		val pending = PendingIntent.getBroadcast(
			context,
			requestCode(id),
			buildIntent(context, id, at, "", ""),
			flags
		)
		if (pending != null) {
			alarmManager.cancel(pending)
			pending.cancel()
		}
	}

	private fun buildIntent(
		context: Context,
		id: String,
		at: Long,
		title: String,
		text: String
	): Intent {
		return Intent(context, LessonReminderReceiver::class.java).apply {
			action = ACTION_ALARM
			putExtra("id", id)
			putExtra("at", at)
			putExtra("title", title)
			putExtra("text", text)
		}
	}

	private fun updateFlags(): Int {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT
			// alone.
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		} else {
			PendingIntent.FLAG_UPDATE_CURRENT
		}
	}

	private fun requestCode(id: String): Int {
		// Clearing the sign bit keeps the code non-negative. For example, a hashCode of -5 becomes
		// 2147483643. Different ids can still collide on the same code.
		return id.hashCode() and Int.MAX_VALUE
	}
}
