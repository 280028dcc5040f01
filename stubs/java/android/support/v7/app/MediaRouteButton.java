// Stand-in for the support library's mediarouter-v7 MediaRouteButton (not on the class path): a plain view;
// no cast device or route is rebuilt.
package android.support.v7.app;

import android.content.Context;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        super(context);
    }
}
