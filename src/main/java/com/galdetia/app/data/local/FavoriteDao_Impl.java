/*
 * Implements FavoriteDao over a favorites table that records a media id, its URI text and when the
 * media was marked. insertFavorite and deleteFavorite change the table inside writable
 * transactions, and isFavorite answers a one-off read-only check. getFavoriteIds returns a Flow
 * that re-queries whenever favorites changes, so anyone collecting it sees inserts and deletes
 * without polling. One insert adapter, built in the constructor, is reused for every insert.
 */
package com.galdetia.app.data.local;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class FavoriteDao_Impl implements FavoriteDao {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<FavoriteEntity> __insertAdapterOfFavoriteEntity;

    public FavoriteDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Binds mediaId, uriString and addedAt to positions 1 to 3. OR REPLACE swaps out any row
        // that conflicts on a unique column, so if mediaId is unique, marking media 42 again with
        // a later addedAt moves it to the front of getFavoriteIds.
        this.__insertAdapterOfFavoriteEntity = new EntityInsertAdapter<FavoriteEntity>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `favorites` (`mediaId`,`uriString`,`addedAt`) VALUES (?,?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(final SQLiteStatement statement, final FavoriteEntity favoriteEntity) {
                statement.bindLong(1, favoriteEntity.getMediaId());
                // A null URI is stored as SQL NULL rather than text.
                if (favoriteEntity.getUriString() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, favoriteEntity.getUriString());
                }
                statement.bindLong(3, favoriteEntity.getAddedAt());
            }
        };
    }

    /**
     * No type converters are needed, because every column bound or read here is a long or text.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.galdetia.app.data.local.FavoriteDao
    public Object insertFavorite(final FavoriteEntity favoriteEntity, final Continuation<? super Unit> continuation) {
        // Null is rejected before any database work starts.
        if (favoriteEntity == null) {
            throw new NullPointerException();
        }
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            this.__insertAdapterOfFavoriteEntity.insert(_connection, favoriteEntity);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.FavoriteDao
    public Flow<List<Long>> getFavoriteIds() {
        // The newest favorites come first, and the flow re-emits the full list after any change to
        // the favorites table.
        return FlowUtil.createFlow(this.__db, false, new String[]{"favorites"}, _connection -> {
            SQLiteStatement _stmt = _connection.prepare("SELECT mediaId FROM favorites ORDER BY addedAt DESC");
            try {
                List<Long> _result = new ArrayList<>();
                while (_stmt.step()) {
                    // A NULL mediaId becomes a null element rather than being skipped.
                    Long _item = _stmt.isNull(0) ? null : Long.valueOf(_stmt.getLong(0));
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override // com.galdetia.app.data.local.FavoriteDao
    public Object isFavorite(final long mediaId, Continuation<? super Boolean> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, _connection -> {
            int _argIndex = 1;
            // EXISTS yields one row holding 0 or 1, so an unknown id gives false and a stored one
            // gives true. Null comes back only if no row or a NULL value is read.
            SQLiteStatement _stmt = _connection.prepare("SELECT EXISTS(SELECT 1 FROM favorites WHERE mediaId = ?)");
            try {
                _stmt.bindLong(_argIndex, mediaId);
                Boolean _result = null;
                if (_stmt.step()) {
                    Integer _tmp = _stmt.isNull(0) ? null : Integer.valueOf((int) _stmt.getLong(0));
                    if (_tmp != null) {
                        _result = Boolean.valueOf(_tmp.intValue() != 0);
                    }
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.FavoriteDao
    public Object deleteFavorite(final long mediaId, final Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            int _argIndex = 1;
            // Deleting an id that is not a favorite changes nothing and raises no error.
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM favorites WHERE mediaId = ?");
            try {
                _stmt.bindLong(_argIndex, mediaId);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }
}
