package co.calnodor.scanner.common.Retrofit;

import android.os.Handler;
import android.os.Looper;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInstance {

    /**
     * Built on each call, so a changed server setting takes effect at once.
     */
    public static Retrofit getRetrofitInstance() {
        return new Retrofit.Builder()
                .baseUrl(ScanApplication.gContext.getString(R.string.ocr_server_url))
                .addConverterFactory(GsonConverterFactory.create())
                // Answers come on the main thread, on the device as on any other host.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
