/*
 * Provides the app's single Room database holding Recent rows. It is created lazily on the first
 * request and shared after that, and callers reach the table through recentDao.
 */
package me.torridor.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import me.torridor.app.data.Recent

@Database(entities = [Recent::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun recentDao(): RecentDao

    companion object {

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, "app")
                    .allowMainThreadQueries()
                    .build()
        }

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The unlocked check skips synchronization once the database is built. The second check
         * inside the lock stops two threads that both saw null from building two databases.
         */
        fun getInstance(context: Context): AppDatabase {
            if (instance == null) {
                synchronized(AppDatabase) {
                    if (instance == null) {
                        instance = buildDatabase(context)
                    }
                }
            }

            return instance!!
        }
    }
}
