/*
 * Shows one page in a WebView, taking its content from whichever of three sources was set: an API
 * path fetched through SbApiHandle, HTML handed in directly, or a URL read from a string resource.
 * One of the setters stores the source and a title resource and copies them into the arguments
 * Bundle; onCreate restores them, onCreateView inflates the layout and finds the views, and
 * onActivityCreated picks the source. API results and passed HTML both go through
 * showContentOnWebFragment, which adds styling, turns newlines into breaks, configures the WebView
 * and loads the HTML. The progress bar is shown in onCreateView and hidden once content is loaded
 * or an error is shown.
 */
package nl.gartelix.eventapp.WebView;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that handles the display of a WebView. Possible from
 * an API URI, a public URI or html content passed to the fragment.
 */
public class WebFragment extends Fragment {
    private WebView webView;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    /**
     * onActivityCreated tests these in the order APIString, htmlContent, publicURI, so the first
     * non-null one wins; htmlContent is also overwritten with the processed HTML by
     * showContentOnWebFragment.
     */
    private String APIString, htmlContent, publicURI;
    /**
     * String resource id for the action bar title, resolved with getString in onCreateView.
     */
    private int title;

    public WebFragment() {
    }

    /**
     * Returns this so it can be chained after the constructor. The values are also kept in the
     * arguments Bundle, which the system hands to a fragment it recreates through the empty
     * constructor; onCreate reads them back.
     */
    public Fragment SetURI(String APIString, int title) {
        this.APIString = APIString;
        this.title = title;
        return keepInArguments();
    }

    public Fragment SetContent(String htmlContent, int title) {
        this.htmlContent = htmlContent;
        this.title = title;
        return keepInArguments();
    }


    /**
     * The resource is resolved right away through the application context, so the field and the
     * Bundle hold the URL text, not the id.
     */
    public Fragment SetPublicURI(int publicURIResId, int title) {
        this.publicURI = MainApplication.getContext().getResources().getString(publicURIResId);
        this.title = title;
        return keepInArguments();
    }

    /**
     * A fresh Bundle is built on every call with all four fields, so a source set by an earlier
     * setter on the same instance is kept as well.
     */
    private Fragment keepInArguments() {
        Bundle args = new Bundle();
        args.putString("APIString", APIString);
        args.putString("htmlContent", htmlContent);
        args.putString("publicURI", publicURI);
        args.putInt("title", title);
        setArguments(args);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only if no setter was called; the fields then keep their defaults.
        if (getArguments() != null) {
            APIString = getArguments().getString("APIString");
            htmlContent = getArguments().getString("htmlContent");
            publicURI = getArguments().getString("publicURI");
            title = getArguments().getInt("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View WebviewView = inflater.inflate(R.layout.fragment_webview, container, false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(title), true);

        progressBar = (ProgressBar) WebviewView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) WebviewView.findViewById(R.id.webView);
        coordinatorLayout = (CoordinatorLayout) WebviewView.findViewById(R.id.coordinatedLayout);

        return WebviewView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // The builder has no scheme or path, so getEncodedQuery gives just the query, e.g. event
        // id "ab c" yields eventcode=ab%20c&html=true, which is passed to execute with the API
        // path.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        builder.appendQueryParameter("html", "true");
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();

        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // The callback can arrive after the fragment is detached; getString needs an
                // attached fragment, so such late errors are dropped.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_INDEFINITE).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_INDEFINITE).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                System.out.println("resultjeeee:" + result);

                try {
                    // The response must be a JSON object whose "result" field holds the HTML; a
                    // parse failure or a missing key throws JSONException, which is logged and
                    // reported with a snackbar.
                    JSONObject myResult = new JSONObject(result);

                    if (myResult.getString("result") != null) {
                        showContentOnWebFragment(myResult.getString("result"));
                    }

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        if ( APIString != null ) {
            sbApiHandler.execute(APIString, queryString);
        } else if ( htmlContent != null ) {
            // Posted so that it runs once the web view has been laid out and has its width.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showContentOnWebFragment(htmlContent);
                }
            });
        } else if ( publicURI != null ) {
            // The URL is loaded without the settings from showContentOnWebFragment, and the
            // progress bar is hidden at once rather than when the page finishes.
            webView.loadUrl(publicURI);
            progressBar.setVisibility(View.GONE);
        } else {
            Snackbar.make(coordinatorLayout, R.string.no_content_to_show, Snackbar.LENGTH_INDEFINITE).show();
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart(){
        super.onStart();
        // WebView.onResume and onPause follow the fragment's start and stop so the page's work is
        // paused while it is not visible.
        webView.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        webView.onPause();

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showContentOnWebFragment(String content) {
        // The size is zero until the view is laid out, which is why passed HTML is posted to the
        // view first.
        int w = this.webView.getWidth();
        int h = this.webView.getHeight();

        System.out.println("Width: " + w + " ,height: " + h);
        // With a width of 1080, .wp-video elements get width 1080 and height 540, since w/2 is
        // integer division.
        String prefix = "<style> img { width: 100%;} .wp-video * { width: " + w + " !important; height: " + w/2 + " !important;}</style>";

        String newHtmlContent = prefix + content.replace("\u00a0", " "); // replace &nbsp; with a space
        System.out.println("HTML Content: " + newHtmlContent);

        // use line breaks provided by the API
        htmlContent = newHtmlContent.replace("\n", "<BR/>");

        WebSettings wvsettings = webView.getSettings();
        // Font size 30, JavaScript on, zoom off and an initial scale of 100 percent apply to every
        // load made through this method.
        wvsettings.setDefaultFontSize(30);
        wvsettings.setDefaultTextEncodingName("utf-8");
        wvsettings.setJavaScriptEnabled(true);
        wvsettings.setSupportZoom(false);
        webView.setInitialScale(100);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);



        // Hide the horizontal scroll bar
        webView.setHorizontalScrollBarEnabled(false);
        // htmlContent now holds the styled version, so this loads the processed HTML rather than
        // the raw input.
        Helper.loadHtml(webView, htmlContent);
        progressBar.setVisibility(View.GONE);
    }
}
