/*
 * Clickable span placed on #words in notification text. It draws in the primary color, and a tap
 * opens the WebView activity with an "EXTRAS" list holding HASHTAG followed by the word without
 * its '#'.
 */
package com.syvinix.katoen.notificaciones;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.syvinix.katoen.R;
import com.syvinix.katoen.utils.Constants;

import java.util.ArrayList;

public class Hashtag extends ClickableSpan {

    TextPaint textPaint;
    Context context;

    public Hashtag(Context context) {
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        textPaint = ds;
        textPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onClick(View widget) {
        // The widget must be a TextView whose text is Spanned, as with the text the notifications
        // adapter sets.
        Spanned span = (Spanned) ((TextView) widget).getText();
        // The +1 skips the leading '#'. For example, a span over "#feria" at 5..11 yields the
        // characters 6..11, "feria".
        String nombre = span.subSequence(span.getSpanStart(this) + 1, span.getSpanEnd(this)).toString();

        Intent intent = new Intent(context, WebView.class);
        ArrayList<String> data = new ArrayList<>();
        data.add(Constants.HASHTAG);
        data.add(nombre);
        intent.putStringArrayListExtra("EXTRAS", data);
        context.startActivity(intent);
    }
}
