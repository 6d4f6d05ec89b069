/*
 * Lists QR scan results stored through QRScan and lets the user start a new scan. onCreateView
 * requests camera permission, loads the stored scans into a QRListAdapter, and wires the button to
 * open QRScanner for a result. onActivityResult saves a non-empty result with a time prefix.
 * onResume then reloads every stored scan, deletes the first entries beyond the configured
 * maximum, and reverses the list for display.
 */
package nl.gartelix.eventapp.QR;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Collections;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.QRScan;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class QRFragment extends Fragment {
    // this lists contains the answers
    private ArrayList<QRScan> scanArrayList;
    private QRListAdapter qrListAdapter;

    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Links the scanner activity started by the button to the branch in onActivityResult.
     */
    static final int SCAN_CODE_REQUEST_CODE = 7;

    /**
     * Static, so shared by all instances; it is reset from the integer resource each time
     * onCreateView runs, before onResume reads it.
     */
    public static int AMOUNT_OF_SCANS;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View qrView = inflater.inflate(R.layout.fragment_qr_scanner, container,
                false);

        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.QRscanner), true);

        scanArrayList = new ArrayList<>();
        progressBar = (ProgressBar)  qrView.findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) qrView.findViewById(R.id.coordinatorLayout);
        AMOUNT_OF_SCANS = Helper.getInteger(R.integer.maxAmountOfQRScans);
        checkPermissionsWithDexter();
        // This replaces the empty list made above. The adapter receives this instance, and onResume
        // later refills it in place.
        scanArrayList = (ArrayList<QRScan>) QRScan.listAll(QRScan.class);
        qrListAdapter = new QRListAdapter( getActivity(), scanArrayList);

        ListView list = (ListView) qrView.findViewById(R.id.listScans);
        list.setAdapter(qrListAdapter);

        Button startScan = (Button) qrView.findViewById(R.id.startQRScan);

        startScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), QRScanner.class);
                startActivityForResult(i, SCAN_CODE_REQUEST_CODE);

            }


        });
        progressBar.setVisibility(View.GONE);
        return qrView;
    }

    private void checkPermissionsWithDexter(){
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) { }
                    // On denial, a dialog explains that the camera is needed; its OK button
                    // dismisses it and pops the fragment back stack.
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Camera permissie")
                                .setMessage("Om een QR-code te kunnen scannen zijn permissies voor de camera nodig.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getFragmentManager().popBackStack();
                                    }
                                })
                                .show();

                    }
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without a custom rationale screen.
                        token.continuePermissionRequest();
                    }
                }).check();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refilled in place because the adapter holds this same instance.
        scanArrayList.clear();
        scanArrayList.addAll(QRScan.listAll(QRScan.class));
        // Example: with a maximum of 20 and 23 stored scans, deleteSomeScans removes the first 3
        // in listAll order from both the database and the list.
        if(scanArrayList.size() > AMOUNT_OF_SCANS) {
            deleteSomeScans();

        }
        // Reversing happens after trimming, so deletion always works on the front of the listAll
        // order.
        Collections.reverse(scanArrayList);
        qrListAdapter.notifyDataSetChanged();
    }


    private void deleteSomeScans(){

        // Each pass deletes one stored record and drops it from the list, stopping when the size
        // equals AMOUNT_OF_SCANS; a maximum of 0 removes every scan.
        while(scanArrayList.size() > AMOUNT_OF_SCANS) {
        QRScan deleteScan = scanArrayList.get(0);
        deleteScan.delete();
        scanArrayList.remove(0);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == SCAN_CODE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing or empty results are not saved.
                final String result = data.getStringExtra("result");
		if(result != null && !result.equals("")){
                QRScan newQRScan = new QRScan();
                // The stored text is Helper's current-time string, ": ", then the scan; it appears
                // after onResume reloads the list on return from the scanner.
                newQRScan.message = Helper.getStringNow() + ": "+ result;
                newQRScan.save();
		} else {
System.out.println("oeiii was null bijna toegevoegd");
}
            }

            // Cancelling the scanner, such as with the back button, shows this message.
            if (resultCode == Activity.RESULT_CANCELED) {

                Snackbar.make(coordinatorLayout, "Fout bij het scannen", Snackbar.LENGTH_LONG).show();

            }
	
        }
    }


}
