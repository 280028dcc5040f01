/*
 * Switches the login dialog into its waiting state by showing the fragment's progress bar and
 * hiding the WebView and logout link; LoginFragment posts it to its handler after the localhost
 * redirect.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

final class LoginLoadingRunnable implements Runnable {

   final LoginFragment fragment;
   final WebView webView;
   final TextView logOutView;

   LoginLoadingRunnable(LoginFragment fragment, WebView webView, TextView logOutView) {
      this.fragment = fragment;
      this.webView = webView;
      this.logOutView = logOutView;
   }

   @Override
   public void run() {
      fragment.progressBar.setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);
      logOutView.setVisibility(View.GONE);
   }
}
