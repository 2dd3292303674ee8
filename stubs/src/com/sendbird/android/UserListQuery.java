// Stand-in for the chat SDK's user list query (blocked users, banned users), paged by limit.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class UserListQuery {
    public interface UserListQueryResultHandler {
        void onResult(List<User> list, SendBirdException e);
    }

    private final Supplier<List<User>> source;
    private List<User> all;
    private int limit = 20, offset;
    private volatile boolean loading, hasNext = true;

    UserListQuery(Supplier<List<User>> source) {
        this.source = source;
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

    public synchronized void next(final UserListQueryResultHandler handler) {
        loading = true;
        // The source is read once, on the first call; the SDK instead asks the server for each
        // page.
        if (all == null) all = source.get();
        final List<User> page = new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
        offset += page.size();
        hasNext = offset < all.size();
        SendBird.post(() -> {
            loading = false;
            if (handler != null) handler.onResult(page, null);
        });
    }
}
