/*
 * Hosts one fragment at a time in R.id.container, starting with HomeFragment, and swaps it for
 * another screen whenever an options menu item is picked. On start it also asks for external
 * storage write permission when that is not yet granted.
 */
package com.miterix.comic;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miterix.fragments.BhaktiMataFragment;
import com.miterix.fragments.BramhanandSwamiFragment;
import com.miterix.fragments.ContactUsFragment;
import com.miterix.fragments.HariCharitraFragment;
import com.miterix.fragments.HomeFragment;
import com.miterix.fragments.OpinionFragment;
import com.miterix.fragments.SwitchLanguageFragment;

/**
 * Launcher: hosts the screens, Home first, and opens each one from the options menu.
 */
public class EngActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The books are saved under the shared Downloads folder, which needs this on Android 6+.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: onCreate goes on to show Home without waiting for the
            // user's answer, under request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // After recreation the fragment manager restores the screen that was open, so adding Home
        // again here would replace it.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_home) {
            show(new HomeFragment());
        } else if (id == R.id.menu_hari_charitra) {
            show(new HariCharitraFragment());
        } else if (id == R.id.menu_bramhanand_swami) {
            show(new BramhanandSwamiFragment());
        } else if (id == R.id.menu_bhakti_mata) {
            show(new BhaktiMataFragment());
        } else if (id == R.id.menu_opinion) {
            show(new OpinionFragment());
        } else if (id == R.id.menu_contact_us) {
            show(new ContactUsFragment());
        } else if (id == R.id.menu_switch_language) {
            show(new SwitchLanguageFragment());
        } else {
            // Ids not listed above go to the framework, and its result is returned as is; each
            // handled id returns true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment the container held, and nothing is added to the back
        // stack, so Back leaves the activity instead of returning to the previous screen; commit
        // is applied later on the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
