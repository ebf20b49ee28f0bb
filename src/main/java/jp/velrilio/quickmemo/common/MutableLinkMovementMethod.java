/*
 * Turns touches on a TextView's spannable text into link taps. ACTION_DOWN and ACTION_UP are
 * mapped to a character offset. If no ClickableSpan lies there, researchLink checks a fraction of
 * a line height above and below. A down highlights the span; an up with no move in between opens
 * it. A URLSpan goes to the URL listener when one is set, and any other span gets its own onClick.
 * When set, the non-URL listener hears each event once, with touchUrlText true only for a
 * completed link tap.
 */
package jp.velrilio.quickmemo.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * タッチイベントを受け取る<br>
 * ・URLSpanの場合リンクを開く<br>
 * ・それ以外の場合、{@link OnNotUrlClickListener}を呼び出し、URLSpanでタッチしたかどうかを返す<br>
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {
    OnUrlClickListener listener = null;
    OnNotUrlClickListener notUrlListener = null;

    /**
     * Set by any ACTION_MOVE and cleared by the next ACTION_DOWN, so a drag cancels the tap on
     * release.
     */
    private boolean isMoved;

	/**
	 * Cleared only on ACTION_DOWN, so if the down lands past the text, the following up is blocked
	 * from opening a link too.
	 */
	private boolean isOutOfWords;

    /**
     * Fraction of the line height used for the extra probes; with a 40px line height, 0.3 moves
     * the probe 12px up and 12px down.
     */
    float researchRangeRate = 0.3f;

    public static interface OnUrlClickListener{
        public void onUrlClick(TextView tv, Uri uri);
    }

    public static interface OnNotUrlClickListener{
        public void onClick(TextView tv, MotionEvent event, boolean touchUrlText);
    }

    public void setOnUrlClickListener(OnUrlClickListener listener){
        this.listener = listener;
    }

    public void setOnClickListener(OnNotUrlClickListener listener){
        this.notUrlListener = listener;
    }

    /**
     * Expects layout coordinates, with padding removed and scroll added. Checks the line above
     * first, and only when line > 0. Returns spans with their offset, or null when neither probe
     * reaches another line holding a span. For example, y=100 with a 40px line height probes y=88
     * and y=112.
     */
    public Pair<ClickableSpan[], Integer> researchLink(TextView widget, int totalY, int totalX, Spannable word, int line){
        Layout layout = widget.getLayout();

        if(line>0) {
            int upperTouchY = (int) (totalY  - widget.getLineHeight()*researchRangeRate);
            int upperLineOfTouchY = layout.getLineForVertical(upperTouchY);
            // A probe that stays on the touched line is skipped, since that line's offset already
            // had no span.
            if(line!=upperLineOfTouchY) {
                int upperCharOffsetOfTouchY = layout.getOffsetForHorizontal(upperLineOfTouchY, totalX);
                ClickableSpan[] upperLink = word.getSpans(upperCharOffsetOfTouchY, upperCharOffsetOfTouchY, ClickableSpan.class);
                if (upperLink.length!=0) {
                    return new Pair<ClickableSpan[], Integer>(upperLink, upperCharOffsetOfTouchY);
                }
            }
        }
        
        int lowerTouchY = (int) (totalY  + widget.getLineHeight() * researchRangeRate);
        int lowerLineOfTouchY = layout.getLineForVertical(lowerTouchY);
        if(line!=lowerLineOfTouchY) {
            int lowerCharOffsetOfTouchY = layout.getOffsetForHorizontal(lowerLineOfTouchY, totalX);
            ClickableSpan[] lowerLink = word.getSpans(lowerCharOffsetOfTouchY, lowerCharOffsetOfTouchY, ClickableSpan.class);
            if (lowerLink.length!=0) {
                return new Pair<ClickableSpan[], Integer>(lowerLink, lowerCharOffsetOfTouchY);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable word, MotionEvent event) {
        ClickableSpan[] link;
        Layout layout;
        int charOffset;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            isMoved = false;
			isOutOfWords = false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            isMoved = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Converts view coordinates to layout coordinates by removing padding and adding the
            // scroll offset, which the Layout lookups need.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            charOffset = layout.getOffsetForHorizontal(line, x);
            link = word.getSpans(charOffset, charOffset, ClickableSpan.class);

            if (link.length == 0) {
                //タッチ位置の上下の行からリンクを探す
                Pair<ClickableSpan[], Integer> linkAndOffset = researchLink(widget, y, x, word, line);
                if(linkAndOffset != null)
                {
                    link = linkAndOffset.first;
                    charOffset = linkAndOffset.second;
                }
            }
            
            //すぐ下の空行で反応しないようにする
            if (charOffset == word.length() || word.charAt(charOffset) == '\n') {
				// A tap on the last offset or on a line break counts as outside the text.
				isOutOfWords = true;
            }

        	if(!isOutOfWords && link != null && link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // A move between down and up turns this into a non-URL event instead of a link
                    // tap.
                    if (!isMoved) {
                        if (link[0] instanceof URLSpan && listener != null) {
                            URLSpan urlSpan = (URLSpan) link[0];
                            Uri uri = Uri.parse(urlSpan.getURL());
                            listener.onUrlClick(widget, uri);
                        } else {
                            link[0].onClick(widget);
                        }
                        if (notUrlListener != null) {
                            notUrlListener.onClick(widget, event, true);
                        }
                    } else {
                        if (notUrlListener != null) {
                            notUrlListener.onClick(widget, event, false);
                        }
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    if (notUrlListener != null) {
                        notUrlListener.onClick(widget, event, false);
                    }

                    // Highlights the whole span while the finger is down.
                    Selection.setSelection(word,
                            word.getSpanStart(link[0]),
                            word.getSpanEnd(link[0]));
                }
                return true;
            } else {
                // Clears any highlight left by an earlier down on a link.
                Selection.removeSelection(word);
            }
        }
        // Reached for moves and for touches that miss a link; returning false leaves the event
        // unconsumed.
        if (notUrlListener != null) {
            notUrlListener.onClick(widget, event, false);
        }
        return false;
    }

}
