package uno.intersoft.maslinapartner.managers.database_helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the app's SQLite tables (names from PartnerDatabase). Each table has a list URI
 * content://AUTHORITY/segment and an item URI segment/_id. Every write notifies the table's list
 * URI, which also reaches loaders on its item URIs.
 */
public class MyContentProvider extends ContentProvider {
    public static final String AUTHORITY = "uno.intersoft.maslinapartner.provider";

    public static final Uri CONTENT_URI_LIST_BASKET = Uri.parse("content://" + AUTHORITY + "/basket");
    public static final Uri CONTENT_URI_LIST_ORDERS = Uri.parse("content://" + AUTHORITY + "/orders");
    public static final Uri CONTENT_URI_LIST_LEVELS = Uri.parse("content://" + AUTHORITY + "/levels");
    public static final Uri CONTENT_URI_LIST_ROOMS = Uri.parse("content://" + AUTHORITY + "/rooms");
    public static final Uri CONTENT_URI_LIST_TASK = Uri.parse("content://" + AUTHORITY + "/task");
    public static final Uri CONTENT_URI_LIST_USER_MODULE = Uri.parse("content://" + AUTHORITY + "/user_module");

    /**
     * Insert key: when true, insert replaces a row with the same _id. It is removed before the
     * insert.
     */
    private static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace__";

    private static final String[] TABLES = {
            PartnerDatabase.Basket.TABLE_BASKET,
            PartnerDatabase.Order.TABLE_ORDER,
            PartnerDatabase.Level.TABLE_LEVEL,
            PartnerDatabase.Room.TABLE_ROOM,
            PartnerDatabase.Task.TABLE_TASK,
            PartnerDatabase.UserModule.TABLE_USER_MODULE
    };
    private static final Uri[] LIST_URIS = {
            CONTENT_URI_LIST_BASKET,
            CONTENT_URI_LIST_ORDERS,
            CONTENT_URI_LIST_LEVELS,
            CONTENT_URI_LIST_ROOMS,
            CONTENT_URI_LIST_TASK,
            CONTENT_URI_LIST_USER_MODULE
    };

    /**
     * Match codes: table index * 2 for the list URI, table index * 2 + 1 for the item URI.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < LIST_URIS.length; i++) {
            String segment = LIST_URIS[i].getLastPathSegment();
            uriMatcher.addURI(AUTHORITY, segment, i * 2);
            uriMatcher.addURI(AUTHORITY, segment + "/#", i * 2 + 1);
        }
    }

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    private static boolean isItem(int code) {
        return code % 2 == 1;
    }

    /**
     * For an item URI, adds "_id = ?" (the path id) to the caller's selection.
     */
    private static String itemSelection(int code, String selection) {
        if (!isItem(code))
            return selection;
        return DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }

