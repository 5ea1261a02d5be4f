/*
 * Checks MainActivity's drawer rows, company logo, title bar and Back handling for the installer
 * and viewer accounts. openMain builds the activity and waits until company_logo is stored, so the
 * rows and logo checked afterwards come from the fetched company data. rows reads every drawer
 * adapter item as a string, and shown returns the fragment in content_frame. The viewer's drawer
 * lacks the cameras and outputs rows, so the inputs title sits at row 2 for the viewer and at row
 * 3 for the installer.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.fragments.InOutPutFragment;
import com.dalretix.davantis.fragments.SitesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's drawer rows by permission, company logo, title and Back. */
public class MainScreenTest extends StandInTest {

    private static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the company", () -> !prefs().getString("company_logo", "").isEmpty());
        return main;
    }

    private static List<String> rows(MainActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.navdrawerlist)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void installerSeesEveryRowTheLogoAndBackLeadsToTheSitesRowThenOut() {
        signIn("installer@example.com", "secret1");
        MainActivity main = openMain();

        // The expected logo URL is built on the base URL taken from a system property, so it
        // follows whatever address the test backend serves.
        assertEquals(System.getProperty("davantis.base_url") + "media/company/1/logo.jpg", prefs().getString("company_logo", ""));
        ImageView logo = main.findViewById(R.id.iv_company);
        // The layout shows the bundled 96x96 logo until the company's 64x48 image arrives.
        waitFor("the company logo", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64);
        // A width of 64 already tells the fetched image from the bundled 96x96 one; the height
        // then confirms the full 64x48 size.
        assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getHeight());
        assertEquals(Arrays.asList("Site Warehouse North", string(R.string.title_alarms), string(R.string.title_cameras),
                string(R.string.title_inputs), string(R.string.title_outputs), string(R.string.action_settings)), rows(main));
        assertEquals(string(R.string.title_site), main.getSupportActionBar().getTitle());
        // Before any row is opened, the sites fragment is the starting screen.
        assertTrue(shown(main) instanceof SitesFragment);

        openRow(main, 3);
        assertEquals(string(R.string.title_inputs), main.getSupportActionBar().getTitle());
        waitFor("the inputs", () -> main.findViewById(R.id.lv_list) != null
                && ((ListView) main.findViewById(R.id.lv_list)).getAdapter().getCount() == 4);

        main.onBackPressed();
        // Runs the work that Back queued on the main looper, so the title and fragment read next
        // reflect the pop.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.title_site), main.getSupportActionBar().getTitle());
        assertTrue(shown(main) instanceof SitesFragment);
        // The first Back only returns to the sites screen. The second, with nothing left to pop,
        // finishes the activity.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void viewerHasNoCamerasRowSoTheRowsShift() {
        signIn("viewer@example.com", "secret2");
        MainActivity main = openMain();

        assertEquals(Arrays.asList("Site Harbour Office", string(R.string.title_alarms), string(R.string.title_inputs),
                string(R.string.action_settings)), rows(main));
        openRow(main, 2);
        assertEquals(string(R.string.title_inputs), main.getSupportActionBar().getTitle());
        assertTrue(shown(main) instanceof InOutPutFragment);
        waitFor("the inputs", () -> main.findViewById(R.id.lv_list) != null
                && ((ListView) main.findViewById(R.id.lv_list)).getAdapter().getCount() == 2);
        assertEquals("Smoke detector", ((InOutPut) ((ListView) main.findViewById(R.id.lv_list)).getAdapter().getItem(1)).getAlias());
    }
}
