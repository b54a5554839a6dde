/*
 * Runs each of three books through the download and reading flow, one parameter row per book,
 * against the web service that DeviceHost runs out of CONTENT. Each test starts with empty
 * download and content folders. publish writes a book's chapter images into CONTENT, and openBook
 * drives the menu and title art to list the chapters. A chapter tap is expected to download its
 * pages plus an end page, then start ComicDetailActivity with ImageData filled. Offline, the list
 * comes only from what is already saved under Constants.main.
 */
package com.miterix.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.miterix.models.ImageModel;
import com.miterix.utils.Constants;
import com.miterix.utils.ImageData;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 3 to 6: each book read online, in English and after switching to Gujarati, against the
 * stand-in web service, and offline from what is saved.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BooksTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "book {1}")
    public static List<Object[]> books() {
        // Each row holds the menu item, the book id (used as the service folder and as the prefix
        // of chapter names), the English and Gujarati download folders under Constants.main, the
        // title art for each language, and then the expected end art for each language; the Bhakti
        // Mata row expects the same end art as Bramhanand Swami.
        return Arrays.asList(new Object[][]{
                {R.id.menu_hari_charitra, "1", "eng", "guj", R.drawable.hari_charitra_eng, R.drawable.hari_charitra_guj, R.drawable.eng_end, R.drawable.guj_end},
                {R.id.menu_bramhanand_swami, "2", "Brahma/Eng", "Brahma/Guj", R.drawable.brahm_eng, R.drawable.brahm_guj, R.drawable.brahm_eng_end, R.drawable.brahm_guj_end},
                {R.id.menu_bhakti_mata, "4", "Bhaktimata/Eng", "Bhaktimata/Guj", R.drawable.bhaktimata_eng, R.drawable.bhaktimata_guj, R.drawable.brahm_eng_end, R.drawable.brahm_guj_end},
        });
    }

    private final int menuItem, engTitle, gujTitle, engEnd, gujEnd;
    private final String bookId, engFolder, gujFolder;

    public BooksTest(int menuItem, String bookId, String engFolder, String gujFolder, int engTitle, int gujTitle, int engEnd, int gujEnd) {
        this.menuItem = menuItem;
        this.bookId = bookId;
        this.engFolder = engFolder;
        this.gujFolder = gujFolder;
        this.engTitle = engTitle;
        this.gujTitle = gujTitle;
        this.engEnd = engEnd;
        this.gujEnd = gujEnd;
    }

    @Before
    public void clear() {
        // Both folders are wiped, so files left by an earlier row or test cannot be listed as
        // chapters or pages.
        delete(Constants.main);
        delete(DeviceHost.CONTENT);
        // Registers Picasso's provider, on which Picasso.get() depends, before any screen loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, so the recursion stops there
        // and delete removes the file itself; delete's result is ignored, so a missing folder
        // passes quietly.
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null until some AlertDialog has been shown, which awaitDialog treats as not yet
        // matched.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void awaitDialog(String message) throws InterruptedException {
        // The whole message must match exactly; the wait ends at runUntil's timeout.
        DeviceHost.runUntil(() -> message.equals(latestDialog()));
    }

    /** Opens the book from the menu, checks its title art and taps it; returns the chapter list. */
    private RecyclerView openBook(FragmentActivity activity, int title) {
        Fragment book = ScreensTest.open(activity, menuItem);
        ImageView titleImage = book.getView().findViewById(R.id.img_title);
        // Compares the resource id the drawable was created from, so the art for the language is
        // checked without comparing pixels.
        assertEquals(title, shadowOf(titleImage.getDrawable()).getCreatedFromResId());
        titleImage.performClick();
        // The list may still be empty at this point; chapter waits for its adapter and rows.
        return book.getView().findViewById(R.id.listView1);
    }

    private static RecyclerView.ViewHolder chapter(RecyclerView list, int position) throws InterruptedException {
        // A view holder exists only once the adapter is set and the row is laid out, so the wait
        // checks both before the holder is returned.
        DeviceHost.runUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static List<String> names(File folder) {
        // Only plain files count, so chapter page folders are left out, and the listing order is
        // not defined, hence the sort: a folder holding 11.jpg, 12.png and a folder 11 gives
        // [11.jpg, 12.png].
        String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Taps the chapter and checks that the viewer is started on it, with ImageData filled. */
    private static void opensInViewer(FragmentActivity activity, RecyclerView.ViewHolder chapter, File folder, String... pages) throws Exception {
        chapter.itemView.performClick();
        // Robolectric records startActivity instead of running it, so the test waits until an
        // intent is queued and then takes it off the queue.
        DeviceHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicDetailActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(folder.toString(), viewer.getStringExtra("dir"));
        List<String> shown = new ArrayList<>();
        for (ImageModel page : ImageData.imageData) {
            shown.add(page.getImageName());
            // Each page path must be the absolute path of the file under dir/pos, so the intent
            // extras and ImageData name the same chapter folder.
            assertEquals(new File(new File(folder, viewer.getStringExtra("pos")), page.getImageName()).getAbsolutePath(), page.getImagePath());
        }
        // The names must equal the given pages in the same order, not just as a set.
        assertEquals(Arrays.asList(pages), shown);
    }

    /** Puts a book on the stand-in: chapters first and second, with two pages in first. */
    private void publish(String language, String first, String second) throws Exception {
        // The service layout is CONTENT/<language>/<bookId>: a chapter is an image named after it
        // at book level, and its pages sit in a folder of the same name, so bookId 2 with first 21
        // and second 22 writes english/2/21.jpg, english/2/22.png, english/2/21/1.jpg and
        // english/2/21/2.png.
        File book = new File(new File(DeviceHost.CONTENT, language), bookId);
        ComicDetailActivityTest.writeImage(new File(book, first + ".jpg"), 10);
        ComicDetailActivityTest.writeImage(new File(book, second + ".png"), 10);
        ComicDetailActivityTest.writeImage(new File(book, first + "/1.jpg"), 10);
        ComicDetailActivityTest.writeImage(new File(book, first + "/2.png"), 10);
    }

    private void readsOnline(FragmentActivity activity, int title, String folderName, String first, String second, int end) throws Exception {
        RecyclerView list = openBook(activity, title);
        File folder = new File(Constants.main, folderName + "/" + bookId);
        RecyclerView.ViewHolder chapter = chapter(list, 0);
        // Two chapters were published, so two rows are expected, and both chapter images must
        // already be saved under the download folder once the first row shows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList(first + ".jpg", second + ".png"), names(folder));

        chapter.itemView.performClick();
        awaitDialog("Pictorials Downloaded Successfully");
        File pages = new File(folder, first);
        // Pages are expected renamed <chapter>_<n> with their extension kept, for example 11_1.jpg
        // and 11_2.png, with the end art for the language saved as a.jpg.
        assertEquals(Arrays.asList(first + "_1.jpg", first + "_2.png", "a.jpg"), names(pages));
        Bitmap endPage = BitmapFactory.decodeFile(new File(pages, "a.jpg").getPath());
        Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), end);
        // JPEG encoding shifts colours slightly, so one pixel is compared channel by channel with
        // a tolerance below 8 instead of exactly.
        int pixel = endPage.getPixel(5, 5), colour = expected.getPixel(5, 5);
        assertTrue(Math.abs(Color.red(pixel) - Color.red(colour)) < 8 && Math.abs(Color.green(pixel) - Color.green(colour)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 8);

        // a.jpg sorts after the page names, which start with digits, so the end page is expected
        // last in the viewer.
        opensInViewer(activity, chapter, folder, first + "_1.jpg", first + "_2.png", "a.jpg");
    }

    @Test
    public void readsOnlineInEnglishThenInGujarati() throws Exception {
        publish("english", bookId + "1", bookId + "2");
        // The Gujarati chapters have names that differ from the English ones, so the checks can
        // tell each language's files apart.
        publish("gujarati", bookId + "5", bookId + "6");
        FragmentActivity activity = ScreensTest.launch();
        readsOnline(activity, engTitle, engFolder, bookId + "1", bookId + "2", engEnd);

        ScreensTest.open(activity, R.id.menu_switch_language).getView().findViewById(R.id.gujarati).performClick();
        // Picking Gujarati starts a new activity instead of swapping a fragment; the queued intent
        // is started here, and the rest of the test runs on that host.
        FragmentActivity gujarati = ScreensTest.start(shadowOf(activity).getNextStartedActivity());
        readsOnline(gujarati, gujTitle, gujFolder, bookId + "5", bookId + "6", gujEnd);
    }

    @Test
    public void pagesStillDownloadWhenTheScreenIsRecreated() throws Exception {
        publish("english", bookId + "1", bookId + "2");
        FragmentActivity activity = ScreensTest.launch();
        RecyclerView.ViewHolder chapter = chapter(openBook(activity, engTitle), 0);
        List<Runnable> downloads = new ArrayList<>();
        // Robolectric's paused AsyncTasks now hand their work to this list instead of running it,
        // so the download can be held until the activity has been recreated.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        chapter.itemView.performClick();
        DeviceHost.runUntil(() -> !downloads.isEmpty());
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The held download runs only now, with the first activity destroyed, and the pages must
        // still be saved in full.
        downloads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        File pages = new File(Constants.main, engFolder + "/" + bookId + "/" + bookId + "1");
        assertEquals(Arrays.asList(bookId + "1_1.jpg", bookId + "1_2.png", "a.jpg"), names(pages));
    }

    @Test
    public void aBookWithNoChaptersOnTheServiceShowsChaptersNotFound() throws Exception {
        // Nothing was published for this book, so the service has no chapters to return.
        openBook(ScreensTest.launch(), engTitle);
        awaitDialog("Chapters Not Found");
    }

    @Test
    public void readsOfflineWhatIsSaved() throws Exception {
        FragmentActivity activity = ScreensTest.launch();
        // Every network the shadow knows is marked disconnected, so the book screen takes its
        // offline path.
        for (NetworkInfo network : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        openBook(activity, engTitle);
        // With no network and nothing saved, the same dialog appears as for a service with no
        // chapters.
        awaitDialog("Chapters Not Found");

        File folder = new File(Constants.main, engFolder + "/" + bookId);
        // The saved layout matches the downloaded one: chapter images 7 and 8 at book level, but
        // only chapter 7 has a page folder.
        ComicDetailActivityTest.writeImage(new File(folder, "7.jpg"), 10);
        ComicDetailActivityTest.writeImage(new File(folder, "8.jpg"), 10);
        ComicDetailActivityTest.writeImage(new File(folder, "7/7_1.jpg"), 10);
        ComicDetailActivityTest.writeImage(new File(folder, "7/a.jpg"), 10);
        RecyclerView list = openBook(activity, engTitle);
        opensInViewer(activity, chapter(list, 0), folder, "7_1.jpg", "a.jpg");
        // Both saved chapter images are listed offline, even though only one of them can be read.
        assertEquals(2, list.getAdapter().getItemCount());

        chapter(list, 1).itemView.performClick();
        // Chapter 8 has no saved page folder, which is expected to show Detail Not Found.
        awaitDialog("Detail Not Found");
    }
}
