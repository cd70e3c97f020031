/*
 * Builds a DownloadManager request that fetches a tour PDF from the PDF host and stores it in the
 * public downloads folder. Tour id, title and length come from the fragment arguments, language
 * and project from the API settings, and layout, scale and blocks from PdfLayoutOptions.
 * setOptions must be called before createDownloadRequest, since both the URL and the file name
 * read mOptions. The instance is retained, so its fields survive configuration changes.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

public class PdfCreationBackendFragment extends Fragment {
    private String mTourId;
    private int mTourLength;
    private String mTourTitle;
    private PdfLayoutOptions mOptions;
    private ApiSettings mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // The arguments must hold these keys; a missing TOURLENGTH reads as 0.
        mTourId = getArguments().getString("TOURID");
        mTourTitle = getArguments().getString("TOURTITLE");
        mTourLength = getArguments().getInt("TOURLENGTH");
        mSettings = AppProperties.getApiSettings();
    }

    public void setOptions(PdfLayoutOptions options){
        mOptions = options;
    }

    public DownloadManager.Request createDownloadRequest() {
        String requestString = createPdfRequest();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestString));
        request.addRequestHeader("Content-Type", "application/pdf");
        request.addRequestHeader("Accept", "application/pdf");
        request.addRequestHeader("User-Agent", OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
        request.setDescription(MyApplication.getStringValue(R.string.app_name));
        // The file goes to the public downloads directory under the name built from the title.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, createFilename());
        return request;
    }

    private String createFilename() {
        // Drops punctuation, turns spaces into hyphens and collapses runs: "A - B: C" becomes
        // "A---B-C" and then "A-B-C"; the "---" replacement runs before "--".
        String filename = mTourTitle.replace(":", "").replace(",", "").replace(".", "").replace("\"", "").replace("'", "").replace(" ", "-").replace("---","-").replace("--","-");
        // Layout code and language are appended, giving names such as
        // "A-B-C-<layout>-<language>.pdf".
        filename += "-" + mOptions.getLayoutCode() + "-" + mSettings.getLanguage() + ".pdf";
        return filename;
    }

    private String createPdfRequest() {
        // The base URL already holds the first query parameter, so every option below is added
        // with a leading ampersand.
        String url = MyApplication.getPdfHostUrl() + "generatePdf?requestType=result";

        // The scale code depends on the tour length from the arguments.
        url = appendOption(url, "scale", mOptions.getMapScaleCode(mTourLength));
        url = appendOption(url, "ids", mTourId);
        url = appendOption(url, "layout", mOptions.getLayoutCode());
        url = appendOption(url, "maptype", "summer");
        url = appendOption(url, "workplace", mSettings.getProjectId());
        url = appendOption(url, "blocks", mOptions.getBlocksCode());
        url = appendOption(url, "language", mSettings.getLanguage());
        // The fallback flag is written as the literal text "true" or "false".
        url = appendOption(url, "fallback", mSettings.getLanguageFallback() ? "true" : "false");

        Log.i(getClass(), "Loading PDF: " + url);

        return url;
    }

    private String appendOption(String url, String paramName, String paramValue) {
        // Name and value are joined verbatim.
        url += "&" + paramName + "=" + paramValue;
        return url;
    }
}
