package com.draverio.doctorapp.drawerItems;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.draverio.doctorapp.R;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import java.util.List;

/**
 * A primary drawer item whose icon is loaded from a URL through the DrawerImageLoader the screen
 * sets up.
 * <p>
 * The URL icon is kept apart from the library's icon field: the library would try to open an
 * http Uri itself (through the ContentResolver) and then hide the icon view.
 */
public class CustomUrlPrimaryDrawerItem extends AbstractBadgeableDrawerItem<CustomUrlPrimaryDrawerItem> {

    private static final String IMAGE_TAG = "customUrlItem";

    private ImageHolder urlIcon;

    public CustomUrlPrimaryDrawerItem() {
    }

    /**
     * Sets the icon to the image at url; a null or empty url leaves the item without an icon.
     */
    public CustomUrlPrimaryDrawerItem withIcon(String url) {
        this.urlIcon = (url == null || url.isEmpty()) ? null : new ImageHolder(Uri.parse(url));
        return this;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void bindView(AbstractBadgeableDrawerItem.ViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);
        ImageView iconView = iconView(viewHolder);
        if (iconView != null && urlIcon != null) {
            iconView.setVisibility(View.VISIBLE);
            urlIcon.applyTo(iconView, IMAGE_TAG);
        }
    }

    @Override
    public void unbindView(AbstractBadgeableDrawerItem.ViewHolder viewHolder) {
        super.unbindView(viewHolder);
        ImageView iconView = iconView(viewHolder);
        if (iconView != null) {
            DrawerImageLoader.getInstance().cancelImage(iconView);
            iconView.setImageBitmap(null);
        }
    }

    private static ImageView iconView(AbstractBadgeableDrawerItem.ViewHolder viewHolder) {
        return viewHolder.itemView.findViewById(R.id.material_drawer_icon);
    }
}
