package com.garvoto.lessonreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the reminder alarm broadcast, shows the notification and removes
 * the fired entry from the stored list.
 */
class LessonReminderReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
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
