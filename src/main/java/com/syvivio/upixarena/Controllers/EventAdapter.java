/*
 * Fills one list row per Event. It looks up team logos in local storage by lowercased actor name,
 * sizes and shows one or two logo views, sets the live marker, labels, place and formatted date
 * and time, then fades the logos in. The adapter reads straight from the list reference passed to
 * the constructor, so later changes to that list appear on the next getCount and getView calls.
 * When no logo file is found, a built-in icon chosen by event type is shown instead.
 */
package com.syvivio.upixarena.Controllers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;
import app.ui.dialog.Dialogs;
import storage.LogoStore;

import java.util.ArrayList;
import java.util.Objects;

public final class EventAdapter extends BaseAdapter
{
    public final Context context;
    /**
     * Raw list of Event objects shared with the caller; a null list counts as empty in getCount.
     */
    public final ArrayList events;

    public final String logTag = "EvtAdapter";

    public EventAdapter(FragmentActivity context, ArrayList<Event> evtList)
    {
        this.context = context;
        this.events = evtList;
    }

    /**
     * Row ids are just positions, so an id does not follow its event when the list changes.
     */
    public long getItemId(int position)
    {
        return position;
    }

    public Object getItem(int position)
    {
        return (Event) events.get(position);
    }

    public int getCount()
    {
        Log.d(logTag,"getCount()="+(events == null ? 0 : events.size()));
        return events == null ? 0 : events.size();
    }

