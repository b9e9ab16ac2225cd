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

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import video.reface.apr.reface.Person;

/**
 * Room-backed implementation of StarDao. A Star row marks the Gif with the same id, so every read
 * joins Star and Gif on id.
 */
public final class StarDao_Impl implements StarDao {
  final PersonsTypeConverter personsTypeConverter;

  RoomDatabase db;

  final EntityInsertionAdapter<Star> insertionAdapterOfStar;

  final SharedSQLiteStatement preparedStmtOfDelete;

  final SharedSQLiteStatement preparedStmtOfDeleteAll;

  public StarDao_Impl(RoomDatabase _db) {
    this.personsTypeConverter = new PersonsTypeConverter();
    this.db = _db;
    this.insertionAdapterOfStar = new EntityInsertionAdapter<Star>(_db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes saving an already starred id overwrite its time instead of failing on
        // the duplicate key.
        return "INSERT OR REPLACE INTO `Star` (`id`,`time`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Star value) {
        // Bind positions are 1-based and follow the column order in the INSERT: id is 1, time is
        // 2.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTime());
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Star WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Star";
        return _query;
      }
    };
  }

  @Override
  public Completable delete(final long id) {
    // The work is deferred, so nothing is deleted until the returned Completable is subscribed.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The shared statement is reused across calls. It must be released in the finally block,
        // or a failed delete would keep it held.
        final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the delete back.
        db.beginTransaction();
        try {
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
        // No arguments are bound, so every Star row is removed while Gif rows stay untouched.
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

  @Override
  public Completable save(final Star star) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          // Insert runs inside a transaction so a failure leaves no partial write.
          insertionAdapterOfStar.insert(star);
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Observable<List<Gif>> watch(final long starId) {
    // This is an inner join. A Star whose id has no Gif row yields an empty list rather than an
    // error.
    final String _sql = "SELECT Gif.* FROM Star, Gif WHERE Star.id = Gif.id AND Star.id = ?";
    // The second argument is the number of ? placeholders to be bound, here one.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, starId);
    // Listing both tables makes the query re-run and emit again whenever Star or Gif changes.
    return RxRoom.createObservable(db, false, new String[]{"Star", "Gif"}, new Callable<List<Gif>>() {
      @Override
      public List<Gif> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indices are resolved once, before the loop. A missing column throws instead of reading
          // the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfWebpPath = CursorUtil.getColumnIndexOrThrow(_cursor, "webp_path");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfPersons = CursorUtil.getColumnIndexOrThrow(_cursor, "persons");
          final List<Gif> _result = new ArrayList<Gif>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Gif _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpVideoId;
            _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpWebpPath;
            _tmpWebpPath = _cursor.getString(_cursorIndexOfWebpPath);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final List<Person> _tmpPersons;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPersons);
            // The persons column is stored as a single string and rebuilt into a list by the
            // converter.
            _tmpPersons = personsTypeConverter.stringToList(_tmp);
            _item = new Gif(_tmpId,_tmpVideoId,_tmpPath,_tmpWebpPath,_tmpWidth,_tmpHeight,_tmpPersons);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is released only when this callable is garbage collected, because the
      // query is re-run on every change.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Observable<List<Gif>> watchAll() {
    // Rows come out with the largest Star.time first. For example, times 300, 100 and 200 are
    // returned as 300, 200, 100.
    final String _sql = "SELECT Gif.* FROM Star, Gif WHERE Star.id = Gif.id ORDER BY Star.time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(db, false, new String[]{"Star", "Gif"}, new Callable<List<Gif>>() {
      @Override
      public List<Gif> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfWebpPath = CursorUtil.getColumnIndexOrThrow(_cursor, "webp_path");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfPersons = CursorUtil.getColumnIndexOrThrow(_cursor, "persons");
          final List<Gif> _result = new ArrayList<Gif>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Gif _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpVideoId;
            _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpWebpPath;
            _tmpWebpPath = _cursor.getString(_cursorIndexOfWebpPath);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final List<Person> _tmpPersons;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPersons);
            _tmpPersons = personsTypeConverter.stringToList(_tmp);
            _item = new Gif(_tmpId,_tmpVideoId,_tmpPath,_tmpWebpPath,_tmpWidth,_tmpHeight,_tmpPersons);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Observable<Boolean> watchAny() {
    // EXISTS always produces exactly one row holding 0 or 1, which maps to false or true.
    final String _sql = "SELECT EXISTS (SELECT Star.id FROM Star, Gif WHERE Star.id = Gif.id)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(db, false, new String[]{"Star", "Gif"}, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
