package com.syvinix.katoen.notificaciones;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

/**
 * A news row without an image.
 */
public class NotificacionesViewHolder extends RecyclerView.ViewHolder {

    public TextView titulo;
    public TextView cuerpo;
    public TextView fecha;

    public NotificacionesViewHolder(View itemView) {
        super(itemView);
        titulo = itemView.findViewById(R.id.titulo);
        cuerpo = itemView.findViewById(R.id.cuerpo);
        fecha = itemView.findViewById(R.id.fecha);
    }
}
