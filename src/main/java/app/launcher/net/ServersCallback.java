/*
 * Writes the server-list answer into static SampService state: a body becomes serverList and then
 * sets serversLoaded, otherwise loadError gets the HTTP status or the failure message. Nothing is
 * broadcast from here, so other code learns the outcome only by reading these fields after the
 * call finishes.
 */
package app.launcher.net;

import com.torleren.launcher.SampService;
import com.torleren.launcher.json.Announce;
import com.torleren.launcher.json.ServerList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServersCallback implements Callback<ServerList> {

    private final SampService service;
    private final Announce announce;

    public ServersCallback(SampService service, Announce announce) {
        this.service = service;
        this.announce = announce;
    }

    @Override
    public void onResponse(Call<ServerList> call, Response<ServerList> response) {
        if (response.body() != null) {
            SampService.serverList = response.body();
            SampService.serversLoaded = true;
        } else {
            SampService.loadError = "Неудачный запрос к серверу - " + response.code();
        }
    }

    @Override
    public void onFailure(Call<ServerList> call, Throwable t) {
        SampService.loadError = "Ошибка при получении списка серверов: " + t.getMessage();
    }
}
