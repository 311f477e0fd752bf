package com.dexati.adclient;

import android.app.Application;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service's app carousel (outside code that is not rebuilt here): it shows
 * each entry of the parallel arrays plainly, as its image above its title, perRow entries a row.
 */
public class AppCarousel {

    public static void show(Application application, LinearLayout container, int perRow, String[] names,
                            String[] titles, String[] packages, Integer[] images) {
        LinearLayout row = null;
        for (int i = 0; i < titles.length; i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(container.getContext());
                container.addView(row);
            }
            LinearLayout entry = new LinearLayout(container.getContext());
            entry.setOrientation(LinearLayout.VERTICAL);
            entry.setGravity(Gravity.CENTER_HORIZONTAL);
            entry.setTag(packages[i]);
            entry.setContentDescription(names[i]);
            ImageView image = new ImageView(container.getContext());
            image.setImageResource(images[i]);
            entry.addView(image);
            TextView title = new TextView(container.getContext());
            title.setText(titles[i]);
            entry.addView(title);
            row.addView(entry, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
