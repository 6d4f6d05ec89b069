/*
 * Shows a fixed two-entry menu: the first entry opens a WebFragment for the general information
 * page and the second opens CompanyListFragment. Each choice replaces the content of
 * fragmentContainer and adds the transaction to the back stack, so Back returns to this menu.
 */
package nl.gartelix.eventapp.Members;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.WebView.WebFragment;

public class VAZOAanhetWerkFragment extends Fragment {

    /**
     * Row labels, matched by index with imageId. Their order must agree with the position checks
     * in the click listener.
     */
    String[] values = new String[] {
            "Algemene Informatie",
            "Aangesloten bedrijven"
    };
    /**
     * One icon per label at the same index; both rows use the same icon.
     */
    private Integer[] imageId = {
            R.mipmap.vazoaanhetwerk,
            R.mipmap.vazoaanhetwerk,
    };


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View membersView = inflater.inflate(R.layout.fragment_membersworking, container, false);

        ((EventAppActivity)getActivity()).setActionBarTitle(getString(R.string.title_members_fragment), true);

        VAZOAanhetWerkAdapter adapter = new VAZOAanhetWerkAdapter(getActivity(),values,imageId);

        ListView list = (ListView) membersView.findViewById(R.id.list);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Positions 0 and 1 are the two labels above; any other position does nothing.
                if (position == 0) {
                    overzichtpagina();
                }
                if(position ==1){
                    ledenlijst();
                }
            }

        });
        return membersView;
    }

    private void overzichtpagina(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The web fragment is given the API path getVazoAanHetWerk/ and the members title
        // resource.
        WebFragment generalPage = (WebFragment) new WebFragment().SetURI("getVazoAanHetWerk/", R.string.title_members_fragment);
        fragmentTransaction.replace(R.id.fragmentContainer, generalPage);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void ledenlijst(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A new list fragment is created on each tap, so the company list is requested again every
        // time.
        CompanyListFragment companyListFragment = new CompanyListFragment();
        fragmentTransaction.replace(R.id.fragmentContainer, companyListFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
