/*
 * Shows servers as a list of rows holding their names, and reports the tapped row's ServerItemData
 * to OnItemClickListener. The adapter reads straight from the list it was given, so later changes
 * to that list show only after a notify call.
 */
package com.draverio.doctorapp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.models.splash_screen.ServerItemData;

import java.util.ArrayList;

public class ServersRecyclerViewAdapter extends RecyclerView.Adapter<ServersRecyclerViewAdapter.ViewHolder> {

    private Context context;
    /**
     * The same list object the caller passed in, not a copy; positions index straight into it.
     */
    private ArrayList<ServerItemData> itemsData;
    private final OnItemClickListener listener;

    public ServersRecyclerViewAdapter(Context context, ArrayList<ServerItemData> itemsData,
                                      OnItemClickListener listener) {
        this.context = context;
        this.itemsData = itemsData;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the list (not attached), so the layout params set on the item's root in
        // XML are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_custom_dialog_recycler_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The click handler is set on every bind, so a recycled holder reports the item that is
        // now at this position.
        holder.bind(itemsData.get(position), listener);
        holder.serverNameText.setText(itemsData.get(position).getServerName());
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout mainLayout;
        TextView serverNameText;

        public ViewHolder(View itemView) {
            super(itemView);
            initialElements(itemView);
            setFonts();
        }

        private void initialElements(View itemView) {
            serverNameText = itemView.findViewById(R.id.item_province_rva_text);
            mainLayout = itemView.findViewById(R.id.item_province_rva_main_layout);
        }

        private void setFonts() {
            // Loads the medium font from the app's assets for each new holder; the path must match
            // the asset file name exactly, or createFromAsset fails.
            Typeface typefaceMedium = Typeface.createFromAsset(
                    context.getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf");
            serverNameText.setTypeface(typefaceMedium);
        }

        public void bind(final ServerItemData item, final OnItemClickListener listener) {

            itemView.setOnClickListener((View v) -> listener.onItemClick(item));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ServerItemData serverItemData);
    }
}
