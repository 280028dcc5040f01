/*
 * Declares the callbacks a chat screen implements: opening, saving and leaving channels, streams
 * and games; showing and hiding the channel list and emote panel; showing messages, titles,
 * notices, warnings, toasts and status; connection, loading and live-state changes; font and emote
 * size changes; screen lifecycle hooks; and scheduling or cancelling live-status checks.
 */
package unnamed;

public interface ChatListener {
    void openGameStreams(final String key);

	void saveChannel(final String key);

	void showChannels();

	void hideChannels();
	
	void onStart2();
	
	void refresh();
	
	void onStop();
	
	void onDestroyView();
	
	void showEmotes();
	
	void hideEmotes();
	
	void saveAndOpenChannel(final String title);
	
	void setDrawerOpen(final boolean open);

	void clearChat();

	void onLoggedOut();

	void onPause();

	void leaveChannel(final String key);

	void setLoading(final boolean show);

	void showWarning(final String message);

	void onRestart();

	void showToast(final String message);

	void scrollToBottom();

	void onUserMessage(VideoItem item, final String key, final String message);

	void showTitle(final String title);

	void showNotice(final String key, final String Message);

	void setConnected(boolean connect);

	void onResume();
	
	void setStatus(String status);
	
	void showError(String status);
	
	void setChatReady(boolean a, String key);

	void setChannelLive(String channel, boolean live);

	void openStream(String channel);

	void openGame(String game);

	void openChat(String channel);

	void setIrcServiceActive(boolean active);

	void updateFontSize();

	void reloadChatMessages();

	void refreshChatViews();

	void updateEmoteSize();

	void cancelLiveStatusCheck();

	void scheduleLiveStatusCheck(boolean reschedule);

}
