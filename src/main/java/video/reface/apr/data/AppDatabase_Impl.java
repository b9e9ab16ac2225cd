/*
 * Supplies Room with the version-1 schema, the invalidation tracker over the three tables and the
 * lazily built DAOs. createOpenHelper wraps a RoomOpenHelper in the platform SQLite helper: tables
 * are created when the file is new, and the identity hash is checked on each open. onOpen then
 * hands the database to the tracker, so the DAOs' observables learn of writes.
 */
package video.reface.apr.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * What Room's annotation processor would generate for AppDatabase (the build runs none): the
 * schema, the invalidation tracker that drives the watch queries, and the DAOs.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * These fields are volatile so that the unlocked read in the getters sees a fully built DAO.
   */
  private volatile FaceDao _faceDao;

  private volatile GifDao _gifDao;

  private volatile StarDao _starDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The identity hash stored in room_master_table must match on every open; change it with the
    // schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // createAllTables runs for a new database file; IF NOT EXISTS makes a repeated run over
      // existing tables harmless.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // versions is TEXT because FaceDao_Impl stores the list there as a JSON array.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Face` (`id` TEXT NOT NULL, `versions` TEXT NOT NULL, `parentFaceId` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Gif` (`id` INTEGER NOT NULL, `video_id` TEXT NOT NULL, `path` TEXT NOT NULL, `webp_path` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `persons` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Star` (`id` INTEGER NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Removes all faces, GIFs and stars; IF EXISTS lets this run on a schema with tables
        // missing.
        _db.execSQL("DROP TABLE IF EXISTS `Face`");
        _db.execSQL("DROP TABLE IF EXISTS `Gif`");
        _db.execSQL("DROP TABLE IF EXISTS `Star`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Hands the opened database to Room's base class and its invalidation tracker, which the
        // watch queries rely on to re-run after writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, "reface-db-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These table names must match the ones the DAOs pass to RxRoom, or those observables will not
    // re-query after writes.
    return new InvalidationTracker(this, "Face", "Gif", "Star");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The three deletes commit together or not at all.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Face`");
      _db.execSQL("DELETE FROM `Gif`");
      _db.execSQL("DELETE FROM `Star`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public FaceDao faceDao() {
    // Double-checked locking: the unlocked read returns a cached DAO, and the locked block makes
    // sure only one DAO is ever built.
    if (_faceDao != null) {
      return _faceDao;
    }
    synchronized (this) {
      if (_faceDao == null) {
        _faceDao = new FaceDao_Impl(this);
      }
      return _faceDao;
    }
  }

  @Override
  public GifDao gifDao() {
    if (_gifDao != null) {
      return _gifDao;
    }
    synchronized (this) {
      if (_gifDao == null) {
        _gifDao = new GifDao_Impl(this);
      }
      return _gifDao;
    }
  }

  @Override
  public StarDao starDao() {
    if (_starDao != null) {
      return _starDao;
    }
    synchronized (this) {
      if (_starDao == null) {
        _starDao = new StarDao_Impl(this);
      }
      return _starDao;
    }
  }
}
