/*
 * Checks, under Robolectric, that ConfirmDialog shows one dialog at a time. Only its buttons close
 * it, and OK alone runs the callback given to the show that opened it.
 */
package com.dravatro.fakegpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void oneDialogAtATimeClosedOnlyByItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        ConfirmDialog.getInstance().show(activity, () -> calls.add("first"));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A show while a dialog is open brings no new dialog, and its callback never runs.
        ConfirmDialog.getInstance().show(activity, () -> calls.add("second"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Back does not close the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // OK runs the callback from the first show only, then closes the dialog.
        dialog.findViewById(R.id.tvOk).performClick();
        assertEquals(List.of("first"), calls);
        assertFalse(dialog.isShowing());

        // Once the earlier dialog is closed, a new show opens a new dialog.
        ConfirmDialog.getInstance().show(activity, () -> calls.add("third"));
        Dialog next = ShadowDialog.getLatestDialog();
        // Cancel closes it without running the callback.
        next.findViewById(R.id.tvCancel).performClick();
        assertFalse(next.isShowing());
        assertEquals(List.of("first"), calls);
    }
}
