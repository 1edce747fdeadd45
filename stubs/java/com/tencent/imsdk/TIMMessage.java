// Stand-in for the Tencent IM SDK (com.tencent.imsdk), see TIMManager: one text message.
package com.tencent.imsdk;

public class TIMMessage {
    public String sender;
    public String receiver;
    public String text;
    /** seconds since the epoch */
    public long time;

    public boolean isSelf() {
        return sender != null && sender.equals(TIMManager.getInstance().getLoginUser());
    }
}
