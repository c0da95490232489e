/*
 * Presents a cancelable list of ServerItemData entries in a single-column RecyclerView and returns
 * the tapped entry to the caller. The constructor stores the list, title and listener. onCreate
 * inflates the list layout, then setFonts prepares the header, initialRecyclerView binds the list,
 * and initialBtnClose wires the close icon. Selecting an item calls the listener with that item
 * and then dismisses; closing or cancelling returns nothing. The search box and note area of the
 * layout are hidden, so no filtering is offered.
 */
package com.draverio.doctorapp.ui.customDialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ServersRecyclerViewAdapter;
import com.draverio.doctorapp.models.splash_screen.ServerItemData;

import java.util.ArrayList;
import java.util.Objects;

public class ServerListCustomDialogClass extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(ServerItemData item);
    }

    private Context context;
    private RecyclerView recyclerView;
    /**
     * The list is handed to the adapter as given; this class itself does not copy or alter it.
     */
    private ArrayList<ServerItemData> itemsData;
    private ServersRecyclerViewAdapter adapter;
    private TextView noteText, topBarText;
    private String topTitle;
    private ImageView btnClose;
    private RelativeLayout searchLayout;
    private EditText searchEditText;
    /**
     * Final and set once; the item click handler calls it without a null check.
     */
    private final OnItemClickListener listener;

    public ServerListCustomDialogClass(Context context, ArrayList<ServerItemData> itemsData, String topTitle, OnItemClickListener listener) {
        super(context);
        this.context = context;
        this.itemsData = itemsData;
        this.topTitle = topTitle;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_list_items);

        setCancelable(true);
        Window window = getWindow();
        // requireNonNull throws a NullPointerException right here if there is no window, instead
        // of failing at a later call.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // setFonts also finds the header views, so it must run before anything touches topBarText
        // or noteText; the other two steps look up their own views.
        setFonts();
        initialRecyclerView(itemsData);
        initialBtnClose();
    }

    private void initialBtnClose() {
        btnClose = findViewById(R.id.cd_province_btn_close);
        btnClose.setOnClickListener(view -> {
            dismiss();
        });
    }

    private void setFonts() {

        Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum)_Light.ttf");
        Typeface mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf");

        noteText = findViewById(R.id.cd_province_note_layout);
        topBarText = findViewById(R.id.cd_province_top_bar_text);
        searchEditText = findViewById(R.id.cd_province_search_editText);
        searchLayout = findViewById(R.id.cd_province_search_layout);

        // Only the title bar, the list and the close button stay visible.
        searchLayout.setVisibility(View.GONE);
        noteText.setVisibility(View.GONE);

        noteText.setTypeface(lightFont);
        searchEditText.setTypeface(lightFont);
        topBarText.setTypeface(mediumFont);


        topBarText.setText(topTitle);

    }

    private void initialRecyclerView(ArrayList<ServerItemData> itemsData) {

        // The listener fires before dismiss, the reverse of the other dialogs here, so the
        // callback runs while the dialog is still showing.
        adapter = new ServersRecyclerViewAdapter(context, itemsData, data -> {
            this.listener.onItemClick(data);
            dismiss();
        });

        recyclerView = findViewById(R.id.cd_province_recycler_view);
        // A grid with a span count of 1 and vertical orientation lays the items out as a plain
        // one-column list.
        final GridLayoutManager manager = new GridLayoutManager(context, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setFocusable(false);
        // With nested scrolling off, the list does not pass its scroll deltas to an enclosing
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        // This asks the adapter to rebind every row from itemsData.
        adapter.notifyDataSetChanged();
    }
}
