package com.garvoto.lessonreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the reminder alarm broadcast, shows the notification and removes
 * the fired entry from the stored list. After the device restarts it schedules
 * the stored reminders again, since Android drops every alarm then.
 */
class LessonReminderReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action == Intent.ACTION_BOOT_COMPLETED) return LessonReminderNative.reRegisterFromPrefs(context)
		val id = intent.getStringExtra("id") ?: ""
		val at = intent.getLongExtra("at", 0L)
		val title = intent.getStringExtra("title") ?: "⏰ 上课提醒"
		val text = intent.getStringExtra("text") ?: ""
		// The notification is posted before the list is changed. If removal fails, the entry stays
		// stored but is past, so it is never rescheduled.
		LessonReminderNative.showNotification(context, id, title, text)
		LessonReminderNative.removeTriggered(context, id, at)
	}
}
