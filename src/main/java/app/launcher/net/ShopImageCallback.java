/*
 * Saves one downloaded shop image as fileName inside dir and reports imgUrl through
 * SampService.sendToActivityImg only after the bytes were written without error. A missing body
 * sends and logs nothing; a write failure or a failed call is logged under the SAMP-Launcher tag
 * and sends nothing.
 */
package app.launcher.net;

import android.util.Log;

import com.torleren.launcher.SampService;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShopImageCallback implements Callback<ResponseBody> {

    private final SampService service;
    private final File dir;
    private final String fileName;
    private final String imgUrl;

    public ShopImageCallback(SampService service, File dir, String fileName, String imgUrl) {
        this.service = service;
        this.dir = dir;
        this.fileName = fileName;
        this.imgUrl = imgUrl;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ResponseBody body = response.body();
        if (body == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            // The output file exists once the stream opens, before bytes() reads the body, so a
            // failing read leaves that file empty and only logs.
            out.write(body.bytes());
        } catch (Exception e) {
            Log.e("SAMP-Launcher", "ShopImageCallback: " + e.getMessage());
            return;
        }
        SampService.sendToActivityImg(service, imgUrl);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e("SAMP-Launcher", "ShopImageCallback: " + t.getMessage());
    }
}
