/*
 * Walks through the first-run agreement on SplashActivity while ShadowLooper moves the main
 * looper's clock. Disagreeing shows a toast and keeps the dialog open. Agreeing dismisses it,
 * stores eula_accepted and starts MainActivity 1 s later. A second SplashActivity then starts
 * MainActivity without showing another dialog.
 */
package com.shop.chaozhi;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.shop.chaozhi.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    /** J1: first launch asks once; disagree stays, agree stores it and opens MainActivity after 1 s. */
    @Test
    public void firstRunAgreementIsAskedOnceThenOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.text)).getText();
        // The first span is the agreement link, and its covered text must equal the string
        // resource.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(splash.getString(R.string.start_activity_eula_dialog_user_agreement),
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        dialog.findViewById(R.id.disagree).performClick();
        // Moves the clock a full second so any posted work runs; MainActivity must still not
        // start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(splash.getString(R.string.start_activity_eula_dialog_disagreement_tip),
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SettingsManager.getInstance().getBoolean("eula_accepted"));
        // After 999 ms nothing has started, and one more millisecond starts MainActivity, so the
        // delay is exactly 1000 ms.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getShownDialogs counts every dialog shown in this test, so 1 means the second splash
        // showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
