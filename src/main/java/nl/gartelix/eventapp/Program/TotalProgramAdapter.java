/*
 * Binds the list of DayProgram entries to rows that show each day's name, and reports a tapped
 * row's position through Callback.showDay. It keeps the list reference passed to its constructor,
 * so TotalProgramFragment can fill that same list once its reply arrives and then call
 * notifyDataSetChanged to refresh the rows.
 */
package nl.gartelix.eventapp.Program;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.DayProgram;
import nl.gartelix.eventapp.R;

class TotalProgramAdapter extends RecyclerView.Adapter<TotalProgramAdapter.programmaViewHolder> {
    private ArrayList<DayProgram> dayPrograms;
    private Callback callback;

    public interface Callback {
        void showDay(int position);
    }
    TotalProgramAdapter(ArrayList<DayProgram> programArrayList, Callback _callback) {
        dayPrograms = programArrayList;
        callback = _callback;
    }

    @Override
    public programmaViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_dayprogram, parent, false);
        programmaViewHolder vh = new programmaViewHolder(itemView);
        return vh;
    }
    @Override
    public void onBindViewHolder(programmaViewHolder holder, int i) {
        // The listener is rebound on every bind, so a recycled row reports the position it
        // currently shows.
        final int itemPosition = i;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showDay(itemPosition);
            }
        });
        DayProgram dayProgram = dayPrograms.get(i);
        holder.title.setText(dayProgram.name);
    }
    class programmaViewHolder extends RecyclerView.ViewHolder{
        TextView title;

        programmaViewHolder(View view){
            super(view);
            // Only the day name is shown; the row layout supplies a TextView with id Title, as the
            // program cell does.
            title = (TextView)view.findViewById(R.id.Title);
        }
    }
    @Override
    public int getItemCount() {
        return dayPrograms.size();
    }
}
