/*
 * Exercises MyContentProvider through the application's ContentResolver under Robolectric. The row
 * helper builds ContentValues from alternating keys and values, and single and count read rows
 * back through query. Each test writes through insert, bulkInsert, update or delete and then
 * checks the stored rows and the returned counts or URIs. The tests cover replace by _id, item
 * URIs that touch one row, deleting all rows, and change notification on the list URI.
 */
package uno.intersoft.maslinapartner;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Arguments alternate key, value. Boolean values go to the Boolean put and every other value
     * is cast to String, so another type throws ClassCastException. An odd count throws
     * ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
     */
    private static ContentValues row(Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Boolean)
                values.put((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
            else
                values.put((String) keysAndValues[i], (String) keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Asserts that exactly one row matches, then returns the requested column of that row as text
     * and closes the cursor.
     */
    private String single(Uri uri, String column) {
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * Queries with no projection or selection, so the result counts every row the URI covers.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void insertOrReplaceReplacesRowWithSameId() {
        // The Boolean __sql_insert_or_replace__ entry travels among the column values. Both
        // inserts use _id 3, so the second must replace the first rather than add a row.
        Uri first = resolver.insert(MyContentProvider.CONTENT_URI_LIST_LEVELS,
                row("__sql_insert_or_replace__", true, "_id", "3", "Name", "A"));
        resolver.insert(MyContentProvider.CONTENT_URI_LIST_LEVELS,
                row("__sql_insert_or_replace__", true, "_id", "3", "Name", "B"));

        // The returned URI is the list URI with /3 appended; querying it reads the replaced row,
        // hence "B".
        assertEquals(Uri.parse(MyContentProvider.CONTENT_URI_LIST_LEVELS + "/3"), first);
        assertEquals(1, count(MyContentProvider.CONTENT_URI_LIST_LEVELS));
        assertEquals("B", single(first, "Name"));
    }

    @Test
    public void bulkInsertReplacesById() {
        resolver.bulkInsert(MyContentProvider.CONTENT_URI_LIST_BASKET,
                new ContentValues[]{row("_id", "1", "BasketStatus__id", "0")});
        // The second batch reuses _id 1 with status 1 and adds _id 2. The call returns 2 for this
        // batch, the table holds 2 rows rather than 3, and row 1 keeps the newer status.
        int inserted = resolver.bulkInsert(MyContentProvider.CONTENT_URI_LIST_BASKET, new ContentValues[]{
                row("_id", "1", "BasketStatus__id", "1"), row("_id", "2", "BasketStatus__id", "0")});

        assertEquals(2, inserted);
        assertEquals(2, count(MyContentProvider.CONTENT_URI_LIST_BASKET));
        assertEquals("1", single(Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/1"), "BasketStatus__id"));
    }

    @Test
    public void itemUriQueriesAndUpdatesOnlyThatRow() {
        resolver.bulkInsert(MyContentProvider.CONTENT_URI_LIST_ROOMS, new ContentValues[]{
                row("_id", "1", "LastUserID", "5"), row("_id", "2", "LastUserID", "5")});
        Uri room2 = Uri.parse(MyContentProvider.CONTENT_URI_LIST_ROOMS + "/2");

        // Both rooms share LastUserID 5, so the single changed row shows that the id in the URI,
        // not the values, limits the update.
        assertEquals(1, resolver.update(room2, row("LastUserID", "-1"), null, null));
        assertEquals("-1", single(room2, "LastUserID"));
        assertEquals("5", single(Uri.parse(MyContentProvider.CONTENT_URI_LIST_ROOMS + "/1"), "LastUserID"));
    }

    @Test
    public void deleteWithoutSelectionRemovesAllRows() {
        resolver.bulkInsert(MyContentProvider.CONTENT_URI_LIST_TASK, new ContentValues[]{
                row("_id", "1", "Name", "a"), row("_id", "2", "Name", "b")});

        // A null selection removes every row of the table and returns how many went.
        assertEquals(2, resolver.delete(MyContentProvider.CONTENT_URI_LIST_TASK, null, null));
        assertEquals(0, count(MyContentProvider.CONTENT_URI_LIST_TASK));
    }

    @Test
    public void itemUpdateNotifiesListUri() {
        resolver.bulkInsert(MyContentProvider.CONTENT_URI_LIST_BASKET,
                new ContentValues[]{row("_id", "4", "Notify", "0")});
        final boolean[] changed = {false};
        // The observer watches the list URI with notifyForDescendants false while the update
        // targets item /4, so it fires only if the provider notifies the list URI itself. The
        // one-element array lets the anonymous class set the flag.
        resolver.registerContentObserver(MyContentProvider.CONTENT_URI_LIST_BASKET, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });

        resolver.update(Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/4"), row("Notify", "1"), null, null);

        // The flag is read straight after update with no wait in between.
        assertTrue(changed[0]);
    }
}
