/*
 * Declares the Retrofit call that uploads one image to the server's "/upload" path as a multipart
 * form, with app version, platform, format and language as text parts. Gson turns the answer into
 * OCRResponseData.
 */
package co.calnodor.scanner.common.Retrofit;

import co.calnodor.scanner.model.OCRResponseData;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface OCRService {
    @Multipart
    @POST("/upload")
    Call<OCRResponseData> ocrProcess(@Part MultipartBody.Part file,
                                    @Part("app_version") RequestBody app_version,
                                    @Part("platform") RequestBody platform,
                                    @Part("format") RequestBody format,
                                    @Part("lang") RequestBody lang);
}