    /**
     * Sets every field of the row each time, because a recycled convertView still holds the
     * previous event's images, sizes, visibility and text.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        byte[] actor1Logo = null;
        byte[] actor2Logo = null;

        Event event = (Event) this.events.get(position);

        // Names are lowercased to form logo file names, so an actor named "Team" is read from
        // "team.logo". An empty name skips the lookup and leaves that logo null.
        String actor1BaseLabel = event.getmActor1Name().toLowerCase();
        String actor2BaseLabel = event.getmActor2Name().toLowerCase();

        boolean hasPremiumAccess = Dialogs.hasPremiumAccess;

        if (actor1BaseLabel.length() > 0)
        {
            actor1Logo = LogoStore.readBytes(context, actor1BaseLabel + ".logo");
        }
        if (actor2BaseLabel.length() > 0)
        {
            actor2Logo = LogoStore.readBytes(context, actor2BaseLabel + ".logo");
        }

        LayoutInflater inflater = null;
        View vi = convertView;
        if (vi == null)
        {
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row's layout params come from the inflated root
            // alone.
            vi = inflater.inflate(R.layout.fragment_event_row,null);
        }

        ImageView imgLogo1 = null;
        ImageView imgLogo2 = null;
        ImageView imgIcon = null;
        ImageView imgEvtLive = null;

        imgLogo1 = (ImageView) vi.findViewById(R.id.logo_upix);
        imgLogo2 = (ImageView) vi.findViewById(R.id.logo_stadium);
        imgIcon = (ImageView) vi.findViewById(R.id.icobase);
        imgEvtLive = (ImageView) vi.findViewById(R.id.event_live);

        TextView textLabel1 = null;
        TextView textLabel2 = null;
        TextView txtEvtLabel = null;
        TextView txtCity = null;
        TextView txtArenaLabel = null;
        TextView txtEvtDate = null;
        TextView txtEvtTime = null;

        textLabel1 = (TextView) vi.findViewById(R.id.line_a);
        textLabel2 = (TextView) vi.findViewById(R.id.line_b);
        txtEvtLabel = (TextView) vi.findViewById(R.id.event_title);
        txtCity = (TextView) vi.findViewById(R.id.address);
        txtArenaLabel = (TextView) vi.findViewById(R.id.address_line_2);
        txtEvtDate = (TextView) vi.findViewById(R.id.event_date);
        txtEvtTime = (TextView) vi.findViewById(R.id.event_time);

        // The icon view's maximum width and height drive the logo sizes below.
        int width = imgIcon.getMaxWidth();
        int height = imgIcon.getMaxHeight();

        // With both logos, the two views become squares with the icon's max width as their side.
        // Otherwise the second view is hidden and the first becomes a strip four times as wide as
        // it is tall: a max height of 40 gives a 160 by 40 view.
        if (actor1Logo != null && actor2Logo != null)
        {
            imgLogo1.getLayoutParams().height=width;
            imgLogo1.getLayoutParams().width=width;
            imgLogo2.getLayoutParams().height=width;
            imgLogo2.getLayoutParams().width=width;
            imgLogo2.setVisibility(View.VISIBLE);
        }
        else
        {
            imgLogo2.setVisibility(View.GONE);
            imgLogo1.getLayoutParams().height=height;
            imgLogo1.getLayoutParams().width=height * 4;
        }
        // Both logos start fully transparent so the animation at the end fades them in.
        imgLogo1.setAlpha((float) 0.0);
        imgLogo2.setAlpha((float) 0.0);

        // A status of "1" marks the event as live; any other value hides the marker.
        if (event.getmEvtStatus().equals("1"))
            imgEvtLive.setVisibility(View.VISIBLE);
        else
            imgEvtLive.setVisibility(View.GONE);

        String actor1Label = event.getmActor1Label();
        String actor2Label = event.getmActor2Label();

        // With both labels, each gets its own line. With only one, the first line shows whichever
        // label is present and the second line is hidden.
        if (actor1Label.length() > 0 && actor2Label.length() > 0)
        {
            textLabel1.setText(actor1Label);
            textLabel1.setVisibility(View.VISIBLE);
            textLabel2.setText(actor2Label);
            textLabel2.setVisibility(View.VISIBLE);
        }
        else if  (actor1Label.length() > 0)
        {
            textLabel1.setText(actor1Label);
            textLabel2.setVisibility(View.GONE);
        }
        else
        {
            textLabel1.setText(actor2Label);
            textLabel2.setVisibility(View.GONE);
        }

        txtEvtLabel.setText(event.getmEvtLabel());
        txtCity.setText(event.getmCity());
        txtArenaLabel.setText(event.getmArenaLabel());
        txtEvtDate.setText(Dialogs.formatEventDateShort(event.getmEvtDate()));
        txtEvtTime.setText(Dialogs.formatEventTime(event.getmEvtDate()));

        // The lowercased type is compared with string resources to pick the fallback icon, so it
        // matches only resources whose text is already lowercase.
        String evtType = event.getmEvtType().toLowerCase();

        if (actor1Logo == null && actor2Logo == null)
        {
            // CENTER keeps the fallback icon at its own size instead of scaling it to the widened
            // view.
            imgLogo1.setScaleType(ImageView.ScaleType.CENTER);
            if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_rugby_union)))
                imgLogo1.setImageResource(R.drawable.i121);
            else if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_rugby_xiii)))
                imgLogo1.setImageResource(R.drawable.i120);
            else if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_football)))
                imgLogo1.setImageResource(R.drawable.i11c);
            else if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_futsal)))
                imgLogo1.setImageResource(R.drawable.i11e);
            else if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_motogp)))
                imgLogo1.setImageResource(R.drawable.i127);
            else if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_grand_prix)))
                imgLogo1.setImageResource(R.drawable.i129);
            else if (Objects.equals(evtType, context.getResources().getString(R.string.evt_type_autres_courses)))
                imgLogo1.setImageResource(R.drawable.i122);
            else
                imgLogo1.setImageResource(R.drawable.i132);
        }
        else
        {
            // Two logos are cropped to fill their square views. A single logo goes into the first
            // view and is scaled down to fit inside the strip.
            if (actor1Logo != null && actor2Logo != null)
            {
                imgLogo1.setImageBitmap(BitmapFactory.decodeByteArray(actor1Logo, 0, actor1Logo.length));
                imgLogo1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgLogo2.setImageBitmap(BitmapFactory.decodeByteArray(actor2Logo, 0, actor2Logo.length));
                imgLogo2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else if (actor1Logo != null)
            {
                imgLogo1.setImageBitmap(BitmapFactory.decodeByteArray(actor1Logo, 0, actor1Logo.length));
                imgLogo1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else
            {
                imgLogo1.setImageBitmap(BitmapFactory.decodeByteArray(actor2Logo, 0, actor2Logo.length));
                imgLogo1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }

        // Both 500 ms fades run together; the second view is animated even when it is hidden.
        ValueAnimator animF1 = ObjectAnimator.ofFloat(imgLogo1, "alpha", 0f, 1f);
        animF1.setDuration(500);
        ValueAnimator animF2 = ObjectAnimator.ofFloat(imgLogo2, "alpha", 0f, 1f);
        animF2.setDuration(500);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animF1).with(animF2);
        animSet.start();

        return vi;
    }

}
