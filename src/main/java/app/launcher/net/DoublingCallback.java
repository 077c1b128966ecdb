/*
 * Passes the integer from the doubling answer with the calling service to
 * SampService.sendDoublingCounterMainActivity; a null body and a failed call are both dropped
 * silently, leaving no error anywhere.
 */
package app.launcher.net;

import com.torleren.launcher.SampService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoublingCallback implements Callback<Integer> {

    private final SampService service;

    public DoublingCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Call<Integer> call, Response<Integer> response) {
        if (response.body() != null) {
            SampService.sendDoublingCounterMainActivity(service, response.body());
        }
    }

    @Override
    public void onFailure(Call<Integer> call, Throwable t) {
    }
}
