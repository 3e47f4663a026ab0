package me.torridor.app.data.db

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun calendarToDatestamp(calendar: Date): Long = calendar.time

    @TypeConverter
    fun datestampToCalendar(value: Long): Date = Date(value)
}
