/*
 * Implements AlbumDao on a RoomDatabase with two tables: albums holds each album's id, name and
 * creation time, and album_media links an album id to media ids with the time each link was added.
 * Writes run through DBUtil.performSuspending on a writable connection inside a transaction, and
 * one-shot reads run read-only. getAllAlbums and getMediaIdsForAlbum instead return Flows that
 * re-run their query whenever their table changes. Three adapters built in the constructor bind
 * entity fields to fixed statement positions and are reused on every call, and
 * deleteAlbumWithMedia defers to AlbumDao's own default body inside a single transaction.
 */
package com.galdetia.app.data.local;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class AlbumDao_Impl implements AlbumDao {
    /**
     * Every method reaches the database through this one instance.
     */
    private final RoomDatabase __db;
    private final EntityInsertAdapter<AlbumEntity> __insertAdapterOfAlbumEntity;
    private final EntityInsertAdapter<AlbumMediaEntity> __insertAdapterOfAlbumMediaEntity;
    private final EntityDeleteOrUpdateAdapter<AlbumEntity> __updateAdapterOfAlbumEntity;

    public AlbumDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Binds id, name and createdAt to positions 1 to 3. nullif(?, 0) turns an id of 0 into
        // NULL, so a new album passed with id 0 leaves its key to the table, while OR REPLACE
        // makes a non-zero id that already exists overwrite that row: id 7 replaces the stored
        // album 7.
        this.__insertAdapterOfAlbumEntity = new EntityInsertAdapter<AlbumEntity>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `albums` (`id`,`name`,`createdAt`) VALUES (nullif(?, 0),?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(final SQLiteStatement statement, final AlbumEntity albumEntity) {
                statement.bindLong(1, albumEntity.getId());
                // A null name is stored as SQL NULL rather than text, and getAllAlbums maps it
                // back to null.
                if (albumEntity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, albumEntity.getName());
                }
                statement.bindLong(3, albumEntity.getCreatedAt());
            }
        };
        // OR IGNORE skips a link row that breaks a constraint instead of failing the batch, so
        // re-adding a pair that the table holds unique keeps the original addedAt.
        this.__insertAdapterOfAlbumMediaEntity = new EntityInsertAdapter<AlbumMediaEntity>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                return "INSERT OR IGNORE INTO `album_media` (`albumId`,`mediaId`,`addedAt`) VALUES (?,?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(final SQLiteStatement statement, final AlbumMediaEntity albumMediaEntity) {
                statement.bindLong(1, albumMediaEntity.getAlbumId());
                statement.bindLong(2, albumMediaEntity.getMediaId());
                statement.bindLong(3, albumMediaEntity.getAddedAt());
            }
        };
        // Position 4 repeats the id for the WHERE clause, so the row is matched by the entity's
        // own id. An id with no stored row updates nothing and raises no error, and OR ABORT makes
        // a constraint conflict fail the statement.
        this.__updateAdapterOfAlbumEntity = new EntityDeleteOrUpdateAdapter<AlbumEntity>() {
            @Override // androidx.room.EntityDeleteOrUpdateAdapter
            protected String createQuery() {
                return "UPDATE OR ABORT `albums` SET `id` = ?,`name` = ?,`createdAt` = ? WHERE `id` = ?";
            }

            @Override // androidx.room.EntityDeleteOrUpdateAdapter
            protected void bind(final SQLiteStatement statement, final AlbumEntity albumEntity) {
                statement.bindLong(1, albumEntity.getId());
                if (albumEntity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, albumEntity.getName());
                }
                statement.bindLong(3, albumEntity.getCreatedAt());
                statement.bindLong(4, albumEntity.getId());
            }
        };
    }

    /**
     * No type converters are needed, because every column bound or read here is a long or text.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object insertAlbum(final AlbumEntity albumEntity, final Continuation<? super Long> continuation) {
        // Null is rejected before any database work starts.
        if (albumEntity == null) {
            throw new NullPointerException();
        }
        // The arguments false, true ask for a writable connection inside a transaction. The Long
        // is the row id that insertAndReturnId reports for the inserted row.
        return DBUtil.performSuspending(this.__db, false, true,
                _connection -> Long.valueOf(this.__insertAdapterOfAlbumEntity.insertAndReturnId(_connection, albumEntity)),
                continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object insertAlbumMedia(final List<AlbumMediaEntity> list, final Continuation<? super Unit> continuation) {
        if (list == null) {
            throw new NullPointerException();
        }
        // The whole list goes in within one transaction, and an empty list inserts nothing.
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            this.__insertAdapterOfAlbumMediaEntity.insert(_connection, list);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object updateAlbum(final AlbumEntity albumEntity, final Continuation<? super Unit> continuation) {
        if (albumEntity == null) {
            throw new NullPointerException();
        }
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            this.__updateAdapterOfAlbumEntity.handle(_connection, albumEntity);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object deleteAlbumWithMedia(final long albumId, final Continuation<? super Unit> continuation) {
        // Runs AlbumDao's default deleteAlbumWithMedia inside one transaction, so the steps it
        // takes commit together or roll back together if any of them fails.
        return DBUtil.performInTransactionSuspending(this.__db,
                _cont -> AlbumDao.super.deleteAlbumWithMedia(albumId, _cont), continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Flow<List<AlbumEntity>> getAllAlbums() {
        // The flow watches the albums table and re-runs this query on each change, emitting a
        // fresh list. The false argument means the read is not wrapped in a transaction.
        return FlowUtil.createFlow(this.__db, false, new String[]{"albums"}, _connection -> {
            SQLiteStatement _stmt = _connection.prepare("SELECT * FROM albums ORDER BY createdAt DESC");
            try {
                // Columns are looked up by name because SELECT * fixes no column order here. A
                // missing column throws instead of reading the wrong one.
                int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
                int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
                List<AlbumEntity> _result = new ArrayList<>();
                // Rows arrive with the newest createdAt first, and an empty table yields an empty
                // list, not null.
                while (_stmt.step()) {
                    AlbumEntity _item = new AlbumEntity(_stmt.getLong(_columnIndexOfId), _stmt.isNull(_columnIndexOfName) ? null : _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfCreatedAt));
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Closing in finally releases the statement even when stepping or reading throws.
                _stmt.close();
            }
        });
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Flow<List<Long>> getMediaIdsForAlbum(final long albumId) {
        // Only changes to album_media trigger a new emission, so renaming or deleting the albums
        // row alone does not.
        return FlowUtil.createFlow(this.__db, false, new String[]{"album_media"}, _connection -> {
            SQLiteStatement _stmt = _connection.prepare("SELECT mediaId FROM album_media WHERE albumId = ? ORDER BY addedAt DESC");
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, albumId);
                List<Long> _result = new ArrayList<>();
                while (_stmt.step()) {
                    // A NULL mediaId becomes a null element rather than being dropped, so the list
                    // size always equals the row count.
                    Long _item = _stmt.isNull(0) ? null : Long.valueOf(_stmt.getLong(0));
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object getMediaCountForAlbum(final long albumId, Continuation<? super Integer> continuation) {
        // The arguments true, false ask for a read-only connection with no transaction.
        return DBUtil.performSuspending(this.__db, true, false, _connection -> {
            int _argIndex = 1;
            SQLiteStatement _stmt = _connection.prepare("SELECT COUNT(*) FROM album_media WHERE albumId = ?");
            try {
                _stmt.bindLong(_argIndex, albumId);
                Integer _result = null;
                // COUNT(*) returns exactly one row, so _result is set on every normal run, with
                // the long narrowed to int. An album with 3 links yields 3, and an unknown album
                // yields 0.
                if (_stmt.step()) {
                    if (!_stmt.isNull(0)) {
                        _result = Integer.valueOf((int) _stmt.getLong(0));
                    }
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object deleteAlbum(final long albumId, final Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            int _argIndex = 1;
            // This statement deletes nothing from album_media. removeAllMediaFromAlbum clears an
            // album's links separately.
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM albums WHERE id = ?");
            try {
                _stmt.bindLong(_argIndex, albumId);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object removeMediaFromAlbum(final long albumId, final long mediaId, final Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            int _argIndex = 1;
            // Both ids must match, so only that one link is removed, and a pair that is not linked
            // deletes nothing.
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM album_media WHERE albumId = ? AND mediaId = ?");
            try {
                _stmt.bindLong(_argIndex, albumId);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, mediaId);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override // com.galdetia.app.data.local.AlbumDao
    public Object removeAllMediaFromAlbum(final long albumId, final Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            int _argIndex = 1;
            // Removes every link for the album but leaves the albums row itself in place.
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM album_media WHERE albumId = ?");
            try {
                _stmt.bindLong(_argIndex, albumId);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }
}
