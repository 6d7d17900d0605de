/*
 * Shows one web page in a JavaScript-enabled WebView and posts toggle events as each page starts
 * and finishes loading. newInstance stores the URL and a token flag in the fragment arguments, and
 * onCreateView and onResume read them back under the same keys. When the flag is set, onCreateView
 * appends the app id, theme values, device id and access token as query parameters before loading.
 * mailto links go to an external mail app instead of the WebView, and onResume reports a screen
 * view named after the stored URL.
 */
package com.valrorio.appviewer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.quotient.R;

public class WebViewFragment extends BaseFragment {
    /**
     * Assigned in onCreateView and used only there.
     */
    private WebView mWebView;

    public WebViewFragment() {
    }

    /**
     * Writes the keys "PAGE_URL" and "REQUIRES_TOKEN", which onCreateView and onResume read back,
     * so renaming a key here means renaming it there too. A freshly constructed fragment usually
     * has no arguments yet, so a new Bundle is made when getArguments returns null.
     */
    public static WebViewFragment newInstance(String url, boolean requiresToken) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("PAGE_URL", url);
        args.putBoolean("REQUIRES_TOKEN", requiresToken);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebViewFragment newInstanceWithoutToken(String url) {
        return WebViewFragment.newInstance(url, false);
    }

    /**
     * Asks for the solid toolbar style while this fragment is shown.
     */
    @Override protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.fwv_webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The enabled event is posted in onPageStarted and the disabled one in onPageFinished, so
        // the pair brackets each page load.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                ToggleEvent.ofDisabled().post();
            }

            @Override public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ToggleEvent.ofEnabled().post();
            }

            // Returning true tells the WebView not to load the URL itself. Only mailto: links are
            // diverted, and any other scheme gets the default WebViewClient behaviour.
            @Override public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean handled;
                if (url.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    // With no app for ACTION_SENDTO startActivity throws; that is logged, and the
                    // WebView still does not load the link.
                    try {
                        startActivity(mailIntent);
                    } catch (ActivityNotFoundException e) {
                        logger.error("No app to send the mail link %s", url);
                    }
                    handled = true;
                } else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }
        });

        if (getArguments().getBoolean("REQUIRES_TOKEN")) {
            try {
                String url = Uri.parse(getArguments().getString("PAGE_URL")).buildUpon()
                        .appendQueryParameter("appid", MeridianApplication.getAppId())
                        .appendQueryParameter("primary_color", MeridianApplication.getApp().getAppTheme().getPrimaryColor())
                        .appendQueryParameter("secondary_color", MeridianApplication.getApp().getAppTheme().getSecondaryColor())
                        .appendQueryParameter("app_level", "7")
                        .appendQueryParameter("device_id", AuthToken.deviceUuid(getActivity()).toString())
                        .appendQueryParameter("token", MeridianApplication.getAuthToken().getAccessToken())
                        .appendQueryParameter("inner_style", MeridianApplication.getApp().getAppTheme().getInnerStyle())
                        .build().toString();
                mWebView.loadUrl(url);
            } catch (Throwable e) {
                logger.error("Error encoding URL", e);
            }
        } else {
            // Without the flag the stored URL is loaded exactly as given.
            mWebView.loadUrl(getArguments().getString("PAGE_URL"));
        }
        return view;
    }
    
    @Override public void onResume() {
        MeridianAnalytics.screen("url/" + getArguments().getString("PAGE_URL"));
        super.onResume();
    }
    
}
