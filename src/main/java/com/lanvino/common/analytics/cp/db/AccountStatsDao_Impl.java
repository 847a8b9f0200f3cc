/*
 * Implements AccountStatsDao over a Room database for the account_stats table, which holds a
 * username, an account identifier and integer columns for failed registrations and outgoing and
 * incoming IMs. The constructor builds reusable statements once: an insert-or-replace adapter, an
 * update-by-id adapter and a shared delete-by-username statement. Each write runs in its own
 * transaction and commits only if no exception is thrown. Each read acquires a pooled query, maps
 * cursor rows into AccountStats objects, and closes and releases both in a finally block.
 */
package com.lanvino.common.analytics.cp.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountStatsDao_Impl implements AccountStatsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccountStats> __insertionAdapterOfAccountStats;

  private final EntityDeletionOrUpdateAdapter<AccountStats> __updateAdapterOfAccountStats;

  // The compiled delete statement is shared across calls: acquire hands out the cached statement
  // and release returns it, so every acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForUser;

  public AccountStatsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccountStats = new EntityInsertionAdapter<AccountStats>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL in place of an id of 0, so an AccountStats whose id is 0 is
        // stored without an explicit id, while a nonzero id is written as given. OR REPLACE
        // deletes and replaces any existing row that conflicts on a unique key instead of failing.
        return "INSERT OR REPLACE INTO `account_stats` (`id`,`username`,`account_identifier`,`failed_registrations`,`outgoing_ims`,`incoming_ims`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccountStats value) {
        stmt.bindLong(1, value.getId());
        // Nullable strings go through bindNull rather than bindString. The numeric fields are
        // primitives and are always bound with bindLong, with positions 1 to 6 matching the column
        // list.
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        if (value.getAccountIdentifier() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccountIdentifier());
        }
        stmt.bindLong(4, value.getFailedRegistrations());
        stmt.bindLong(5, value.getOutgoingIms());
        stmt.bindLong(6, value.getIncomingIms());
      }
    };
    this.__updateAdapterOfAccountStats = new EntityDeletionOrUpdateAdapter<AccountStats>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: position 1 sets it and position 7 selects the row. Both take
        // value.getId(), so the id itself never changes and only rows with that id are touched.
        return "UPDATE OR REPLACE `account_stats` SET `id` = ?,`username` = ?,`account_identifier` = ?,`failed_registrations` = ?,`outgoing_ims` = ?,`incoming_ims` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccountStats value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        if (value.getAccountIdentifier() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccountIdentifier());
        }
        stmt.bindLong(4, value.getFailedRegistrations());
        stmt.bindLong(5, value.getOutgoingIms());
        stmt.bindLong(6, value.getIncomingIms());
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteForUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\nDELETE\nFROM account_stats\nWHERE username = ?\n";
        return _query;
      }
    };
  }

  @Override
  public long insert(AccountStats stats) {
    // Guards against calling this blocking method inside a suspending Room transaction; each query
    // method here runs the same check before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row. For example, an entity with id 0 is inserted with a
      // NULL id, and the returned value is the rowid SQLite assigned.
      long _result = __insertionAdapterOfAccountStats.insertAndReturnId(stats);
      // Marking success before endTransaction makes the insert commit. If the insert throws, this
      // line is skipped and the finally block ends the transaction without it, rolling the insert
      // back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(AccountStats account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed, so the result is 0 when no row has the entity's
      // id and otherwise the count of rows matched.
      _total += __updateAdapterOfAccountStats.handle(account);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForUser(String username) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts. It is released in
    // the finally block after endTransaction, so it returns to the cache even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForUser.acquire();
    // A null username binds NULL, and because "username = NULL" is never true in SQL, nothing is
    // deleted. NULL arguments behave the same way in both get methods, which then return null or
    // an empty list.
    if (username == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, username);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForUser.release(_stmt);
    }
  }

  @Override
  public AccountStats get(String username, String accountIdentifier) {
    final String _sql = "\nSELECT *\nFROM account_stats\nWHERE username = ?\n" +
            "  AND account_identifier = ?\n  ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    _argIndex = 2;
    if (accountIdentifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountIdentifier);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read, and an exception is
      // thrown if a column is absent.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfAccountIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "account_identifier");
      final int _cursorIndexOfFailedRegistrations = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_registrations");
      final int _cursorIndexOfOutgoingIms = CursorUtil.getColumnIndexOrThrow(_cursor, "outgoing_ims");
      final int _cursorIndexOfIncomingIms = CursorUtil.getColumnIndexOrThrow(_cursor, "incoming_ims");
      final AccountStats _result;
      // Only the first row is read. The query has no ORDER BY, so if several rows share the
      // username and account identifier, the one returned is whichever SQLite yields first; with
      // no matching row the method returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpAccountIdentifier;
        if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
          _tmpAccountIdentifier = null;
        } else {
          _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
        }
        final int _tmpFailedRegistrations;
        _tmpFailedRegistrations = _cursor.getInt(_cursorIndexOfFailedRegistrations);
        final int _tmpOutgoingIms;
        _tmpOutgoingIms = _cursor.getInt(_cursorIndexOfOutgoingIms);
        final int _tmpIncomingIms;
        _tmpIncomingIms = _cursor.getInt(_cursorIndexOfIncomingIms);
        _result = new AccountStats(_tmpId,_tmpUsername,_tmpAccountIdentifier,_tmpFailedRegistrations,_tmpOutgoingIms,_tmpIncomingIms);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AccountStats> get(String username) {
    final String _sql = "\nSELECT *\nFROM account_stats\nWHERE username = ?  \n  ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfAccountIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "account_identifier");
      final int _cursorIndexOfFailedRegistrations = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_registrations");
      final int _cursorIndexOfOutgoingIms = CursorUtil.getColumnIndexOrThrow(_cursor, "outgoing_ims");
      final int _cursorIndexOfIncomingIms = CursorUtil.getColumnIndexOrThrow(_cursor, "incoming_ims");
      // The list is sized from the row count, and it is returned empty, never null, when nothing
      // matches.
      final List<AccountStats> _result = new ArrayList<AccountStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AccountStats _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpAccountIdentifier;
        if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
          _tmpAccountIdentifier = null;
        } else {
          _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
        }
        final int _tmpFailedRegistrations;
        _tmpFailedRegistrations = _cursor.getInt(_cursorIndexOfFailedRegistrations);
        final int _tmpOutgoingIms;
        _tmpOutgoingIms = _cursor.getInt(_cursorIndexOfOutgoingIms);
        final int _tmpIncomingIms;
        _tmpIncomingIms = _cursor.getInt(_cursorIndexOfIncomingIms);
        _item = new AccountStats(_tmpId,_tmpUsername,_tmpAccountIdentifier,_tmpFailedRegistrations,_tmpOutgoingIms,_tmpIncomingIms);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every column maps to a long, int or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
