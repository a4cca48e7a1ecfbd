/*
 * Shows one settings row whose switch mirrors a stored preference, read each time the row is
 * bound. Toggling the switch writes allow or deny for uploading over mobile data through the
 * shared Preferences instance.
 */
package at.bravalia.anyline.anylinerecorder.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.R;
import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

public class SettingsRvAdapter extends RecyclerView.Adapter<SettingsRvAdapter.SettingsViewHolder> {

    private Context mContext;
    private Preferences preferences;

    public SettingsRvAdapter(Context context) {
        mContext = context;
        preferences = Preferences.getInstance(context);
    }

    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(mContext);
        View v = li.inflate(R.layout.item_rv_settings, parent, false);
        return new SettingsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
            holder.caption.setText(R.string.settings_mobile_data_caption);
            holder.subText.setText(R.string.settings_mobile_data_description);
            // The listener is attached in the holder before binding, so if this value differs from
            // the switch's current state, setChecked also fires onCheckedChanged and writes the
            // matching allow or deny value.
            holder.toggleData.setChecked(preferences.isSwitchOn());
    }

    @Override
    public int getItemCount() {
        // Fixed at one row; onBindViewHolder ignores position and always binds the mobile-data
        // setting.
        return 1;
    }

    class SettingsViewHolder extends RecyclerView.ViewHolder {

        private Switch toggleData;
        private TextView caption, subText;

        public SettingsViewHolder(@NonNull View itemView) {
            super(itemView);
            caption = itemView.findViewById(R.id.tv_caption);
            subText = itemView.findViewById(R.id.tv_subtitle);
            toggleData = itemView.findViewById(R.id.switch_mobile_data);

            // Attached once per holder, not per bind, and writes through the adapter's preferences
            // field.
            toggleData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        preferences.setAllowUploadOnData();
                    } else {
                        preferences.setDenyUploadOnData();
                    }
                }
            });

            // Runs whenever a holder is created, not when the switch changes, so the flag is set
            // as soon as the row is inflated.
            Preferences.getInstance(mContext).setSwitchOnWifiOffDialogDisplayedTrue();

        }
    }
}
