/*
 * Feeds a RecyclerView strip of small media previews, each row bound from an
 * NnMediaPreviewMiniItem. Images and videos load their Uri through Glide, and any other type shows
 * an overlay with a type icon instead. The selected flag lives on the items, and it picks each
 * row's background. A tap and setSelected both clear every flag, set one and redraw the list.
 * remove, insert and insertArray edit the shared list and notify RecyclerView of the affected
 * range.
 */
package com.renviro.pepito.ui.preview.multiple.adapter.minipreview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renviro.pepito.R;
import com.renviro.pepito.util.MediaUtil;

import java.util.List;

public class NnMiniPreviewAdapter extends RecyclerView.Adapter<NnMiniPreviewAdapter.MiniPreviewViewHolder> {

    /**
     * The caller's own list, stored without copying; getData returns this same instance, so edits
     * made through it skip the notify calls.
     */
    private List<NnMediaPreviewMiniItem> miniItemList;
    private Context context;
    /**
     * Stays null until setOnItemClickListener is called, and a tap still updates selection without
     * it.
     */
    private OnMiniClickListener listener;

    public class MiniPreviewViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;
        private ImageView imageViewMini;
        private ImageView imageViewNotVisible;
        private ImageView imageViewTypeFile;
        private ConstraintLayout layout;

        public MiniPreviewViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.mediaPreviewMini_textView);
            imageViewMini = itemView.findViewById(R.id.mediaPreviewMini_image);
            imageViewNotVisible = itemView.findViewById(R.id.mediaPreviewMini_imageNotVisible);
            imageViewTypeFile = itemView.findViewById(R.id.mediaPreviewMini_imageTypeFile);
            layout = itemView.findViewById(R.id.mediaPreviewMini_layout);
        }
    }

    public NnMiniPreviewAdapter(List<NnMediaPreviewMiniItem> miniItemList, Context context) {
        this.miniItemList = miniItemList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.miniItemList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MiniPreviewViewHolder holder, int position) {
        final NnMediaPreviewMiniItem previewMiniItem = miniItemList.get(position);

        // Holders are recycled, so every optional view is hidden first. Otherwise a row that last
        // showed an audio icon could keep it when rebound to an image.
        holder.imageViewMini.setVisibility(View.GONE);
        holder.imageViewNotVisible.setVisibility(View.GONE);
        holder.imageViewTypeFile.setVisibility(View.GONE);
        holder.textView.setVisibility(View.GONE);

        if(MediaUtil.isImageType(previewMiniItem.getType())){
            Glide.with(context)
                    .load(previewMiniItem.getUri())
                    .into(holder.imageViewMini);
            holder.imageViewMini.setVisibility(View.VISIBLE);
        }else if(MediaUtil.isVideoType(previewMiniItem.getType())){
            Glide.with(context)
                    .load(previewMiniItem.getUri())
                    .into(holder.imageViewMini);
            holder.imageViewMini.setVisibility(View.VISIBLE);
        }else if(MediaUtil.isAudioType(previewMiniItem.getType())){
            holder.imageViewNotVisible.setVisibility(View.VISIBLE);
            holder.imageViewTypeFile.setVisibility(View.VISIBLE);
            holder.imageViewTypeFile.setImageDrawable(context.getDrawable(R.drawable.ic_headset_white_24dp));
            holder.textView.setVisibility(View.VISIBLE);
        }else{
            holder.imageViewNotVisible.setVisibility(View.VISIBLE);
            holder.imageViewTypeFile.setVisibility(View.VISIBLE);
            holder.imageViewTypeFile.setImageDrawable(context.getDrawable(R.drawable.ic_insert_drive_file_white_24dp));
            holder.textView.setVisibility(View.VISIBLE);

        }

        if (previewMiniItem.isSelected()) {
            holder.layout.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_mediapreviewmini_selected));
        } else {
            holder.layout.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_mediapreviewmini_notselected));
        }

        holder.layout.setOnClickListener(v -> {
            // Every flag is cleared first, so the toggle below always turns this item on. Tapping
            // the row that is already selected keeps it selected.
            setNotSelectAll();
            previewMiniItem.setSelected(!previewMiniItem.isSelected());
            // A full refresh, because the previously selected row must also redraw its background,
            // wherever it is.
            notifyDataSetChanged();
            if (listener != null) {
                // The holder's position in the last layout, so a row moved by an insert or remove
                // since this bind reports where it is now.
                int layoutPosition = holder.getLayoutPosition();
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    listener.onMiniClick(previewMiniItem, layoutPosition);
                }
            }

        });
    }

    @NonNull
    @Override
    public MiniPreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_mediapreviewmini, parent, false);

        return new MiniPreviewViewHolder(itemView);
    }

    /**
     * Clears every flag, selects index i and returns that item. For an index outside 0..size-1,
     * List.get throws after the flags are already cleared.
     */
    public NnMediaPreviewMiniItem setSelected(int i){
        setNotSelectAll();
        this.miniItemList.get(i).setSelected(true);
        notifyDataSetChanged();
        return this.miniItemList.get(i);
    }

    /**
     * Removes and returns the item, then notifies a changed range starting there so that later
     * rows rebind at their new positions.
     */
    public NnMediaPreviewMiniItem remove(int position) {
        NnMediaPreviewMiniItem itemDelete = this.miniItemList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.miniItemList.size());
        return itemDelete;
    }

    /**
     * Returns the index where the item landed. With isDeleteLast the position argument is ignored
     * and the item is appended: in a list of 3 it lands at index 3, and 3 is returned.
     */
    public int insert(NnMediaPreviewMiniItem miniItem, int position, boolean isDeleteLast) {
        if (isDeleteLast) {
            this.miniItemList.add(miniItem);
            notifyItemInserted(this.miniItemList.size() - 1);
            position = this.miniItemList.size() - 1;
        } else {
            this.miniItemList.add(position, miniItem);
            notifyItemRangeInserted(position, 1);
        }
        return position;
    }

    /**
     * The notified range starts at the old size: 4 items plus 2 new gives size 6, so the range
     * starts at 4 with a count of 2.
     */
    public void insertArray(List<NnMediaPreviewMiniItem> newsMinis) {
        this.miniItemList.addAll(newsMinis);
        notifyItemRangeInserted(this.miniItemList.size() - newsMinis.size(), newsMinis.size());
    }

    public List<NnMediaPreviewMiniItem> getData() {
        return miniItemList;
    }

    public void setOnItemClickListener(OnMiniClickListener listener) {
        this.listener = listener;
    }

    public interface OnMiniClickListener {
        void onMiniClick(NnMediaPreviewMiniItem miniItem, int position);
    }

    /**
     * Only clears flags, so callers must notify the adapter themselves for the backgrounds to
     * change.
     */
    private void setNotSelectAll(){
        for(NnMediaPreviewMiniItem item: this.miniItemList){
            item.setSelected(false);
        }
    }
}
