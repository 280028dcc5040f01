/*
 * Runs one chat connection on its own thread: run() opens the socket, checks or refreshes a stored
 * access token over HTTP, sends the login commands, then feeds each later line to the listener
 * until running is cleared, the stream ends or an error occurs. Errors end in
 * listener.onDisconnected(); an end of stream while still running and online starts run() again on
 * the same thread. Other threads send commands through sendMessage(), which uses the writer run()
 * creates. markChannelsDisconnected() posts a disconnect notice into each channel on the main
 * thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

/**
 * Thread that opens a connection to the chat server (by default TLS on port 443), logs in, and passes each received
 * line to the listener until running is cleared or the stream ends.
 */
public final class IrcReaderThread extends Thread {
	/**
	 * Used only for the token validate and refresh calls; built in the static block with 10 second
	 * timeouts and HTTP/1.1 only.
	 */
	private static final OkHttpClient IRC_CLIENT;
	/**
	 * Volatile because run() assigns it on this thread while sendMessage() reads it from others.
	 */
	private volatile BufferedWriter writer;
	private ChatScrollState listener;
	/**
	 * Cleared to stop reading; the loops test it only after a line arrives, so a stop takes effect
	 * with the next server line.
	 */
	AtomicBoolean running = new AtomicBoolean(true);
	private BufferedReader reader;
	private String TWITCH_TAGS = ":twitch.tv/tags";
	private boolean disconnecting = false;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context context;

	public IrcReaderThread(ChatScrollState listener, Context context) {
		super();
		this.context = context;
		this.listener = listener;
		setName(getClass() + "- IRC Incoming Thread");
	}

