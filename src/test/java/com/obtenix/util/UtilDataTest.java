/*
 * Robolectric tests that drive the library's data helpers the way a calling program would: cursor
 * sorting, extending and partitioning, an SQLite-backed content provider, stream copying, text and
 * date parsing, logging, an image cache, path roots, listener holders, a view shake and the
 * licence text. The two private helpers feed every cursor test. `cursor` builds a source whose
 * `_id` equals its row index, so sorted or merged rows can be traced back to their source rows,
 * and `column` reads one column back out. `Logb`'s settings, `ShadowLog` and the default `Locale`
 * are process-wide, so the tests reset or restore them around their checks.
 */
package com.obtenix.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.obtenix.util.animation.ViewShaker;
import com.obtenix.util.ui.Eula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The utility library's data helpers, called as a program using the library calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilDataTest
{
    /**
     * Builds an `_id` plus one named column, with `_id` set to the row index: `cursor("name", "b",
     * "a")` gives rows (0, "b") and (1, "a"), so a sorter's real positions read as `_id` values.
     */
    private static MatrixCursor cursor(String column, Object... values)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", column});
        for (int i = 0; i < values.length; i++)
            cursor.addRow(new Object[] {i, values[i]});
        return cursor;
    }

    /**
     * Starting at position -1 lets `moveToNext` visit every row whatever the cursor's current
     * position was. It leaves the cursor after the last row.
     */
    private static List<String> column(Cursor cursor, int index)
    {
        List<String> values = new ArrayList<String>();
        for (cursor.moveToPosition(-1); cursor.moveToNext(); )
            values.add(cursor.getString(index));
        return values;
    }

    @Test
    public void cursorSorterOrdersNumbersTextThenNullsOrByAGivenIndex()
    {
        // The source rows at real positions 0 to 4 are "10", "2", "b", null and "a". Numbers sort
        // numerically ("2" before "10"), then text, then null, giving the real order 1, 0, 4, 2,
        // 3. The last sorted row is therefore null at real position 3.
        CursorSorter sorted = new CursorSorter(cursor("name", "10", "2", "b", null, "a"), new BasicSorter(1));
        assertEquals(Arrays.asList("2", "10", "a", "b", null), column(sorted, 1));
        assertTrue(sorted.moveToLast());
        assertEquals(3, sorted.getRealPosition());
        assertTrue(sorted.isLast());

        // The given index array both orders and filters: it shows source row 2, then row 0, and
        // drops row 1 ("y"), so the count is 2.
        CursorSorter given = new CursorSorter(cursor("name", "x", "y", "z"), new int[] {2, 0});
        assertEquals(2, given.getCount());
        assertEquals(Arrays.asList("z", "x"), column(given, 1));
        // No row lies just past the last one.
        assertFalse(given.moveToPosition(2));
        assertTrue(given.isAfterLast());
        assertFalse(given.moveToPosition(5));
        // An end past the last row sorts the rows there are.
        assertEquals("[1, 0]", Arrays.toString(new BasicSorter(1).sortCursor(cursor("name", "b", "a"), 0, 5)));
    }

    @Test
    public void cursorExtenderAddsConstantRedirectAndPositionColumns()
    {
        // The four added columns follow the source's two, at indexes 2 to 5: a constant, a copy of
        // source column 1, the row position, and a second column called "name".
        CursorExtender extended = new CursorExtender(cursor("name", "a", "b"),
                new String[] {"kind", "copy", "row", "name"}, new Object[] {"fixed", new CursorExtender.Redirect(1), CursorExtender.Position, "hidden"});
        assertEquals(6, extended.getColumnCount());
        // With "name" present twice, the lookup returns the added column at 5 rather than the
        // source column at 1.
        assertEquals(5, extended.getColumnIndex("name"));
        assertEquals(0, extended.getColumnIndex("_id"));
        assertTrue(extended.moveToPosition(1));
        assertEquals("fixed", extended.getString(2));
        assertEquals("b", extended.getString(3));
        // The position column gives the row number, here 1, both as an int and as the string "1".
        assertEquals(1, extended.getInt(4));
        assertEquals("1", extended.getString(4));
        assertEquals("row", extended.getColumnName(4));
        assertEquals(Arrays.asList("_id", "name", "kind", "copy", "row", "name"), Arrays.asList(extended.getColumnNames()));
        assertFalse(extended.isNull(2));
    }

    @Test
    public void partitionsAreFoundByNameAndCountedAndTheMergedCursorKeepsItsRow()
    {
        // Both sources are partitioned on column 1, so the partition names are the country values
        // themselves.
        PartitionableCursor merged = new PartitionableCursor(new Cursor[] {cursor("country", "Austria", "Austria"), cursor("country", "Chile")}, 1);
        assertTrue(merged.moveToPosition(1));
        // The lookup ignores case: "chile" finds the partition named "Chile".
        Cursor chile = merged.getPartitionByName("chile");
        assertEquals(1, chile.getCount());
        // Looking up a partition leaves the merged cursor on its row, which is still the second
        // Austria row with `_id` 1.
        assertEquals("Austria", merged.getString(1));
        assertEquals(1, merged.getInt(0));
        assertNull(merged.getPartitionByName("Peru"));
        // Counts are rows per distinct value, in name order: Austria has 2 and Chile has 1.
        // Position 1 is unchanged afterwards.
        assertEquals("{Austria=2, Chile=1}", merged.getNamesAndCounts().toString());
        assertEquals(1, merged.getInt(0));

        PartitionableCursor outer = new PartitionableCursor(new Cursor[] {merged,
                new PartitionableCursor(new Cursor[] {cursor("country", "Chile", "Chile")}, 1)}, 1);
        ((PartitionableCursor) ((Cursor[]) ReflectionHelpers.getField(outer, "_cursors"))[1]).getNamesAndCounts();
        // The outer cursor merges two partitionable cursors. Its second inner cursor has already
        // counted its partitions through the reflective read of `_cursors` above.
        assertTrue(outer.hasInnerPartitions());
        // Chile's inner counts add across the inner cursors: 1 from `merged` plus 2 from the
        // second inner cursor gives 3.
        assertEquals("{Austria=2, Chile=3}", outer.getInnerNamesAndCounts().toString());
        assertEquals(3, outer.getInnerPartitionByName("Chile").getCount());
    }

    /** A library caller's provider: one table of places. */
    public static class PlacesProvider extends SQLiteContentProvider
    {
        public PlacesProvider()
        {
            super("test.places", new String[] {"places"}, new String[] {"place"}, new String[] {"vnd.test.place"});
        }

        @Override
        protected SQLiteOpenHelper createDbHelper()
        {
            // A null name gives an in-memory database, so each provider instance starts with an
            // empty `place` table created by `onCreate`.
            return new SQLiteOpenHelper(getContext(), null, null, 1)
            {
                @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE place (_id INTEGER PRIMARY KEY, name TEXT)"); }
                @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }
            };
        }
    }

    @Test
    public void sqliteContentProviderServesTableAndRowUrisAndHoldsBatchNotifications() throws Exception
    {
        // Registering under the authority lets content resolver observers receive the provider's
        // change notifications.
        PlacesProvider provider = Robolectric.setupContentProvider(PlacesProvider.class, "test.places");
        Uri places = Uri.parse("content://test.places/places");
        final List<Uri> changes = new ArrayList<Uri>();
        // Passing true for descendants makes row URIs such as `.../places/1` reach this observer
        // as well as the table URI.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(places, true, new ContentObserver(new Handler(Looper.getMainLooper()))
        {
            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                changes.add(uri);
            }
        });
        ContentValues bern = new ContentValues();
        bern.put("name", "Bern");
        // The first insert into the empty table gets `_id` 1, and the returned URI appends it to
        // the table URI.
        Uri row = provider.insert(places, bern);
        assertEquals("content://test.places/places/1", row.toString());
        // A table URI reports the `vnd.android.cursor.dir` type and a row URI the
        // `vnd.android.cursor.item` type.
        assertEquals("vnd.android.cursor.dir/vnd.test.place", provider.getType(places));
        assertEquals("vnd.android.cursor.item/vnd.test.place", provider.getType(row));
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Basel");
        // On a row URI the selection still applies: the row named Bern matches, so one row
        // changes.
        assertEquals(1, provider.update(row, renamed, "name = ?", new String[] {"Bern"}));
        Cursor read = provider.query(row, null, null, null, null);
        assertTrue(read.moveToFirst());
        assertEquals("Basel", read.getString(1));
        assertEquals(1, provider.delete(row, null, null));
        // Inserting into a row URI is rejected with `IllegalArgumentException`.
        try
        {
            provider.insert(row, bern);
            throw new AssertionError();
        }
        catch (IllegalArgumentException expected)
        {
        }
        // Observers run on the main looper, so the count is only complete after idling it. The 3
        // are the insert, update and delete; the rejected insert adds none.
        ShadowLooper.idleMainLooper();
        assertEquals(3, changes.size());

        changes.clear();
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newInsert(places).withValue("name", "Chur").build());
        batch.add(ContentProviderOperation.newInsert(places).withValue("name", "Sion").build());
        // The two inserts in one batch produce a single notification for the table URI, not one
        // per row. The table holds 2 rows because the earlier row was deleted.
        provider.applyBatch(batch);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(places), changes);
        assertEquals(2, provider.query(places, null, null, null, null).getCount());
    }

    @Test
    public void streamCopierCopiesReportsProgressAndStopsWhenCancelled() throws IOException
    {
        // Ten bytes copied in 4-byte chunks: after each write the callback receives the running
        // total, 4, 8 and then 10.
        byte[] data = new byte[10];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<Integer> progress = new ArrayList<Integer>();
        StreamCopier.copy(new ByteArrayInputStream(data), out, 4, n -> { progress.add(n); return StreamCopier.Feedback.Continue; });
        assertEquals(10, out.size());
        assertEquals(Arrays.asList(4, 8, 10), progress);

        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        // Returning `Cancel` once the total reaches 8 stops the copy after the second chunk, so
        // the last 2 bytes are never written.
        StreamCopier.copy(new ByteArrayInputStream(data), partial, 4, n -> n >= 8 ? StreamCopier.Feedback.Cancel : StreamCopier.Feedback.Continue);
        assertEquals(8, partial.size());
        ByteArrayOutputStream task = new ByteArrayOutputStream();
        StreamCopier.createCopyTask(new ByteArrayInputStream(data), task).run();
        assertEquals(10, task.size());
    }

    @Test
    public void textToolsLoggingTimingCacheRootsAndListeners() throws Exception
    {
        // The extension includes its dot. A name that only starts with a dot (".hidden") has no
        // extension and returns "".
        assertEquals("report", TextTools.removeExtension("report.pdf"));
        assertEquals(".pdf", TextTools.getExtension("report.pdf"));
        assertEquals("", TextTools.getExtension(".hidden"));
        assertTrue(TextTools.endsWithIgnoreCase("PHOTO.JPG", ".jpg"));
        // A suffix longer than the text gives false.
        assertFalse(TextTools.endsWithIgnoreCase("a", "long"));
        assertEquals("a, b", TextTools.join(", ", new String[] {"a", "b"}));
        // Lines split on both `\r\n` and `\n`, each line is trimmed, and blank lines are dropped.
        assertEquals(Arrays.asList("one", "two"), TextTools.splitIntoNonEmptyLines(" one\r\n\n two "));
        assertEquals(" ", TextTools.nonEmpty(""));
        // The same instant written as UTC, and as 10:46:40 at +01:00, both give 1450000000000 ms.
        // A six-digit fraction keeps milliseconds only: .250000 adds 250.
        assertEquals(1450000000000L, TextTools.parseRfc3339Date("2015-12-13T09:46:40Z").getTime());
        assertEquals(1450000000000L, TextTools.parseRfc3339Date("2015-12-13T10:46:40+01:00").getTime());
        assertEquals(1450000000250L, TextTools.parseRfc3339Date("2015-12-13T09:46:40.250000Z").getTime());
        // The reader ends each line with the platform line separator, including the last line.
        assertEquals("x" + System.getProperty("line.separator"), TextTools.readFromStream(new ByteArrayInputStream("x".getBytes())));

        // At `INFO` a debug call logs nothing and returns 0, while warnings and errors pass.
        // `Logb.e.format` formats the message before logging it.
        ShadowLog.clear();
        Logb.setSettings(Log.INFO, "app");
        assertEquals(0, Logb.d("dropped"));
        Logb.w("kept");
        Logb.e.format("%d failed", 2);
        Logb.setSettings(Log.DEBUG, "app");
        Logb.d("traced");
        // The last `setSettings` switches to another tag, so the "app" entries checked below are
        // only those logged above.
        Logb.setSettings(Log.INFO, "bentley");
        // The dropped debug call took no slot: index 0 is the warning and index 1 is the formatted
        // error.
        assertEquals("kept", ShadowLog.getLogsForTag("app").get(0).msg);
        assertEquals("2 failed", ShadowLog.getLogsForTag("app").get(1).msg);
        // At DEBUG the message names its thread.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("[~" + Thread.currentThread().getName() + "] traced")));
        // Only shows that a timing with one split runs without throwing; nothing is asserted.
        new DebugTiming("timing").addSplit("step");

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 10;
        metrics.heightPixels = 10;
        // Each 10x5 `ARGB_8888` bitmap takes 10*5*4 = 200 bytes. After the third put, the oldest
        // entry "a" is gone and two remain, totalling 400, the size of one 10x10 screen at 4 bytes
        // a pixel.
        ImageCache cache = new ImageCache(metrics, 1);
        cache.put("a", Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888));
        cache.put("b", Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888));
        cache.put("c", Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        assertEquals(400, cache.size());

        // 0 is returned when no root matches. "/maps/detail/7" matches the deeper root's value 2,
        // "/maps/list" only "/maps" and its value 1, and "/other" falls to 0.
        RootMatcher roots = new RootMatcher(0);
        roots.addRoot("/maps/detail", 2);
        roots.addRoot("/maps", 1);
        assertEquals(2, roots.match("/maps/detail/7"));
        assertEquals(1, roots.match("/maps/list"));
        assertEquals(0, roots.match("/other"));

        // Adding the same listener twice keeps one entry. The earlier `getEventListeners` result
        // still holds it after removal, while a fresh call is empty.
        EventListenerHolder<EventListener> holder = new EventListenerHolder<EventListener>();
        EventListener listener = new EventListener() { };
        holder.addEventListener(listener);
        holder.addEventListener(listener);
        Iterable<EventListener> before = holder.getEventListeners();
        assertTrue(holder.removeEventListener(listener));
        assertEquals(1, ((List<?>) before).size());
        assertFalse(holder.getEventListeners().iterator().hasNext());
    }

    @Test
    public void viewShakerMovesAViewAndBringsItBack()
    {
        // 14 dip at this screen's density, then back to rest.
        final float[] widest = {0};
        // Records the largest absolute `translationX` the animation sets, so the peak is known
        // after the view returns to rest.
        View shaken = new View(RuntimeEnvironment.getApplication())
        {
            @Override
            public void setTranslationX(float translationX)
            {
                widest[0] = Math.max(widest[0], Math.abs(translationX));
                super.setTranslationX(translationX);
            }
        };
        ViewShaker.shake(shaken);
        // One second of main-looper time lets the shake animation run to its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(14 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density, widest[0], 0.5);
        assertEquals(0f, shaken.getTranslationX(), 0);
    }

    @Test
    public void eulaTextIsInTheDevicesLanguageOrEnglish()
    {
        // With a German default locale the text starts with the English heading. The `finally`
        // block restores the default locale so other tests are not affected.
        Context context = RuntimeEnvironment.getApplication();
        Locale locale = Locale.getDefault();
        try
        {
            Locale.setDefault(Locale.GERMANY);
            String text = Eula.getEulaText(context);
            assertTrue(text, text.startsWith("END USER LICENSE AGREEMENT"));
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }
}
