/*
 * Keeps a per-user running total of connection time for each local calendar day in private
 * SharedPreferences. add spreads an interval over the days it covers and saves every affected day
 * with one editor, and todaySeconds reads back the current day's total.
 */
package com.solvazo.solvazo.tunnel

import android.content.Context
import android.content.SharedPreferences

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class DailyDuration(context: Context, val userId: Long) {
    val prefs: SharedPreferences = context.getSharedPreferences("connection-time", Context.MODE_PRIVATE)

    /**
     * The key is the user id, a colon, then the ISO date, so users sharing the preferences file
     * keep separate totals.
     */
    fun dayKey(date: LocalDate): String = "$userId:$date"

    // Splits the interval at local midnights and adds each part to its own day.
    @Synchronized
    fun add(start: Long, milliseconds: Long) {
        if (milliseconds <= 0) return
        val zone = ZoneId.systemDefault()
        val end = start + milliseconds
        var cursor = start
        val editor = prefs.edit()
        // For example, a 90-minute interval starting at 23:30 local time adds 30 minutes to that
        // day, moves cursor to midnight, then adds 60 minutes to the next day.
        while (cursor < end) {
            val day = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate()
            val next = minOf(
                end,
                day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            )
            editor.putLong(
                dayKey(day),
                prefs.getLong(dayKey(day), 0) + next - cursor,
            )
            cursor = next
        }
        editor.apply()
    }

    /**
     * Integer division drops any leftover milliseconds.
     */
    fun todaySeconds(): Long =
        prefs.getLong(dayKey(LocalDate.now()), 0) / 1000
}
