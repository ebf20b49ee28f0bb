// Stands in for the AdView banner of Google Mobile Ads (com.google.android.gms:play-services-ads),
// which Maven Central does not serve. It is a banner-sized (320x50 dp) placeholder that shows a
// grey block with the word "AD" once an ad has been loaded. XML attributes it does not know, such
// as adSize and adUnitId, are ignored.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;
    private static final int PLACEHOLDER_COLOR = Color.rgb(0x75, 0x75, 0x75);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * The banner counts as loaded at once, with no request made; the library loads it in the
     * background and throws when adSize or adUnitId is unset.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(BANNER_WIDTH_DP * density), widthMeasureSpec),
                resolveSize(Math.round(BANNER_HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded || getHeight() == 0) {
            return;
        }
        canvas.drawColor(PLACEHOLDER_COLOR);
        textPaint.setTextSize(getHeight() * 0.5f);
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("AD", getWidth() / 2f, baseline, textPaint);
    }
}
