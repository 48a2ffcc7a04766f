/*
 * Builds the About screen, which shows a version label, opens DiagnosticsActivity after repeated
 * taps on one label, and shows a licenses dialog from another. showLicenses reads every file in
 * the "licenses" asset folder and joins them into one HTML page between sHeader and sFooter. The
 * page is shown in a WebView inside an AlertDialog. The tap count lives in mClickCount and is
 * shared across clicks for as long as the fragment instance exists.
 */
package com.pelvetor.recorder.fragments.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.common.io.Files;
import com.pelvetor.recorder.Defines;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.DiagnosticsActivity;
import com.pelvetor.recorder.utility.UI;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AboutPreferenceFragment extends PreferenceFragmentBase implements View.OnClickListener {

    /**
     * HTML prologue with the styles for each license heading and its preformatted body. It opens
     * the page and sFooter closes it, so the built string is always a complete document.
     */
    private final String sHeader = 
		   "<html>\n\t<head>\n\t\t" +
			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n\t\t" +
			"<style type=\"text/css\">\n\t\t" +
			"pre {\n\t\t\t" +
			"font-size: 6pt;\n\t\t\t" +
			"color: rgb(0,0,0);\n\t\t\t" +
			"font-family: monospace; \n\t\t\t" +
			"text-align: justify;\n\t\t}\n\t\t" +
			"h1 {\n\t\t\t" +
			"display: block;\n\t\t\t" +
			"width: 99%;\n\t\t\t" +
			"background: #eee;\n\t\t\t" +
			"margin-bottom: 15px;\n\t\t\t" +
			"background: #43b98d;\n\t\t\t" +
			"margin: 0;\n\t\t\t" +
			"padding-left: 10px;\n\t\t\t" +
			"font-family: sans-serif; \n\t\t\t" +
			"font-size: 15px;\n\t\t\t" +
			"color: #fff;\n\t\t}\n\t\t" +
			"</style>\n\t" +
			"</head> \n\t" +
			"<body>";

    private final String sFooter = "\t</body>\n</html>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_preferences_about, null);

        // The version label fills the string resource with a literal version string and
        // Defines.sVERSION_DATE_TAG.
        String lbl = getString(R.string.dlg_about_txt, "1.3.1", Defines.sVERSION_DATE_TAG);
        UI.setText(v, R.id.txtVersion, lbl);

        // The diagnostics label is handled by this fragment's own onClick, which counts taps
        // rather than acting at once.
        v.findViewById(R.id.txtDiagnostics).setOnClickListener(this);

        v.findViewById(R.id.txtLegal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenses();
            }
        });


        return v;

    }

    /**
     * Counts taps on the diagnostics label. It starts at zero and is only reset after the
     * diagnostics screen opens.
     */
    int mClickCount;

    @Override
    public void onClick(View v) {
        // Because of the pre-increment, taps one to five do nothing and the sixth (6 > 5) opens
        // the screen. The counter is then reset, so another six taps are needed.
        if (++mClickCount > 5) {
            startActivity(new Intent(getActivity(), DiagnosticsActivity.class));
            mClickCount = 0;
        }

    }

    public void showLicenses() {

        Activity context = getActivity();
        AssetManager assets = context.getAssets();

        StringBuilder bld = new StringBuilder();
        bld.append(sHeader);

        try {

            // Each asset file becomes one section headed by its name without the extension, so
            // "name.txt" is titled "name".
            String[] licenses = assets.list("licenses");
            for (String file : licenses) {
                String title = Files.getNameWithoutExtension(file);
                bld.append("<h1>").append(title).append("</h1>\n");
                bld.append("<pre>\n");
                // try-with-resources closes each asset stream even when reading it fails.
                try (InputStream ios = assets.open("licenses/" + file)) {
                    String text = IOUtils.toString(ios);
                    // The license text is HTML-escaped, so characters such as < and & appear
                    // literally inside the pre block instead of being read as markup.
                    bld.append(TextUtils.htmlEncode(text));
                }
                bld.append("</pre>\n");

            }


        } catch (IOException e) {
            // A failure while listing or reading any file ends the loop early. Sections appended
            // before it are still closed by the footer and shown.
            e.printStackTrace();
        }

        bld.append(sFooter);

        WebView view = (WebView) LayoutInflater.from(context).inflate(R.layout.license_view, null);

        // A null base URL is used, and the page is passed as a string with UTF-8 declared,
        // matching the meta charset in sHeader.
        view.loadDataWithBaseURL(null, bld.toString(), "text/html", "UTF-8", null);

        // The OK button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                .setTitle(getString(R.string.licenses))
                .setPositiveButton(android.R.string.ok, null)
                .setView(view)
                .show();
    }
}
