/*
 * Binds a list of RokuInfo entries to roku_list rows in a RecyclerView, showing model name, model
 * number, part of the UUID and a developer-mode image in each row. Row taps go to an optional
 * OnRokuClickListener together with the holder, the position and the entry.
 */
package com.zalralin.sideloadapp.test.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.purple.easy.installer.R;
import com.zalralin.remote.tv.RokuSearchResult;
import com.zalralin.sideloadapp.test.models.RokuInfo;

import java.util.ArrayList;

public class RokuDeviceAdapter extends RecyclerView.Adapter<RokuDeviceAdapter.RokuViewHolder> {
    /**
     * Replaced in the constructor by the caller's list reference itself, so later changes to that
     * list show once the adapter is notified.
     */
    ArrayList<RokuInfo> rokuInfos = new ArrayList<>();
    LayoutInflater inflater;
    public OnRokuClickListener clickListener;

    public RokuDeviceAdapter(Context context, ArrayList<RokuInfo> rokuInfoList, ArrayList<RokuSearchResult> rokuDeviceList, String ipAddress, RecyclerView recyclerView, OnRokuClickListener onRokuClickListener) {
        Log.d("ADAPTER", "ROKULIST");
        Log.d("ADAPTER", String.valueOf(rokuInfoList.size()));
        rokuInfos = rokuInfoList;
        this.clickListener = onRokuClickListener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return rokuInfos.size();
    }


    @Override
    public void onBindViewHolder(RokuViewHolder holder, final int position) {
        final RokuInfo rokuInfo = rokuInfos.get(position);
        holder.modelNameText.setText(rokuInfo.getRokuModelName());
        holder.modelNumberText.setText(rokuInfo.getRokuModel());
        // Drops the first 14 characters of the UUID; a UUID shorter than 14 characters makes
        // substring throw.
        holder.locationText.setText(rokuInfo.getRokuUUID().substring(14));
        Log.d("UUID_111", rokuInfo.getRokuUUID().substring(14));
        Log.d("UUID_111_locatnAdter", rokuInfo.getLocation());
        Log.d("Testing_Array_uuidAdter", rokuInfo.getRokuUUID().substring(14));
        Log.d("Testing_Array_loonAdter", rokuInfo.getLocation());

        Log.e("RokuDevicesRecyclerAd", "onBindViewHolder: rokuInfo.isEnableDeveloperMode():" + rokuInfo.isEnableDeveloperMode());
        // A device with developer mode off gets the enable_developermode image, and one with it on
        // gets disable_developermode.
        if (!rokuInfo.isEnableDeveloperMode()) {
            holder.thumbnail.setImageResource(R.drawable.enable_developermode);
        } else {
            holder.thumbnail.setImageResource(R.drawable.disable_developermode);
        }
        // position and rokuInfo are captured at bind time; with a null listener a tap does
        // nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onRokuClick(holder, position, rokuInfo);
                }
            }
        });
    }

    @Override
    public RokuViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.roku_list, parent, false);
        return new RokuViewHolder(view);
    }

    public interface OnRokuClickListener {
        void onRokuClick(RokuViewHolder holder, int position, RokuInfo rokuInfo);
    }

    /**
     * Looks up the row's views once per inflated layout so each bind can reuse them.
     */
    public class RokuViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView modelNameText;
        TextView modelNumberText;
        TextView locationText;
        LinearLayout container;

        public RokuViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            modelNameText = itemView.findViewById(R.id.roku_modelName);
            modelNumberText = itemView.findViewById(R.id.roku_modelNumber);
            locationText = itemView.findViewById(R.id.roku_location);
            container = itemView.findViewById(R.id.linear_layout);
        }
    }
}
