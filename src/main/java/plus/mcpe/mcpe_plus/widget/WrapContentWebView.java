/*
 * A WebView that sets its own height to fit its page. When a page finishes loading, injected
 * JavaScript alerts the body's height in CSS pixels. The chrome client catches that alert, scales
 * the value by display density and posts a layout change to a match-parent width with that height.
 * Drag gestures are consumed so the view does not scroll itself.
 */
package plus.mcpe.mcpe_plus.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WrapContentWebView extends WebView {

    /**
     * Bound to the looper of the thread that constructs the view; used to apply the height outside
     * the alert callback.
     */
    Handler handler = new Handler();

    public WrapContentWebView(Context context) {
        this(context, null);
    }

    public WrapContentWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WrapContentWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link loading inside this view.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Report the content height back through an alert, handled in onJsAlert
                view.loadUrl("javascript:alert(document.body.getBoundingClientRect().bottom-" +
                        "document.body.getBoundingClientRect().top)");
                super.onPageFinished(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
                if (message != null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // For example, "240" at density 2.0 gives 480 px. A message that
                                // is not a number, which can come from a page's own alert, is
                                // ignored and the height stays as it was.
                                setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Float.valueOf(message) * getResources().getDisplayMetrics().density)));
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                // Confirming lets the script's alert call return, and returning true suppresses
                // the dialog.
                result.confirm();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves are reported as handled without reaching the WebView, so dragging never scrolls
        // it, while taps still pass through.
        return event.getAction() == MotionEvent.ACTION_MOVE ||super.onTouchEvent(event);
    }
}
