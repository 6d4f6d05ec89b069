/*
 * Fills each list row with a Member's name and a logo image loaded by Glide. The list it reads is
 * the same object CompanyListFragment clears and refills, so after notifyDataSetChanged the rows
 * show the current contents.
 */
package nl.gartelix.eventapp.Members;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import nl.gartelix.eventapp.Model.Member;
import nl.gartelix.eventapp.R;

class CompanyListAdapter extends ArrayAdapter<Member> {
    private final Activity context;
    private final List<Member> vazoLidList;

    CompanyListAdapter(Activity context, List<Member> memberList) {
        super(context, R.layout.memberlist, memberList);

        this.context = context;
        this.vazoLidList = memberList;
    }

    /**
     * Inflates a new memberlist row for the Member at the given position, sets its name text and
     * starts the asynchronous logo load into the row's image.
     */
    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        Member member = vazoLidList.get(position);
        View rowView = inflater.inflate(R.layout.memberlist, null, true);

        TextView companyName = (TextView) rowView.findViewById(R.id.company_name);
        companyName.setText(member.naam);

        ImageView mImageView = (ImageView) rowView.findViewById(R.id.logoVazoLid);
        Glide.with(context.getApplicationContext()).load(member.logo).into(mImageView);

        return rowView;
    }
}
