/*
 * Shows the add-on name, description and creation date of the Channel assigned to the public
 * channel field before the view is created. When channel is null, the layout's default texts stay.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;

public class PluginInfoFragment extends Fragment {
    public Channel channel;

    /**
     * The creation time is parsed with a numeric zone offset and shown as day.month.year; both
     * formats use the device's default locale.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plugin_info, container, false);

        TextView nameTextView = (TextView) rootView.findViewById(R.id.addon_name_textView);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.addon_description_textView);
        TextView createTextView = (TextView) rootView.findViewById(R.id.addon_create_textView);

        if (channel != null) {
            nameTextView.setText(channel.addonName);
            descriptionTextView.setText(channel.addonDescription);

            try {
                Date date = inputFormat.parse(channel.addonCreated);
                createTextView.setText(outputFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }
}
