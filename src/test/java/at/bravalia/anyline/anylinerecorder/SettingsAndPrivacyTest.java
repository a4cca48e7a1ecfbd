/*
 * Checks that the settings screen's mobile-data switch stores its state in Preferences and shows
 * it again in a new activity, and that the privacy screen's text carries two working links and
 * returns a result on back. setUp resets the Preferences singleton through freshInstall, so the
 * switch starts off in each run. The privacy test puts a UUID into Preferences before the activity
 * starts, so that the deletion mail can carry it.
 */
package at.bravalia.anyline.anylinerecorder;

import static at.bravalia.anyline.anylinerecorder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPrivacyTest {

    @Before
    public void setUp() {
        // freshInstall clears the Preferences singleton by reflection, grants camera and storage
        // permissions, adds a back camera with a 1080p profile and turns the network off.
        freshInstall(true);
    }

    /**
     * Returns the switch from the row at adapter position 0, so the test depends on the switch
     * sitting in the first row of rv_settings.
     */
    private static Switch mobileDataSwitch(SettingsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_settings);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows; without a
        // layout pass, findViewHolderForAdapterPosition finds no holder and the next line fails.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_mobile_data);
    }

    @Test
    public void mobileDataSwitchIsStoredAndShownAgain() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(mobileDataSwitch(settings.get()).isChecked());
        // The switch is looked up again rather than reused, so the click goes to whatever view the
        // row holds after any rebind.
        mobileDataSwitch(settings.get()).performClick();
        assertTrue(Preferences.getInstance(app()).isSwitchOn());
        // The first activity is torn down, so the second one can only get the checked state from
        // what Preferences stored.
        settings.pause().stop().destroy();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(mobileDataSwitch(again).isChecked());
        mobileDataSwitch(again).performClick();
        assertFalse(Preferences.getInstance(app()).isSwitchOn());
    }

    @Test
    public void privacyScreenLinksPolicyAndDeletionMailAndReturnsComingFromPp() {
        // Set before setup, since the mail intent is built from the stored UUID when its link is
        // clicked.
        Preferences.getInstance(app()).setUUID("test-uuid-42");
        PrivacyPolicyForMore activity = Robolectric.buildActivity(PrivacyPolicyForMore.class).setup().get();
        TextView text = activity.findViewById(R.id.privacy_title);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Exactly two links: the first must cover the policy text and the second the mail text.
        assertEquals(2, links.length);
        assertEquals(" Privacy Policy.", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        assertEquals("send us an e-mail", spanned.subSequence(spanned.getSpanStart(links[1]), spanned.getSpanEnd(links[1])).toString());

        links[0].onClick(text);
        // getNextStartedActivity takes the intent off the queue, so the call after the second
        // click sees the mail intent, not this one.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        links[1].onClick(text);
        // The started intent wraps the SENDTO intent in EXTRA_INTENT, so the mail is read from
        // that extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address, which must equal the
        // anyline_email string.
        assertEquals(app().getString(R.string.anyline_email), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("test-uuid-42"));

        // Back must finish with RESULT_OK and a coming_from_pp extra of true; the default false
        // makes a missing extra fail.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("coming_from_pp", false));
    }
}
