/*
 * Checks MainActivity's behaviour under Robolectric: each test gets a fresh, fully set-up activity
 * from launch(), with the quote view kept in a field. assertShowsPill is the shared check on what
 * a pill looks like: heading, quote, font and the colour pairing. The share, screenshot and
 * storage-permission tests drive the activity by clicks or direct result callbacks and read what
 * happened through shadows of the activity, toasts, storage and media scanner. The permission
 * tests all use request code 2, both when feeding results in and when checking requests made.
 */
package com.tellelin.dobrowins.trpquotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The one permission granted or denied in all the screenshot and permission tests.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private MainActivity activity;
    private TextView quote;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        quote = activity.findViewById(R.id.quoteText);
    }

    /** Checks that the screen shows "Pill #n", a blank line and quotes[n] on one palette. */
    private void assertShowsPill() {
        // DOTALL lets the quote part span lines, and matches() needs the whole text to fit: "Pill
        // #3\n\nabc" gives group 1 "3" and group 2 "abc".
        Matcher m = Pattern.compile("Pill #(\\d+)\n\n(.*)", Pattern.DOTALL).matcher(quote.getText());
        assertTrue(quote.getText().toString(), m.matches());
        String[] quotes = activity.getResources().getStringArray(R.array.quotes);
        // The pill number is used directly as the array index, so "Pill #3" must show quotes[3].
        assertEquals(quotes[Integer.parseInt(m.group(1))], m.group(2));
        assertEquals("fonts/domine_bold.ttf",
                ((ShadowTypeface) Shadow.extract(quote.getTypeface())).getFontDescription().getFamilyName());

        // The container's background must be a plain ColorDrawable, or this cast fails.
        int background = ((ColorDrawable) activity.findViewById(R.id.activity_main_container).getBackground()).getColor();
        String pkg = activity.getPackageName();
        // Palettes are the resource pairs background1/text1 through background9/text9; the first
        // background equal to the screen's picks the text colour that must be used.
        for (int k = 1; k <= 9; k++) {
            int id = activity.getResources().getIdentifier("background" + k, "color", pkg);
            if (activity.getResources().getColor(id) == background) {
                int text = activity.getResources().getIdentifier("text" + k, "color", pkg);
                assertEquals(activity.getResources().getColor(text), quote.getCurrentTextColor());
                return;
            }
        }
        throw new AssertionError("background is no palette's");
    }

    @Test
    public void launchShowsAPill() {
        assertShowsPill();
    }

    @Test
    public void tappingTheQuoteShowsANewPill() {
        // The placeholder cannot match the pill pattern, so passing proves the click replaced the
        // text.
        quote.setText("placeholder");
        quote.performClick();
        // Advances the main looper's clock two seconds so work the click posted there has run
        // before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertShowsPill();
    }

    @Test
    public void shareSendsTheQuoteThroughAChooser() {
        activity.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the on-screen text inside guillemets, followed by a line crediting
        // The Red Pill.
        assertEquals("«" + quote.getText() + "»\n - The Red Pill", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenshotIsSavedWithoutTheButtons() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // A one-element array lets the anonymous drawable below change the count from inside.
        int[] buttonDraws = {0};
        ImageButton share = activity.findViewById(R.id.shareButton);
        ImageButton screenshot = activity.findViewById(R.id.imageButton);
        // Any draw of the share button's image bumps the counter, so a capture that included the
        // button would leave it above zero.
        share.setImageDrawable(new ColorDrawable() {
            @Override
            public void draw(Canvas canvas) {
                buttonDraws[0]++;
            }
        });

        screenshot.performClick();

        assertEquals("Screenshot is saved to sdcard", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // Four digits, then two-digit groups joined by dashes and one underscore, ending in .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertTrue(saved[0].length() > 0);
        // The saved file must also have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].toString()));
        assertEquals("the share button was captured", 0, buttonDraws[0]);
        // Both buttons must be visible again once the capture is done.
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, screenshot.getVisibility());
    }

    @Test
    public void screenshotThatCannotBeWrittenToastsTheFailure() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Removing the storage directory makes the write fail; delete() only works on an empty
        // directory, so this also confirms nothing was there.
        assertTrue(Environment.getExternalStorageDirectory().delete());

        activity.findViewById(R.id.imageButton).performClick();

        assertEquals(activity.getString(R.string.screenshotTakenNOT), ShadowToast.getTextOfLatestToast());
    }

    // Storage permission: how the screenshot button and onRequestPermissionsResult ask for it.

    @Test
    public void screenshotWithoutPermissionAsksForIt() {
        activity.findViewById(R.id.imageButton).performClick();

        assertStorageRequested();
        // Without the permission, nothing may be written to storage.
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }

    @Test
    public void denialWithRationaleShowsSnackbarWhoseYesAsksAgain() {
        // With rationale on, a denial leads to the snackbar path rather than the failure toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        deny();
        // The denial on its own must not ask again; only the snackbar's action does.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.writeStorageRationale), text.getText().toString());
        // Tapping the snackbar's action must send a fresh storage request.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertStorageRequested();
    }

    @Test
    public void denialWithoutRationaleToastsTheFailureAndAsksNoMore() {
        deny();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.screenshotTakenNOT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantAsksNothing() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Feeding a granted result must not lead to any further permission request.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private void deny() {
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs whatever the result handler posted to the main looper, such as the snackbar or
        // toast, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStorageRequested() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 2 is the same one the tests pass to onRequestPermissionsResult.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
    }

    @Test
    public void shuffleKeepsEveryNumberOnce() {
        int[] numbers = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        MainActivity.shuffle(numbers);
        // Sorting then comparing proves shuffle kept each of 0 to 8 exactly once; it says nothing
        // about the order shuffle produced.
        Arrays.sort(numbers);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, numbers);
    }
}
