/*
 * Shows one row per message with its user name, formatted date and user picture, newest at the
 * top. Tapping a row or its picture opens ProfileActivity for that user. Rows live in mValues,
 * whose order is the display order. addItemSimple keeps one row per user by moving that user's row
 * to the top, and remove drops a message. Each change is reported with the matching notify call so
 * the RecyclerView can animate it. Binding sets a placeholder icon and then asks Buffer for the
 * user's picture.
 */
package hima.app.alpaga.kankoku.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hima.app.alpaga.kankoku.ProfileActivity;
import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<Message> mValues;
    protected final SimpleDateFormat sdf;

    public ProfileRecyclerViewAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    public ProfileRecyclerViewAdapter(Context context, List<Message> messages) {
        this.context = context;
        // The given list is kept, not copied, so changes made through this adapter also show in
        // the caller's list.
        mValues = messages;
        sdf = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_liste_profile, parent, false);
        return new ViewHolderGeneric(view);
    }

    /**
     * Users are compared with equals on getUser(). Example: for rows [A, B, C] and a new message
     * from C, index 2 is removed and the message goes to index 0, giving [C, A, B]. A user with no
     * row is simply inserted at 0.
     */
    public void addItemSimple(Message message) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).getUser().equals(message.getUser())) {
                mValues.remove(i);
                mValues.add(0, message);
                // A move rather than a remove plus an insert lets the RecyclerView animate the row
                // to the top; the change then binds the new message's date.
                notifyItemMoved(i, 0);
                notifyItemChanged(0);
                return;
            }
        }
        mValues.add(0, message);
        notifyItemInserted(0);
    }

    public void remove(Message message) {
        // indexOf relies on Message.equals, and a message not in the list changes nothing.
        int i = mValues.indexOf(message);
        if (i >= 0) {
            mValues.remove(i);
            notifyItemRemoved(i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder gholder, int position) {
        final Message message = mValues.get(position);
        final Bundle bundle = new Bundle();
        bundle.putString("user", message.getUser());
        bundle.putString("userName", message.getUserName());

        final ViewHolderGeneric holder = (ViewHolderGeneric) gholder;
        holder.mUserName.setText(message.getUserName());
        holder.mDate.setText(sdf.format(mValues.get(position).getDate()));
        // The launcher icon is set first so a recycled row does not keep the previous user's
        // picture while the new one loads.
        holder.mImage.setImageResource(R.mipmap.ic_launcher);
        setListenerProfile(holder.mImage, bundle);
        setListenerProfile(holder.mView, bundle);
        // render image
        Buffer.getDrawable(holder.itemView.getContext(), Buffer.getImageUrl(message.getUser(), "0"),
                new Buffer.GetDrawable() {
                    @Override
                    public void getDrawableNow(Drawable d) {
                        holder.mImage.setImageDrawable(d);
                    }

                    // This holder is not touched here, since it may have been rebound to another
                    // row by then; every row is bound again instead.
                    @Override
                    public void getDrawableWait(Drawable d) {
                        ProfileRecyclerViewAdapter.this.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The intent uses the adapter's context and carries the user and userName extras built in
     * onBindViewHolder; a null view is skipped.
     */
    private void setListenerProfile(View view, final Bundle bundle) {
        if (view == null) return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profile = new Intent(context, ProfileActivity.class);
                profile.putExtras(bundle);
                context.startActivity(profile);
            }
        });
    }


    /**
     * Looks up the row's views once by id; mView is the whole row, which also opens the profile.
     */
    public static class ViewHolderGeneric extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDate;
        public final TextView mUserName;
        public final ImageView mImage;

        public ViewHolderGeneric(View v) {
            super(v);
            mView = v;
            mDate = v.findViewById(R.id.messageDate);
            mUserName = v.findViewById(R.id.userName);
            mImage = v.findViewById(R.id.imageView);
        }

    }

}
