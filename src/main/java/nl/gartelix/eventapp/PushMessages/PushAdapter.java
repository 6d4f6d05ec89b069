/*
 * Shows a list of Push items in a RecyclerView, one inflated cell per item with its creation date
 * and message text. The adapter keeps the list it is given rather than building its own, so the
 * owner changes that list and then notifies the adapter for new rows to appear.
 */
package nl.gartelix.eventapp.PushMessages;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.Push;
import nl.gartelix.eventapp.R;

public class PushAdapter extends RecyclerView.Adapter<PushAdapter.pushViewHolder> {

    /**
     * Same list the creating fragment fills; its size is the row count.
     */
    private ArrayList<Push> pushmessages;


    public PushAdapter(ArrayList<Push> pushArrayList) {
        pushmessages = pushArrayList;
    }

    @Override
    public PushAdapter.pushViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_pushbericht, parent, false);

        return new PushAdapter.pushViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PushAdapter.pushViewHolder holder, int position) {
        // The position indexes the shared list directly, so the list must not shrink between
        // notify and bind.
        holder.placementTime.setText(pushmessages.get(position).dateCreated);
        holder.content.setText(pushmessages.get(position).message);
    }

    @Override
    public int getItemCount() {
        return pushmessages.size();
    }

    public class pushViewHolder extends RecyclerView.ViewHolder {
        public TextView placementTime, content;

        public pushViewHolder(View view) {
            super(view);
            placementTime = (TextView) view.findViewById(R.id.PlacementDate);
            content =  (TextView) view.findViewById(R.id.content);
        }
    }
}
