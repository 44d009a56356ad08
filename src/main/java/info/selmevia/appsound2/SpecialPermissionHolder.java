package info.selmevia.appsound2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the title, subtitle and image views of one special-permission list row.
 */
class SpecialPermissionHolder {
    public TextView nameView;
    public TextView subTitleView;
    public ImageView imageView;

    public SpecialPermissionHolder(View v) {
        nameView = v.findViewById(R.id.tvName);
        subTitleView = v.findViewById(R.id.tvSubTitle);
        imageView = v.findViewById(R.id.image);
    }
}
