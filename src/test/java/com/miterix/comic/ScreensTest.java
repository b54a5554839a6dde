/*
 * Starts the app through its launcher intent and drives the options menu, the language switch and
 * Contact Us under Robolectric. launch grants storage first, and start builds whatever activity an
 * intent names, so the same helpers start EngActivity or GujActivity. open clicks a menu item and
 * runs the queued work, so the new fragment is in place before it is read. BooksTest and
 * OpinionAndTokenTest use these helpers too.
 */
package com.miterix.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import com.miterix.fragments.BhaktiMataFragment;
import com.miterix.fragments.BramhanandSwamiFragment;
import com.miterix.fragments.ContactUsFragment;
import com.miterix.fragments.HariCharitraFragment;
import com.miterix.fragments.HomeFragment;
import com.miterix.fragments.OpinionFragment;
import com.miterix.fragments.SwitchLanguageFragment;
import com.miterix.utils.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

/**
 * Jobs 1, 2, 8 and 10: the launcher, the menu, the language switch and Contact Us.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Starts the manifest's launcher activity, as the home screen does. */
    static FragmentActivity launch() throws ClassNotFoundException {
        // The user has allowed the storage that the downloads need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted before the activity starts, so its onCreate finds it already
        // held.
        return start(launchIntent());
    }

    static Intent launchIntent() {
        // The manifest's launcher activity for the package is resolved instead of naming a class,
        // so whatever the manifest marks as launcher is what starts.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.miterix.comic");
    }

    @SuppressWarnings("unchecked")
    static FragmentActivity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent, so an intent naming GujActivity starts a
        // GujActivity.
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the activity visible, so its menu and
        // views are ready.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Fragment open(FragmentActivity activity, int menuItem) {
        // clickMenuItem reports false when the activity does not handle the item, which fails the
        // test here.
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        // The transaction from show is applied later; idling the main looper applies it before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static int homeImage(FragmentActivity activity) {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(home instanceof HomeFragment);
        ImageView image = home.getView().findViewById(R.id.imageView1);
        // The Home art is the background of the ImageView, identified by the resource it was
        // created from.
        return shadowOf(image.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startsOnHomeInTheStoredLanguage() throws Exception {
        FragmentActivity activity = start(launchIntent());
        assertTrue(activity instanceof EngActivity);
        // Without storage granted, the launcher asks for it, so that request is recorded.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.drawable.eng, homeImage(activity));

        // A fresh launch after storing guj still starts from the same launcher intent, yet Home
        // must now show the Gujarati art.
        new SharedPrefUtil(activity).saveString("lang", "guj");
        assertEquals(R.drawable.guj, homeImage(launch()));
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        FragmentActivity activity = launch();
        assertTrue(open(activity, R.id.menu_hari_charitra) instanceof HariCharitraFragment);
        assertTrue(open(activity, R.id.menu_bramhanand_swami) instanceof BramhanandSwamiFragment);
        assertTrue(open(activity, R.id.menu_bhakti_mata) instanceof BhaktiMataFragment);
        assertTrue(open(activity, R.id.menu_opinion) instanceof OpinionFragment);
        assertTrue(open(activity, R.id.menu_switch_language) instanceof SwitchLanguageFragment);
        // Home is opened again last and replaces the previous screen.
        assertTrue(open(activity, R.id.menu_home) instanceof HomeFragment);
    }

    @Test
    public void contactUsOpens() throws Exception {
        Fragment contact = open(launch(), R.id.menu_contact_us);
        assertTrue(contact instanceof ContactUsFragment);
        // isShown is true only when the view and all its parents are attached and visible.
        assertTrue(contact.getView().isShown());
    }

    @Test
    public void switchingLanguageStoresItAndRestartsOnItsHost() throws Exception {
        FragmentActivity activity = launch();
        Fragment languages = open(activity, R.id.menu_switch_language);
        Button gujarati = languages.getView().findViewById(R.id.gujarati);
        ShadowLegacyTypeface font = Shadow.extract(gujarati.getTypeface());
        // The button must use the sulekh font from the app's assets.
        assertEquals("fonts/sulekh.ttf", font.getFontDescription().getFamilyName());
        assertEquals("\u00bd\u00e7\u00c1\u00d3\u00e2\u00c8\u00e4", gujarati.getText().toString());

        gujarati.performClick();
        assertEquals("guj", new SharedPrefUtil(activity).getString("lang", "eng"));
        // Switching finishes the current host, so only the newly started one remains.
        assertTrue(activity.isFinishing());
        FragmentActivity guj = start(shadowOf(activity).getNextStartedActivity());
        // The Gujarati choice restarts the app on GujActivity.
        assertTrue(guj instanceof GujActivity);
        assertEquals(R.drawable.guj, homeImage(guj));

        open(guj, R.id.menu_switch_language).getView().findViewById(R.id.english).performClick();
        assertEquals("eng", new SharedPrefUtil(guj).getString("lang", "eng"));
        FragmentActivity eng = start(shadowOf(guj).getNextStartedActivity());
        // The class is compared exactly, because GujActivity is itself an EngActivity and an
        // instanceof check would pass for both.
        assertEquals(EngActivity.class, eng.getClass());
        assertEquals(R.drawable.eng, homeImage(eng));
    }
}
