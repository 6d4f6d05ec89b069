/*
 * Shows a list of labels, each row an inflated vazoaanhetwerk_cell with the text from values and
 * the icon from imageId at the same position.
 */
package nl.gartelix.eventapp.Members;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.gartelix.eventapp.R;

/**
 * One row per entry of values, with the icon at the same index of imageId.
 */
public class VAZOAanhetWerkAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] values;
    private final Integer[] imageId;

    /**
     * values and imageId are paired by index, so imageId needs at least as many entries as values.
     * The superclass gets values and takes its length as the row count.
     */
    public VAZOAanhetWerkAdapter(Activity context, String[] values, Integer[] imageId) {
        super(context, R.layout.vazoaanhetwerk_cell, values);
        this.context = context;
        this.values = values;
        this.imageId = imageId;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.vazoaanhetwerk_cell, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.vazoItemText);
        txtTitle.setText(values[position]);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.vazoItemImage);
        // The Integer is unboxed to the int resource id of the row's icon.
        imageView.setImageResource(imageId[position]);

        return rowView;
    }
}
