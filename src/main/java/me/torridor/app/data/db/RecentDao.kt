/*
 * Room queries over Recent rows: a paged listing, inserts and per-ad counts.
 */
package me.torridor.app.data.db

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import me.torridor.app.data.Recent

@Dao
interface RecentDao {
    /**
     * GROUP BY adId collapses repeated inserts for one ad into a single row.
     */
    @Query("SELECT * FROM Recent GROUP BY adId")
    fun allRecent(): DataSource.Factory<Int, Recent>

    @Insert
    fun insert(recent: Recent)

    @Query("SELECT COUNT(adId) FROM Recent WHERE adId=:adId")
    fun countAd(adId: Int): Int
}
