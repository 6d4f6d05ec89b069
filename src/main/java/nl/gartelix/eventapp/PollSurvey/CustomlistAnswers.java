/*
 * Adapts the vote screen's answer list to rows of the antwoordcells layout. Each row shows the
 * text from antwoord at its position, and every row after the first also gets a circle icon. The
 * icon is checked or empty according to afbeelding, which holds one flag per answer and so is read
 * one index below the row position. The icon's inner layer is tinted with one of the two event
 * colours.
 */
package nl.gartelix.eventapp.PollSurvey;

import android.app.Activity;
import android.app.Fragment;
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

import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.R;

public class CustomlistAnswers extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> antwoord;
    /**
     * One flag per answer, without the header row, so it is one shorter than antwoord; true marks
     * the answer the user voted for.
     */
    private final ArrayList<Boolean> afbeelding;
    private final Fragment fragment;
    private final String colorHexPrimair;
    private final String colorHexSecundair;

    public CustomlistAnswers(Activity context, ArrayList<String> antwoord, ArrayList<Boolean> afbeelding, Fragment fragment, String colorHexSecundair, String colorHexPrimair) {
        super(context, R.layout.antwoordcells, antwoord);
        this.context = context;
        this.antwoord = antwoord;
        this.afbeelding = afbeelding;
        this.fragment = fragment;
        this.colorHexPrimair = colorHexPrimair;
        this.colorHexSecundair = colorHexSecundair;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView;
        rowView = inflater.inflate(R.layout.antwoordcells, null, true);

        TextView txtantwoord = (TextView) rowView.findViewById(R.id.antwoord);
        txtantwoord.setText(antwoord.get(position));

        ImageView image = (ImageView) rowView.findViewById(R.id.cirkelafb);
        image.setAdjustViewBounds(true);

        // Row 0 is the header and keeps the layout's own image; for row 3, for example, the flag
        // is read at index 2.
        if (position > 0) {
            int imageResource;
            Drawable res;
            boolean votedOnAnswer = afbeelding.get(position - 1);
            if (votedOnAnswer) {
                imageResource = fragment.getResources().getIdentifier("circle_checked", "drawable", context.getPackageName());
            } else {
                imageResource = fragment.getResources().getIdentifier("circle_empty", "drawable", context.getPackageName());
            }

            // API 23 and up load the drawable through ResourcesCompat; older versions use the
            // older Resources call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                res = ResourcesCompat.getDrawable(context.getResources(), imageResource, null);
            } else {
                res = context.getResources().getDrawable(imageResource);
            }

            image.setImageDrawable(res);

            boolean onlyOneColorPoints = MainApplication.getContext().getResources().getBoolean(R.bool.onlyOneColorPoints);
            // Both circle drawables must be layer lists whose layer1 layer is a GradientDrawable,
            // or these casts fail.
            GradientDrawable shape = (GradientDrawable) ((LayerDrawable) image.getDrawable()).findDrawableByLayerId(R.id.layer1);
            shape.setColor(Color.parseColor(colorHexSecundair));
            // Even rows get the primary colour unless the onlyOneColorPoints flag is set: row 1 is
            // secondary, row 2 primary, row 3 secondary.
            if (position % 2 == 0 && !onlyOneColorPoints) {
                shape.setColor(Color.parseColor(colorHexPrimair));
            } else {
                shape.setColor(Color.parseColor(colorHexSecundair));
            }


        }

        return rowView;
    }
}
