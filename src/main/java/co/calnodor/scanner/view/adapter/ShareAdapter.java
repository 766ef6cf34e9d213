/*
 * Fills each share dialog row with a ShareType's src and size text. Recycled row views are reused
 * when the list supplies one.
 */
package co.calnodor.scanner.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.calnodor.scanner.R;
import co.calnodor.scanner.model.ShareType;

import java.util.ArrayList;

public class ShareAdapter extends ArrayAdapter<ShareType> {
    public ShareAdapter(Context context, ArrayList<ShareType> shareTypes) {
        // Resource id 0 is passed because getView inflates share_content itself and never uses the
        // base layout.
        super(context, 0, shareTypes);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ShareType shareData = getItem(position);
        // The share_content layout is inflated only when no recycled view is given.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.share_content, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.txtSrcName);
        TextView size = (TextView) convertView.findViewById(R.id.txtSize);
        name.setText(shareData.src);
        // DocumentAdapter passes "" as size for both of its entries, so this field shows empty
        // there.
        size.setText(shareData.size);
        return convertView;
    }
}
