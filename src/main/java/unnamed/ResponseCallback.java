package unnamed;

import java.io.IOException;

import okhttp3.Response;

/**
 * Receives the answer of one ChatApi request on OkHttp's thread. onResponse gets every 2xx answer
 * and closes it; onFailure gets network errors and every other status, its message holding the
 * status line and body (for example "404 Not Found ...").
 */
public interface ResponseCallback {
    void onResponse(Response response);

    void onFailure(IOException e);
}
