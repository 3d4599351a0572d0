/*
 * Holds a position and four Android views in package-private fields, with no methods.
 */
package com.driver.jolt.joltdriver.model;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder {

    int position;

    TextView header;
    TextView lineitem;
    ProgressBar progress;
    ImageView icon;

}
