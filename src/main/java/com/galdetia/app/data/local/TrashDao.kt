/*
 * Room access to the trash list, keyed by media id; the id flow has no ORDER BY, and both deletes
 * ignore ids that have no row.
 */
package com.galdetia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrashDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrash(items: List<TrashEntity>)

    @Query("SELECT mediaId FROM trash")
    fun getTrashedMediaIds(): Flow<List<Long>>

    @Query("DELETE FROM trash WHERE mediaId = :mediaId")
    suspend fun deleteTrash(mediaId: Long)

    @Query("DELETE FROM trash WHERE mediaId IN (:mediaIds)")
    suspend fun deleteTrash(mediaIds: List<Long>)
}
