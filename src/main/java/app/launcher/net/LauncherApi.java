/*
 * Retrofit interface of GET requests whose address the caller passes per call through @Url;
 * Retrofit resolves it against its base URL, and an absolute address replaces the base. Typed
 * results come from the converter the Retrofit instance was built with, while the ResponseBody
 * calls leave reading the raw bytes or text to their callbacks.
 */
package app.launcher.net;

import com.torleren.launcher.json.Announce;
import com.torleren.launcher.json.HelpList;
import com.torleren.launcher.json.ServerList;
import com.torleren.launcher.json.ServerPlayerList;
import com.torleren.launcher.json.ShopList;
import com.torleren.launcher.json.ZipUrl;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface LauncherApi {

    @GET
    Call<List<ZipUrl>> getZipUrls(@Url String url);

    @GET
    Call<HelpList> getHelps(@Url String url);

    @GET
    Call<ShopList> getShops(@Url String url);

    @GET
    Call<Announce> getAnnounce(@Url String url);

    @GET
    Call<ServerPlayerList> getServerPlayers(@Url String url);

    @GET
    Call<ServerList> getServers(@Url String url);

    @GET
    Call<Integer> getDoubling(@Url String url);

    @GET
    Call<ResponseBody> downloadImage(@Url String url);

    // The payment link, as plain text.
    @GET
    Call<ResponseBody> getPayUrl(@Url String url);
}
