/*
 * Shows one member company: its name as the action-bar title, its logo loaded by Glide from the
 * given address, and its HTML description in a WebView. The three values come from the fragment
 * arguments under the keys "description", "logo" and "name", which CompanyListFragment fills
 * before showing it.
 */
package nl.gartelix.eventapp.Members;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class CompanyInfoWebView extends Fragment {
    private WebView wv;
    private String logo= "";
    private String description = "";
    private String companyName;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View companyInfoView = inflater.inflate(R.layout.fragment_companyinfo, container, false);

        // The fragment must be created with an arguments Bundle; a missing key yields null for
        // that value.
        Bundle bundle = this.getArguments();
        description = bundle.getString("description");
        logo = bundle.getString("logo");
        companyName = bundle.getString("name");

        ((EventAppActivity)getActivity()).setActionBarTitle(companyName,true);

        wv = (WebView) companyInfoView.findViewById(R.id.webViewDescription);
        setWebviewContent(description);

        // Get the Image View from the Layout
        ImageView mImageView = (ImageView) companyInfoView.findViewById(R.id.imageViewLogo);

        //  Load a Image from the given URL
        Glide.with(getActivity().getApplicationContext()).load(logo).into(mImageView);

        return companyInfoView;
    }

    private void setWebviewContent(String html) {
        // The style rule caps every image at the WebView's width, so wide pictures in the
        // description don't scroll sideways.
        String prefix = "<style>img {max-width: 100%} </style>";
        // String concatenation turns a null description into the text null.
        String htmlContent = prefix + html;
        // Non-breaking spaces become normal spaces so the text can wrap at them.
        htmlContent = htmlContent.replace("\u00A0", " ");
        WebSettings wvsettings = wv.getSettings();
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvsettings.setDefaultTextEncodingName("utf-8");
        // Plain newlines in the description become HTML line breaks, since HTML otherwise
        // collapses them into spaces.
        htmlContent = htmlContent.replace("\n","<BR/>");
        wvsettings.setDefaultFontSize(14);
        Helper.loadHtml(wv, htmlContent);
    }
}
