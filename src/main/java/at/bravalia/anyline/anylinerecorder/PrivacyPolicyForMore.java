/*
 * Shows a privacy notice screen whose single TextView ends up holding two linked passages. The
 * first is a fixed sentence whose last words open the full policy in a browser; the second is the
 * privacy_pol_for_more string, with one range that opens an email draft. Both links are
 * ClickableSpans drawn without underline in the blue_light color, and they respond only because
 * the view gets LinkMovementMethod. Leaving by the back key or the toolbar home button finishes
 * with RESULT_OK and a true coming_from_pp extra, so the launching screen can tell it returned
 * from here.
 */
package at.bravalia.anyline.anylinerecorder;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

public class PrivacyPolicyForMore extends AppCompatActivity {

    private boolean comingFromRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pp_more);
        TextView title = findViewById(R.id.privacy_title);
        title.setText(buildSpacedTitle());

        // This sentence is exactly 58 characters long, and the link range set below depends on
        // that length.
        SpannableString spannableString = new SpannableString("We kindly advise that you to read our full Privacy Policy.");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Hands the policy page to whatever app handles ACTION_VIEW for web URIs, normally
                // a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/downloads/recorder_privacy_policy.html"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling but drops the underline and replaces the color
                // with blue_light; the second span repeats this so both links look alike.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.blue_light));
            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Builds a mailto draft addressed to the anyline_email string, with the UUID from
                // Preferences in the body, which the text asks the reader not to delete;
                // createChooser lets the user pick the mail app each time.
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.anyline_email), null));
                send.putExtra(Intent.EXTRA_SUBJECT, "Right to forget  data");
                send.putExtra(Intent.EXTRA_TEXT, "Hello,\n \n  \n  Please do not delete this text: " + Preferences.getInstance(getApplicationContext()).getUUID() + "\nThank you");
                startActivity(Intent.createChooser(send, "Send email..."));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.blue_light));
            }
        };

        // Offsets 42 to 58 cover the last 16 characters, from the space before "Privacy" through
        // the final period, so rewording the sentence moves or breaks the link.
        spannableString.setSpan(clickableSpan, 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spannableString2 = new SpannableString(getString(R.string.privacy_pol_for_more));
        // These are fixed offsets into the resource text: the string must be at least 954
        // characters long or setSpan throws, and any edit or translation that shifts the text
        // moves the link.
        spannableString2.setSpan(clickableSpan2, 937, 954, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setText(TextUtils.concat(spannableString, "\n\n", spannableString2));
        // Without LinkMovementMethod the TextView ignores taps on ClickableSpans; the transparent
        // highlight hides the tint drawn while a link is pressed.
        title.setMovementMethod(LinkMovementMethod.getInstance());
        title.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Turns each character of the privacy_pol_for_more string into a white-on-black cell: it
     * appends a space, the character and a space, colors those three positions, then appends one
     * uncolored space as a gap. Each character therefore takes 4 positions, so character i is
     * colored from 4*i to 4*i+3. For "AB" the result is " A   B  ", with cells at 0–3 and 4–7.
     */
    private SpannableStringBuilder buildSpacedTitle() {
        String privacyTitle = getString(R.string.privacy_pol_for_more);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int length = privacyTitle.length();
        for (int i = 0; i < length; i++) {
            char letter = privacyTitle.charAt(i);
            spannableStringBuilder.append(" ");
            spannableStringBuilder.append(letter);
            spannableStringBuilder.append(" ");

            BackgroundColorSpan span = new BackgroundColorSpan(Color.BLACK);
            spannableStringBuilder.setSpan(span, 4 * i, (4 * i) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.WHITE);
            spannableStringBuilder.setSpan(foregroundColorSpan, 4 * i, (4 * i) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(" ");
        }
        return spannableStringBuilder;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow takes the same path as the back key, so both deliver the result
            // below.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("coming_from_pp", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
