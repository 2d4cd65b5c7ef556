/*
 * Shows notifications in a RecyclerView with three row types: a notification without an image, a
 * notification whose image Glide loads, and a trailing loader row present while hasNextPage is
 * true. The body text becomes a SpannableString in which #words and @words turn into Hashtag and
 * CalloutLink spans, made tappable through LinkMovementMethod. A date includes its year only when
 * that year differs from the current one. setData replaces the whole list and redraws every row,
 * while addData appends a page and reports only the inserted rows and the loader row's removal.
 */
package com.syvinix.katoen.notificaciones;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Notificacion;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.DateFormatHelper;
import com.syvinix.katoen.utils.PaginationViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListNotificacionesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BitmapFactory.Options options;
    private Context mContext;
    private List<Notificacion> mItems;
    /**
     * Starts true, so the loader row shows before the first page arrives.
     */
    private boolean hasNextPage;

    public ListNotificacionesAdapter(Context mContext, List<Notificacion> mItems) {
        this.mContext = mContext;
        this.mItems = mItems;
        hasNextPage = true;
        this.options = new BitmapFactory.Options();
        this.options.inMutable = true;
        this.options.inSampleSize = 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The only position past the list is the loader row at index mItems.size().
        if (position >= mItems.size()) {
            return Constants.LOADER_LAYOUT_ID;
        } else {
            Notificacion notify = mItems.get(position);
            // An empty URL selects the layout without an image. getUrlImage must not return null
            // here.
            if (notify.getUrlImage().isEmpty()) {
                return Constants.NOTIFICACION_NO_IMAGE;
            } else {
                return Constants.NOTIFICACION_IMAGE;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case Constants.LOADER_LAYOUT_ID:
                v = LayoutInflater.from(mContext).inflate(R.layout.loading_pagination_layout, parent, false);
                return new PaginationViewHolder(v);
            case Constants.NOTIFICACION_NO_IMAGE:
                v = LayoutInflater.from(mContext).inflate(R.layout.notificacion_no_image_item, parent, false);
                return new NotificacionesViewHolder(v);
            case Constants.NOTIFICACION_IMAGE:
                v = LayoutInflater.from(mContext).inflate(R.layout.notificacion_item, parent, false);
                return new NotificacionesImageViewHolder(v);
            // Any unknown view type falls back to the loader layout.
            default:
                v = LayoutInflater.from(mContext).inflate(R.layout.loading_pagination_layout, parent, false);
                return new PaginationViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderBase, int position) {
        // The loader row has no data to bind.
        if (position >= mItems.size()) {
            return;
        }
        Notificacion notificacion = mItems.get(position);
        // This repeats the test in getItemViewType, so the cast matches the holder created for
        // this row.
        if (notificacion.getUrlImage().isEmpty()) {
            // SIN IMAGEN
            final NotificacionesViewHolder holder = (NotificacionesViewHolder) holderBase;
            Locale locale = mContext.getResources().getConfiguration().locale;
            holder.titulo.setText(notificacion.getTitulo());
            SpannableString cuerpoSpan = detectaTextTwitter(notificacion.getCuerpo());

            // Without LinkMovementMethod, a tap on the text would never reach the spans' onClick.
            holder.cuerpo.setMovementMethod(LinkMovementMethod.getInstance());
            holder.cuerpo.setText(cuerpoSpan);
            String dateNotify;
            // A notification from an earlier year uses the format with the year, and one from the
            // current year omits it.
            if (Calendar.getInstance().get(Calendar.YEAR) != DateFormatHelper.getCalendarFromDate(notificacion.getDate()).get(Calendar.YEAR)) {
                dateNotify = DateFormatHelper.getFormattedDateFromDate(locale, notificacion.getDate(), DateFormatHelper.FORMATO_NOTIFICACION_ANYO);
            } else {
                dateNotify = DateFormatHelper.getFormattedDateFromDate(locale, notificacion.getDate(), DateFormatHelper.FORMATO_NOTIFICACION_NO_ANYO);
            }

            holder.fecha.setText(dateNotify);
        } else {
            // CON IMAGEN
            final NotificacionesImageViewHolder holder = (NotificacionesImageViewHolder) holderBase;
            Locale locale = mContext.getResources().getConfiguration().locale;
            holder.titulo.setText(notificacion.getTitulo());
            SpannableString cuerpoSpan = detectaTextTwitter(notificacion.getCuerpo());

            holder.cuerpo.setMovementMethod(LinkMovementMethod.getInstance());
            holder.cuerpo.setText(cuerpoSpan);
            String dateNotify;

            if (Calendar.getInstance().get(Calendar.YEAR) != DateFormatHelper.getCalendarFromDate(notificacion.getDate()).get(Calendar.YEAR)) {
                dateNotify = DateFormatHelper.getFormattedDateFromDate(locale, notificacion.getDate(), DateFormatHelper.FORMATO_NOTIFICACION_ANYO);
            } else {
                dateNotify = DateFormatHelper.getFormattedDateFromDate(locale, notificacion.getDate(), DateFormatHelper.FORMATO_NOTIFICACION_NO_ANYO);
            }

            holder.fecha.setText(dateNotify);
            // The spinner stays visible until Glide delivers the image.
            holder.progress.setVisibility(View.VISIBLE);

            Glide.with(mContext)
                    .load(notificacion.getUrlImage())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves Glide's default failure handling in place,
                            // and the spinner is not hidden on this path.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false afterwards lets Glide put the drawable into the
                            // image view itself.
                            holder.progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.image);
        }
    }

    private SpannableString detectaTextTwitter(String textoOriginal) {
        // Hashtags and mentions are found in separate passes, and each match receives its own
        // span.
        ArrayList<int[]> hashtag = getSpans(textoOriginal, '#');
        ArrayList<int[]> arrobas = getSpans(textoOriginal, '@');
        SpannableString spannable = new SpannableString(textoOriginal);
        for (int i = 0; i < hashtag.size(); i++) {
            int[] tmp = hashtag.get(i);
            int inicio = tmp[0];
            int fin = tmp[1];
            spannable.setSpan(new Hashtag(mContext), inicio, fin, 0);
        }
        for (int i = 0; i < arrobas.size(); i++) {
            int[] tmp = arrobas.get(i);
            int inicio = tmp[0];
            int fin = tmp[1];
            spannable.setSpan(new CalloutLink(mContext), inicio, fin, 0);
        }
        return spannable;
    }

    private ArrayList<int[]> getSpans(String textoOriginal, char c) {
        ArrayList<int[]> spans = new ArrayList<int[]>();
        // The char is followed by one or more word characters. For example, in "Hola #feria
        // @news!" the '#' pass finds 5..11, the '@' pass finds 12..17, and the '!' ends the match
        // because it is not a word character.
        Pattern pattern = Pattern.compile(c + "\\w+");
        Matcher matcher = pattern.matcher(textoOriginal);
        while (matcher.find()) {
            spans.add(new int[]{matcher.start(), matcher.end()});
        }
        return spans;
    }

    @Override
    public long getItemId(int position) {
        // Returns the notification's id for a row in the list.
        return mItems.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // One extra row holds the loader, so 20 notifications with a next page give 21 rows.
        return hasNextPage ? mItems.size() + 1 : mItems.size();
    }

    /**
     * Ingresa nuevos elementos al adaptador, de forma que este hace el llamado al metodo de actualizar la lista de Recycler View
     *
     * @param items       elementos
     * @param nextPageBoolean pagina siguiente en el paginador
     */
    public void setData(List<Notificacion> items, boolean nextPageBoolean) {
        // The flag is set before the full refresh, so getItemCount already includes or drops the
        // loader row.
        hasNextPage = nextPageBoolean;
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Agrega elementos en el adaptador
     *
     * @param items       elementos
     * @param nextPageBoolean pagina siguiente en el paginador
     */
    public void addData(List<Notificacion> items, boolean nextPageBoolean) {
        // The old flag shows whether a loader row was on screen before this page.
        boolean hadNextPage = hasNextPage;
        hasNextPage = nextPageBoolean;
        // New rows start at the old size. With 20 items plus 10 new ones, rows 20..29 are inserted
        // and the loader moves from 20 to 30.
        int lastIndex = mItems.size();
        // The page is appended into the list object the adapter was given, so that list must be
        // mutable, and the caller holding it sees the new items.
        mItems.addAll(items);
        notifyItemRangeInserted(lastIndex, items.size());
        // The loading row, now past the new items, goes when no page is left.
        if (hadNextPage && !hasNextPage) notifyItemRemoved(mItems.size());

    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<Notificacion> getData() {
        return mItems;
    }
}
