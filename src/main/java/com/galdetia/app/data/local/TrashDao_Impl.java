/*
 * Implements the trash queries over Room's connection API. Each suspending call goes through
 * DBUtil.performSuspending as a write inside a transaction. It prepares its statement, binds
 * arguments by 1-based index and closes the statement in a finally block. The id query is wrapped
 * as a flow registered against the trash table, so it runs again after writes there.
 */
package com.galdetia.app.data.local;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data-access implementation for the trash table, keyed by mediaId.
 */
public final class TrashDao_Impl implements TrashDao {
    private final RoomDatabase __db;
    /**
     * Built once per DAO and reused for every insert; it holds the INSERT statement and the
     * binding of one entity.
     */
    private final EntityInsertAdapter<TrashEntity> __insertAdapterOfTrashEntity;

    public TrashDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfTrashEntity = new EntityInsertAdapter<TrashEntity>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                // Trashing an item again replaces its row, so dateTrashed becomes the newer time.
                return "INSERT OR REPLACE INTO `trash` (`mediaId`,`uri`,`displayName`,`mimeType`,`size`,`dateTrashed`) VALUES (?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(final SQLiteStatement statement, final TrashEntity trashEntity) {
                // Positions follow the column list in the INSERT; every TrashEntity field is
                // non-null, so each one binds directly without a null branch.
                statement.bindLong(1, trashEntity.getMediaId());
                statement.bindText(2, trashEntity.getUri());
                statement.bindText(3, trashEntity.getDisplayName());
                statement.bindText(4, trashEntity.getMimeType());
                statement.bindLong(5, trashEntity.getSize());
                statement.bindLong(6, trashEntity.getDateTrashed());
            }
        };
    }

    /**
     * Empty because no trash column needs a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.galdetia.app.data.local.TrashDao
    public Object insertTrash(final List<TrashEntity> list, final Continuation<? super Unit> continuation) {
        // The Kotlin signature takes a non-null list, so a null passed from Java fails here before
        // any database work.
        if (list == null) {
            throw new NullPointerException();
        }
        // Not read-only and inside a transaction, so a list of several items is inserted all or
        // nothing.
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            this.__insertAdapterOfTrashEntity.insert(_connection, list);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.TrashDao
    public Flow<List<Long>> getTrashedMediaIds() {
        // Emits again after any write to trash.
        return FlowUtil.createFlow(this.__db, false, new String[]{"trash"}, _connection -> {
            SQLiteStatement _stmt = _connection.prepare("SELECT mediaId FROM trash");
            try {
                List<Long> _result = new ArrayList<>();
                while (_stmt.step()) {
                    // mediaId is the table's non-null primary key, so rows from this table never
                    // take the null branch.
                    Long _item = _stmt.isNull(0) ? null : Long.valueOf(_stmt.getLong(0));
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override // com.galdetia.app.data.local.TrashDao
    public Object deleteTrash(final long mediaId, final Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            int _argIndex = 1;
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM trash WHERE mediaId = ?");
            try {
                _stmt.bindLong(_argIndex, mediaId);
                // One step runs the DELETE; finding no matching row is not an error.
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.TrashDao
    public Object deleteTrash(final List<Long> mediaIds, final Continuation<? super Unit> continuation) {
        if (mediaIds == null) {
            throw new NullPointerException();
        }
        // One placeholder per id; an empty list gives "IN ()", which matches no row.
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM trash WHERE mediaId IN (");
        // Writes one comma-separated ? per id; for ids [5, 9] the SQL becomes DELETE FROM trash
        // WHERE mediaId IN (?,?).
        StringUtil.appendPlaceholders(_stringBuilder, mediaIds.size());
        _stringBuilder.append(")");
        // The SQL is built outside the lambda because it depends only on the size of the list.
        final String _sql = _stringBuilder.toString();
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // Binds in list order starting at index 1, so the k-th id goes to index k; a null
                // element binds NULL, which IN never matches.
                for (Long _item : mediaIds) {
                    if (_item == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindLong(_argIndex, _item);
                    }
                    _argIndex++;
                }
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }
}
