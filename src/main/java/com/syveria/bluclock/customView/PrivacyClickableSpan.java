/*
 * A clickable span that draws its text blue and underlined. On click, it opens PrivacyActivity
 * with a slide-in transition.
 */
package com.syveria.bluclock.customView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.syveria.bluclock.R;
import com.syveria.bluclock.view.PrivacyActivity;

public class PrivacyClickableSpan extends ClickableSpan{

    private Context context;

    public PrivacyClickableSpan(Context context, String privacyText) {
        this.context = context;    
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context,PrivacyActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so the default link colour is replaced by this fixed blue.
        ds.setColor(Color.parseColor("#00A2FF"));
        ds.setUnderlineText(true);
    }

}
