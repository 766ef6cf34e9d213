package co.calnodor.scanner.view.activity;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

/**
 * Converts an HTML string to a Spanned in the background, then puts it into the given text view.
 */
class HtmlToSpannedAsyncTask extends AsyncTask<String, Void, Spanned>
{
    /** the text view to be filled with HTML */
    private final TextView mTextView;

    /** constructor gets the text view to be filled with HTML */
    HtmlToSpannedAsyncTask(final TextView textView)
    {
        mTextView = textView;
    }

    /**
     * Null, missing or empty input gives null, which then clears the text view.
     */
    @Override
    protected Spanned doInBackground(String... params)
    {
        // check for null string
        if (params != null
                && params.length > 0
                && params[0] != null
                && params[0].length() > 0)
            return Html.fromHtml(params[0]);
        else
            return null;
    }

    @Override
    protected void onPostExecute(Spanned result)
    {
        super.onPostExecute(result);
        // now set the spanned HTML
        mTextView.setText(result);
    }
}
