/*
 * Shows a list of images, each loaded into its cell by Glide, and works in one of two modes. In
 * normal mode a tap hands the tapped model to the registered listener. In delete mode a tick icon
 * appears on every cell, and a tap flips that model's selected flag instead. The selection is
 * stored on the ImageModel objects themselves, so rebinding, setAll, isSelectFull and
 * getSelectItem all read and write the same state. setData replaces the list and redraws
 * everything.
 */
package com.galsanex.screenshot.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.managers.MediaStoreManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    /**
     * Holds the caller's list by reference, since setData assigns it without copying, so selection
     * changes made here are seen by whoever passed the list in.
     */
    private List<MediaStoreManager.ImageModel> imageModelList = new ArrayList<>();
    private boolean isDeleteMode = false;
    private Context context;
    /**
     * The adapter keeps only a weak reference, so it does not keep the listener alive; getListener
     * returns null if no listener was set or if it has been collected.
     */
    private WeakReference<ImageAdapterListener> weakReference;

    public ImageAdapter(Context context) {
        this.context = context;
    }

    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, viewGroup, false);
        return new ViewHolder(view);
    }

    public void setListener(ImageAdapterListener listener) {
        weakReference = new WeakReference<>(listener);
    }

    public ImageAdapterListener getListener() {
        if (weakReference == null) {
            return null;
        }
        return weakReference.get();
    }

    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The holder remembers the position it was bound to so that onClick can find its model;
        // each rebind overwrites the value.
        viewHolder.position = position;
        // The tick is shown only in delete mode, and its icon is blue when the model is selected
        // and gray when it is not.
        viewHolder.vTick.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        viewHolder.vTick.setImageResource(imageModelList.get(position).isSelected() ? R.drawable.ic_tick_blue : R.drawable.ic_tick_gray);
        Glide.with(context)
                .load(imageModelList.get(position).getContentUri())
                .centerCrop()
                .into(viewHolder.vImage);
    }

    public void setDeleteMode(boolean isDeleteMode) {
        this.isDeleteMode = isDeleteMode;
        // A full refresh is needed because every visible cell must show or hide its tick.
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    public void setData(List<MediaStoreManager.ImageModel> imageModelList) {
        this.imageModelList = imageModelList;
        notifyDataSetChanged();
    }

    /**
     * Until setData is called the list is empty, so nothing is selected.
     */
    public List<MediaStoreManager.ImageModel> getSelectItem() {
        List<MediaStoreManager.ImageModel> listSelectedImage = new ArrayList<>();
        for (MediaStoreManager.ImageModel i : imageModelList) {
            if (i.isSelected()) {
                listSelectedImage.add(i);
            }
        }
        return listSelectedImage;
    }

    public int getItemCount() {
        // A null list is reported as zero items.
        return imageModelList != null ? imageModelList.size() : 0;
    }

    /**
     * The loop returns false at the first unselected model; an empty list never enters the loop,
     * so it counts as fully selected and the method returns true.
     */
    public boolean isSelectFull() {
        for (MediaStoreManager.ImageModel i : imageModelList) {
            if (!i.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The flag is written into every model, and then all cells are redrawn so their tick icons
     * match.
     */
    public void setAll(boolean isSelect) {
        for (MediaStoreManager.ImageModel i : imageModelList) {
            i.setSelected(isSelect);
        }
        notifyDataSetChanged();
    }

    public interface ImageAdapterListener {
        void onImageSelect(MediaStoreManager.ImageModel imageModel);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView vImage;
        private ImageView vTick;
        private int position;

        public ViewHolder(View view) {
            super(view);
            vImage = view.findViewById(R.id.iv_gallery);
            vTick = view.findViewById(R.id.iv_tick);
            vImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (!isDeleteMode) {
                getListener().onImageSelect(imageModelList.get(position));
            } else {
                // In delete mode a tap toggles the model's flag, and only this one cell is redrawn
                // to swap its tick icon.
                imageModelList.get(position).setSelected(!imageModelList.get(position).isSelected());
                notifyItemChanged(position);
            }
        }
    }
}
