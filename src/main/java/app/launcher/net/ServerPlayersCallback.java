/*
 * Stores the parsed per-server player counts in the static SampService.serverPlayerList when a
 * body arrives; an empty body or a failed call leaves the field as it was, so a value from an
 * earlier load can remain.
 */
package app.launcher.net;

import com.torleren.launcher.SampService;
import com.torleren.launcher.json.ServerPlayerList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerPlayersCallback implements Callback<ServerPlayerList> {

    private final SampService service;

    public ServerPlayersCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Call<ServerPlayerList> call, Response<ServerPlayerList> response) {
        if (response.body() != null) {
            SampService.serverPlayerList = response.body();
        }
    }

    @Override
    public void onFailure(Call<ServerPlayerList> call, Throwable t) {
        // loadServers falls back to its own counts
    }
}
