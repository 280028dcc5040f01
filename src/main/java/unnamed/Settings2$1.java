package unnamed;

import java.io.IOException;
import okhttp3.Response;

/**
 * The response is only closed, to release its connection. Failures are ignored.
 */
public final class Settings2$1 implements ChatApi.ResponseCallback {
  final Settings2 settings;
  
  public Settings2$1(Settings2 settings) {
      this.settings = settings;
  }
  
  @Override
  public final void onResponse(Response response) {
    response.close();
  }
  
  @Override
  public final void onFailure(IOException exception) {}
}
