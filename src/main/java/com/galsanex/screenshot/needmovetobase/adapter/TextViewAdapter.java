/*
 * Shows a list of strings in a RecyclerView, one inflated TextView per row, and passes a tapped
 * row's TextView to a listener. setData swaps in the list and redraws every row. The listener is
 * held through a weak reference, so the caller must keep its own strong reference or taps only
 * show a toast.
 */
package com.galsanex.screenshot.needmovetobase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TextViewAdapter extends RecyclerView.Adapter<TextViewAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The layout's root view must be a TextView, because ViewHolder casts the inflated item view
     * to one.
     */
    private int mItemLayout;
    private List<String> mListData = new ArrayList<>();
    private WeakReference<TextViewAdapterListener> weakReference;


    public TextViewAdapter(Context context, int itemLayout) {
        this.mItemLayout = itemLayout;
        this.mContext = context;

    }


    public void setListener(TextViewAdapterListener textViewAdapterListener) {
        weakReference = new WeakReference<>(textViewAdapterListener);
    }

    public TextViewAdapterListener getListener() {
        return weakReference == null ? null : weakReference.get();
    }




    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView attaches rows itself.
        View view = LayoutInflater.from(mContext).inflate(mItemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.position = position;
        holder.vTextView.setText(mListData.get(position));
    }


    public void setData(List<String> listData) {
        // The given list is kept as is, not copied, and a null list is allowed: getItemCount then
        // reports 0.
        this.mListData = listData;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mListData!=null? mListData.size():0;
    }


    public interface TextViewAdapterListener{
        void onItemSelect(TextView vTextView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView vTextView;
        private int position;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vTextView = (TextView) itemView;
            vTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            TextViewAdapterListener listener = getListener();
            // Happens when no listener was set or the weakly held one has been collected.
            if(listener==null){
                Toast.makeText(mContext,"Please set listener first",Toast.LENGTH_SHORT).show();
                return;
            }

            listener.onItemSelect((TextView)view);
        }
    }

}
