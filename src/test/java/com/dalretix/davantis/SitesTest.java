/*
 * Works the sites list that MainActivity shows first, using the two sites the installer account
 * sees. openSites waits until lv_list holds both sites, and cached reads the aliases of the
 * InOutPut rows stored for one site and type. Selecting a site stores it, replaces the event
 * filters, swaps the cached inputs and relays for the new site's, and opens the drawer. A refused
 * token refresh or a 404 for the site must instead keep the stored site and filters and hand the
 * list back to the user.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.classes.Site;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sites list (drawer row 0) and selecting a site. */
public class SitesTest extends StandInTest {

    private static ListView openSites(MainActivity main) {
        waitFor("the sites list", () -> main.findViewById(R.id.lv_list) != null
                && ((ListView) main.findViewById(R.id.lv_list)).getAdapter().getCount() == 2);
        return main.findViewById(R.id.lv_list);
    }

    private static List<String> cached(String siteId, int type) {
        List<String> aliases = new ArrayList<>();
        // Sugar's find takes its arguments as strings, so the type number is turned into one.
        for (InOutPut io : InOutPut.find(InOutPut.class, "siteId = ? and type = ?", siteId, "" + type)) aliases.add(io.getAlias());
        return aliases;
    }

    @Test
    public void aRefusedRefreshUnblocksTheSiteTappedAndTheListDownload() {
        signIn("installer@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sites = openSites(main);
        // Both tokens are replaced with values the backend refuses, so the site request and the
        // refresh after it both fail.
        prefs().edit().putString("access_token", "expired").putString("refresh_token", "revoked").commit();

        shadowOf(sites).performItemClick(1);
        View loading = main.findViewById(R.id.rl_loading);
        // The list must be enabled again and the loading view hidden, even though no site changed.
        waitFor("the site request to give up", () -> sites.isEnabled() && loading.getVisibility() == View.GONE);
        assertEquals("12", prefs().getString("site_id", ""));

        // A fresh MainActivity with the same bad tokens checks that the list download also leaves
        // its loading state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the list download to give up", () -> again.findViewById(R.id.rl_loading) != null
                && again.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
    }

    @Test
    public void selectingTheSecondSiteStoresItResetsTheFiltersCachesItsIoAndOpensTheDrawer() {
        signIn("installer@example.com", "secret1");
        prefs().edit().putString("filter_date", "2026-11-20T23:59:59Z").putString("filter_cameras", "[1]")
                .putBoolean("filter_cra", true).putString("filter_event_types", "[3]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sites = openSites(main);
        // Site 12 has eight cached rows before the switch; afterwards only site 15's four may
        // remain.
        waitFor("the first site's inputs and relays", () -> InOutPut.count(InOutPut.class, "siteId = ?", new String[] {"12"}) == 8);
        assertEquals("Harbour Office", ((Site) sites.getAdapter().getItem(1)).getAlias());

        shadowOf(sites).performItemClick(1);
        waitFor("the selection", () -> "15".equals(prefs().getString("site_id", "")));
        assertEquals("Harbour Office", prefs().getString("selected_site", ""));
        // The stored event filter is replaced by this fixed list rather than kept at [3], while
        // the date, camera and cra filters are removed.
        assertEquals("[1, 2, 3, 7, 10, 11, 18]", prefs().getString("filter_event_types", ""));
        assertFalse(prefs().contains("filter_date"));
        assertFalse(prefs().contains("filter_cameras"));
        assertFalse(prefs().contains("filter_cra"));
        assertEquals(Arrays.asList("panic", "Smoke detector"), cached("15", 0));
        assertEquals(Arrays.asList("light", "sound"), cached("15", 1));
        // Four rows in all shows that site 12's rows were dropped, not kept beside the new ones.
        assertEquals(4, InOutPut.count(InOutPut.class, null, null));
        assertFalse(((Site) sites.getAdapter().getItem(0)).getSelected());
        assertTrue(((Site) sites.getAdapter().getItem(1)).getSelected());
        assertTrue(sites.isEnabled());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer slides open as it is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Each poll draws the whole window into the canvas, giving the slide a frame to progress
        // before the open state is read.
        waitFor("the open drawer", () -> {
            main.getWindow().getDecorView().draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void aSiteTheServerRefusesKeepsTheFiltersShowsErrSiteAndFreesTheList() {
        signIn("viewer@example.com", "secret2");
        // The viewer's access token is kept from a first sign-in and later put in place of the
        // installer's. Under it, the installer's site 12 is not found.
        String viewerToken = prefs().getString("access_token", "");
        shadowOf(app()).clearNextStartedActivities();
        signIn("installer@example.com", "secret1");
        prefs().edit().putString("filter_cameras", "[1]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sites = openSites(main);

        // Site 12 is withdrawn from the signed-in account: the server answers 404 for it.
        prefs().edit().putString("access_token", viewerToken).commit();
        shadowOf(sites).performItemClick(0);
        waitFor("the refusal", () -> string(R.string.err_site).equals(latestToast()));
        assertTrue(sites.isEnabled());
        // The failed switch leaves the camera filter and the stored site exactly as they were.
        assertEquals("[1]", prefs().getString("filter_cameras", ""));
        assertEquals("12", prefs().getString("site_id", ""));
    }
}
