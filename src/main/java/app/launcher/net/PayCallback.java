/*
 * Turns the payment answer into a link or an error for SampService: the body is read whole as
 * text, trimmed of surrounding whitespace and passed to sendPayUrlToShopMainActivity, while a
 * missing body, a read failure or a failed call each go to sendPayError.
 */
package app.launcher.net;

import com.torleren.launcher.SampService;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayCallback implements Callback<ResponseBody> {

    private final SampService service;

    public PayCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            if (response.body() != null) {
                SampService.sendPayUrlToShopMainActivity(service, response.body().string().trim());
            } else {
                SampService.sendPayError(service, "Неудачный запрос к серверу - " + response.code());
            }
        } catch (Exception e) {
            SampService.sendPayError(service, e.getMessage());
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        SampService.sendPayError(service, t.getMessage());
    }
}
