package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import okhttp3.Response;

/**
 * Same flow as TopChannelsAdapter$1. It looks up the first user, fetches that channel's stream and
 * prepends it on the main thread. Failures add nothing.
 */
public final class TopChannelsAdapter$2 implements ChatApi.ResponseCallback {
    final TopChannelsAdapter adapter;

    public TopChannelsAdapter$2(TopChannelsAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public void onFailure(IOException e) {
    }

    @Override
    public void onResponse(Response response) {
        try {
            JSONObject object = new JSONObject(response.body().string());
            JSONArray usersArray = object.getJSONArray("users");
            // Only the first user in the array is used. An empty array throws, and the catch skips
            // the stream request.
            JSONObject userObject = usersArray.getJSONObject(0);
            String userId = userObject.getString("_id");
            if(userId != null) {
                ChatApi.requestNormalized(userId, new ChatApi.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            InputStream streamDetails = response.body().byteStream();
                            final ChannelResponse streamDetailsObject = adapter.gson.fromJson(new InputStreamReader(streamDetails, "UTF-8"), ChannelResponse.class);
                            // prependItem changes the list and the RecyclerView, so it runs
                            // through the main-thread handler. A null response, or one without a
                            // stream, adds nothing.
                            adapter.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!(streamDetailsObject == null || streamDetailsObject.stream == null)) {
                                        adapter.prependItem(streamDetailsObject.stream);

                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                        response.close();
                    }
                }, adapter.context);
            }
            response.close();
        } catch (Exception e){

        }
        response.close();
    }
}