    private static String[] itemSelectionArgs(int code, Uri uri, String[] selectionArgs) {
        if (!isItem(code))
            return selectionArgs;
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    private void notifyChange(int code) {
        getContext().getContentResolver().notifyChange(LIST_URIS[code / 2], null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = databaseHelper.getReadableDatabase().query(TABLES[code / 2], projection,
                itemSelection(code, selection), itemSelectionArgs(code, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        boolean replace = Boolean.TRUE.equals(row.getAsBoolean(SQL_INSERT_OR_REPLACE));
        row.remove(SQL_INSERT_OR_REPLACE);
        long rowId = databaseHelper.getWritableDatabase().insertWithOnConflict(TABLES[code / 2], null, row,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        notifyChange(code);
        if (rowId == -1)
            return null;
        return ContentUris.withAppendedId(LIST_URIS[code / 2], rowId);
    }

    /**
     * Inserts all rows in one transaction, replacing rows with the same _id. Returns the number
     * of rows written.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int code = match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insertWithOnConflict(TABLES[code / 2], null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(code);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = databaseHelper.getWritableDatabase().delete(TABLES[code / 2],
                itemSelection(code, selection), itemSelectionArgs(code, uri, selectionArgs));
        notifyChange(code);
        return count;
    }

    /**
     * Empty values change nothing and return 0 (SQLite would throw on them); they come from
     * AppController.updateBasketInSQLiteBase when the basket has no local row. The update runs
     * with CONFLICT_REPLACE only so that a null put into a NOT NULL column stores its default ''
     * instead of throwing; no caller changes _id.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (values == null || values.size() == 0)
            return 0;
        int count = databaseHelper.getWritableDatabase().updateWithOnConflict(TABLES[code / 2], values,
                itemSelection(code, selection), itemSelectionArgs(code, uri, selectionArgs),
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(code);
        return count;
    }

    /**
     * Creates the tables. Every column is TEXT except _id; columns that readers use without a
     * null check are NOT NULL DEFAULT ''.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "partner.db";
        private static final int DATABASE_VERSION = 1;
        private static final String NOT_NULL = " TEXT NOT NULL DEFAULT '', ";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PartnerDatabase.Basket.TABLE_BASKET + " ("
                    + PartnerDatabase.Basket.ID + " INTEGER PRIMARY KEY, "
                    + PartnerDatabase.Basket.COMPANY_NAME + " TEXT, "
                    + PartnerDatabase.Basket.PHONE + " TEXT, "
                    + PartnerDatabase.Basket.NUM + " TEXT, "
                    + PartnerDatabase.Basket.ROOM + NOT_NULL
                    + PartnerDatabase.Basket.NAME + " TEXT, "
                    + PartnerDatabase.Basket.PRICE + " TEXT, "
                    + PartnerDatabase.Basket.DATE + NOT_NULL
                    + PartnerDatabase.Basket.NOTE + NOT_NULL
                    + PartnerDatabase.Basket.NOTIFY + NOT_NULL
                    + PartnerDatabase.Basket.CODE + " TEXT, "
                    + PartnerDatabase.Basket.FK_BASKET_STATUS__ID + " TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE " + PartnerDatabase.Order.TABLE_ORDER + " ("
                    + PartnerDatabase.Order.ID + " INTEGER PRIMARY KEY, "
                    + PartnerDatabase.Order.NAME + " TEXT, "
                    + PartnerDatabase.Order.DESCRIPTION + " TEXT, "
                    + PartnerDatabase.Order.LONG_DESCRIPTION + " TEXT, "
                    + PartnerDatabase.Order.QUANTITY + " TEXT, "
                    + PartnerDatabase.Order.PRICE + " TEXT, "
                    + PartnerDatabase.Order.DELIVERY_TIME + " TEXT, "
                    + PartnerDatabase.Order.DELIVERY_PLACE + NOT_NULL
                    + PartnerDatabase.Order.FK_BASKET__ID + " TEXT)");
            db.execSQL("CREATE TABLE " + PartnerDatabase.Level.TABLE_LEVEL + " ("
                    + PartnerDatabase.Level.ID + " INTEGER PRIMARY KEY, "
                    + PartnerDatabase.Level.NAME + " TEXT, "
                    + PartnerDatabase.Level.DESCRIPTION + " TEXT)");
            db.execSQL("CREATE TABLE " + PartnerDatabase.Room.TABLE_ROOM + " ("
                    + PartnerDatabase.Room.ID + " INTEGER PRIMARY KEY, "
                    + PartnerDatabase.Room.NAME + " TEXT, "
                    + PartnerDatabase.Room.STATUS_NAME + " TEXT, "
                    + PartnerDatabase.Room.INITIAL_STATUS_ID + NOT_NULL
                    + PartnerDatabase.Room.LAST_USER_ID + NOT_NULL
                    + PartnerDatabase.Room.FK_LEVEL__ID + " TEXT, "
                    + PartnerDatabase.Room.FK_ROOM_STATUS_ID + " TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE " + PartnerDatabase.Task.TABLE_TASK + " ("
                    + PartnerDatabase.Task.ID + " INTEGER PRIMARY KEY, "
                    + PartnerDatabase.Task.NAME + " TEXT, "
                    + PartnerDatabase.Task.DESCRIPTION + " TEXT, "
                    + PartnerDatabase.Task.HIGH_PRIORITY + " TEXT, "
                    + PartnerDatabase.Task.INSERT_DATE + " TEXT, "
                    + PartnerDatabase.Task.START_DATE + " TEXT, "
                    + PartnerDatabase.Task.USER_SENDER_NAME + " TEXT, "
                    + PartnerDatabase.Task.FK_TASK_STATUS__ID + " TEXT)");
            db.execSQL("CREATE TABLE " + PartnerDatabase.UserModule.TABLE_USER_MODULE + " ("
                    + PartnerDatabase.UserModule.ID + " INTEGER PRIMARY KEY, "
                    + PartnerDatabase.UserModule.FK_MODULE__ID + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
