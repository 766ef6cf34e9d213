/*
 * Shows documents as grid cells, each with the decoded thumbnail and a label built from the cell's
 * position. Every call inflates a new cell, and the Holder is filled and used only within that
 * call.
 */
package co.calnodor.scanner.view.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.calnodor.scanner.R;
import co.calnodor.scanner.model.Document;

import java.util.List;

public class FileGridAdapter extends BaseAdapter {

    Context context;
    List<Document> arrData;

    public FileGridAdapter(Context applicationContext, List<Document> arr) {
        context = applicationContext;
        arrData = arr;
    }

    @Override
    public int getCount() {
        return arrData.size();
    }

    @Override
    public Document getItem(int i) {
        return arrData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every cell reports id 0, so items are identified only by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Document doc = getItem(i);

        Holder holder = new Holder();
        View rowView;
        rowView = LayoutInflater.from(context).inflate(R.layout.grid_view_items, viewGroup, false);

        holder.imgFile = (ImageView) rowView.findViewById(R.id.iv_file);
        holder.txtFileNum = (TextView) rowView.findViewById(R.id.txt_file_num);
        // An OutOfMemoryError while decoding is swallowed, and the cell is left without an image.
        try {
            holder.imgFile.setImageBitmap(BitmapFactory.decodeFile(doc.thumb));
        } catch (OutOfMemoryError e){}

        // A "0" is put in front of the 1-based position: index 0 gives "01", and index 11 gives
        // "012".
        holder.txtFileNum.setText("0"+(i+1));

        return rowView;
    }

    /**
     * It is never attached to the view, so it does not save lookups across calls.
     */
    public class Holder {
        ImageView imgFile;
        TextView txtFileNum;

    }
}
