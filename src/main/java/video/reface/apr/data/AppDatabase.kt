/*
 * Declares the three DAOs; AppDatabase_Impl returns the same DAO object on every call to one
 * database instance.
 */
package video.reface.apr.data

import androidx.room.RoomDatabase

/**
 * The app's Room database (tables Face, Gif, Star), implemented by AppDatabase_Impl. Build it with
 * Room.databaseBuilder.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun faceDao(): FaceDao
    abstract fun gifDao(): GifDao
    abstract fun starDao(): StarDao
}
