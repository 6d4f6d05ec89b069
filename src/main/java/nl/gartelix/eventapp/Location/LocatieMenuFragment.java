/*
 * Shows the location of the current event, Global.event: its name, address and postal city, and
 * three buttons in the event's primary color. Two of the buttons push a WebFragment onto the back
 * stack, one with the location info and one with the floor map. The third hands a geo URI to
 * whichever app handles ACTION_VIEW. Global.event is read once when the view is created, so the
 * texts and the route belong to the event that was current at that moment.
 */
package nl.gartelix.eventapp.Location;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.WebView.WebFragment;

/**
 * Toont de locatie van het huidige event, met knoppen naar de locatie-informatie, de plattegrond
 * en een route naar de locatie.
 */
public class LocatieMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View locatieView = inflater.inflate(R.layout.fragment_locatie_menu, container, false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.location_menu), true);

        // Kept in a final local so the route button's listener uses this same event object.
        final Event currentEvent = Global.event;

        ((TextView) locatieView.findViewById(R.id.locationName)).setText(currentEvent.locationName);
        ((TextView) locatieView.findViewById(R.id.locationAdress)).setText(currentEvent.locationAdress);
        ((TextView) locatieView.findViewById(R.id.locationPostalCity)).setText(currentEvent.postal_city);

        // parseColor needs a color string such as "#RRGGBB" and throws IllegalArgumentException
        // for one it cannot read. The same int tints all three buttons.
        int color = Color.parseColor(currentEvent.primaireColor);

        Button locationInfo = (Button) locatieView.findViewById(R.id.locationInfoBtn);
        locationInfo.setBackgroundColor(color);
        locationInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new WebFragment().SetURI(Global.SBAPI_getInfoLocation, R.string.location_info));
            }
        });

        Button locationMap = (Button) locatieView.findViewById(R.id.locationMapBtn);
        locationMap.setBackgroundColor(color);
        locationMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new WebFragment().SetURI(Global.SBAPI_getLocationMap, R.string.floor_map));
            }
        });

        Button locationRoute = (Button) locatieView.findViewById(R.id.locationRouteBtn);
        locationRoute.setBackgroundColor(color);
        locationRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // geo:lat,lon?q=lat,lon(label) lets the maps app show the location and plan a route to it.
                String latLon = currentEvent.lat + "," + currentEvent.lon;
                // Example: lat 52.1, lon 5.1 and name "Hal A" give
                // geo:52.1,5.1?q=52.1,5.1(Hal%20A). The name is encoded, so spaces or brackets in
                // it stay inside the label.
                Uri geoUri = Uri.parse("geo:" + latLon + "?q=" + latLon + "(" + Uri.encode(currentEvent.locationName) + ")");
                startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
            }
        });

        return locatieView;
    }

    /**
     * Replaces the screen in the activity's fragmentContainer and records the change on the back
     * stack, so Back returns to this location menu.
     */
    private void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        // add it so you can reverse the action by tapping back
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
