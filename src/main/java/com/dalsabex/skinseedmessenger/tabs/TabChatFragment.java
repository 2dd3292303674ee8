/*
 * Shows the user's group chats as a paged list with pull-to-refresh, opens a chat on tap, and
 * hides or leaves chats in edit mode. onActivityCreated builds the views and sets bInitialized.
 * Each onResume then registers a SendBird channel handler and reloads, and onPause removes that
 * handler. onItemRefresh starts a new GroupChannelListQuery and loadNextChannels fetches its
 * pages; results are posted to the UI thread and ignored once a newer query has replaced theirs.
 * While started, activity results arrive through ActivityResultBus. ChannelsAdapter keeps the rows
 * favorites-first and reads titles, covers, favorite and mute flags from shared preferences; its
 * delete button calls back into this fragment's remove dialog.
 */
package com.dalsabex.skinseedmessenger.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.MainActivity;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.managers.AdsManager;
import com.dalsabex.skinseedmessenger.utils.ActivityResultBus;
import com.dalsabex.skinseedmessenger.utils.ActivityResultEvent;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import utils.Logger;

/**
 * Messages tab: lists my group chats, opens them, and in edit mode leaves or hides them.
 */
public class TabChatFragment extends Fragment {

    /**
     * Key under which the channel handler is added in onResume and removed in onPause; both calls
     * must use the same value.
     */
    private static final String identifier = "TabChatFragment";
    private Context mContext;

