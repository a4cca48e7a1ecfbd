/*
 * Builds and shows alert dialogs about network state that span the screen width at its bottom.
 * Each instance wraps one AlertDialog.Builder made in the constructor. The setters write title,
 * message and buttons into it. createInternetConnectionDialog must come last, because it builds
 * the dialog from whatever the builder holds at that moment, restyles the window and shows it.
 * Each of the three static helpers runs that sequence for one fixed message, the title "Alert" and
 * a fixed set of buttons; two of them also offer a Settings button that opens SettingsActivity.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import at.bravalia.anyline.anylinerecorder.R;
import at.bravalia.anyline.anylinerecorder.SettingsActivity;

public class DialogBuilder {

    /**
     * Holds the accumulated title, message and buttons until createInternetConnectionDialog turns
     * them into a dialog.
     */
    private AlertDialog.Builder builder;
    /**
     * Kept so the show listener can look up colour resources after the dialog appears.
     */
    private Activity context;
    private boolean cancellable;

    private boolean showIcon;
    private String primaryButtonTitle;
    private String secondaryButtonTitle;
    private String title;
    private String message;

    private DialogInterface.OnClickListener primaryButtonListener;
    private DialogInterface.OnClickListener secondaryButtonListener;

    public DialogBuilder(Activity context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public void setDialogMessage(String message) {
        if (builder != null) {
            builder.setMessage(message);
        }
    }

    public void setDialogTitle(String title) {
        if (builder != null) {
            builder.setTitle(title);
        }
    }

    /**
     * The label comes from a string resource. AlertDialog runs the listener on click and then
     * dismisses the dialog.
     */
    public void setPrimaryButtonTitle(@StringRes int id, DialogInterface.OnClickListener buttonListener) {
        builder.setPositiveButton(id, buttonListener);
    }

    public void setSecondaryButtonTitle(@StringRes int id, DialogInterface.OnClickListener buttonListener) {
        builder.setNegativeButton(id, buttonListener);
    }

    /**
     * The neutral button is not recoloured by createInternetConnectionDialog, so it keeps the
     * theme's default colour.
     */
    public void setNeutralButtonTitle(@StringRes int id, DialogInterface.OnClickListener buttonListener) {
        builder.setNeutralButton(id, buttonListener);
    }

    /**
     * Creates the dialog from the current builder state, so title, message and buttons set after
     * this call are not shown.
     */
    public void createInternetConnectionDialog() {
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // The current window attributes are copied first, so only width, height, gravity and
        // animation differ from the dialog's defaults.
        layoutParams.copyFrom(dialog.getWindow()
                                    .getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With MATCH_PARENT width and WRAP_CONTENT height, Gravity.BOTTOM places the dialog as a
        // full-width panel at the bottom edge.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.windowAnimations = R.style.DialogAnimation;
        dialog.getWindow()
              .setAttributes(layoutParams);
        // AlertDialog creates its buttons only when the dialog is shown, so the button colours are
        // set here instead of before show().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                      .setTextColor(context.getResources()
                                           .getColor(R.color.blue_light));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                      .setTextColor(context.getResources()
                                           .getColor(R.color.blue_light));
            }
        });
        dialog.show();
    }

    public static void switchOnWifiOffDialog(final Activity activity) {
        DialogBuilder builder = new DialogBuilder(activity);

        builder.setDialogMessage(activity.getString(R.string.data_switch_on));
        // The listener is empty, so pressing Go only closes the dialog.
        builder.setPrimaryButtonTitle(R.string.go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        // Opens SettingsActivity on top of the calling activity; the dialog closes as with any
        // AlertDialog button.
        builder.setSecondaryButtonTitle(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }
        });

        // The title is a hard-coded string, unlike the message and button labels, which come from
        // resources.
        builder.setDialogTitle("Alert");
        builder.createInternetConnectionDialog();
    }

    /**
     * Shows only an OK button, which closes the dialog.
     */
    public static void noInternetDialog(final Activity activity) {
        DialogBuilder builder = new DialogBuilder(activity);

        builder.setDialogMessage(activity.getString(R.string.no_internet_connection));
        builder.setPrimaryButtonTitle(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setDialogTitle("Alert");
        builder.createInternetConnectionDialog();
    }

    /**
     * Same buttons and actions as switchOnWifiOffDialog; only the message resource differs.
     */
    public static void dataOnToggleOfDialog(final Activity activity) {
        DialogBuilder builder = new DialogBuilder(activity);

        builder.setDialogMessage(activity.getString(R.string.data_on_switch_off));
        builder.setPrimaryButtonTitle(R.string.go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setSecondaryButtonTitle(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }
        });

        builder.setDialogTitle("Alert");
        builder.createInternetConnectionDialog();
    }
}
