package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import org.dralanex.R;
import okhttp3.Response;

/**
 * The deprecation suppression covers CookieSyncManager, removeAllCookie, the Activity-based
 * onAttach and the framework DialogFragment used here.
 */
@SuppressWarnings("deprecation")
public final class LoginFragment extends DialogFragment {

   /**
    * Host activity cast in onAttach; it is null until the fragment is attached, and the redirect
    * and logout paths call it.
    */
   ChatListener listener;
   /**
    * Bound to the main looper, so runnables posted from network callbacks or WebView client
    * methods run on the UI thread, where views may be changed.
    */
   Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Assigned in onCreateView and toggled by the page-load callbacks, LoginLoadingRunnable and
    * LoginTokenCallback.
    */
   ProgressBar progressBar;

   @SuppressWarnings("UnusedDeclaration")
   public static LoginFragment newInstance() {
      return new LoginFragment();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // Any exception from the framework's onActivityCreated is swallowed, so a failure there does
      // not stop the dialog from showing.
      try {
         super.onActivityCreated(savedInstanceState);
      } catch (Exception ignored) {

      }
   }

   @SuppressLint("SetJavaScriptEnabled")
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

      RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.login_fragment, container, false);
      progressBar = (ProgressBar) view.findViewById(R.id.progressBar_login);
      final TextView logOutView = (TextView) view.findViewById(R.id.logOutView);
      final WebView webView = (WebView) view.findViewById(R.id.tChatWebView);
      webView.setVisibility(View.VISIBLE);
      WebSettings webSettings = webView.getSettings();
      // The login page needs JavaScript and DOM storage turned on to run its scripts and keep its
      // state inside this WebView.
      webSettings.setJavaScriptEnabled(true);
      webSettings.setDomStorageEnabled(true);

      // Clearing every cookie before loading means the login page starts without the cookies of an
      // earlier web session.
      CookieManager cookieManager = CookieManager.getInstance();
      // API 21 and later use the asynchronous removeAllCookies, whose completion value is ignored.
      // Older releases need CookieSyncManager started around the removal and a sync afterwards to
      // write the change.
      if (Build.VERSION.SDK_INT >= 21) {
         cookieManager.removeAllCookies(new ValueCallback() {
            public void onReceiveValue(Object arg0) {

            }
         });
      } else {
         CookieSyncManager syncManager;
         syncManager = CookieSyncManager.createInstance(getActivity());
         syncManager.startSync();
         cookieManager.removeAllCookie();
         cookieManager.removeSessionCookie();
         syncManager.stopSync();
         syncManager.sync();
      }
      webView.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // The isAdded checks keep a redirect that arrives after the dialog is detached from
            // reaching getActivity() or the listener.
            if (isAdded()) {
               // Any URL containing the redirect_uri from the authorize request is treated as the
               // login result; other URLs only load normally.
               if (url.contains("http://localhost")) {
                  // The work is posted rather than run here, so toasts, view changes and listener
                  // calls happen on the main looper.
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                           ToastUtils.show(getActivity(), getActivity()
                                   .getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT,
                                   ToastUtils.INFO);
                        }
                        if (isAdded()) {
                           // Posted again, so the loading state is applied after this runnable has
                           // finished.
                           handler.post(new LoginLoadingRunnable(LoginFragment.this, webView, logOutView));
                        }
                        // close keyboard
                        try {
                           if (getActivity() != null) {
                              if (isAdded()) {
                                 View focused = getActivity().getCurrentFocus();
                                 if (focused != null) {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    if (inputMethodManager != null) {
                                       inputMethodManager.hideSoftInputFromWindow(
                                               focused.getWindowToken(), 0);
                                    }
                                 }
                              }
                           }
                        } catch (Exception ignored) {

                        }

                        String extractedToken;
                        // a random justinfan name marks the user as not logged in
                        int intForName = new Random().nextInt(9000000) + 1000000;
                        // nextInt(9000000) yields 0 to 8999999, so adding 1000000 gives a
                        // seven-digit suffix from 1000000 to 9999999; for example, 0 becomes
                        // justinfan1000000. The name is stored before the token exchange and is
                        // replaced only by LoginTokenCallback after the user request succeeds, so
                        // each failure path leaves it anonymous.
                        String userNameAnon = "justinfan" + intForName;
                        AppSettings.getInstance(getActivity()).setUserName(userNameAnon);

                        if (isAdded()) {
                           // The "code" test comes first, so a URL containing both "code" and
                           // "error" is handled as a success. A localhost URL with neither word
                           // only leaves the loading state and the anonymous name in place.
                           if (url.contains("code")) {
                              extractedToken = ChatApi.extractCode(url);
                              ChatApi.requestAccessToken(extractedToken, new LoginTokenCallback(LoginFragment.this,
                                              webView, logOutView),
                                      getActivity());
                           } else if (url.contains("error")) {
                              if (isAdded()) {
                                 // An error redirect calls showChannels and closes the dialog
                                 // without any toast.
                                 listener.showChannels();
                                 dismissAllowingStateLoss();
                              }
                           }
                        }
                     }
                  });
               }
            }
            // Returning false lets the WebView go on loading every URL itself, including the
            // localhost redirect.
            return false;
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isAdded()) {
               // Each page start shows the progress bar and each page finish hides it, so every
               // redirect in the flow toggles it once.
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     progressBar.setVisibility(View.VISIBLE);
                  }
               });
            }
            super.onPageStarted(view, url, favicon);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            if (isAdded()) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     progressBar.setVisibility(View.GONE);
                  }
               });
            }
            super.onPageFinished(view, url);
         }
      });
      logOutView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Sends the stored token through revokeToken. Both outcomes close the dialog.
            ChatApi.revokeToken(AppSettings.getInstance(getActivity()).getToken(), new ChatApi.ResponseCallback() {
               @Override
               public void onResponse(Response response) {
                  // The UI update runs only while attached, but the dismissal below runs either
                  // way; any exception it throws is swallowed so the callback returns normally.
                  if (isAdded()) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           if (isAdded()) {
                              listener.onLoggedOut();
                              logOutView.setVisibility(View.GONE);
                           }
                        }
                     });
                  }
                  try {
                     dismissAllowingStateLoss();
                  } catch (Exception ignored) {

                  }
               }

               @Override
               public void onFailure(IOException e) {
                  if (isAdded()) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           // On failure, showChannels runs whenever an activity exists, and the
                           // error toast is skipped while that activity is finishing.
                           if (getActivity() != null) {
                              listener.showChannels();
                              if (!getActivity().isFinishing()) {
                                 ToastUtils.show(getActivity(),
                                         getActivity().getResources().getString(R.string.error_with_login),
                                         Toast.LENGTH_SHORT, ToastUtils.ERROR);
                              }
                           }
                        }
                     });
                  }
                  try {
                     dismissAllowingStateLoss();
                  } catch (Exception ignored) {

                  }
               }
            }, getActivity());
         }
      });

      // show logout if we are logged in, hide otherwise
      if (!AppSettings.getInstance(getActivity()).getUserName().contains("justinfan")) {
         logOutView.setVisibility(View.VISIBLE);
      } else {
         logOutView.setVisibility(View.GONE);
      }

      // The redirect_uri here matches the localhost test in shouldOverrideUrlLoading.
      // response_type=code makes the redirect carry an authorization code for requestAccessToken.
      // The whole URL passes through AppSettings.getWebUrl before loading.
      webView.loadUrl(AppSettings.getInstance(getActivity()).getWebUrl("https://id.twitch.tv/oauth2/authorize?client_id=" + ChatApi.AppKeys.CONSUMER_KEY + "&redirect_uri=http://localhost&response_type=code&scope=user_read user_blocks_edit user_blocks_read user_follows_edit user_subscriptions chat_login"));

      return view;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         // The host must implement ChatListener; otherwise the cast fails and a ClassCastException
         // carrying the activity's description stops the attach.
         listener = (ChatListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString()
                 + " must implement OnFragmentInteractionListener");
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // requestFeature must come before the window's content is set, which is why the title is
      // removed at dialog creation.
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      // request a window without the title
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      return dialog;
   }

   @Override
   public void onStart() {
      super.onStart();
      try {
         // Setting the layout in onStart, once the dialog window exists, makes it fill the screen.
         // The repeated requestFeature can throw once content has been added, and the catch
         // absorbs that.
         getDialog().getWindow().setLayout(
                 WindowManager.LayoutParams.MATCH_PARENT,
                 WindowManager.LayoutParams.MATCH_PARENT);
         // request a window without the title
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      } catch (Exception ignored) {

      }

   }
}
