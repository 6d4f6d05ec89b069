/*
 * Renders each AvailableEvent as an evenementencells row that shows its naam and datum. The list
 * passed in is both handed to ArrayAdapter and kept here, so getCount from the superclass and
 * getItem read the same instance. Callers change that list in place and call notifyDataSetChanged
 * rather than replacing it.
 */
package nl.gartelix.eventapp.AvailableEvents;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.AvailableEvent;
import nl.gartelix.eventapp.R;

public class AvailableEventsAdapter extends ArrayAdapter<AvailableEvent> {

	private final Activity context;
	private final ArrayList<AvailableEvent> evenementen;

	public AvailableEventsAdapter(Activity context, ArrayList<AvailableEvent> evenementen) {
		super(context, R.layout.evenementencells, evenementen);
		this.context = context;
		this.evenementen = evenementen;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Inflates a new row on every call and fills it from the event at this position.
		View rowView = inflater.inflate(R.layout.evenementencells, null, true);
		TextView eventNaam = (TextView) rowView.findViewById(R.id.eventNaam);
		TextView eventDatum = (TextView) rowView.findViewById(R.id.eventDatum);
		AvailableEvent evenement = evenementen.get(position);

		// Populate cell
		eventNaam.setText(evenement.naam);
		eventDatum.setText(evenement.datum);

		return rowView;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public AvailableEvent getItem(int position) {
		return evenementen.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so click listeners must identify the row by position.
		return 0;
	}
}
