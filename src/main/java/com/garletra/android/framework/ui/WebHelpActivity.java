/*
 * Shows help pages in a WebView, but only for URLs that fully match a regular expression taken
 * from the string resources. Any other URL is handed to an external viewer through an ACTION_VIEW
 * intent, whether it came in the intent or was reached by navigation. onCreateOptionsMenu builds
 * the back, refresh and forward items and their scaled icons. onPageFinished then updates those
 * items from the WebView history, and the menu fields stay null until the menu exists.
 */
package com.garletra.android.framework.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import app.util.FidoLogger;
import com.noknok.mfac.service.resources.R;

public class WebHelpActivity extends AppCompatActivity {

    private static final String logTag = WebHelpActivity.class.getSimpleName();

    private WebView webView;
    /**
     * Found in onCreateOptionsMenu and null before that call or when the menu resource lacks the
     * id, which is why every use is null-checked.
     */
    private MenuItem backItem;
    private MenuItem refreshItem;
    private MenuItem forwardItem;
    /**
     * Each icon has an enabled and a disabled variant, built as 30x30 pixel bitmaps;
     * onPageFinished swaps between the two as the history changes.
     */
    private Drawable backIcon;
    private Drawable backDisabledIcon;
    private Drawable reloadIcon;
    private Drawable reloadDisabledIcon;
    private Drawable forwardIcon;
    private Drawable forwardDisabledIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_help_view15);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The mask argument limits the change to the custom-view flag, so the other display
            // options keep their current values.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        webView = (WebView) findViewById(R.id.web_help_view1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for each page load, including link clicks and redirects, so navigation that
                // leaves the allowed pattern is stopped here and reopened outside the app.
                if (!isAllowedUrl(url)) {
                    //Stop the load
                    view.stopLoading();
                    openInBrowser(url);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);

                // Back and forward mirror the history after each finished load; in both states
                // they stay in the action bar, and only the icon and the enabled flag change.
                if (backItem != null) {
                    if (view.canGoBack()) {
                        backItem.setEnabled(true);
                        backItem.setIcon(backIcon);
                        backItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    } else {
                        backItem.setEnabled(false);
                        backItem.setIcon(backDisabledIcon);
                        backItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }

                if (forwardItem != null) {
                    if (view.canGoForward()) {
                        forwardItem.setEnabled(true);
                        forwardItem.setIcon(forwardIcon);
                        forwardItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        forwardItem.setEnabled(false);
                        forwardItem.setIcon(forwardDisabledIcon);
                        forwardItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }

                // Refresh starts disabled and is enabled from the first finished load; only a
                // fresh onCreateOptionsMenu disables it again.
                if (refreshItem != null) {
                    refreshItem.setEnabled(true);
                    //Set refresh button to enabled - like icon_reload.png
                    refreshItem.setIcon(reloadIcon);
                    refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        });
        String online_url = getIntent().getStringExtra("online_url");
        // A null or empty extra shows an inline notice, and a non-matching URL leaves the WebView
        // empty and opens the URL externally.
        if(online_url != null && !"".equals(online_url)) {
            if (isAllowedUrl(online_url)) {
                webView.loadUrl(online_url);
            } else {
                openInBrowser(online_url);
            }
        } else {
            webView.loadData("<html><body>Proper value wasn't sent from the App</body></html>", "text/html", "UTF-8");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.web_help_actions, menu);
        // Each icon is loaded from its resource and rescaled with filtering to 30 by 30 pixels,
        // whatever the screen density.
        backIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadIconBitmap(R.drawable.icon_back), 30, 30, true));
        backDisabledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadIconBitmap(R.drawable.icon_back_disabled), 30, 30, true));
        forwardIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadIconBitmap(R.drawable.icon_forward), 30, 30, true));
        forwardDisabledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadIconBitmap(R.drawable.icon_forward_disabled), 30, 30, true));
        reloadIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadIconBitmap(R.drawable.icon_reload), 30, 30, true));
        reloadDisabledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadIconBitmap(R.drawable.icon_reload_disabled), 30, 30, true));

        backItem = menu.findItem(R.id.back);
        if (backItem != null) {
            backItem.setIcon(backDisabledIcon);
            backItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            backItem.setEnabled(false);
        }

        refreshItem = menu.findItem(R.id.refresh);
        if (refreshItem != null) {
            //Set refresh button to disabled until page is loaded - like icon_reload_disabled.png
            refreshItem.setIcon(reloadDisabledIcon);
            refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refreshItem.setEnabled(false);
        }

        forwardItem = menu.findItem(R.id.forward);
        if (forwardItem != null) {
            forwardItem.setIcon(forwardDisabledIcon);
            forwardItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            forwardItem.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Back and forward do nothing when there is no history entry in that direction; the return
        // value always comes from the superclass.
        if (itemId == R.id.back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
        else if (itemId == R.id.refresh) {
            webView.reload();
        }
        else if (itemId == R.id.forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isAllowedUrl(String url) {
        // String.matches tests the whole URL, not a substring, so a pattern naming only the host
        // rejects a URL that has a path after it; a null URL is never allowed.
        return url != null && url.matches(getResources().getString(R.string.allowed_webview_domain_regex));
    }

    private void openInBrowser(String url) {
        // If no installed activity handles the URI, the failure is only logged at debug level and
        // the URL is not shown anywhere.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        try {
            intent.setData(data);
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            FidoLogger.debug(logTag, "error opening browser");
        }
    }

    private Bitmap loadIconBitmap(int resID) {
        // The cast requires each icon resource to be a bitmap drawable; any other drawable type
        // throws ClassCastException here.
        BitmapDrawable bd = (BitmapDrawable)ContextCompat.getDrawable(this, resID);
        return bd.getBitmap();
    }
}
