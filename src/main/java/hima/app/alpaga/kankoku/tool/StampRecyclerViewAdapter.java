/*
 * Lists the small stamp images from Stamps.stampsSmall, one item per array entry, with the
 * position used as the array index. Taps are reported through OnStampClick with that index, and no
 * other state is kept.
 */
package hima.app.alpaga.kankoku.tool;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Stamps;

public class StampRecyclerViewAdapter extends RecyclerView.Adapter<StampRecyclerViewAdapter.ViewHolder> {

    private final Context context;
    private OnStampClick onStampClick;

    public StampRecyclerViewAdapter(Context context, OnStampClick onStampClick) {
        this.context = context;
        this.onStampClick = onStampClick;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stamp_small, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mImage.setImageResource(Stamps.stampsSmall[position]);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, since the one passed to onBindViewHolder may
                // be stale once the holder is reused. RecyclerView gives NO_POSITION (-1) while
                // the item's position is unknown, and that value is passed on as is.
                onStampClick.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return Stamps.stampsSmall.length;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mImage = v.findViewById(R.id.stampImage);
        }

    }

    /**
     * idx is the index into Stamps.stampsSmall of the tapped stamp.
     */
    public interface OnStampClick {
        public void onClick(int idx);
    }

}
