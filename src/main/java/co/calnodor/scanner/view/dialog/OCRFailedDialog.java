/*
 * Shows a dialog without a title bar over a content view passed in by the caller, offering to
 * choose another recognition language. The constructor looks up three views by id inside that
 * content view and sends their clicks to onClick, so all three ids must be present or the listener
 * calls fail on null. Close and cancel only dismiss the dialog. The language option first notifies
 * the optional callback and then dismisses.
 */
package co.calnodor.scanner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import co.calnodor.scanner.R;

public class OCRFailedDialog extends Dialog implements View.OnClickListener {
    public interface OCRFailedCallback {
        void onLanguageChoose();
    }

    private Context mContext;
    private OCRFailedCallback mCallback;

    public OCRFailedDialog(@NonNull Context context, View contentView, OCRFailedCallback callback) {
        super(context);
        // requestWindowFeature must run before setContentView below, so the title bar is removed
        // before any content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        mCallback = callback;

        TextView tvChooseLang = (TextView) contentView.findViewById(R.id.tv_change_lang);
        tvChooseLang.setOnClickListener(this);
        contentView.findViewById(R.id.iv_close).setOnClickListener(this);
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);

        this.setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_change_lang:
                // The callback may be null, and the dialog still dismisses either way.
                if (mCallback != null) {
                    mCallback.onLanguageChoose();
                }
                dismiss();
            default:
                break;
        }
    }
}
