/*
 * Adapts the poll list to rows of the pollcells layout, each showing one question from vraag and a
 * circle icon whose inner layer is tinted with colorHex. The icon is checked when zichtbaar holds
 * a non-null value at the same position. PollSurveyFragment fills zichtbaar with the answer
 * position stored after a vote, or null when there is none.
 */
package nl.gartelix.eventapp.PollSurvey;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.R;

public class CustomlistPolls extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> vraag;
    /**
     * Must be at least as long as vraag, since each row reads both lists at its own position.
     */
    private final ArrayList<String> zichtbaar;
    private final String colorHex;

    public CustomlistPolls(Activity context, ArrayList<String> vraag, ArrayList<String> zichtbaar, String colorHex) {
        super(context, R.layout.pollcells, vraag);
        this.context = context;
        this.vraag = vraag;
        this.zichtbaar = zichtbaar;
        this.colorHex = colorHex;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView;
        rowView = inflater.inflate(R.layout.pollcells, null, true);

        TextView txtVraag = (TextView) rowView.findViewById(R.id.vraag);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.algestemd);


        txtVraag.setText(vraag.get(position));
        if (zichtbaar.get(position) != null) {
            Drawable res;
            // API 23 and up load through ResourcesCompat; older versions use the older Resources
            // call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                res = ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle_checked, null);
            } else {
                res = context.getResources().getDrawable(R.drawable.circle_checked);
            }
            imageView.setImageDrawable(res);
        } else {
            Drawable res;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                res = ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle_empty, null);
            } else {
                res = context.getResources().getDrawable(R.drawable.circle_empty);
            }
            imageView.setImageDrawable(res);
        }
        // Both circle drawables must be layer lists with a GradientDrawable under layer1, and only
        // that layer is recoloured.
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) imageView.getDrawable()).findDrawableByLayerId(R.id.layer1);
        shape.setColor(Color.parseColor(colorHex));

        return rowView;
    }
}
