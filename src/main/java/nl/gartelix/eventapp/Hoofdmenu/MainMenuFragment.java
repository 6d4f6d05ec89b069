/*
 * Shows the current event's menu as a list and passes item clicks, by position, to a registered
 * callback. onCreateView titles the action bar with the event name from Global and binds the list
 * view. onActivityCreated picks the sub-event menu or the main menu from HoofdMenuGlobals, first
 * appending a sub-events entry to the sub-event menu when the app runs in multi-event mode.
 * RegisterCallback has to be called before the user taps an item, since the click listener calls
 * the callback directly.
 */
package nl.gartelix.eventapp.Hoofdmenu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.HoofdMenuGlobals;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.MenuItem;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsFragment;
import nl.gartelix.eventapp.Utils.Helper;

public class MainMenuFragment extends Fragment {
    private ListView menuListView;
    /**
     * Stays null until RegisterCallback is called.
     */
    private Callback callback;

    /**
     * Interface for opening the screen of a selected menu item
     */
    public interface Callback {
        void openSubFragment(int position);
    }

    /**
     * Register provided callback
     */
    public void RegisterCallback(Callback _callback) {
        callback = _callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View rootView = inflater.inflate(R.layout.fragment_main_menu, container,
                false);

        // Global.event supplies the name used for both the log line and the action bar title.
        Event event = Global.event;
        System.out.println("currentEventName:" + event.name);

        // Set actionbar title
        ((EventAppActivity) getActivity()).setActionBarTitle(event.name, false);

        menuListView = (ListView) rootView.findViewById(R.id.list);

        return rootView;
    }

    /**
     * Fill the list with the main menu or the sub event menu
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        HoofdmenuAdapter adapter;

        if(Helper.isMultiEvent()){
            // The shared flag makes repeated creation replace the entry instead of stacking it:
            // the last item, assumed to be the one added on a previous pass, is removed before
            // adding it again, so the list size stays the same.
            if(Global.multiEvent_alreadyAdded){
                int last = HoofdMenuGlobals.subEventMenu.size() - 1;
                HoofdMenuGlobals.subEventMenu.remove(last);
            }
            Global.multiEvent_alreadyAdded = true;
            HoofdMenuGlobals.subEventMenu.add(new MenuItem(new SubEventsFragment(), R.mipmap.main_evenementenhandje, R.string.events_symposium));
        }

        // Global.isSubEvent decides which shared list backs the adapter; both lists are static and
        // shared with other screens.
        if (Global.isSubEvent) {
            //                  if isSubEvent then use Sub Event Menu
            adapter = new HoofdmenuAdapter(getActivity(), HoofdMenuGlobals.subEventMenu);
        } else {
            //                  if not in a sub event use normal menu.
            adapter = new HoofdmenuAdapter(getActivity(), HoofdMenuGlobals.mainMenuList);
        }
        menuListView.setAdapter(adapter);
        // Click listener in the list
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The position is an index into whichever list was given to the adapter,
                        // so the receiver has to resolve it against that same list.
                        callback.openSubFragment(position);
            }
        });
    }
}
