/*
 * Drops the apiKey entry from the given preferences; apply writes the change back asynchronously.
 */
package ru.bratanor.alissonpark.utils

import android.content.SharedPreferences

fun killAuth(sharedPreferences: SharedPreferences) = sharedPreferences.edit().remove("apiKey").apply()
