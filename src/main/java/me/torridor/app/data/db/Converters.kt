/*
 * Lets Room store Date columns as epoch milliseconds and read them back.
 */
package me.torridor.app.data.db

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun dateToDatestamp(date: Date): Long = date.time

    @TypeConverter
    fun datestampToDate(value: Long): Date = Date(value)
}
