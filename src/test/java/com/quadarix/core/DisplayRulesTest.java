/*
 * Checks display rules against the demo solution that load brings in before each test. Tests find
 * rules by location, by name or by solution rule, change their icon, zoom or model, and read back
 * what the rule reports and what the map's icon loader has cached. Icon loads are asynchronous, so
 * iconColour first waits on DemoSolution.idleUntil for a new, cached icon key and then for
 * getIconAsync's callback before it samples a pixel. destroy tears QuadaRix down after each test,
 * so every test starts from a freshly loaded solution.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    /**
     * Icon URL that the demo data gives the coffee location's rule; the reset test compares the
     * rule against it again after its changes are undone.
     */
    private static final String COFFEE_SPECIAL = "https://assets.example/icons/coffee-special.png";
    /**
     * Icon URL of the main rule, written out whole with its query string, because getIconUrl is
     * compared with equals.
     */
    private static final String DEFAULT_ICON = "https://assets.example/cms/assets/icons/misc/default-marker.png?71488";

    @Before
    public void load() {
        // A null result means the demo solution loaded without error, which every test here relies
        // on.
        assertNull(DemoSolution.load(DemoSolution.KEY));
    }

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    /**
     * Waits for the rule's icon to load (a key other than the one before, whose bitmap the loader
     * holds: a URL another rule is fetching gives its key before its bitmap), then returns the RGB
     * of the middle of the bitmap getIconAsync gives.
     */
    private static int iconColour(MPDisplayRule rule, String keyBefore) {
        DemoSolution.idleUntil(() -> !rule.getLoadedIconUrl().equals(keyBefore)
                && MapIconLoader.getInstance().hasCachedBitmap(rule.getLoadedIconUrl()));
        AtomicReference<Bitmap> icon = new AtomicReference<>();
        // getIconAsync answers through a callback, so the bitmap is caught in an AtomicReference
        // and the next wait lasts until it has been set.
        rule.getIconAsync((bitmap, error) -> icon.set(bitmap));
        DemoSolution.idleUntil(() -> icon.get() != null);
        // Masking with 0xFFFFFF drops the alpha byte, so the result can be compared with a plain
        // RGB literal such as 0x0000FF.
        return icon.get().getPixel(icon.get().getWidth() / 2, icon.get().getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void locationRuleKeepsItsIconAndZoomUntilResetRestoresItsBaseValues() {
        MPLocation coffee = QuadaRix.getLocationById("poi-coffee");
        MPDisplayRule rule = QuadaRix.getDisplayRule(coffee);
        assertEquals(18f, rule.getZoomFrom(), 0);
        assertEquals(COFFEE_SPECIAL, rule.getIconUrl());
        // An empty keyBefore lets the first icon key the rule loads count as new.
        assertEquals(0x601DC3, iconColour(rule, ""));

        // The base icon's key is kept so that the wait after setIcon ends only once the drawable's
        // icon has replaced it.
        String baseKey = rule.getLoadedIconUrl();
        rule.setIcon(R.drawable.occupied_marker);
        rule.setZoomFrom(20f);

        MPDisplayRule found = QuadaRix.getDisplayRule(coffee);
        // The lookup gives back the very object that was changed, so the changes sit on the
        // location's rule and not on a copy.
        assertSame(rule, found);
        assertEquals(20f, found.getZoomFrom(), 0);
        int red = iconColour(found, baseKey);
        // The drawable is only checked to have more red than green or blue at its middle, not for
        // an exact colour.
        assertTrue(Color.red(red) > Color.green(red) && Color.red(red) > Color.blue(red));

        String redKey = found.getLoadedIconUrl();
        // reset undoes both the drawable icon and the zoom change, bringing back the solution's
        // zoom of 18 and the special coffee icon, whose middle colour loads as before.
        found.reset();
        assertEquals(18f, found.getZoomFrom(), 0);
        assertEquals(COFFEE_SPECIAL, found.getIconUrl());
        assertEquals(0x601DC3, iconColour(found, redKey));
    }

    @Test
    public void rulesAreFoundByNameAndSolutionRuleAndResolveThroughTypeMainAndDefault() {
        MPDisplayRule main = QuadaRix.getMainDisplayRule();
        MPDisplayRule standard = QuadaRix.getDefaultDisplayRule();
        // The getters for the main and default rules give the same objects as lookups by the names
        // Main and default.
        assertSame(main, QuadaRix.getDisplayRule("Main"));
        assertSame(standard, QuadaRix.getDisplayRule("default"));
        assertEquals(17f, main.getZoomFrom(), 0);
        assertEquals(16f, standard.getZoomFrom(), 0);
        // The main rule reports the default marker's URL as its icon, and the colour at the middle
        // of the loaded icon is checked too.
        assertEquals(DEFAULT_ICON, main.getIconUrl());
        assertEquals(0xFF8800, iconColour(main, ""));

        MPDisplayRule meetingRoom = QuadaRix.getDisplayRule("meeting room");
        assertEquals("https://assets.example/icons/meeting-room.png", meetingRoom.getIconUrl());
        assertEquals(17f, meetingRoom.getZoomFrom(), 0);
        // A location of the meeting room type resolves to the same icon URL as the rule named
        // meeting room.
        assertEquals(meetingRoom.getIconUrl(), QuadaRix.getDisplayRule(QuadaRix.getLocationById("room-aalborg")).getIconUrl());

        MPDisplayRule highlight = QuadaRix.getDisplayRule(MPSolutionDisplayRule.SELECTION_HIGHLIGHT);
        // The solution rule constant and its lowercase name give the same rule object.
        assertSame(highlight, QuadaRix.getDisplayRule("selection_highlight"));
        assertEquals("#EF6CCE", highlight.getPolygonFillColor());
        // An unknown name gives null rather than falling back to the default rule.
        assertNull(QuadaRix.getDisplayRule("no such rule"));
    }

    @Test
    public void addedLocationRuleInheritsFromTheMainRuleUntilRemoved() {
        MPLocation printer = QuadaRix.getLocationById("poi-printer");
        // A new rule with only zoomFrom set; its other values are not set on it.
        MPDisplayRule own = new MPDisplayRule("printer");
        own.setZoomFrom(19f);

        assertTrue(QuadaRix.addDisplayRuleForLocation(printer, own));
        assertSame(own, QuadaRix.getDisplayRule(printer));
        assertEquals(19f, own.getZoomFrom(), 0);
        // zoomTo was never set on own, so the 22 read here comes from the main rule once the rule
        // is added for the location.
        assertEquals(22f, own.getZoomTo(), 0);

        assertTrue(QuadaRix.removeDisplayRuleForLocation(printer));
        // After removal the location has no rule, and getDisplayRule gives null for it.
        assertNull(QuadaRix.getDisplayRule(printer));
    }

    @Test
    public void iconSetFromABitmapOrAUrlIsTheOneGetIconAsyncGives() {
        MPDisplayRule rule = QuadaRix.getDisplayRule(QuadaRix.getLocationById("poi-water"));
        // Waits for the water rule's first icon, so that before holds the key of a loaded icon.
        iconColour(rule, "");
        String before = rule.getLoadedIconUrl();
        Bitmap blue = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);

        rule.setIcon(blue);
        // Setting a bitmap changes the loaded key, so passing before makes iconColour wait for the
        // blue icon and not sample the old one.
        assertEquals(0x0000FF, iconColour(rule, before));

        String coffee = "https://assets.example/icons/coffee.png";
        before = rule.getLoadedIconUrl();
        rule.setIcon(coffee);
        // getIconUrl gives the new URL at once, while the loaded key changes only after the load.
        assertEquals(coffee, rule.getIconUrl());
        assertEquals(0x24EB05, iconColour(rule, before));
    }

    // Icon and model loads.

    @Test
    public void aListenerWaitingWhileTheIconFailsToLoadGetsTheNextIconThatLoads() {
        MPDisplayRule rule = new MPDisplayRule("own");
        AtomicReference<Bitmap> icon = new AtomicReference<>();
        // The listener is added before any icon is set, so it is waiting for the rule's first icon
        // to load.
        rule.getIconAsync((bitmap, error) -> icon.set(bitmap));

        rule.setIcon("https://assets.example/icons/none.png");
        // Waits until the server has seen the request for the missing image, then half a second
        // more for the failure to settle.
        DemoSolution.idleUntil(() -> DemoSolution.server().requests().stream().anyMatch(r -> r.getPath().startsWith("/icons/none.png")));
        long settled = System.currentTimeMillis() + 500;
        DemoSolution.idleUntil(() -> System.currentTimeMillis() > settled);
        // The failed load leaves the loaded key empty.
        assertEquals("", rule.getLoadedIconUrl());
        Bitmap blue = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        rule.setIcon(blue);

        // The waiting listener is handed the bitmap icon that was set after the failure.
        DemoSolution.idleUntil(() -> icon.get() != null);
        assertEquals(0x0000FF, icon.get().getPixel(12, 12) & 0xFFFFFF);
    }

    @Test
    public void aModelSetBeforeItsSizeLoadsOnceItsSizeIsSet() {
        MPDisplayRule rule = new MPDisplayRule("own");

        // The model URL is set before its width and height, and the load is only awaited once both
        // are set.
        rule.setModel2DModel("https://assets.example/icons/library.png");
        rule.setModel2DWidthMeters(2.0);
        rule.setModel2DHeightMeters(1.0);

        DemoSolution.idleUntil(() -> !rule.getLoadedModelUrl().isEmpty());
        MPIconSize size = MapIconLoader.getInstance().getIconSize(rule.getLoadedModelUrl());
        // The 2.0 by 1.0 metre model keeps its 2:1 shape in the loaded icon, so the width is twice
        // the height.
        assertEquals(2 * size.getHeight(), size.getWidth());
    }
}
