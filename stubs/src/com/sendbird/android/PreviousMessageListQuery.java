// Stand-in for the chat SDK's history query: pages backwards from the newest message.
package com.sendbird.android;

import java.util.Collections;
import java.util.List;

public class PreviousMessageListQuery {
    public interface MessageListQueryResult {
        void onResult(List<BaseMessage> list, SendBirdException e);
    }

    private final BaseChannel channel;
    private long beforeId = Long.MAX_VALUE;
    private volatile boolean loading, hasMore = true;

    PreviousMessageListQuery(BaseChannel channel) {
        this.channel = channel;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /** One page of at most limit messages older than the last page; reverse gives newest first. */
    public synchronized void load(int limit, boolean reverse, final MessageListQueryResult handler) {
        loading = true;
        final List<BaseMessage> page = ChatStore.before(channel, beforeId, limit);
        if (!page.isEmpty()) beforeId = page.get(0).messageId;
        hasMore = !page.isEmpty() && ChatStore.before(channel, beforeId, 1).size() > 0;
        if (reverse) Collections.reverse(page);
        SendBird.post(() -> {
            loading = false;
            if (handler != null) handler.onResult(page, null);
        });
    }
}
