/*
 * Room implementation of GifDao: save inserts or replaces one Gif row and deleteAll empties the
 * table. Each returns a Completable that does its work only when subscribed, inside one database
 * transaction. The insertion adapter and the shared delete statement are built once in the
 * constructor against the given database and reused on every call. The persons list goes through
 * PersonsTypeConverter so it fits the single persons column.
 */
package video.reface.apr.data;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;

import java.util.concurrent.Callable;

/**
 * Room-style implementation of GifDao. persons is stored as one string by PersonsTypeConverter.
 */
public final class GifDao_Impl implements GifDao {
  final PersonsTypeConverter personsTypeConverter;

  final RoomDatabase db;

  final EntityInsertionAdapter<Gif> insertionAdapterOfGif;

  final SharedSQLiteStatement preparedStmtOfDeleteAll;

  public GifDao_Impl(RoomDatabase _db) {
    this.personsTypeConverter = new PersonsTypeConverter();
    this.db = _db;
    this.insertionAdapterOfGif = new EntityInsertionAdapter<Gif>(_db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a second save with an existing id overwrite that row instead of failing
        // on the key conflict.
        return "INSERT OR REPLACE INTO `Gif` (`id`,`video_id`,`path`,`webp_path`,`width`,`height`,`persons`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Gif value) {
        // Indices are 1-based and follow the column order of the query above, so changing one
        // means changing the other.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getVideo_id());
        stmt.bindString(3, value.getPath());
        stmt.bindString(4, value.getWebp_path());
        stmt.bindLong(5, value.getWidth());
        stmt.bindLong(6, value.getHeight());
        stmt.bindString(7, personsTypeConverter.listToString(value.getPersons()));
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Gif";
      }
    };
  }

  @Override
  public Completable save(final Gif gif) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns; if insert throws,
        // endTransaction rolls the insert back and the error goes to the Completable's subscriber.
        db.beginTransaction();
        try {
          insertionAdapterOfGif.insert(gif);
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The shared statement is acquired on each call and released in finally, so it goes back
        // for reuse even when the delete fails.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
          preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    });
  }
}
