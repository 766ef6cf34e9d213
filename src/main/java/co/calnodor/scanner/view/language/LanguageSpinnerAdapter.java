/*
 * Feeds a spinner with OCR languages, shown by display name, optionally keeping only those already
 * installed. Callers add languages through addAll, which filters them and refreshes the spinner.
 * The closed spinner and its drop-down rows are both built by one bind method, each with a
 * different platform layout.
 */
package co.calnodor.scanner.view.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The OCR languages of the language spinner, by their display names.
 */
public class LanguageSpinnerAdapter extends BaseAdapter {

    private final boolean mOnlyInstalled;
    private final List<OcrLanguage> mLanguages = new ArrayList<>();

    /**
     * With onlyInstalled, languages that are not installed are left out.
     */
    public LanguageSpinnerAdapter(Context context, boolean onlyInstalled) {
        mOnlyInstalled = onlyInstalled;
    }

    /**
     * Appends to what is already there rather than replacing it, so calling it twice lists the
     * languages twice.
     */
    public void addAll(List<OcrLanguage> languages) {
        for (OcrLanguage language : languages) {
            if (!mOnlyInstalled || language.isInstalled()) {
                mLanguages.add(language);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it skip the filter and show only
     * after notifyDataSetChanged.
     */
    public List<OcrLanguage> getAll() {
        return mLanguages;
    }

    @Override
    public int getCount() {
        return mLanguages.size();
    }

    @Override
    public Object getItem(int position) {
        return mLanguages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View view, ViewGroup parent, int layout) {
        // A recycled row is reused when given; both platform layouts are a single TextView, which
        // the cast below relies on.
        if (view == null) {
            // The spinner's own context, so that the rows take the screen's theme.
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        ((TextView) view).setText(mLanguages.get(position).getDisplayText());
        return view;
    }
}
