/*
 * Handles the announce answer: a parsed body goes with the calling service to
 * SampService.onAnnounceLoaded, while an empty body or a failed call only sets the static
 * SampService.loadError.
 */
package app.launcher.net;

import com.torleren.launcher.SampService;
import com.torleren.launcher.json.Announce;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnnounceCallback implements Callback<Announce> {

    private final SampService service;

    public AnnounceCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Call<Announce> call, Response<Announce> response) {
        if (response.body() != null) {
            SampService.onAnnounceLoaded(service, response.body());
        } else {
            // Retrofit gives no body for a non-2xx answer, so e.g. 404 ends this message.
            SampService.loadError = "Неудачный запрос к серверу - " + response.code();
        }
    }

    @Override
    public void onFailure(Call<Announce> call, Throwable t) {
        SampService.loadError = "Ошибка при получении анонса: " + t.getMessage();
    }
}
