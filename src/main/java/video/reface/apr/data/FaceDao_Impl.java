/*
 * Maps Face rows to objects for FaceDao by hand, in Room's style. Writes are Completables that run
 * on subscription, each in its own transaction. Reads share one helper that turns the cursor into
 * a list, parsing versions from JSON with the same Gson and type token used to write them. Each
 * read acquires a pooled RoomSQLiteQuery when it is called and releases it in its callable's
 * finalizer. No scheduler is chosen here.
 */
package video.reface.apr.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-style implementation of FaceDao. versions is stored as a JSON list.
 */
public final class FaceDao_Impl implements FaceDao {
  /**
   * loadAll and watchAll share this query, so both list faces newest createdAt first.
   */
  private static final String SQL_ALL = "SELECT * FROM Face ORDER BY createdAt DESC";

  final Gson gson = new Gson();

  /**
   * The anonymous TypeToken subclass keeps List<String> at runtime, so Gson returns a list of
   * strings rather than raw objects.
   */
  final Type versionsType = new TypeToken<List<String>>() {}.getType();

  final RoomDatabase db;

  final EntityInsertionAdapter<Face> insertionAdapterOfFace;

  /**
   * SharedSQLiteStatement reuses one compiled statement; every acquire must be paired with a
   * release, as the finally blocks below do.
   */
  final SharedSQLiteStatement preparedStmtOfDelete;

  final SharedSQLiteStatement preparedStmtOfDeleteAll;

  public FaceDao_Impl(RoomDatabase _db) {
    this.db = _db;
    this.insertionAdapterOfFace = new EntityInsertionAdapter<Face>(_db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes save an upsert on id: saving a face with an existing id
        // overwrites the whole row.
        return "INSERT OR REPLACE INTO `Face` (`id`,`versions`,`parentFaceId`,`imageUrl`,`createdAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Face value) {
        stmt.bindString(1, value.getId());
        // Written as a JSON array: versions "a" and "b" become ["a","b"], which query reads back
        // with versionsType.
        stmt.bindString(2, gson.toJson(value.getVersions()));
        stmt.bindString(3, value.getParentFaceId());
        stmt.bindString(4, value.getImageUrl());
        stmt.bindLong(5, value.getCreatedAt());
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Face WHERE id = ?";
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Face WHERE id != ?";
      }
    };
  }

  @Override
  public Completable save(final Face face) {
    // Nothing is written until subscription, and then on whatever thread subscribes.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfFace.insert(face);
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable delete(final String id) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The id is bound before the transaction opens, and the release in finally returns the
        // statement even when the delete fails.
        final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
        _stmt.bindString(1, id);
        db.beginTransaction();
        try {
          // Deleting an id that is not stored changes no row and still completes normally.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
          preparedStmtOfDelete.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        _stmt.bindString(1, "Original");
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

  @Override
  public Maybe<Face> load(final String id) {
    // The statement is acquired and bound when load is called, not on subscription, and every
    // subscription to the returned Maybe reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Face WHERE id = ?", 1);
    _statement.bindString(1, id);
    // A null result (no such row) completes the Maybe empty.
    return Maybe.fromCallable(new Callable<Face>() {
      @Override
      public Face call() throws Exception {
        final List<Face> _result = query(_statement);
        // Only the first row is used; id is the primary key, so there is at most one row.
        return _result.isEmpty() ? null : _result.get(0);
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only when the callable is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Face>> loadAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SQL_ALL, 0);
    return Single.fromCallable(new Callable<List<Face>>() {
      @Override
      public List<Face> call() throws Exception {
        return query(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Observable<List<Face>> watchAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SQL_ALL, 0);
    // RxRoom runs the callable on subscription and again whenever the Face table is reported
    // changed; false means the query runs outside a transaction.
    return RxRoom.createObservable(db, false, new String[]{"Face"}, new Callable<List<Face>>() {
      @Override
      public List<Face> call() throws Exception {
        return query(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<Face> query(RoomSQLiteQuery _statement) {
    // The cursor is closed in finally even when a column lookup or a JSON parse throws.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Indexes are looked up once by column name, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersions = CursorUtil.getColumnIndexOrThrow(_cursor, "versions");
      final int _cursorIndexOfParentFaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentFaceId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      // An empty table gives a count of 0 and an empty list, never null.
      final List<Face> _result = new ArrayList<Face>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // A versions value that is not a JSON list makes Gson throw, which fails the whole read.
        final List<String> _tmpVersions = gson.fromJson(_cursor.getString(_cursorIndexOfVersions), versionsType);
        _result.add(new Face(_cursor.getString(_cursorIndexOfId), _tmpVersions,
            _cursor.getString(_cursorIndexOfParentFaceId), _cursor.getString(_cursorIndexOfImageUrl),
            _cursor.getLong(_cursorIndexOfCreatedAt)));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
