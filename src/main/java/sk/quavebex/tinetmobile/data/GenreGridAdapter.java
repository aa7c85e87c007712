/*
 * Fills one grid cell per Genre from item_genre, reusing recycled cells. A genre whose name is
 * null is labelled with the popular-content string.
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

/**
 * Genre grid of the archive. The last, empty genre is the popular content.
 */
public class GenreGridAdapter extends ArrayAdapter<Genre> {

    public GenreGridAdapter(Context context, ArrayList<Genre> genres) {
        super(context, R.layout.item_genre, genres);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_genre, parent, false);
        }

        Genre genre = getItem(position);
        TextView nameTextView = (TextView) view.findViewById(R.id.genre_name_textView);
        // Genres parsed by GenreFactory always get a non-null name from getString, so only a Genre
        // built directly, with its name left null, gets the popular label.
        if (genre.name != null) {
            nameTextView.setText(genre.name);
        } else {
            nameTextView.setText(R.string.genre_popular);
        }

        return view;
    }
}
