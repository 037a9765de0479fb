/*
 * Wraps each native reminder call in a lambda, then in a named function for the JS side, so every
 * JS call passes through its lambda to the native method.
 */
package uts.sdk.modules.lessonReminder

import com.garvoto.lessonreminder.LessonReminderNative

// 直接暴露 Kotlin Object 的方法
val setReminders = { json: String -> LessonReminderNative.setReminders(json) }
val cancelAll = { LessonReminderNative.cancelAll() }
val requestPermission = { LessonReminderNative.requestPermission() }
val hasPermission = { LessonReminderNative.hasPermission() }

// 供 JS 侧调用的方法
fun setRemindersByJs(json: String) { setReminders(json) }
fun cancelAllByJs() { cancelAll() }
/**
 * Compiles only because the native permission calls return Boolean.
 */
fun requestPermissionByJs(): Boolean { return requestPermission() }
fun hasPermissionByJs(): Boolean { return hasPermission() }
