package nl.gartelix.eventapp.Timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.Timeline;
import nl.gartelix.eventapp.R;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.timeLineViewHolder> {

    private ArrayList<Timeline> timelineList;
    private Date lastLookedAtTimeline;
    private Context context;

    public class timeLineViewHolder extends RecyclerView.ViewHolder {
        public TextView username, datum, content;
        public ImageView avatar, mediaUrl, notificationImageView;
        public RelativeLayout mediaUrlLayout;

        public timeLineViewHolder(View view) {
            super(view);
            username = (TextView) view.findViewById(R.id.usernameTxt);
            datum = (TextView) view.findViewById(R.id.timestampTxt);
            content = (TextView) view.findViewById(R.id.contentTxt);
            avatar = (ImageView) view.findViewById(R.id.avatarImg);
            mediaUrl = (ImageView) view.findViewById(R.id.mediaurlImg);
            mediaUrlLayout = (RelativeLayout) view.findViewById(R.id.mediaurlImgLayout);
            notificationImageView = (ImageView) view.findViewById(R.id.notification_circle);
        }
    }

    public TimelineAdapter(ArrayList<Timeline> timelineList, Date lastlookedAtTime) {
        this.timelineList = timelineList;
        this.lastLookedAtTimeline = lastlookedAtTime;
    }

    @Override
    public timeLineViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_timeline, parent, false);

        return new timeLineViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(timeLineViewHolder holder, int position) {
        Timeline timeLineObject = timelineList.get(position);

        //Kijk naar of hij ongelezen is.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date timeOfObject = null;
        try
        {
            timeOfObject = format.parse(timeLineObject.timestamp);
            System.out.println("time"+timeOfObject);
            System.out.println("time2"+lastLookedAtTimeline);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        try
        {
            if (!(timeOfObject == null) && timeOfObject.before(lastLookedAtTimeline))
            {
                holder.notificationImageView.setVisibility(View.GONE);
            }
            else
            {
                // recycled holders may still have the circle hidden
                holder.notificationImageView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
            System.out.println("wtf fout:" + e.getMessage());
        }
        //de drawable is een custom shape. Hiervan wil ik de kleur aanpassen.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            holder.notificationImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.timeline_notification_circle, null));
        } else {
            holder.notificationImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.timeline_notification_circle));
        }
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) holder.notificationImageView.getDrawable()).findDrawableByLayerId(R.id.layer1);
        System.out.println("color:"+Global.event.primaireColor);
        shape.setColor(Color.parseColor(Global.event.primaireColor));

        holder.username.setText(timeLineObject.username);
        holder.datum.setText(timeLineObject.niceTime);
        holder.content.setText(timeLineObject.content);

        //icoon en tekst bepalen
        String specialText = "";
        int iconResId = 0;
        // A recycled row may still show, or still be loading, the avatar of another entry.
        Glide.clear(holder.avatar);
        holder.avatar.setImageDrawable(null);

        switch (timeLineObject.what){
            case "newuser": {
                iconResId = R.mipmap.timeline_nieuwe_gebruiker;
                specialText = context.getString(R.string.new_user);
                break;
            }
            case "newshout": {
                iconResId = R.mipmap.timeline_nieuwe_shout;
                specialText = context.getString(R.string.added_new_shout);
                break;
            }
            case "addedphoto": {
                iconResId = R.mipmap.timeline_foto_toegevoegd;
                specialText = context.getString(R.string.added_new_image);
                break;
            }
            case "pushbericht":{
                    iconResId = R.mipmap.timeline_nieuw_pushbericht;
                    specialText = context.getString(R.string.new_pushmessage);
                    break;
            }
            case "updateUser": {
                specialText = context.getString(R.string.profile_photo_update);
                if (timeLineObject.avatar == null) {
                        iconResId = R.mipmap.emptyuser;
                } else {
                    loadTimeObjectAvatar(holder, timeLineObject);
                }
                break;
            }
            case "twittertweet":
                specialText = "Tweet: @" + timeLineObject.username;
                if (timeLineObject.avatar == null) {
                    iconResId = R.mipmap.timeline_nieuwe_shout;
                } else {
                    loadTimeObjectAvatar(holder, timeLineObject);
                }
                break;
        }

        loadContent(holder, timeLineObject);

        if (iconResId != 0) {
            setDrawable(holder, iconResId);
        }
        // The action text follows the user's name; a tweet's text holds the name already, and an
        // unknown type shows the name alone.
        if (timeLineObject.what.equals("twittertweet")) {
            holder.username.setText(specialText);
        } else if (!specialText.equals("")) {
            holder.username.setText(timeLineObject.username + " - " + specialText);
        }
    }

    private void loadTimeObjectAvatar(final timeLineViewHolder holder, final Timeline timeObject)
    {
        Glide.with(context.getApplicationContext()).load(timeObject.avatar).asBitmap().centerCrop().placeholder(R.drawable.emptychatuser).into(new BitmapImageViewTarget(holder.avatar) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.avatar.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    private void loadContent(final timeLineViewHolder holder, final Timeline timeObject)
    {
        if(timeObject.mediaUrl.length()>0 && timeObject.mediaUrl.equals("null")==false)
        {
            holder.mediaUrlLayout.setVisibility(View.VISIBLE);

            Glide.with(context.getApplicationContext()).load(timeObject.mediaUrl).asBitmap().centerCrop().into(holder.mediaUrl);
        } else {
            Glide.clear(holder.mediaUrl);
            holder.mediaUrlLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return timelineList.size();
    }

    private void setDrawable(timeLineViewHolder holder, int iconResId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            holder.avatar.setImageDrawable(context.getResources().getDrawable(iconResId, null));
        }else{
            holder.avatar.setImageDrawable(context.getResources().getDrawable(iconResId));
        }
    }

}
