// Stand-in for the chat SDK's list of my group channels, latest activity first, paged by limit.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class GroupChannelListQuery {
    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    private List<GroupChannel> all;
    private boolean includeEmpty;
    private int limit = 20, offset;
    private volatile boolean loading, hasNext = true;

    GroupChannelListQuery() {}

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public boolean isLoading() {
        return loading;
    }

    public synchronized void next(final GroupChannelListQueryResultHandler handler) {
        User me = SendBird.getCurrentUser();
        if (me == null) {
            SendBird.post(() -> handler.onResult(null, SendBird.notConnected()));
            return;
        }
        loading = true;
        // The whole list is read once, on the first call, and later pages come from that copy; the
        // SDK fetches each page from the server.
        if (all == null) all = ChatStore.myGroupChannels(me.userId, includeEmpty);
        final List<GroupChannel> page = new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
        offset += page.size();
        hasNext = offset < all.size();
        SendBird.post(() -> {
            loading = false;
            handler.onResult(page, null);
        });
    }
}
