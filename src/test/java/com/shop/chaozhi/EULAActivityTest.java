/*
 * Checks that the user agreement page opens from two places: the clickable link in
 * SplashActivity's first-run dialog and the protocol view on LoginActivity. Each path takes the
 * intent that activity started and passes it to assertShowsAgreement, which builds EULAActivity
 * from it and looks for the full agreement text.
 */
package com.shop.chaozhi;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.shop.chaozhi.page.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EULAActivityTest extends AppTestBase {

    /** J2: the agreement opens from the first-run dialog's link and from the login screen's protocol link. */
    @Test
    public void agreementOpensFromSplashLinkAndLoginProtocol() {
        // The settings start empty in each test, so no agreement has been accepted and setup shows
        // the first-run dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        Spanned content = (Spanned) text.getText();
        // performClick on the TextView would not reach a span, so the first ClickableSpan's
        // onClick is called directly, just as a tap on the link would do.
        content.getSpans(0, content.length(), ClickableSpan.class)[0].onClick(text);
        assertShowsAgreement(shadowOf(splash).getNextStartedActivity());

        // show only starts an intent from splash; that intent is then handed to buildActivity.
        LoginActivity.show(splash, LoginActivity.State.LOGIN, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.protocol).performClick();
        assertShowsAgreement(shadowOf(login).getNextStartedActivity());
    }

    private static void assertShowsAgreement(Intent intent) {
        assertEquals(EULAActivity.class.getName(), intent.getComponent().getClassName());
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case.
        // Exactly one view must hold the whole agreement text.
        eula.getWindow().getDecorView().findViewsWithText(found, eula.getString(R.string.eula_content),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
