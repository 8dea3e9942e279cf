/*
 * Gives Room the schema of the four tables and the hooks it runs when the database file is opened.
 * The open delegate creates the tables on a fresh file and drops them when Room rebuilds the
 * schema. It also starts the invalidation tracker on every open and checks each table against the
 * expected columns before use. The same four table names feed the invalidation tracker and
 * clearAllTables, so a new entity has to be added to every one of these lists. Each DAO getter
 * builds its DAO once, under double-checked locking, and returns that instance afterwards.
 */
package com.galdetia.app.data.local;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation: creates and validates the four tables and hands out one instance
 * of each DAO.
 */
public final class GalleryDatabase_Impl extends GalleryDatabase {
    /**
     * volatile, so a DAO published by one thread inside the lock is seen fully built by threads
     * reading it outside the lock.
     */
    private volatile AlbumDao _albumDao;
    private volatile FavoriteDao _favoriteDao;
    private volatile TrashDao _trashDao;

    @Override // androidx.room.RoomDatabase
    protected RoomOpenDelegate createOpenDelegate() {
        // Version 1 matches the @Database declaration; the first string is the same identity value
        // that createAllTables stores in room_master_table, which Room checks on later opens.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "9d39c9fdee2dfa1ceb94765a059a121f", "b7fc9c48e0d08a915e3d414786faec97") {
            @Override // androidx.room.RoomOpenDelegate
            public void createAllTables(final SQLiteConnection connection) {
                // IF NOT EXISTS lets this run against a file that already has some of the tables;
                // AUTOINCREMENT on albums means the ids of deleted albums are not handed out
                // again.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `albums` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `createdAt` INTEGER NOT NULL)");
                // The composite key stores each album and media pair once, and it is what makes
                // the IGNORE in insertAlbumMedia skip repeats.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `album_media` (`albumId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`albumId`, `mediaId`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `favorites` (`mediaId` INTEGER NOT NULL, `uriString` TEXT, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `trash` (`mediaId` INTEGER NOT NULL, `uri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `dateTrashed` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
                // Room's own bookkeeping table; it is not dropped in dropAllTables and not checked
                // in onValidateSchema.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9d39c9fdee2dfa1ceb94765a059a121f')");
            }

            @Override // androidx.room.RoomOpenDelegate
            public void dropAllTables(final SQLiteConnection connection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `albums`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `album_media`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `favorites`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `trash`");
            }

            // Left empty: nothing is seeded when the file is first created.
            @Override // androidx.room.RoomOpenDelegate
            public void onCreate(final SQLiteConnection connection) {
            }

            @Override // androidx.room.RoomOpenDelegate
            public void onOpen(final SQLiteConnection connection) {
                // This has to run on every open so that Room-backed flows, such as the trash id
                // flow, learn of writes to these tables.
                internalInitInvalidationTracker(connection);
            }

            @Override // androidx.room.RoomOpenDelegate
            public void onPreMigrate(final SQLiteConnection connection) {
                // Removes FTS sync triggers before a migration; with no FTS tables in this schema,
                // none are present.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override // androidx.room.RoomOpenDelegate
            public void onPostMigrate(final SQLiteConnection connection) {
            }

            // Checks albums, album_media, favorites and trash in that order and returns the first
            // mismatch; the result is valid only when all four match.
            @Override // androidx.room.RoomOpenDelegate
            public RoomOpenDelegate.ValidationResult onValidateSchema(final SQLiteConnection connection) {
                // Each table found on disk must match the columns the entities declare.
                final Map<String, TableInfo.Column> _columnsAlbums = new HashMap<String, TableInfo.Column>(3);
                // Arguments are the name, the SQL type, not-null, the position in the primary key
                // (0 when the column is not part of it) and the default value; here id is the
                // first and only key column.
                _columnsAlbums.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // name is the only nullable column in albums, matching AlbumEntity.name being
                // String?.
                _columnsAlbums.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlbums.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final RoomOpenDelegate.ValidationResult _albums = validate(connection, "albums", _columnsAlbums, "AlbumEntity");
                if (_albums != null) {
                    return _albums;
                }
                final Map<String, TableInfo.Column> _columnsAlbumMedia = new HashMap<String, TableInfo.Column>(3);
                // Key positions 1 and 2 record the order albumId, mediaId of the composite primary
                // key; swapping them would fail validation.
                _columnsAlbumMedia.put("albumId", new TableInfo.Column("albumId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlbumMedia.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAlbumMedia.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final RoomOpenDelegate.ValidationResult _albumMedia = validate(connection, "album_media", _columnsAlbumMedia, "AlbumMediaEntity");
                if (_albumMedia != null) {
                    return _albumMedia;
                }
                final Map<String, TableInfo.Column> _columnsFavorites = new HashMap<String, TableInfo.Column>(3);
                _columnsFavorites.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // uriString is nullable, so a favourite can be stored without a uri.
                _columnsFavorites.put("uriString", new TableInfo.Column("uriString", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavorites.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final RoomOpenDelegate.ValidationResult _favorites = validate(connection, "favorites", _columnsFavorites, "FavoriteEntity");
                if (_favorites != null) {
                    return _favorites;
                }
                // Every trash column is NOT NULL, matching the non-null fields of TrashEntity.
                final Map<String, TableInfo.Column> _columnsTrash = new HashMap<String, TableInfo.Column>(6);
                _columnsTrash.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrash.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrash.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrash.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrash.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrash.put("dateTrashed", new TableInfo.Column("dateTrashed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final RoomOpenDelegate.ValidationResult _trash = validate(connection, "trash", _columnsTrash, "TrashEntity");
                if (_trash != null) {
                    return _trash;
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    /**
     * Null when the table matches; otherwise the invalid result naming what was expected and found.
     * No table has foreign keys or indices of its own.
     */
    private static RoomOpenDelegate.ValidationResult validate(final SQLiteConnection connection, final String table,
            final Map<String, TableInfo.Column> columns, final String entity) {
        // The expected info carries the column map plus empty foreign-key and index sets;
        // TableInfo.read collects the same details from the live table so the two can be compared.
        final TableInfo _info = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(connection, table);
        // A match returns null, so the caller can chain the checks with a plain null test and
        // return the first failure.
        if (_info.equals(_existing)) {
            return null;
        }
        // For a mismatch in trash, the message begins with
        // trash(com.galdetia.app.data.local.TrashEntity). and then lists the expected and the
        // found table info.
        return new RoomOpenDelegate.ValidationResult(false, table + "(com.galdetia.app.data.local." + entity + ").\n"
                + " Expected:\n" + _info + "\n"
                + " Found:\n" + _existing);
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views, so both maps stay empty.
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // A write to any of these four tables notifies the observers of that table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "albums", "album_media", "favorites", "trash");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // false tells Room no foreign keys need handling while clearing, since no table declares
        // any.
        super.performClear(false, "albums", "album_media", "favorites", "trash");
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO reports the converters it needs; the trash DAO's list is empty.
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(AlbumDao.class, AlbumDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(TrashDao.class, TrashDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * No auto-migrations are declared, so this method and the next return empty collections.
     */
    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override // com.galdetia.app.data.local.GalleryDatabase
    public AlbumDao albumDao() {
        // Once the DAO exists, this returns without locking; the second null check inside the lock
        // stops two threads that both passed the first check from building two instances.
        if (_albumDao != null) {
            return _albumDao;
        }
        synchronized (this) {
            if (_albumDao == null) {
                _albumDao = new AlbumDao_Impl(this);
            }
            return _albumDao;
        }
    }

    @Override // com.galdetia.app.data.local.GalleryDatabase
    public FavoriteDao favoriteDao() {
        if (_favoriteDao != null) {
            return _favoriteDao;
        }
        synchronized (this) {
            if (_favoriteDao == null) {
                _favoriteDao = new FavoriteDao_Impl(this);
            }
            return _favoriteDao;
        }
    }

    @Override // com.galdetia.app.data.local.GalleryDatabase
    public TrashDao trashDao() {
        if (_trashDao != null) {
            return _trashDao;
        }
        synchronized (this) {
            if (_trashDao == null) {
                _trashDao = new TrashDao_Impl(this);
            }
            return _trashDao;
        }
    }
}
