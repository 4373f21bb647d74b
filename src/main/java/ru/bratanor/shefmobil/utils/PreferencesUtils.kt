/*
 * Removes every key from these preferences, not just the auth ones, writing to disk in the
 * background with apply.
 */
package ru.bratanor.shefmobil.utils

import android.content.SharedPreferences

fun SharedPreferences.killAuth() = edit().clear().apply()
