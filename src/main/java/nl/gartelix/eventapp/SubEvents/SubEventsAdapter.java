/*
 * Renders each SmallEvent of a list as one subeventcell row that shows only its eventName. The
 * list given to the constructor is kept by reference, so when its owner refills that list and
 * calls notifyDataSetChanged, getView reads the new contents.
 */
package nl.gartelix.eventapp.SubEvents;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.SmallEvent;
import nl.gartelix.eventapp.R;

public class SubEventsAdapter extends ArrayAdapter<SmallEvent> {

    private final Activity context;
    private final ArrayList<SmallEvent> subEvents;


    public SubEventsAdapter(Activity context,  ArrayList<SmallEvent> subEvents) {
        super(context, R.layout.subeventcell, subEvents);
        this.context = context;
        this.subEvents = subEvents;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call, with no parent passed, so the view argument is
        // not reused.
        View rowView= inflater.inflate(R.layout.subeventcell, null, true);
        TextView eventNaam = (TextView) rowView.findViewById(R.id.eventNaam);


        // position indexes the shared list and must be below its current size.
        SmallEvent evenement = subEvents.get(position);

        eventNaam.setText(evenement.eventName);

        return rowView;
    }
}
