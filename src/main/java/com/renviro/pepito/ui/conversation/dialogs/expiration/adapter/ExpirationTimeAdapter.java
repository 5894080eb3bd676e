/*
 * Backs a RecyclerView of expiration-time choices in which each entry is either a padding spacer
 * or a selectable time option. The type of each ExpirationTimeItem picks the view type. Padding
 * rows reuse the item layout, are resized to paddingHeight, and have their content hidden. The
 * adapter keeps one selected position, drawn with Body2 text and a primary-dark icon tint. A click
 * in a view holder updates that position, reports it to the listener and redraws every row, and
 * setSelecteditem lets the owner change the selection from outside.
 */
package com.renviro.pepito.ui.conversation.dialogs.expiration.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renviro.pepito.R;
import com.renviro.pepito.model.model.ExpirationMsgTime;
import com.renviro.pepito.util.ExpirationUtil;

import java.util.List;

public class ExpirationTimeAdapter extends RecyclerView.Adapter<ExpirationTimeAdapter.ExpirationTimeViewHolder> {

    /**
     * These constants are compared against ExpirationTimeItem.getType(). Any type other than 1 is
     * treated as an item.
     */
    public static final int VIEW_TYPE_PADDING = 1;

    public static final int VIEW_TYPE_ITEM = 2;

    private List<ExpirationTimeItem> expirationMsgTimeList;

    private Context context;

    private IOnExpirationTimeListener listener;

    /**
     * A value of -1 means nothing is highlighted, because adapter positions start at 0 and no row
     * can match it.
     */
    private int currentSelectedPosition = -1;

    /**
     * The height in pixels written into the layout params of padding rows.
     */
    private int paddingHeight = 0;

    public ExpirationTimeAdapter(List<ExpirationTimeItem> expirationMsgTimeList, Context context,
                                 int currenSelected, int paddingHeight,
                                 IOnExpirationTimeListener listener) {
        this.expirationMsgTimeList = expirationMsgTimeList;
        this.context = context;
        this.listener = listener;
        this.currentSelectedPosition = currenSelected;
        this.paddingHeight = paddingHeight;
    }

    @NonNull
    @Override
    public ExpirationTimeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        ExpirationTimeViewHolder expirationTimeViewHolder;

        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_expirationtime, viewGroup, false);
            expirationTimeViewHolder = new ExpirationTimeViewHolder(view);
        } else {
            // Inflating with the parent but without attaching gives the view
            // RecyclerView.LayoutParams, which is what makes the cast below valid. Only the height
            // is overridden.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_expirationtime, viewGroup, false);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.height = paddingHeight;
            view.setLayoutParams(params);
            expirationTimeViewHolder = new ExpirationTimeViewHolder(view);
        }

        return expirationTimeViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        ExpirationTimeItem expirationTimeItem = expirationMsgTimeList.get(position);
        // Example: a type of 1 maps to padding. A type of 2, or the 0 left by the no-arg
        // ExpirationTimeItem constructor, maps to VIEW_TYPE_ITEM.
        if (expirationTimeItem.getType() == VIEW_TYPE_PADDING) {
            viewType = VIEW_TYPE_PADDING;
        } else {
            viewType = VIEW_TYPE_ITEM;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull ExpirationTimeViewHolder expirationTimeViewHolder, int position) {
        // This is fetched for every row, but it is only used for item rows, so padding rows may
        // carry no time.
        ExpirationMsgTime expirationMsgTime = expirationMsgTimeList.get(position).getExpirationMsgTime();

        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            expirationTimeViewHolder.title.setText(ExpirationUtil.getExpirationDisplayValue(context, expirationMsgTime.getTimeSeconds()));
            expirationTimeViewHolder.imageView.setImageDrawable(context.getResources().getDrawable(expirationMsgTime.getIconId(), context.getTheme()));

            // Both branches set the text style and the tint because holders are recycled. A holder
            // that was once drawn as selected must be reset when it is bound to an unselected row.
            if (currentSelectedPosition == position) {
                // The setTextAppearance(int) overload exists only from API 23, so older versions
                // use the Context overload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    expirationTimeViewHolder.title.setTextAppearance(context, android.R.style.TextAppearance_Material_Body2);
                } else {
                    expirationTimeViewHolder.title.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
                }
                DrawableCompat.setTint(expirationTimeViewHolder.imageView.getDrawable(), ContextCompat.getColor(context, R.color.textsecure_primary_dark));
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    expirationTimeViewHolder.title.setTextAppearance(context, android.R.style.TextAppearance_Material_Body1);
                } else {
                    expirationTimeViewHolder.title.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
                }

                DrawableCompat.setTint(expirationTimeViewHolder.imageView.getDrawable(), ContextCompat.getColor(context, R.color.secondary_text));
            }
        } else {
            // INVISIBLE keeps the row's space while hiding its content. Holders are pooled per
            // view type, so a padding holder is never rebound as an item and does not need to be
            // made visible again.
            expirationTimeViewHolder.title.setVisibility(View.INVISIBLE);
            expirationTimeViewHolder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return expirationMsgTimeList.size();
    }

    /**
     * Declared as a non-static inner class so that onClick can write currentSelectedPosition and
     * call notifyDataSetChanged on the enclosing adapter.
     */
    public class ExpirationTimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public ImageView imageView;
        public CoordinatorLayout coordinatorLayout;

        public ExpirationTimeViewHolder(@NonNull View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.itemExpiration_textViewName);
            this.imageView = itemView.findViewById(R.id.itemExpiration_image);
            this.coordinatorLayout = itemView.findViewById(R.id.itemExpiration_coordinator);

            // Clicks are captured on the coordinator view inside the row, and padding rows get
            // this listener as well.
            coordinatorLayout.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // During pending layout updates getAdapterPosition can return -1. In that case the
            // selection clears and the listener receives -1.
            currentSelectedPosition = getAdapterPosition();
            listener.onExpirationTimeClick(view, getAdapterPosition());
            // The whole list is redrawn so that the previously selected row loses its highlight.
            notifyDataSetChanged();
        }
    }

    public interface IOnExpirationTimeListener {
        void onExpirationTimeClick(View view, int position);
    }

    /**
     * Same rule as a click but without notifying the listener. Passing -1 clears the highlight.
     */
    public void setSelecteditem(int selecteditem) {
        this.currentSelectedPosition = selecteditem;
        notifyDataSetChanged();
    }
}
