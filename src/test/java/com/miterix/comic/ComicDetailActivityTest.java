/*
 * Writes page images of distinct widths into a temporary chapter folder, fills ImageData through
 * initialize as the book screens do, then starts ComicDetailActivity and reads back each page's
 * bitmap width to check the order. writeImage also lays out the chapter files for BooksTest.
 */
package com.miterix.comic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import com.miterix.utils.ImageData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 7: a chapter's pages, one at a time, in file-name order with the end page last.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicDetailActivityTest {

    @Rule
    public TemporaryFolder book = new TemporaryFolder();

    @Before
    public void startPicasso() {
        // Robolectric does not create the manifest's content providers; a device does.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Writes an image whose width tells the pages apart. */
    static void writeImage(File file, int width) throws Exception {
        // Missing parent folders are created, so nested paths such as 7/7_1.jpg can be written
        // directly.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The height is fixed at 8, and the format follows the extension: .png gives PNG,
            // anything else JPEG at quality 100, so notes.txt holds real JPEG data under another
            // name.
            Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888)
                    .compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Opens the viewer as the book screens do and returns the widths of its pages in order. */
    private static int[] pageWidths(String chapter, File dir) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity.class)
                .putExtra("pos", chapter).putExtra("dir", dir.toString());
        ComicDetailActivity activity = Robolectric.buildActivity(ComicDetailActivity.class, intent).setup().get();
        // The activity sets the pager as its whole content view, so the pager is the only child of
        // android.R.id.content.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] widths = new int[pager.getAdapter().getCount()];
        for (int i = 0; i < widths.length; i++) {
            pager.setCurrentItem(i);
            // instantiateItem is called directly to get each page's ImageView; Picasso fills it
            // later, hence the wait for a drawable.
            ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, i);
            DeviceHost.runUntil(() -> page.getDrawable() != null);
            widths[i] = ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth();
        }
        return widths;
    }

    @Test
    public void pagesThroughAChapterInFileNameOrder() throws Exception {
        File chapter = new File(book.getRoot(), "7");
        writeImage(new File(chapter, "a.jpg"), 30);
        writeImage(new File(chapter, "7_2.png"), 20);
        writeImage(new File(chapter, "7_1.jpg"), 10);
        // The .txt file holds image data but must be left out, and a.jpg must follow 7_1 and 7_2
        // in name order, giving widths 10, 20 and 30 with no 40.
        writeImage(new File(chapter, "notes.txt"), 40);

        new ImageData().initialize("7", book.getRoot());
        int[] widths = pageWidths("7", book.getRoot());
        assertEquals("[10, 20, 30]", java.util.Arrays.toString(widths));
    }
}
