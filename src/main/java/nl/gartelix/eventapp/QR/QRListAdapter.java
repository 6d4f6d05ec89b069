/*
 * Turns each QRScan in the given list into a row showing its message text. It reads the same list
 * it hands to ArrayAdapter, so the owner's in-place changes followed by notifyDataSetChanged
 * update the rows.
 */
package nl.gartelix.eventapp.QR;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.QRScan;
import nl.gartelix.eventapp.R;

public class QRListAdapter extends ArrayAdapter<QRScan> {

    private final Activity context;
    private final ArrayList<QRScan> scans;

    public QRListAdapter(Activity context,
                         ArrayList<QRScan> scans) {
        super(context, R.layout.qrscan_cells, scans);
        this.context = context;
        this.scans = scans;
    }

    @Override @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        final LayoutInflater inflater = context.getLayoutInflater();
        final QRScan scan = scans.get(position);
        // A new row is inflated on every call; the view passed in is not reused.
        final View rowView = inflater.inflate(R.layout.qrscan_cells, null, true);

        final TextView scanResult = (TextView) rowView.findViewById(R.id.qrscan_answer);
        scanResult.setText(scan.message);
        System.out.println("van het aantal: "+scans.size() + " heeft ;qrcsan("+position+"): "+scan.message+"; heeft als id:"+scan.getId());
        return rowView;
    }
}
