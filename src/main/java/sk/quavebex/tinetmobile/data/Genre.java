package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

/**
 * Archive genre. An empty Genre (null name) stands for the popular content, which sends no genre
 * filter.
 */
public class Genre {
    public int id;
    public String name;
    /**
     * Loaded pages of the genre's content, null until the first page arrives
     */
    public ArrayList<GenreItem> genreItems;
    public boolean hasAllItems;

    public void addNewItems(ArrayList<GenreItem> items) {
        genreItems.addAll(items);
    }
}
