/*
 * Shows one day's programs as a list. A tap replaces this fragment in fragmentContainer with a
 * ProgramItemFragment for the tapped item and adds the swap to the back stack, so Back returns to
 * the list. setDayProgram must be called before the view is created, because onCreateView reads
 * dayProgram's name and programs with no null check. cameFromMain, when called, sets the flag that
 * is passed on to the activity's action bar title.
 */
package nl.gartelix.eventapp.Program;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.DayProgram;
import nl.gartelix.eventapp.R;

public class DayProgramFragment extends Fragment{

    private ProgressBar progressBar;
    private DayProgram dayProgram;
    private CoordinatorLayout coordinatorLayout;
    private DayProgramAdapter listAdapter;
    private boolean cameFromMainFlag = false;
    private boolean onlyOneDay = false;


    /**
     * Returns this so the call can be chained after construction, as TotalProgramFragment does
     * before it commits the transaction.
     */
    public Fragment cameFromMain(){
        this.cameFromMainFlag = true;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        super.onCreateView(inflater, container, savedInstance);

        View programmaView = inflater.inflate(R.layout.fragment_programma, container, false);
        ((EventAppActivity)getActivity()).setActionBarTitle(dayProgram.name, cameFromMainFlag);
        progressBar = (ProgressBar) programmaView.findViewById(R.id.progressBar);
        RecyclerView programListView = (RecyclerView) programmaView.findViewById(R.id.programmaList);
        coordinatorLayout = (CoordinatorLayout) programmaView.findViewById(R.id.coordinatorLayout);
        // The adapter and the tap callback index the same dayProgram.programs list, so a tapped
        // position maps straight to the item handed to the detail fragment.
        listAdapter = new DayProgramAdapter(
                dayProgram.programs,
                new DayProgramAdapter.Callback() {
                    @Override
                    public void showProgrammaInfo(int position) {
                        ProgramItemFragment programItemFragment = new ProgramItemFragment();
                        programItemFragment.setProgramItem(dayProgram.programs.get(position));
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentContainer, programItemFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
        );

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        programListView.setLayoutManager(mLayoutManager);
        programListView.setItemAnimator(new DefaultItemAnimator());
        programListView.setAdapter(listAdapter);

        // Nothing is loaded here because the day's data is already in dayProgram, so the progress
        // bar is hidden at once.
        progressBar.setVisibility(View.GONE);
        return programmaView;
    }

    public void setDayProgram(DayProgram dayProgram){
        this.dayProgram = dayProgram;
    }

}
