/*
 * Shows a single drawable under the message-board title. The drawable's name comes from a string
 * resource, is resolved to a resource ID at runtime and is loaded by Glide.
 */
package nl.gartelix.eventapp.Media;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.R;

public class ShowImageFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View showImageView = inflater.inflate(R.layout.fragment_showimage, container, false);

        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_messageboard_fragment), true);

        String drawableName = getString(R.string.MessageboardInfo);

        ImageView imageView = (ImageView) showImageView.findViewById(R.id.showImage);
        Context c = MainApplication.getContext();
        Resources resources = c.getResources();
        // getIdentifier returns 0 when no drawable with that name exists in the app's package, so
        // the string resource must name a drawable exactly.
        int drawableId = resources.getIdentifier(drawableName, "drawable",
                MainApplication.getContext().getPackageName());

        // Glide is given the application context, so the load is not tied to this fragment's
        // lifecycle.
        Glide.with(getActivity().getApplicationContext()).load(drawableId).into(imageView);

        return showImageView;
    }
}