	@Override
	public final void run() {
		try {
			// init with nulls uses the platform's default key and trust managers.
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, null);
			AppSettings chat = AppSettings.getInstance(context);
			Socket s = chat.isChatTls() ? sc.getSocketFactory().createSocket(chat.getChatHost(), chat.getChatPort()) : new Socket(chat.getChatHost(), chat.getChatPort());
			// A plain TCP connection (the chat server setting) has no handshake or certificate.
			if(s instanceof SSLSocket) {
			((SSLSocket) s).startHandshake();
			// A socket from an SSLSocketFactory does not check the host name, so the session is
			// checked here with the default verifier and the socket is closed on a mismatch.
			if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(chat.getChatHost(), ((SSLSocket) s).getSession())) {
				s.close();
				throw new SSLPeerUnverifiedException(chat.getChatHost());
			}
			}
			// One hour, 3,600,000 ms: if no line arrives in that time readLine() throws
			// SocketTimeoutException, which the outer catch turns into onDisconnected().
			s.setSoTimeout(1000 * 60 * 60);
			InputStreamReader i = new InputStreamReader(s.getInputStream(), "UTF-8");
			OutputStreamWriter o = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			writer = new BufferedWriter(o);
			reader = new BufferedReader(i);
			if(context != null) {
				try {
					// A token of anonymous skips validation; the paths below turn a failed
					// validation or refresh into that anonymous login.
					if(!AppSettings.getInstance(context).getToken().equalsIgnoreCase("anonymous")) {
						try {
							Response hr = IRC_CLIENT.newCall(new Request.Builder().url(AppSettings.getInstance(context).getWebUrl("https://id.twitch.tv/oauth2/validate"))
								.header("Authorization", "OAuth " + AppSettings.getInstance(context).getToken()).build()).execute();
							if(hr != null) {
								hr.close();
							} else {
								// try to get a new access token with the stored refresh token
								FormBody headers = new FormBody.Builder().add("null", "null").build();
								Response r = IRC_CLIENT.newCall(new Request.Builder().method("POST", headers)
										.url(AppSettings.getInstance(context).getWebUrl(String.format(ChatApi.Urls.REFRESH_TOKEN_URL, AppSettings.getInstance(context).getRefreshToken())))
										.header("Accept", "application/vnd.twitchtv.v5+json").build()).execute();
								if(r != null) {
									try {
										JSONObject userObject = new JSONObject(r.body().string());
										String token = userObject.getString("access_token");
										String refresh = userObject.getString("refresh_token");
										AppSettings.getInstance(context).setToken(token);
										AppSettings.getInstance(context).setRefreshToken(refresh);
									} catch(Exception e) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												try {
													ToastUtils.show(context, context.getResources().getString(R.string.please_relogin),
														Toast.LENGTH_LONG, ToastUtils.ERROR);
												} catch (Exception e) {
												}
											}
										});
										// fall back to an anonymous login
										Random random = new Random();
										// nextInt(9000000) + 1000000 lies in 1000000..9999999, so
										// the name always ends in seven digits.
										int rand = (random.nextInt(9000000) + 1000000);
										AppSettings.getInstance(context).setUserName("justinfan" + rand);
										AppSettings.getInstance(context).setToken("anonymous");
									}

								} else {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											try {
												ToastUtils.show(context, context.getResources().getString(R.string.please_relogin),
													Toast.LENGTH_LONG, ToastUtils.ERROR);
											} catch(Exception e) {
											}
										}
									});
									Random random = new Random();
									int rand = (random.nextInt(9000000) + 1000000);
									AppSettings.getInstance(context).setUserName("justinfan" + rand);
									AppSettings.getInstance(context).setToken("anonymous");
								}
							}
						} catch(Exception e) {
							// On a timeout the pooled HTTP connections are dropped. On a connected
							// network that is not 2G, the streams are closed and the connect
							// sequence restarts in a nested run() on this thread, which ends this one.
							if(e instanceof SocketTimeoutException) {
								IRC_CLIENT.connectionPool().evictAll();
								if(NetworkUtils.isConnected(context) && !NetworkUtils.getNetworkType(context, false).contains("2G")) {
									try {
										writer.close();
										reader.close();
									} catch(Exception e1) {

									}
									run();
									return;
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										try {
											if(context != null) {
												ToastUtils.show(context, context.getResources().getString(R.string.please_relogin),
													Toast.LENGTH_LONG, ToastUtils.ERROR);
											}
										} catch(Exception e) {
										}
									}
								});
								Random random = new Random();
								int rand = (random.nextInt(9000000) + 1000000);
								if(context != null) {
									AppSettings.getInstance(context).setUserName("justinfan" + rand);
									AppSettings.getInstance(context).setToken("anonymous");
								}
							}
						}
					}
					// PASS is sent only with a real token; NICK is always sent, and the three CAP
					// REQ lines ask for commands, membership and tags. All are buffered and go out
					// in one flush.
					String token = "oauth:" + AppSettings.getInstance(context).getToken();
					if(!token.equalsIgnoreCase("oauth:anonymous")) {
						writer.write("PASS " + token + "\r\n");
					}
					writer.write("NICK " + AppSettings.getInstance(context).getUserName() + "\r\n");
					writer.write("CAP REQ :twitch.tv/commands" + "\r\n");
					writer.write("CAP REQ :twitch.tv/membership" + "\r\n");
					writer.write("CAP REQ :twitch.tv/tags" + "\r\n");
					writer.flush();
				} catch(Exception e) {
					// A failed login write closes both streams and reports the disconnect without
					// retrying.
					try {
						reader.close();
						writer.close();
					} catch(Exception e1) {

					}
					listener.onDisconnected();
					return;
				}
			}
			// The first line is read only to see that the server answered and is not passed to the
			// listener; if the stream ends at once the chat is marked disconnected and run()
			// returns.
			if(reader != null && reader.readLine() != null) {
				String x;
				while((x = reader.readLine()) != null) {
					if(running.get()) {
						if(disconnecting) {
							reader.close();
							writer.close();
							markChannelsDisconnected(listener.service);
							running.set(false);
						}
						listener.onLine(x);
						// From the tags acknowledgement on, the inner loop handles every remaining
						// line, and the outer loop resumes only after it ends or breaks.
						if(x.contains(TWITCH_TAGS)) {
							listener.setConnected(true);
							listener.setStatus(null);
							while((x = reader.readLine()) != null) {
								if(running.get()) {
									listener.onLine(x);
									if(disconnecting) {
										reader.close();
										writer.close();
										markChannelsDisconnected(listener.service);
										running.set(false);
									}
								} else {
									break;
								}
							}
						}
					} else {
						break;
					}
				}
				reader.close();
				writer.close();
			} else {
				listener.setConnected(false);
				listener.onDisconnected();
				return;
			}
		} catch(Exception e) {
			// Any exception while connecting, handshaking or reading lands here and reports
			// onDisconnected() without a reconnect.
			try {
				reader.close();
				writer.close();
			} catch(Exception e1) {

			}
			listener.onDisconnected();
			return;
		}
		// the connection ended on its own: reconnect while still running and online
		try {
			if (running.get()) {
				// The service serves as the Context for the network check.
				if (NetworkUtils.isConnected(listener.service)) {
					run();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The flags are tested in the order join, part, pong; for those the channel argument is the
	 * whole parameter and message is ignored. Otherwise the PRIVMSG line is cut to 500 characters
	 * before CRLF is added: for channel #abc the prefix 'PRIVMSG #abc :' is 14 characters, so only
	 * the first 486 characters of the message are sent. Write errors, including a writer not yet
	 * created, are swallowed.
	 */
	public final void sendMessage(final String channel, String message, final boolean join, final boolean part, final boolean pong) {
		// Android forbids network I/O on the main thread, so from there the write is moved to
		// AsyncTask's thread pool.
		boolean isOnMainThread = Looper.myLooper() == Looper.getMainLooper();
		String strPRIVMSG = "PRIVMSG " + channel + " :" + message;
		String string = strPRIVMSG;
		if (strPRIVMSG.length() > 500) {
			string = strPRIVMSG.substring(0, 500);
		}
		final String line = string;
		if (!isOnMainThread) {
			try {
				if(join) {
					writer.write("JOIN " + channel + "\r\n");
				} else if (part) {
					writer.write("PART " + channel + "\r\n");
				} else if (pong){
					writer.write("PONG " + channel + "\r\n");
				} else {
					writer.write(line + "\r\n");
				}
				writer.flush();
			} catch(Exception e) {

			}
		} else {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						if(join) {
							writer.write("JOIN " + channel + "\r\n");
						} else if (part) {
							writer.write("PART " + channel + "\r\n");
						} else if (pong){
							writer.write("PONG " + channel + "\r\n");
						} else {
							writer.write(line + "\r\n");
						}
						writer.flush();
					} catch(Exception e) {

					}

				}
			});
		}
	}

	/**
	 * On the main thread, each channel in the service is marked not ready and gets the disconnect
	 * notice appended unless its last span already equals it, and its callback then gets
	 * onChannelUpdated with a null second argument. Null entries are skipped, and a null service
	 * does nothing.
	 */
	public final void markChannelsDisconnected(final TwitchIRCService service) {
		disconnecting = true;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				SpannableString t = new SpannableString(context.getResources().getString(R.string.disconnect_2g_from_chat));
				if(service != null) {
					for(EmojiManager data : service.channels.values()) {
						if(data == null || data.lastSpan == null) {
							if(data !=null) {
								data.ready = false;
								data.addSpan(t);
								if(data.callback != null) {
									data.callback.onChannelUpdated(data.key, null);
								}
							}
						} else {
							data.ready = false;
							if(!data.lastSpan.equals(t)) {
								data.addSpan(t);
								if(data.callback != null) {
									data.callback.onChannelUpdated(data.key, null);
								}
							}
						}
					}
				}
			}
		});
		disconnecting = false;
	}

	static {
		final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.protocols(Collections.singletonList(Protocol.HTTP_1_1))
				.readTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(10, TimeUnit.SECONDS);
		// Lets OkHttp retry a request when it meets a connectivity problem.
		httpClientBuilder.retryOnConnectionFailure(true);
		IRC_CLIENT = httpClientBuilder.build();
	}
}
