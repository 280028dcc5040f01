/*
 * Handles the reply to the access-token request. It reads access_token and refresh_token from the
 * JSON body, stores both through AppSettings, then calls requestTokenUser with the new token and
 * stores the returned name. On success it posts a runnable that hides the progress bar and
 * WebView, shows the logout link and calls setDrawerOpen(false) on the listener. Network
 * IOExceptions and parsing errors post showChannels plus an error toast instead. Each final
 * callback dismisses the dialog, and all view work goes through the fragment's main-looper handler
 * and shared fields.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;
import org.dralanex.R;
import okhttp3.Response;

final class LoginTokenCallback implements ChatApi.ResponseCallback {

   /**
    * The fragment supplies the handler, listener, progressBar and activity used by every outcome;
    * the views are those built in LoginFragment.onCreateView.
    */
   final LoginFragment fragment;
   final WebView webView;
   final TextView logOutView;

   LoginTokenCallback(LoginFragment fragment, WebView webView, TextView logOutView) {
      this.fragment = fragment;
      this.webView = webView;
      this.logOutView = logOutView;
   }

   @Override
   public void onResponse(Response response) {
      try {
         // string() reads the whole body. A missing access_token or refresh_token key makes
         // getString throw JSONException before either token is stored, and control goes to the
         // catch below.
         JSONObject json = new JSONObject(response.body().string());
         String token = json.getString("access_token");
         String refreshToken = json.getString("refresh_token");

         // The tokens are saved before the user request, so they stay stored even if that request
         // fails while the user name keeps LoginFragment's anonymous value.
         AppSettings.getInstance(fragment.getActivity()).setToken(token);
         AppSettings.getInstance(fragment.getActivity()).setRefreshToken(refreshToken);

         // This outer onResponse returns without dismissing, leaving the dialog in its loading
         // state until one of the inner callbacks finishes.
         ChatApi.requestTokenUser(token, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
               try {
                  JSONObject json = new JSONObject(response.body().string());
                  String name = json.getString("name");
                  // The real name replaces the anonymous one, so the next time the dialog opens,
                  // the logout link is shown.
                  AppSettings.getInstance(fragment.getActivity()).setUserName(name);

                  // Views change only while attached, but the dismissal below runs whether or not
                  // the fragment is still added.
                  if (fragment.isAdded()) {
                     fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                           fragment.progressBar.setVisibility(View.GONE);
                           webView.setVisibility(View.GONE);
                           logOutView.setVisibility(View.VISIBLE);
                           fragment.listener.setDrawerOpen(false);
                        }
                     });
                  }
                  fragment.dismissAllowingStateLoss();
               } catch (Exception ex) {
                  // A user body without "name" or with unreadable JSON ends here: the tokens stay
                  // saved, but showChannels and the error toast follow.
                  if (fragment.isAdded()) {
                     fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                           if (fragment.getActivity() != null) {
                              fragment.listener.showChannels();
                              if (!fragment.getActivity().isFinishing()) {
                                 ToastUtils.show(fragment.getActivity(),
                                         fragment.getActivity().getResources().getString(R.string.error_with_login),
                                         Toast.LENGTH_SHORT, ToastUtils.ERROR);
                              }
                           }
                        }
                     });
                  }
                  fragment.dismissAllowingStateLoss();
               }
               response.close();
            }

            @Override
            public void onFailure(IOException ex) {
               if (fragment.isAdded()) {
                  fragment.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        if (fragment.getActivity() != null) {
                           fragment.listener.showChannels();
                           if (!fragment.getActivity().isFinishing()) {
                              ToastUtils.show(fragment.getActivity(),
                                      fragment.getActivity().getResources().getString(R.string.error_with_login),
                                      Toast.LENGTH_SHORT, ToastUtils.ERROR);
                           }
                        }
                     }
                  });
               }
               fragment.dismissAllowingStateLoss();
            }
         }, fragment.getActivity());

         response.close();
      } catch (Exception ex) {
         // Catches failures from reading or parsing the token body and from starting the user
         // request.
         if (fragment.isAdded()) {
            fragment.handler.post(new Runnable() {
               @Override
               public void run() {
                  if (fragment.getActivity() != null) {
                     fragment.listener.showChannels();
                     if (!fragment.getActivity().isFinishing()) {
                        ToastUtils.show(fragment.getActivity(),
                                fragment.getActivity().getResources().getString(R.string.error_with_login),
                                Toast.LENGTH_SHORT, ToastUtils.ERROR);
                     }
                  }
               }
            });
         }
         fragment.dismissAllowingStateLoss();
      }
      response.close();
   }

   @Override
   public void onFailure(IOException e) {
      if (fragment.isAdded()) {
         fragment.handler.post(new Runnable() {
            @Override
            public void run() {
               if (fragment.getActivity() != null) {
                  fragment.listener.showChannels();
                  if (!fragment.getActivity().isFinishing()) {
                     ToastUtils.show(fragment.getActivity(),
                             fragment.getActivity().getResources().getString(R.string.error_with_login),
                             Toast.LENGTH_SHORT, ToastUtils.ERROR);
                  }
               }
            }
         });
      }
      fragment.dismissAllowingStateLoss();
   }
}
