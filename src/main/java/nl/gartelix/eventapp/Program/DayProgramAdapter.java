/*
 * Binds a list of Program items to RecyclerView rows, each showing the start time and title, and
 * reports a tapped row's position through Callback. The adapter keeps the list reference it is
 * given rather than building its own. After the owner changes that list it has to call a notify
 * method, or the rows fall out of step with the data.
 */
package nl.gartelix.eventapp.Program;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.Program;
import nl.gartelix.eventapp.R;

class DayProgramAdapter extends RecyclerView.Adapter<DayProgramAdapter.programmaViewHolder> {
    private ArrayList<Program> programs;
    private Callback callback;

    public interface Callback {
        void showProgrammaInfo(int position);
    }
    DayProgramAdapter(ArrayList<Program> programArrayList, Callback _callback) {
        programs = programArrayList;
        callback = _callback;
    }

    @Override
    public programmaViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_programma, parent, false);
        programmaViewHolder vh = new programmaViewHolder(itemView);
        return vh;
    }
    @Override
    public void onBindViewHolder(programmaViewHolder holder, int i) {
        // The click listener is set again on every bind, so a recycled row view always reports the
        // position it was last bound to, not the one it was first created for.
        final int itemPosition = i;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showProgrammaInfo(itemPosition);
            }
        });
        // The start time is shown as the raw string held in the model, with no parsing or
        // formatting.
        Program singleProgram = programs.get(i);
        holder.startTime.setText(singleProgram.startTijd);
        holder.title.setText(singleProgram.title);
    }
    class programmaViewHolder extends RecyclerView.ViewHolder{
        TextView startTime;
        TextView title;

        programmaViewHolder(View view){
            super(view);
            // The holder looks up both views once per inflated row, so binding only sets text and
            // does no further view lookups.
            startTime = (TextView)view.findViewById(R.id.startTime);
            title = (TextView)view.findViewById(R.id.Title);
        }
    }
    @Override
    public int getItemCount() {
        return programs.size();
    }
}
