/*
 * Drives the left-handed mode through Host and checks the two side trays: which contacts or
 * shortcuts they list by default and from a saved list, where a drop lands, the eight-item limit
 * and the duplicate toast, edit mode, what a tap starts, and how the add window and package
 * changes alter the shortcuts. Each helper performs one action and then runs the host, so the work
 * it posts finishes before the assertions read trayItems, toasts or started activities. Tray
 * contents carry across starts through the shared preferences that the tests read and rewrite.
 */
package com.sec.android.easyonehand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The contacts and shortcuts trays, the add window, drag and drop. */
@RunWith(RobolectricTestRunner.class)
public class SideTrayTest {
    /**
     * A new host for every test, because JUnit builds a new instance of this class for each test
     * method.
     */
    private final Host host = new Host();

    /**
     * Starts the mode left-handed with the given tray button chosen. The drop coordinates used
     * below assume this left-handed layout.
     */
    private void startWithTray(int button) {
        host.startLeftHanded(button);
    }

    /** A drop on the left-handed tray, which stands at (784, 347) - (928, 1920). */
    private void drop(String label, String text, int y) {
        // x=850 falls inside the tray's 784 to 928 span, so only y chooses the slot. The run(300)
        // lets the drop's work settle before the caller checks the tray.
        host.drop(ClipData.newPlainText(label, text), 850, y);
        host.run(300);
    }

    /**
     * Clicks the view the host finds for that id. As the removals below show, with several tray
     * icons this reaches the topmost one.
     */
    private void click(int id) {
        host.find(id).performClick();
        host.run(300);
    }

    @Test
    public void contactsTray() {
        // The two numbers after the phone number are starred and times contacted. Anna and cleo
        // are starred, so they make the default tray and ben does not.
        host.addContact(1, "anna", "Anna", "555-0101", 1, 0);
        host.addContact(2, "ben", "Ben", "555-0102", 0, 9);
        host.addContact(3, "cleo", "Cleo", "555-0103", 1, 0);
        startWithTray(R.id.menu_contact);
        assertEquals(Arrays.asList("anna", "cleo"), host.trayItems());

        // Dropping ben's lookup key at y=1800, below the grid, appends him. The second identical
        // drop is refused with the duplicate toast.
        drop("lookupUri", "ben", 1800);
        assertEquals(Arrays.asList("anna", "cleo", "ben"), host.trayItems());
        drop("lookupUri", "ben", 1800);
        assertEquals("This item has already been added.", ShadowToast.getTextOfLatestToast());

        // edit: Contacts opens in its add mode, and a tap removes
        click(R.id.edit_item);
        assertEquals("com.sec.android.contacts.action.ONE_HAND_MODE_ADD_CONTACT",
                shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, host.find(R.id.icon_minus).getVisibility());
        // With edit mode on, tapping the first icon removes anna instead of opening her.
        click(R.id.contacts_icon);
        assertEquals(Arrays.asList("cleo", "ben"), host.trayItems());
        click(R.id.edit_item);
        assertEquals(View.GONE, host.find(R.id.icon_minus).getVisibility());

        // a tap closes any quick contact, then opens this one
        click(R.id.contacts_icon);
        // Any quick contact already open is told to close by broadcast before the new one starts.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> "com.android.contacts.action.QUICK_CONTACT_DESTROY".equals(i.getAction())));
        Intent quick = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.android.contacts.action.QUICK_CONTACT", quick.getAction());
        assertTrue(quick.getData().toString().contains("/lookup/cleo?"));

        // the list and the tray come back on the next start
        host.start(host.intent());
        host.run(1000);
        host.start(host.intent());
        host.run(1000);
        assertEquals(Arrays.asList("cleo", "ben"), host.trayItems());
    }

    @Test
    public void shortcutsTray() {
        startWithTray(R.id.menu_shortcut);
        // the installed defaults, in their order, each with its app's icon
        assertEquals(Arrays.asList("com.android.contacts/com.android.dialer.DialtactsActivity",
                "com.android.settings/.GridSettings"), host.trayItems());
        // Checks the pixel at (24, 24) of the first shortcut's bitmap against the colour expected
        // for the dialer's icon.
        BitmapDrawable icon = (BitmapDrawable) host.find(R.id.icon_image).getBackground();
        assertEquals(Color.GREEN, icon.getBitmap().getPixel(24, 24));

        drop("componentName", "com.example.clock/com.example.clock.AlarmClock", 1800);
        drop("componentName", "com.example.clock/com.example.clock.AlarmClock", 1800);
        assertEquals("This item has already been added.", ShadowToast.getTextOfLatestToast());
        // com.example.none is never installed, so its drop adds nothing. Three items means the two
        // defaults plus the clock.
        drop("componentName", "com.example.none/com.example.none.Main", 1800);
        assertEquals(3, host.trayItems().size());

        // the add window: launcher apps by label; a long press drags one onto the tray
        click(R.id.edit_item);
        // The grid lists the calculator and the clock first and the two defaults after them, so an
        // app already on the tray is still offered in the grid.
        GridView apps = (GridView) host.find(R.id.shortcut_apps_grid);
        assertEquals(Arrays.asList("com.example.calculator/.Calculator", "com.example.clock/.AlarmClock",
                "com.android.contacts/com.android.dialer.DialtactsActivity", "com.android.settings/.GridSettings"),
                Arrays.asList(apps.getAdapter().getItem(0), apps.getAdapter().getItem(1),
                        apps.getAdapter().getItem(2), apps.getAdapter().getItem(3)).stream()
                        .map(c -> ((ComponentName) c).flattenToShortString()).toList());
        // The first app_icon is the calculator's. drop(null) carries whatever that long press
        // started dragging, and y=400, above the grid, puts it first.
        host.find(R.id.app_icon).performLongClick();
        host.drop(null, 850, 400);
        host.run(300);
        assertEquals("com.example.calculator/.Calculator", host.trayItems().get(0));
        // A back key on the add window's root view closes it, as the window list then shows.
        apps.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(300);
        assertFalse(host.windows().contains("EasyOneHand/ShortCutEdit"));

        // a tap launches the app as home does
        click(R.id.shortcut_icon);
        Intent launch = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.example.calculator/.Calculator", launch.getComponent().flattenToShortString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, launch.getFlags());

        // a removed package, and a disabled one, drop out
        host.removeApp("com.android.settings", true);
        host.removeApp("com.example.clock", false);
        host.run(300);
        assertEquals(Arrays.asList("com.example.calculator/.Calculator",
                "com.android.contacts/com.android.dialer.DialtactsActivity"), host.trayItems());
    }

