// Stand-in for TUIKit's SessionManager (com.tencent.qcloud.uikit), which no registry serves: it hands
// the total of unread messages to the watchers.
package com.tencent.qcloud.uikit.business.session.model;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    public interface MessageUnreadWatcher {
        void updateUnread(int count);
    }

    private static final SessionManager INSTANCE = new SessionManager();
    private final List<MessageUnreadWatcher> watchers = new ArrayList<>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void addUnreadWatcher(MessageUnreadWatcher watcher) {
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public void removeUnreadWatcher(MessageUnreadWatcher watcher) {
        watchers.remove(watcher);
    }

    /** Called by whoever loads the conversations, with the total unread count. */
    public void updateUnreadTotal(int count) {
        for (MessageUnreadWatcher watcher : new ArrayList<>(watchers)) {
            watcher.updateUnread(count);
        }
    }
}
