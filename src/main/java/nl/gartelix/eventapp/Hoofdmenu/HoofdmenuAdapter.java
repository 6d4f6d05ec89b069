/*
 * Turns a list of MenuItem into list rows, each an inflated hoofdmenu_item layout showing the
 * item's icon and its title. getView reads the item at the row's position from the same list that
 * was handed to the superclass, so the row count and the rows match.
 */
package nl.gartelix.eventapp.Hoofdmenu;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.gartelix.eventapp.Model.MenuItem;
import nl.gartelix.eventapp.R;

/**
 * Shows one row per MenuItem: its icon and its title.
 */
public class HoofdmenuAdapter extends ArrayAdapter<MenuItem> {

    private final Activity context;
    private final List<MenuItem> menuItems;

    public HoofdmenuAdapter(Activity context, List<MenuItem> menuItems) {
        super(context, R.layout.hoofdmenu_item, menuItems);
        this.context = context;
        this.menuItems = menuItems;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.hoofdmenu_item, null, true);

        ImageView menuIcon = (ImageView) rowView.findViewById(R.id.menuIcon);
        TextView menuTitle = (TextView) rowView.findViewById(R.id.menuTitle);

        MenuItem menuItem = menuItems.get(position);

        // imageID and titleStringID are resource ids, so setText(int) looks up the string resource
        // rather than showing the number.
        menuIcon.setImageResource(menuItem.imageID);
        menuTitle.setText(menuItem.titleStringID);

        return rowView;
    }
}
