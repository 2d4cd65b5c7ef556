package com.syvinix.katoen.notificaciones;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvinix.katoen.R;

/**
 * A news row with its image, and the progress shown until the image has loaded.
 */
public class NotificacionesImageViewHolder extends NotificacionesViewHolder {

    public ImageView image;
    public ProgressBar progress;

    public NotificacionesImageViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        progress = itemView.findViewById(R.id.progress);
    }
}
