/*
 * Exercises the supplier's album screens: the gallery of albums, an album's photo grid with
 * preview, move, cover and delete, paging, and picking device photos to upload. Device photos come
 * from Media, an in-memory SQLite content provider registered under the MediaStore authority in
 * setUp and closed in tearDown; ChoosePhotoActivity reads its photos through it. Server rows are
 * seeded before a screen opens through addAlbum and addPictures, and checked afterwards through
 * album and pictures. Screens are reached by tapping and then taking the started activity, and
 * every asynchronous result is awaited through waitFor on grid contents or on the latest toast.
 */
package com.branolio.gain.supply;

import static com.branolio.gain.TestSupport.back;
import static com.branolio.gain.TestSupport.next;
import static com.branolio.gain.TestSupport.shown;
import static com.branolio.gain.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branolio.gain.AppTest;
import com.branolio.gain.R;
import com.branolio.gain.TestSupport;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Photo albums, the photos in them and adding photos from the device, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends AppTest {

    /**
     * A new provider is set up for each test and its database is closed in tearDown, so each test
     * starts with no device photos.
     */
    private Media media;

    /** The device's images as MediaStore serves them, in SQLite: the columns ChoosePhotoActivity reads. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) makes a database held only in memory, which is gone once
            // it is closed.
            db = SQLiteDatabase.create(null);
            // Only these columns exist, so an insert naming any other column fails, and insert
            // then appends -1 to the uri.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, mime_type TEXT, date_modified INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            // Any uri whose path ends in /thumbnails reads the thumbnails table; every other uri,
            // whatever its path, reads images.
            return uri.getPath().endsWith("/thumbnails") ? "thumbnails" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table(uri));
            // Projection, selection, arguments and sort order are passed through as given, with no
            // grouping.
            return qb.query(db, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, which is appended to the uri as its last path
            // segment.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the app's MediaStore queries to Media
        // instead of the platform provider.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        TestSupport.signIn("supplier01", "000002");
    }

    @After
    public void tearDown() {
        // db is private to Media, yet reachable here because Media is nested in this class.
        media.db.close();
    }

    private static GridView grid(Activity a, int id) {
        return ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
    }

    private static View cell(GridView grid, int position) {
        // getChildAt counts only laid-out cells, so the adapter position is shifted by the first
        // visible one; a position outside the view gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest toast has this text. */
    private static void waitToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    private static GalleryActivity openGallery() {
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = grid(g, R.id.supply_activity_gallery_gridView);
        // A non-null adapter is taken as the sign that the album list has loaded.
        waitFor(() -> grid.getAdapter() != null);
        return g;
    }

    /** Taps the album at the position and opens the screen the gallery starts. */
    private static AlbumActivity openAlbum(GalleryActivity g, int position) {
        GridView grid = grid(g, R.id.supply_activity_gallery_gridView);
        // Cells are found by position, so the caller must know the gallery's layout at that
        // moment.
        grid.performItemClick(cell(grid, position), position, 0);
        AlbumActivity a = next(g, AlbumActivity.class);
        // Either condition ends the wait, so this works for albums with photos and for empty ones.
        waitFor(() -> grid(a, R.id.supply_activity_album_gridview).getAdapter() != null
                || a.findViewById(R.id.supply_activity_album_emptyView).isShown());
        return a;
    }

    /** Clicks a row of the list dialog shown last. */
    private static void pick(int row) {
        // R.id.list is the app's own id for the list inside the dialog; the meaning of each row
        // depends on which dialog was shown last.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(row), row, 0);
    }

    private void addPictures(long albumid, int n) {
        List<Map<String, Object>> rows = server.rows("pictures");
        for (int i = 0; i < n; i++) {
            // picid is the table size plus one, and picurl takes the size before this add, so the
            // first picture added to an empty table gets picid 1 and seed0.
            rows.add(new HashMap<String, Object>(Map.of("picid", (long) rows.size() + 1, "albumid", albumid,
                    "picurl", "http://api.host.example/img/seed" + rows.size(), "title", "p" + i)));
        }
    }

    private void addAlbum(long albumid, String name) {
        // Albums are stored for uid 2, with no cover, as custom and public; the numbers are
        // Integers, which the Number lookups accept.
        server.rows("albums").add(new HashMap<String, Object>(Map.of("albumid", albumid, "uid", 2,
                "albumname", name, "is_custom", 1, "is_public", 1, "picurl", "", "addtime", 1765000000)));
    }

    private Map<String, Object> album(long albumid) {
        for (Map<String, Object> a : server.rows("albums")) {
            if (((Number) a.get("albumid")).longValue() == albumid) {
                return a;
            }
        }
        return null;
    }

    private int pictures(long albumid) {
        int n = 0;
        for (Map<String, Object> p : server.rows("pictures")) {
            // Counts the server's pictures whose albumid matches, zero when there are none.
            n += ((Number) p.get("albumid")).longValue() == albumid ? 1 : 0;
        }
        return n;
    }

    /** A small PNG of the given size, saved where the device keeps its photos, and listed in MediaStore. */
    private static void devicePhoto(String name, int width, int height, long modified) throws Exception {
        // A real image file is written so its bytes can be uploaded, and the DATA column records
        // its path.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        // All photos share bucket 11, so they form a single Camera bucket.
        v.put(MediaStore.Images.Media.BUCKET_ID, 11);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** From the album: "add" → the device's gallery, as the source dialog's second row. */
    private static ChoosePhotoActivity openChooser(AlbumActivity a) {
        a.findViewById(R.id.supply_activity_album_iv_addNew).performClick();
        // pick(1) clicks the second row of the source dialog the add button just opened, since
        // that is the latest dialog.
        pick(1);
        ChoosePhotoActivity c = next(a, ChoosePhotoActivity.class);
        // Waits until at least one photo cell is laid out, so tick can find cells by position.
        waitFor(() -> ((GridView) c.findViewById(R.id.supply_activity_choose_photo_gridview)).getChildCount() > 0);
        return c;
    }

    private static void tick(ChoosePhotoActivity c, int position) {
        GridView grid = c.findViewById(R.id.supply_activity_choose_photo_gridview);
        // The check icon is clicked rather than the cell itself, and that is what raises the count
        // on the send label.
        cell(grid, position).findViewById(R.id.grid_item_photo_pick_ivCheck).performClick();
    }

    @Test
    public void albumsAreListedCreatedAndDeletedWhenEmpty() {
        GalleryActivity g = openGallery();
        // The user starts with only the default album, shown with a count of zero.
        assertTrue(shown(g.getWindow().getDecorView()).contains("默认相册 | (0)"));
        GridView grid = grid(g, R.id.supply_activity_gallery_gridView);
        // The empty album keeps its empty view when the screen is turned.
        grid.performItemClick(cell(grid, 0), 0, 0);
        ActivityController<AlbumActivity> empty =
                Robolectric.buildActivity(AlbumActivity.class, shadowOf(g).getNextStartedActivity()).setup();
        waitFor(() -> empty.get().findViewById(R.id.supply_activity_album_emptyView).isShown());
        // recreate destroys and rebuilds the activity as a configuration change does; the
        // assertion follows without a wait, so the rebuilt screen must show the empty view at
        // once.
        empty.recreate();
        assertTrue(empty.get().findViewById(R.id.supply_activity_album_emptyView).isShown());
        // The right title button adds a new-album cell at position 0, pushing the default album to
        // 1, and the grid grows from 1 child to 2.
        g.findViewById(R.id.common_title_bar_tv_right).performClick();
        waitFor(() -> grid.getChildCount() == 2);
        grid.performItemClick(cell(grid, 0), 0, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_edit)).setText("展会照片");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("相册创建成功");
        waitFor(() -> grid.getChildCount() == 3);
        assertTrue(shown(g.getWindow().getDecorView()).contains("展会照片 | (0)"));
        // The created album is stored as album 4 and belongs to uid 2.
        assertEquals(2, ((Number) album(4).get("uid")).intValue());

        // Cell 2 is the new album (the add cell is 0 and the default album is 1), and its confirm
        // message names it.
        cell(grid, 2).findViewById(R.id.item_ib_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(g.getString(R.string.supply_delete_album_tip, "展会照片"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("相册已删除");
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(null, album(4));
        assertFalse(shown(g.getWindow().getDecorView()).contains("展会照片"));
    }

    @Test
    public void albumNamesAreCheckedAndOnlyAnEmptyAlbumOfTheUserGoes() {
        addAlbum(4, "产品图片");
        addPictures(4, 1);
        GalleryActivity g = openGallery();
        g.findViewById(R.id.common_title_bar_tv_right).performClick();
        GridView grid = grid(g, R.id.supply_activity_gallery_gridView);
        waitFor(() -> grid.getChildCount() == 3);
        // A blank name and a 31-character name are each rejected with their own toast, and no
        // album row is added.
        String[][] names = {{" ", "请输入相册名"},
                {"一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一", "相册名不能超过30个字符"}};
        for (String[] name : names) {
            grid.performItemClick(cell(grid, 0), 0, 0);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.input_edit)).setText(name[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            assertEquals(name[1], toast());
        }
        // Four albums: those the server already had plus the album 4 seeded above.
        assertEquals(4, server.rows("albums").size());

        // Album 4 holds a picture, so delete is refused with a toast before any confirm dialog
        // appears.
        cell(grid, 2).findViewById(R.id.item_ib_delete).performClick();
        assertEquals(g.getString(R.string.supply_delete_not_empty_album), toast());
        // The default album at cell 1 gets a confirm dialog, but confirming still ends in a
        // refusal toast and the grid keeps 3 cells.
        cell(grid, 1).findViewById(R.id.item_ib_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("默认相册不能删除");
        assertEquals(3, grid.getChildCount());
        assertEquals(4, server.rows("albums").size());
    }

    @Test
    public void photosAreViewedMovedMadeCoverAndDeleted() {
        addAlbum(4, "产品图片");
        // Three pictures go into the default album, seed0 to seed2 when the pictures table starts
        // empty.
        addPictures(1, 3);
        GalleryActivity g = openGallery();
        AlbumActivity a = openAlbum(g, 0);
        GridView grid = grid(a, R.id.supply_activity_album_gridview);
        assertEquals(3, grid.getAdapter().getCount());

        // Tapping position 1 previews it as 2 of 3, and the bottom bar stays hidden when the
        // preview is opened from an album.
        grid.performItemClick(cell(grid, 1), 1, 0);
        PreviewActivity p = next(a, PreviewActivity.class);
        assertEquals("2/3", ((TextView) p.findViewById(R.id.common_title_bar_tv_title)).getText().toString());
        assertFalse(p.findViewById(R.id.supply_activity_preview_bottomView).isShown());

        // The right title button enters edit mode, which adds one cell, so 3 photos give 4
        // children.
        a.findViewById(R.id.common_title_bar_tv_right).performClick();
        waitFor(() -> grid.getChildCount() == 4);
        cell(grid, 1).findViewById(R.id.item_iv_check).performClick();
        a.findViewById(R.id.supply_activity_album_tv_moveImage).performClick();
        // pick(0) chooses the first target in the move dialog; the counts show one picture moved
        // from album 1 to album 4.
        pick(0);
        waitToast("成功移动1张图片");
        assertEquals(2, pictures(1));
        assertEquals(1, pictures(4));

        // After the move, edit mode stays on with two photos plus the extra cell, and cell 2 holds
        // seed0, the first picture added.
        waitFor(() -> grid.getChildCount() == 3);
        cell(grid, 2).findViewById(R.id.item_iv_check).performClick();
        a.findViewById(R.id.supply_activity_album_tv_setCover).performClick();
        waitToast("封面设置成功");
        assertEquals("http://api.host.example/img/seed0", album(1).get("picurl"));

        // Delete acts on the photo still ticked from the cover step, leaving one picture in album
        // 1.
        a.findViewById(R.id.supply_activity_album_tv_deleteSelected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("成功删除1张图片");
        assertEquals(1, pictures(1));

        // back in the gallery, both albums show their new counts
        a.onBackPressed();
        back(a, g);
        // Back in the gallery, the counts are read again: each album now shows one picture.
        waitFor(() -> shown(g.getWindow().getDecorView()).contains("默认相册 | (1) | 产品图片 | (1)"));
    }

    @Test
    public void photosArePagedByTwentyUntilTheServerHasNoMore() {
        // 40 pictures fill exactly two pages of 20, so the third pull finds none, gives the
        // no-more-data toast and leaves 40 cells.
        addPictures(1, 40);
        AlbumActivity a = openAlbum(openGallery(), 0);
        GridView grid = grid(a, R.id.supply_activity_album_gridview);
        PullToRefreshGridView pull = a.findViewById(R.id.supply_activity_album_gridview);
        assertEquals(20, grid.getAdapter().getCount());
        TestSupport.pullUp(pull);
        waitFor(() -> grid.getAdapter().getCount() == 40 && !pull.isRefreshing());
        TestSupport.pullUp(pull);
        waitToast(a.getString(R.string.no_more_data));
        assertEquals(40, grid.getAdapter().getCount());
    }

    @Test
    public void photosChosenOnTheDeviceArePreviewedUploadedAndShownInTheAlbum() throws Exception {
        // The two photos differ in width and modified time, so an image shown later can be matched
        // to its file by width.
        devicePhoto("IMG_1.png", 7, 5, 1000);
        devicePhoto("IMG_2.png", 6, 4, 2000);
        GalleryActivity g = openGallery();
        AlbumActivity a = openAlbum(g, 0);
        assertTrue(a.findViewById(R.id.supply_activity_album_emptyView).isShown());

        ChoosePhotoActivity c = openChooser(a);
        tick(c, 0);
        tick(c, 1);
        // The send label counts the ticked photos.
        assertEquals("发送(2)", ((TextView) c.findViewById(R.id.supply_activity_choose_photo_tv_send)).getText()
                .toString());
        c.findViewById(R.id.supply_activity_choose_photo_tv_preview).performClick();
        PreviewActivity p = next(c, PreviewActivity.class);
        // The preview starts at the first ticked photo, shown as 1 of 2.
        assertEquals("1/2", ((TextView) p.findViewById(R.id.common_title_bar_tv_title)).getText().toString());
        // Sending from the preview uploads both photos and finishes it; the chooser is then
        // finishing as well, so control returns straight to the album.
        p.findViewById(R.id.supply_activity_preview_tv_send).performClick();
        waitFor(p::isFinishing);
        assertEquals("成功上传2张图片", toast());
        back(p, c);
        assertTrue(c.isFinishing());
        back(c, a);

        // the server keeps the bytes, and the album shows them back from its image URLs
        assertEquals(2, pictures(1));
        GridView grid = grid(a, R.id.supply_activity_album_gridview);
        waitFor(() -> grid.getChildCount() == 2);
        ImageView first = cell(grid, 0).findViewById(R.id.item_iv_thumb);
        // Picasso hands decoded images over in batches 200 ms later: the clock has to move on
        waitFor(() -> {
            // Each poll moves the clock on by 50 ms, so the 200 ms batch delay passes after about
            // four polls.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return first.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 6;
        });
        Map<String, Object> cover = album(1);
        // After the upload, the album cover is the URL of the first pictures row.
        assertEquals(server.rows("pictures").get(0).get("picurl"), cover.get("picurl"));

        a.onBackPressed();
        back(a, g);
        waitFor(() -> shown(g.getWindow().getDecorView()).contains("默认相册 | (2)"));
    }

    @Test
    public void theChooserTakesAtMostFourPhotosAndSendsThemStraightAway() throws Exception {
        // Five photos with widths 5 to 9 and modified times 1000 to 5000.
        for (int i = 1; i <= 5; i++) {
            devicePhoto("IMG_" + i + ".png", 4 + i, 4, 1000 * i);
        }
        AlbumActivity a = openAlbum(openGallery(), 0);
        ChoosePhotoActivity c = openChooser(a);
        for (int i = 0; i < 5; i++) {
            tick(c, i);
        }
        // The fifth tick is refused with a toast, so four photos stay ticked.
        assertEquals("一次上传照片最多为4张", toast());
        assertEquals("发送(4)", ((TextView) c.findViewById(R.id.supply_activity_choose_photo_tv_send)).getText()
                .toString());
        // The send button on the chooser uploads straight away, without a preview, and the album
        // then shows all four.
        c.findViewById(R.id.supply_activity_choose_photo_tv_send).performClick();
        waitFor(c::isFinishing);
        assertEquals("成功上传4张图片", toast());
        assertEquals(4, pictures(1));
        back(c, a);
        assertEquals(4, grid(a, R.id.supply_activity_album_gridview).getAdapter().getCount());
    }
}