    @Test
    public void anAppIconThatFailsToLoadLetsTheModeEnd() {
        // an app whose icon is an empty layer list, which the add window can't show
        host.installApp("com.example.alarm", "com.example.alarm.Alarm", "Alarm", Color.RED);
        // Resource id 1 of that package resolves to a layer list with no layers, and the first
        // icon in the add grid ends up with no background.
        shadowOf(host.app.getPackageManager()).addDrawableResolution("com.example.alarm", 1,
                new LayerDrawable(new Drawable[0]));
        startWithTray(R.id.menu_shortcut);
        click(R.id.edit_item);
        assertNull(host.find(R.id.app_icon).getBackground());

        // Exit from the controller still finishes despite the failed icon, and side_window_type is
        // then stored as 2.
        host.controller().findViewById(R.id.menu_exit).performClick();
        host.run(1000);
        assertEquals(2, host.app.getSharedPreferences("easyonehandwindowInfo_sharedpreference", 0)
                .getInt("side_window_type", 0));
    }

    @Test
    public void theDropPointPicksTheSlotUpToEight() {
        // Nine contacts, and only c1 and c2 are starred, so the tray opens with two and six more
        // fit before the limit.
        for (int i = 1; i <= 9; i++) {
            host.addContact(i, "c" + i, "Contact " + i, "555-010" + i, i <= 2 ? 1 : 0, 0);
        }
        startWithTray(R.id.menu_contact);
        assertEquals(Arrays.asList("c1", "c2"), host.trayItems());
        // above the grid: first; inside it: after the row under the finger; below it: last
        drop("lookupUri", "c3", 400);
        drop("lookupUri", "c4", 452 + 200);
        drop("lookupUri", "c5", 1800);
        assertEquals(Arrays.asList("c3", "c1", "c4", "c2", "c5"), host.trayItems());
        drop("lookupUri", "c6", 1800);
        drop("lookupUri", "c7", 1800);
        drop("lookupUri", "c8", 1800);
        drop("lookupUri", "c9", 1800);
        // c6 to c8 bring the tray to eight. c9 is refused, and the limit toast is shown.
        assertEquals(8, host.trayItems().size());
        assertEquals("You can add up to 8 contacts.", ShadowToast.getTextOfLatestToast());
        // The saved list keeps SIZE plus one string per index, so index 2 holds c4 from the trace
        // above.
        SharedPreferences saved = host.app.getSharedPreferences("EasyOneHandSideContactItem", 0);
        assertEquals(8, saved.getInt("SIZE", -1));
        assertEquals("c4", saved.getString("2", null));
    }

    @Test
    public void savedListsWinOverDefaults() {
        // No contact is starred, so the default falls back to contacts ordered by times contacted:
        // ben with 9, then anna with 2. Cleo, at 0, is left out.
        host.addContact(1, "anna", "Anna", "555-0101", 0, 2);
        host.addContact(2, "ben", "Ben", "555-0102", 0, 9);
        host.addContact(3, "cleo", "Cleo", "555-0103", 0, 0);
        // no starred contact: the frequent ones, most contacted first
        startWithTray(R.id.menu_contact);
        assertEquals(Arrays.asList("ben", "anna"), host.trayItems());

        // a saved list comes back in its order, without entries no longer found
        host.start(host.intent());
        host.run(1000);
        // Between two starts the saved list is rewritten by hand. "gone" matches no contact and is
        // skipped, while cleo stays before anna as saved.
        host.app.getSharedPreferences("EasyOneHandSideContactItem", 0).edit().clear()
                .putInt("SIZE", 3).putString("0", "cleo").putString("1", "gone").putString("2", "anna").commit();
        host.start(host.intent());
        host.run(1000);
        assertEquals(Arrays.asList("cleo", "anna"), host.trayItems());

        // an emptied list stays empty, for contacts and shortcuts alike
        host.start(host.intent());
        host.run(1000);
        // A SIZE of 0 is a saved empty list rather than a missing one, so neither tray falls back
        // to its defaults.
        host.app.getSharedPreferences("EasyOneHandSideContactItem", 0).edit().clear().putInt("SIZE", 0).commit();
        host.app.getSharedPreferences("EasyOneHandSideShortcutItem", 0).edit().clear().putInt("SIZE", 0).commit();
        host.start(host.intent());
        host.run(1000);
        assertEquals(Arrays.asList(), host.trayItems());
        // Switching to the shortcuts tray shows that its saved empty list holds as well.
        click(R.id.menu_shortcut);
        assertEquals(Arrays.asList(), host.trayItems());
    }
}
