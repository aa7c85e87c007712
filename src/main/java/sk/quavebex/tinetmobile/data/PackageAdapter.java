/*
 * Shows Package entries in a list, one row per package, with its name and the validity dates as
 * formatted by Package.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.R;

public class PackageAdapter extends ArrayAdapter<Package> {

    public PackageAdapter(Context context, ArrayList<Package> packageItems) {
        super(context, R.layout.item_package, packageItems);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are reused as they are. Every bound field is overwritten below, so no text
        // from an earlier package can remain.
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_package, parent, false);
        }

        Package packageItem = getItem(position);

        // A null item leaves the row, recycled or fresh, untouched.
        if (packageItem != null) {
            //set package name
            TextView packageNameTextView = (TextView) view.findViewById(R.id.package_name_textView);
            packageNameTextView.setText(packageItem.name);

            //set valid from value and convert to viewable format
            TextView validFromTextView = (TextView) view.findViewById(R.id.valid_from_value_textView);
            // validFromString and validToString may return null for a date that does not parse,
            // and setText then shows empty text.
            validFromTextView.setText(packageItem.validFromString());

            //set valid to value and convert to viewable format
            TextView validToTextView = (TextView) view.findViewById(R.id.valid_to_value_textView);
            validToTextView.setText(packageItem.validToString());
        }

        return view;
    }
}