    /**
     * Forwards results posted on ActivityResultBus into this fragment's onActivityResult while
     * started.
     */
    private Object mActivityResultSubscriber = new Object() {
        // Registered in onStart and unregistered in onStop, so results posted while the fragment
        // is stopped do not reach it.
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        }
    };

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mEmptyMessage;
    private Button mEditButton;
    private ProgressDialog mProgressBar;
    private ChannelsAdapter mAdapter;
    private Handler guiThreadHandler;
    /**
     * Set true after InitUI; it guards refreshing, scroll paging and the channel handler so none
     * runs before the views exist.
     */
    private boolean bInitialized;
    /**
     * Mirrored into the adapter by setEditMode so rows know whether to show the delete button.
     */
    private boolean bEditMode;

    /**
     * Each refresh makes a new query; results of a replaced query are dropped.
     */
    private GroupChannelListQuery mChannelListQuery;

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Waits 1000 ms before reloading; setRefreshing(true) keeps the spinner up until
            // loadNextChannels' callback turns it off.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onItemRefresh();
                    refreshBadge();
                }
            }, 1000);
        }
    };

    public TabChatFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Made on the UI thread in onViewCreated, before onActivityCreated, so every later post
        // from progress or result callbacks has a handler to use.
        guiThreadHandler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI reads getView(), which exists by now because onCreateView has returned.
        InitUI();
        bInitialized = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Both codes bring back a "channel_url" extra naming the chat to open.
                case Constants.RESULT_CODE_NEW_FRIEND: // its user dialog's chat button
                case Constants.RESULT_CODE_NEW_CHAT:
                    // A missing intent reaches openChatWithUrl as null, which shows the join error.
                    openChatWithUrl(data == null ? null : data.getStringExtra("channel_url"));
                    break;
                // Returning from a chat opened by openChatWithUrl reloads the list from its first
                // page.
                case Constants.RESULT_CODE_REFRESH_TAB_CHAT:
                    onItemRefresh();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        AdsManager.getInstance().loadMoPubAdapter(mListView);
        super.onResume();
        if (bInitialized) {
            // Any message in one of my group chats changes its row (order, last message, unread).
            SendBird.addChannelHandler(identifier, new SendBird.ChannelHandler() {
                @Override
                public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                    // Messages in channels other than group channels leave the list alone.
                    if (baseChannel instanceof GroupChannel) {
                        onItemRefresh();
                        refreshBadge();
                    }
                }
            });
            // Each resume reloads from the first page, so changes made while away show up.
            onItemRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without the handler, messages that arrive while paused cause no reloads.
        SendBird.removeChannelHandler(identifier);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (guiThreadHandler != null) {
            // Drops queued progress and result runnables once the fragment has left its activity.
            guiThreadHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
        AdsManager.getInstance().destroyMoPubAdapter(mListView);
        super.onDestroy();
    }

    void InitUI() {
        mContext = getContext();
        if (getView() == null) {
            return;
        }
        View rootView = getView();
        mEmptyMessage = (TextView) rootView.findViewById(R.id.empty_message);
        mEmptyMessage.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mEditButton = (Button) rootView.findViewById(R.id.btn_right);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode cannot be turned on while there are no rows.
                if (bEditMode || mAdapter.getCount() > 0) {
                    setEditMode(!bEditMode);
                }
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.channel_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read through the list's installed adapter, which may be the ad binder's.
                Object item = mListView.getAdapter().getItem(position);
                // Only GroupChannel items open a chat; a tap on any other row does nothing.
                if (item instanceof GroupChannel) {
                    openChatWithUrl(((GroupChannel) item).getUrl());
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (bInitialized) {
                    if (view.getChildAt(0) != null) {
                        // Pull-to-refresh is enabled only when the first row is visible and its
                        // top is not above the list, so dragging down from further down the list
                        // scrolls instead of refreshing.
                        mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
                    }
                    // Loads the next page once the visible rows reach 80% of the total, e.g. with
                    // 20 rows when first plus visible reaches (int)(20 * 0.8f) = 16; repeated
                    // calls stop in loadNextChannels while a page is loading or none remain.
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.8f)) {
                        loadNextChannels(false);
                    }
                }
            }
        });

        mAdapter = new ChannelsAdapter(getActivity(), this);
        // With native ads the binder receives both the list and mAdapter and sets the list's
        // adapter itself; otherwise mAdapter is installed directly.
        if (AdsManager.getInstance().getMoPubNativeEnableWithParam("private_chat")) {
            AdsManager.getInstance().createMoPubViewBinder(getActivity(), mListView, mAdapter, "chat");
        } else {
            mListView.setAdapter(mAdapter);
        }
    }

    public boolean getEditMode() {
        return bEditMode;
    }

    /**
     * Rows show their remove button while editing.
     */
    public void setEditMode(boolean bEditMode) {
        // The null checks let this run before InitUI has made the adapter and button.
        this.bEditMode = bEditMode;
        if (mAdapter != null) {
            mAdapter.setEditMode(bEditMode);
        }
        if (mEditButton != null) {
            mEditButton.setText(getString(bEditMode ? R.string.action_done : R.string.action_edit));
        }
    }

    private void refreshBadge() {
        // Only a MainActivity host has a badge to refresh; with any other host nothing happens.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshBadge();
        }
    }

    /**
     * Started on the activity, so the 5002 result comes back through ActivityResultBus.
     */
    private void openChatWithUrl(String channelUrl) {
        // A null or empty URL shows the join error instead of opening a chat.
        if (channelUrl == null || channelUrl.length() == 0) {
            UIUtils.MakeAlert(mContext, getString(R.string.error_join));
            return;
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("channel_url", channelUrl);
        // The URL goes in under "channel_url", the same key the result handling reads.
        getActivity().startActivityForResult(intent, Constants.RESULT_CODE_REFRESH_TAB_CHAT);
    }

    /**
     * Starts over from the first page. The rows stay until that page arrives and replaces them.
     */
    private void onItemRefresh() {
        // Before InitUI there is no adapter or list to fill.
        if (!bInitialized) {
            return;
        }
        // Replacing the field makes results of any query still in flight be dropped by the check
        // in loadNextChannels.
        mChannelListQuery = GroupChannel.createMyGroupChannelListQuery();
        // Channels without any message are included, so a newly created chat shows at once.
        mChannelListQuery.setIncludeEmpty(true);
        mChannelListQuery.setLimit(Constants.MAX_CHAT_COUNT);
        loadNextChannels(true);
    }

    private void loadNextChannels(final boolean bRefresh) {
        // Captured so the callback can tell whether a newer refresh has replaced this query.
        final GroupChannelListQuery query = mChannelListQuery;
        // No query exists before the first refresh; a query already loading or with no pages left
        // is not asked again.
        if (query == null || query.isLoading() || !query.hasNext()) {
            return;
        }
        // The blocking dialog is shown only for an empty list without the swipe spinner, so paging
        // and pull-to-refresh do not block the screen.
        if (mAdapter.getCount() == 0 && !mSwipeRefreshLayout.isRefreshing()) {
            showProgress();
        }
        query.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(final List<GroupChannel> list, final SendBirdException e) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called before the staleness check, so the dialog is dismissed even when
                        // the result is dropped.
                        hideProgress();
                        if (query != mChannelListQuery) {
                            return;
                        }
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        if (e != null) {
                            UIUtils.MakeAlert(mContext, e.getMessage());
                        } else {
                            // A refresh's first page replaces all rows; later pages are appended.
                            if (bRefresh) {
                                mAdapter.clear();
                            }
                            // addAll sorts the whole list again, so a favorite from a later page
                            // moves ahead of earlier rows.
                            mAdapter.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        }
                        // Also runs after an error, so a failed first load shows the empty
                        // message.
                        mEmptyMessage.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                        // Leaves edit mode when the last row is gone, so the button does not stay
                        // on "done" with nothing to edit.
                        if (mAdapter.getCount() == 0 && bEditMode) {
                            setEditMode(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * A 1:1 (distinct) chat cannot be left, only hidden until a new message comes, as in the room
     * settings; other group chats are left.
     */
    private void openRemoveChannelDialog(final GroupChannel channel) {
        // Distinct chats are hidden, others are left; the same flag picks the dialog text and the
        // action.
        final boolean bHide = channel.isDistinct();
        new MaterialDialog.Builder(mContext)
                .content(bHide ? R.string.dialog_hide_chat_content : R.string.dialog_open_channel_leave)
                .positiveColorRes(R.color.warm_pink)
                .positiveText(bHide ? R.string.dialog_hide : R.string.dialog_leave)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        removeChannel(channel, bHide);
                    }
                })
                .negativeColorRes(R.color.slate)
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void removeChannel(GroupChannel channel, boolean bHide) {
        // Both paths end in onChannelRemoved, which hides this dialog.
        showProgress();
        if (bHide) {
            channel.hide(new GroupChannel.GroupChannelHideHandler() {
                @Override
                public void onResult(SendBirdException e) {
                    onChannelRemoved(e, R.string.toast_chat_hidden);
                }
            });
        } else {
            channel.leave(new GroupChannel.GroupChannelLeaveHandler() {
                @Override
                public void onResult(SendBirdException e) {
                    onChannelRemoved(e, R.string.toast_leave);
                }
            });
        }
    }

    private void onChannelRemoved(final SendBirdException e, final int toastResId) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // getString would throw once the fragment is no longer attached, so nothing runs
                // in that case.
                if (!isAdded()) {
                    return; // the screen has gone meanwhile
                }
                hideProgress();
                if (e != null) {
                    UIUtils.MakeAlert(mContext, e.getMessage());
                } else {
                    Toast.makeText(mContext, getString(toastResId), Toast.LENGTH_SHORT).show();
                    // A successful removal reloads from the first page and updates the badge.
                    onItemRefresh();
                    refreshBadge();
                }
            }
        });
    }

    private void showProgress() {
        // Posted so it can be called from any thread; show and hide run in the order they were
        // posted.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.show();
            }
        });
    }

    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                }
            }
        });
    }

    /**
     * My group chats, favorites first (stable, so the query's latest-activity order is kept
     * within each group).
     */
    @SuppressLint("InflateParams")
    public static class ChannelsAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<GroupChannel> mItemList;
        /**
         * Favorites, mute flags, custom titles and covers are read from this preferences file each
         * time rows are sorted or drawn.
         */
        private final SharedPreferences sp;
        private final Fragment fragment;
        private boolean bEditMode;

        public ChannelsAdapter(Context context, Fragment fragment) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            sp = context.getSharedPreferences(Constants.PREF_FILE_NAME, Context.MODE_PRIVATE);
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public GroupChannel getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever rows are reordered or reloaded.
            return position;
        }

        public void clear() {
            // Does not notify; the caller notifies after addAll.
            mItemList.clear();
        }

        public void addAll(List<GroupChannel> channels) {
            mItemList.addAll(channels);
            // Collections.sort is stable, so only favorite status reorders rows, e.g. [A, B*, C,
            // D*] becomes [B*, D*, A, C].
            Collections.sort(mItemList, new Comparator<GroupChannel>() {
                @Override
                public int compare(GroupChannel o1, GroupChannel o2) {
                    // Positive when only o2 is a favorite, which puts o2 first; zero when both or
                    // neither are.
                    return (isFavorite(o2) ? 1 : 0) - (isFavorite(o1) ? 1 : 0);
                }
            });
        }

        public void setEditMode(boolean bEditMode) {
            this.bEditMode = bEditMode;
            // Notifies so the visible rows redraw with their delete buttons shown or hidden.
            notifyDataSetChanged();
        }

        private boolean isFavorite(GroupChannel channel) {
            // True when this channel's URL is stored in the favorites array.
            return SPHelper.getValueExistFromPreferenceArray(sp, Constants.PREF_FAVORITE_CHANNEL, channel.getUrl());
        }

        /**
         * The title set in the room settings, else the other members' names.
         */
        private String getTitle(GroupChannel channel) {
            // Stored per channel under PREF_CHANNEL_TITLE plus ":" plus the URL; a non-string or
            // empty value falls back to member names.
            Object title = SPHelper.getValueFromPreference(sp, Constants.PREF_CHANNEL_TITLE + ":" + channel.getUrl());
            if (title instanceof String && ((String) title).length() > 0) {
                return (String) title;
            }
            return Helper.getDisplayMemberNames(channel.getMembers(), true);
        }

        /**
         * The cover set in the room settings, else the channel's cover, else the first other
         * member's picture.
         */
        private String getCoverUrl(GroupChannel channel) {
            Object image = SPHelper.getValueFromPreference(sp, Constants.PREF_CHANNEL_IMAGE + ":" + channel.getUrl());
            if (image instanceof String && ((String) image).length() > 0) {
                return (String) image;
            }
            if (channel.getCoverUrl() != null && channel.getCoverUrl().length() > 0) {
                return channel.getCoverUrl();
            }
            // With no current user the first member with a picture is used, even if that is the
            // user.
            User me = SendBird.getCurrentUser();
            for (User user : channel.getMembers()) {
                // Members with an empty profile URL are skipped.
                if ((me == null || !user.getUserId().equals(me.getUserId())) && user.getProfileUrl().length() > 0) {
                    return user.getProfileUrl();
                }
            }
            // Null makes the row fall back to the default image.
            return null;
        }

        private String getLastMessageText(BaseMessage message) {
            if (message instanceof UserMessage) {
                return ((UserMessage) message).getMessage();
            } else if (message instanceof FileMessage) {
                return mContext.getString(R.string.last_message_picture);
            } else if (message instanceof AdminMessage) {
                return ((AdminMessage) message).getMessage();
            }
            // A null message, from a channel without messages, matches no instanceof check and
            // gives an empty text.
            return "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New row views get a holder stored as their tag; recycled views reuse theirs.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row_chat_channel, parent, false);
                viewHolder.setView("image_cover", convertView.findViewById(R.id.image_cover));
                viewHolder.setView("text_title", convertView.findViewById(R.id.text_title));
                viewHolder.setView("text_last_message", convertView.findViewById(R.id.text_last_message));
                viewHolder.setView("text_unread_count", convertView.findViewById(R.id.text_unread_count));
                viewHolder.setView("text_date", convertView.findViewById(R.id.text_date));
                viewHolder.setView("image_mute", convertView.findViewById(R.id.image_mute));
                viewHolder.setView("image_favorite", convertView.findViewById(R.id.image_favorite));
                viewHolder.setView("btn_delete", convertView.findViewById(R.id.btn_delete));
                convertView.setTag(viewHolder);
            }

            final GroupChannel channel = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            Helper.displayUrlImageWithDefaultResId(viewHolder.getView("image_cover", ImageView.class),
                    getCoverUrl(channel), R.drawable.defualt_image_small);
            viewHolder.getView("text_title", TextView.class).setText(getTitle(channel));

            BaseMessage lastMessage = channel.getLastMessage();
            viewHolder.getView("text_last_message", TextView.class).setText(getLastMessageText(lastMessage));
            // Channels without a last message show no date.
            viewHolder.getView("text_date", TextView.class).setText(lastMessage == null ? "" :
                    Helper.getDisplayTimeOrDate(mContext, lastMessage.getCreatedAt()));

            int unreadCount = channel.getUnreadMessageCount();
            TextView unread = viewHolder.getView("text_unread_count", TextView.class);
            // Hidden at zero; the text is set either way.
            unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            unread.setText(String.valueOf(unreadCount));

            boolean isMute = SPHelper.getValueExistFromPreferenceArray(sp, Constants.PREF_MUTE_CHANNEL, channel.getUrl());
            viewHolder.getView("image_mute", ImageView.class).setVisibility(isMute ? View.VISIBLE : View.GONE);
            viewHolder.getView("image_favorite", ImageView.class).setVisibility(isFavorite(channel) ? View.VISIBLE : View.GONE);

            ImageButton delete = viewHolder.getView("btn_delete", ImageButton.class);
            delete.setVisibility(bEditMode ? View.VISIBLE : View.GONE);
            // The listener is set on every bind so a recycled row refers to its current channel.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment instanceof TabChatFragment) {
                        ((TabChatFragment) fragment).openRemoveChannelDialog(channel);
                    }
                }
            });

            return convertView;
        }

        /**
         * Views are stored under string keys; the typed getView casts and throws
         * ClassCastException if the view is of another class.
         */
        private static class ViewHolder {
            private Hashtable<String, View> holder = new Hashtable<>();

            public void setView(String k, View v) {
                holder.put(k, v);
            }

            public View getView(String k) {
                return holder.get(k);
            }

            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }
    }
}
