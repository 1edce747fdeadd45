/*
 * Keeps the logged-in user's profile in memory for the whole app through one lazily created
 * instance, and saves the first data entry of that profile to a local cache file through
 * CacheUtil. Most getters and setters read or write that single Data entry, and they fall back to
 * an empty string or null when no user is loaded. Paged follow and fan lists, plus the other-user
 * and chat-user profiles, act as a local directory. The avatar and nickname lookups search that
 * directory before asking HttpManager, then cache each answer in two uid-keyed maps. Per-aid maps
 * hold click state, like counts and comment counts that callers put in.
 */
package com.hz52.data.manager;

import android.text.TextUtils;
import android.util.Log;

import com.hz52.common.SimpleMsgListener;
import com.hz52.data.cache.CacheUtil;
import com.hz52.data.model.FacCountInfo;
import com.hz52.data.model.FansInfo;
import com.hz52.data.model.HerzInfo;
import com.hz52.data.model.LoginUserInfo;
import com.hz52.data.model.TagListInfo;
import com.hz52.network.HttpManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户信息
 */
public class UserInfoManager
{
    private static final String TAG = UserInfoManager.class.getSimpleName();
    private static UserInfoManager instance;
    /**
     * Static, so the loaded profile is held once per process. setUserInfo and deleteUserInfo write
     * it, and getUserStatus reads it rather than loginUserData.
     */
    private static LoginUserInfo loginUserInfo;
    /**
     * The first entry of loginUserInfo.data. Nearly every getter and setter reads or writes this
     * object, so edits made through setters change what storeUserInfo later saves.
     */
    private static LoginUserInfo.Data loginUserData;

    /**
     * Only setHzInfo and getHzInfo use this field. It is separate from the hertz string that getHZ
     * reads from loginUserData.
     */
    private HerzInfo herzInfo; // HZ
    private FacCountInfo facCountInfo; // 关注数、粉丝数

    // 关注
    private List<FansInfo.Data.ItemData> attentionList;
    /**
     * Last page number passed to setAttentionList with a non-null list. A repeat of the same page
     * is dropped instead of being appended again.
     */
    private int attentionListPage = 0;
    // 粉丝
    private List<FansInfo.Data.ItemData> fansList;
    /**
     * Last page number passed to setFansList. A repeat of the same page is dropped instead of
     * being appended again.
     */
    private int fansListPage = 0;

    // 查看他人信息
    private LoginUserInfo loginOtherUserInfo;

    // 聊天用户信息
    private LoginUserInfo chatUserInfo;

    /**
     * Uid-to-avatar and uid-to-nickname caches, filled by getAvatarByUid and getNicknameByUid. A
     * network answer in either method fills both maps at once.
     */
    public Map<String, String> avatarHashMap = new HashMap<>();
    public Map<String, String> nicknameHashMap = new HashMap<>();

    /**
     * Keyed by aid. Entries are only added or overwritten here, never removed, and the matching
     * getters return null for an aid that was never put.
     */
    private Map<String, Boolean> clickStatusMap = new HashMap<>();
    private Map<String, Integer> likeNumMap = new HashMap<>();
    private Map<String, Integer> commentNumMap = new HashMap<>();

    private UserInfoManager()
    {

    }

    public static UserInfoManager getInstance()
    {
        // Creates the instance on the first call and returns that same instance on every later
        // call.
        return instance == null ? instance = new UserInfoManager() : instance;
    }

    /**
     * Only the first entry of data is kept as the current user's data. A null info or a missing or
     * empty data list clears it.
     */
    public void setUserInfo(LoginUserInfo loginUserInfo)
    {
        this.loginUserInfo = loginUserInfo;
        if (loginUserInfo == null || loginUserInfo.data == null || loginUserInfo.data.size() == 0)
            this.loginUserData = null;
        else
            this.loginUserData = loginUserInfo.data.get(0);
    }

    public void setFacCountInfo(FacCountInfo facCountInfo)
    {
        this.facCountInfo = facCountInfo;
    }

    public FacCountInfo getFacCountInfo()
    {
        return facCountInfo;
    }

    public void setOtherUserInfo(LoginUserInfo loginOtherUserInfo)
    {
        this.loginOtherUserInfo = loginOtherUserInfo;
    }

    public void setChatUserInfo(LoginUserInfo chatUserInfo)
    {
        this.chatUserInfo = chatUserInfo;
    }

    public LoginUserInfo getChatUserInfo()
    {
        return chatUserInfo;
    }

    public LoginUserInfo getOtherUserInfo()
    {
        return this.loginOtherUserInfo;
    }

    /**
     * 存储用户信息到本地
     */
    public void storeUserInfo()
    {
        // Only the Data entry is written, not the wrapping LoginUserInfo. The old file is deleted
        // before the new entry is saved.
        if (loginUserInfo != null && loginUserInfo.data != null)
        {
            CacheUtil.deletObject(CacheUtil.getLoginUserInfoPath());
            Log.d(TAG, "storeUserInfo " + loginUserInfo.data.toString());
            CacheUtil.saveObject(loginUserData, CacheUtil.getLoginUserInfoPath());
        }
    }

    /**
     * 从网络端获取用户信息
     */
    public void fetchUserInfo()
    {
        HttpManager.getInstance().getUserInfo(new HttpManager.ResponseListener()
        {
            @Override
            public void onSucc(String _msg)
            {

            }

            @Override
            public void onFail(String _msg)
            {

            }
        });
    }

    /**
     * 删除本地缓存的用户信息
     */
    public void deleteUserInfo()
    {
        CacheUtil.deletObject(CacheUtil.getLoginUserInfoPath());
        // Clears both the in-memory wrapper and its entry, so the getters fall back to their empty
        // defaults and getUserStatus returns USER_STATUS_ERROR.
        loginUserInfo = null;
        loginUserData = null;
    }

    /**
     * 从本地文件中读取用户信息
     */
    public LoginUserInfo.Data readUserInfoAsNewest()
    {
        // Serializable对象读取
        Serializable serializable = CacheUtil.readObject(CacheUtil.getLoginUserInfoPath());
        // When the read returns null, the current loginUserData stays in place and null is
        // returned. loginUserInfo is never touched here, so getUserStatus still reflects whatever
        // setUserInfo last stored.
        if (serializable != null)
            loginUserData = (LoginUserInfo.Data) serializable;
        return (LoginUserInfo.Data) serializable;
    }

    /**
     * 用户当前账号状态
     */
    public static final int USER_STATUS_OLD_USER         = 0;
    public static final int USER_STATUS_NOT_UPLOAD_PHOTO = 1;
    public static final int USER_STATUS_NOT_PAOLIKE      = 2;
    public static final int USER_STATUS_NOT_TAGLIKE      = 3;
    public static final int USER_STATUS_ERROR            = -1;

    /**
     * 获取用户当前状态
     * USER_STATUS_OLD_USER         0
     * USER_STATUS_NOT_UPLOAD_PHOTO 1
     * USER_STATUS_NOT_PAOLIKE      2
     * USER_STATUS_NOT_TAGLIKE      3
     */
    public int getUserStatus()
    {
        // Checks run in onboarding order: pao tags first, then like tags, then nickname and
        // avatar, and the first missing step decides the result. Example: pao tags present and
        // like tags empty gives 3, even if the nickname is still the placeholder.
        int iStatus = USER_STATUS_ERROR;
        try
        {
            if (loginUserInfo != null && loginUserInfo.data != null)
            {
                // An empty data list makes get(0) throw. The empty catch below turns that, and any
                // other exception, into USER_STATUS_ERROR.
                LoginUserInfo.Data userData = loginUserInfo.data.get(0);
                if (userData != null)
                {
                    // 用户未选择泡标签
                    List<TagListInfo.Tag> paoLikeList = userData.paoLikeTag;
                    if (paoLikeList == null || paoLikeList.size() <= 0)
                    {
                        iStatus = USER_STATUS_NOT_PAOLIKE;
                    }
                    else
                    {
                        List<TagListInfo.Tag> likeList = userData.likeTag;
                        // 用户未选择兴趣爱好
                        if (likeList == null || likeList.size() <= 0)
                        {
                            iStatus = USER_STATUS_NOT_TAGLIKE;
                        }
                        else
                        {
                            // A blank nickname or avatar counts as not yet set up (1). Both set
                            // and both equal to the fixed placeholder values also gives 1.
                            // Changing either one makes the user an old user (0).
                            if (!TextUtils.isEmpty(userData.nickname) && !TextUtils.isEmpty(userData.avatar))
                            {
                                // 用户未修改头像和昵称
                                if (userData.nickname.equals("新用户")
                                    && userData.avatar.equals("http://avatar.app.example/default_avatar.png"))
                                    iStatus = USER_STATUS_NOT_UPLOAD_PHOTO;
                                else
                                    iStatus = USER_STATUS_OLD_USER;
                            }
                            else
                                iStatus = USER_STATUS_NOT_UPLOAD_PHOTO;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return iStatus;
    }

    public String getMobile()
    {
        // Mobile, birth, gender, nickname, whale type and tag getters return null when no user is
        // loaded. The other string getters return an empty string, so callers must handle both.
        return loginUserData == null ? null : loginUserData.mobile;
    }

    public String getUserId()
    {
        return loginUserData == null ? "" : loginUserData.userid;
    }

    public String getSsid()
    {
        return loginUserData == null ? "" : loginUserData.ssid;
    }

    public String getAvatar()
    {
        return loginUserData == null ? "" : loginUserData.avatar;
    }

    public String getCity()
    {
        return loginUserData == null ? "" : loginUserData.city;
    }

    public void setContentNum(String contentNum)
    {
        // Setters here change only the in-memory entry and do nothing when no user is loaded. Call
        // storeUserInfo to save the change to the cache file.
        if (loginUserData != null)
            loginUserData.contentNum = contentNum;
    }

    public String getContentNum()
    {
        return loginUserData == null ? "" : loginUserData.contentNum;
    }

    public String getAttentionNum()
    {
        return loginUserData == null ? "" : loginUserData.attentionNum;
    }

    public void setAttentionNum(String attentionNum)
    {
        if (loginUserData != null)
            loginUserData.attentionNum = attentionNum;
    }

    public String getFansNum()
    {
        return loginUserData == null ? "" : loginUserData.fansNum;
    }

    public void setFansNum(String fansNum)
    {
        if (loginUserData != null)
            loginUserData.fansNum = fansNum;
    }

    public void setCity(String city)
    {
        if (loginUserData != null)
        {
            loginUserData.city = city;
        }
    }

    public String getRank()
    {
        return loginUserData == null ? "" : loginUserData.rank;
    }

    public String getSig()
    {
        return loginUserData == null ? "" : loginUserData.signature;
    }

    public String getUserSig()
    {
        return loginUserData == null ? "" : loginUserData.usersig;
    }

    public void setSig(String sig)
    {
        if (loginUserData != null)
        {
            loginUserData.signature = sig;
        }
    }

    /**
     * 获取用户标签
     *
     * @return 返回用户标签
     */
    public List<TagListInfo.Tag> getTagList()
    {
        return loginUserData == null ? null : loginUserData.tag;
    }

    public void setTagList(List<TagListInfo.Tag> userTagList)
    {
        if (loginUserData != null)
        {
            loginUserData.tag = userTagList;
        }
    }

    /**
     * 获取泡列表，重复的标签合并为一个并将其count置为2
     *
     * @return 返回泡列表
     */
    public List<TagListInfo.Tag> getPaoList()
    {
        // Returns null, not an empty list, when there is no user or no pao tag list.
        if (loginUserData == null || loginUserData.paoLikeTag == null)
        {
            return null;
        }
        else
        {
            // Dedupes by tagId: the first tag seen for an id is kept, and any later duplicate sets
            // that kept tag's count to 2, so three copies still give 2. Example: ids 5, 7, 5 yield
            // two tags, with tag 5 at count 2. The kept tag is the stored object, so its count
            // change stays in loginUserData.
            Map<Integer, TagListInfo.Tag> map = new HashMap<>();
            for (int index = 0; index < loginUserData.paoLikeTag.size(); index++)
            {
                TagListInfo.Tag tag = loginUserData.paoLikeTag.get(index);
                TagListInfo.Tag tmpTag = map.get(tag.tagId);
                if (tmpTag == null)
                    map.put(tag.tagId, tag);
                else
                    tmpTag.count = 2;
            }
            // Order comes from HashMap iteration, so it need not match the stored order.
            List<TagListInfo.Tag> list = new ArrayList<>();
            for (Map.Entry<Integer, TagListInfo.Tag> entry : map.entrySet())
            {
                list.add(entry.getValue());
            }
            return list;
        }
    }

    public void setPaoList(List<TagListInfo.Tag> paoList)
    {
        // Unlike setTagLikeList, a null list is ignored, so the existing pao tags stay.
        if (loginUserData != null && paoList != null)
        {
            loginUserData.paoLikeTag = paoList;
        }
    }

    /**
     * 用户兴趣标签
     *
     * @return 返回用户兴趣标签
     */
    public List<TagListInfo.Tag> getTagLikeList()
    {
        return loginUserData == null ? null : loginUserData.likeTag;
    }

    public void setTagLikeList(List<TagListInfo.Tag> likeList)
    {
        if (loginUserData != null)
        {
            loginUserData.likeTag = likeList;
        }
    }

    /**
     * 设置用户头像地址
     */
    public void setAvatar(String avatarUrl)
    {
        if (loginUserData != null)
        {
            loginUserData.avatar = avatarUrl;
        }
    }

    public String getBirth()
    {
        return loginUserData == null ? null : loginUserData.birth;
    }

    public void setBirth(String birth)
    {
        if (loginUserData != null)
            loginUserData.birth = birth;
    }

    public String getGender()
    {
        return loginUserData == null ? null : loginUserData.gender;
    }

    public void setGender(String gender)
    {
        if (loginUserData != null)
            loginUserData.gender = gender;
    }

    public String getNick()
    {
        return loginUserData == null ? null : loginUserData.nickname;
    }

    public void setNick(String nick)
    {
        if (loginUserData != null)
            loginUserData.nickname = nick;
    }

    /**
     * 得到用户当前的HZ值
     *
     * @return 返回用户当前的HZ值
     */
    public String getHZ()
    {
        return loginUserData == null ? "" : loginUserData.hertz;
    }

    /**
     * 获取鲸鱼类型
     *
     * @return 返回鲸鱼类型
     */
    public String getWhaleType()
    {
        return loginUserData == null ? null : loginUserData.whale;
    }

    /**
     * 设置鲸鱼类型
     */
    public void setWhaleType(String whaleType)
    {
        if (loginUserData != null)
            loginUserData.whale = whaleType;
    }

    /**
     * 设置用户当前的HZ值
     */
    public void setHZ(String hz)
    {
        if (loginUserData != null)
        {
            loginUserData.hertz = hz;
        }
    }

    /**
     * HZ信息
     */
    public void setHzInfo(HerzInfo herzInfo)
    {
        this.herzInfo = herzInfo;
    }

    public HerzInfo getHzInfo()
    {
        return herzInfo;
    }

    public void setFansList(int _page, List<FansInfo.Data.ItemData> fansList)
    {
        // A null page becomes an empty list. A first page then still replaces the old list, and a
        // later page appends nothing.
        if (fansList == null)
        {
            fansList = new ArrayList<>();
        }
        // Page 1 replaces the list, a page equal to the last one stored is dropped as a repeat,
        // and any other page appends. Example: pages 1, 2, 2, 3 give the items of pages 1, 2 and 3
        // once each.
        if (_page == 1)
            this.fansList = fansList;
        else if (_page == fansListPage)
        {

        }
        else
            this.fansList.addAll(fansList);
        // Recorded even for a dropped repeat, so it holds the latest page number passed in.
        fansListPage = _page;
    }

    public List<FansInfo.Data.ItemData> getFansList()
    {
        return fansList;
    }

    public void setAttentionList(int _page, List<FansInfo.Data.ItemData> attentionList)
    {
        // Unlike setFansList, a null list is ignored completely and does not update
        // attentionListPage.
        if (attentionList != null)
        {
            // An empty list is swapped for a fresh ArrayList, so a page 1 result never shares the
            // caller's empty list.
            if (attentionList.size() == 0)
                attentionList = new ArrayList<>();
            if (_page == 1)
                this.attentionList = attentionList;
            else if (_page == attentionListPage)
            {

            }
            else
                this.attentionList.addAll(attentionList);
            attentionListPage = _page;
        }
    }

    public List<FansInfo.Data.ItemData> getAttentionList()
    {
        return this.attentionList;
    }

    /**
     * 从本地查找头像
     *
     * @param _userId 根据此id获取头像
     */
    private String finaAvatarByLocal(String _userId)
    {
        // Requires loginUserData to be non-null, which getAvatarByUid checks before calling. The
        // search order is the logged-in user, then the attention list, then the fans list, then
        // the viewed other user, and the first match is returned.
        String curUserId = loginUserData.userid;
        // 非当前登陆用户，检测是否在关注列表或粉丝列表中
        if (!curUserId.equals(_userId))
        {
            int attentionListSize = attentionList == null ? 0 : attentionList.size();
            for (int index = 0; index < attentionListSize; index++)
            {
                FansInfo.Data.ItemData item = attentionList.get(index); // 普通关注
                if (item.userid.equals(_userId))
                    return item.avatar;
            }
            int fansListSize = fansList == null ? 0 : fansList.size();
            for (int index = 0; index < fansListSize; index++)
            {
                FansInfo.Data.ItemData item = fansList.get(index); // 粉丝
                if (item.userid.equals(_userId))
                    return item.avatar;
            }
            // Only the first entry of the other-user info is compared. When none is stored, or
            // nothing matches, the result is an empty string, which the caller treats as not
            // found.
            if (loginOtherUserInfo == null)
                return "";
            curUserId = loginOtherUserInfo.data.get(0).userid;
            if (_userId.equals(curUserId))
                return loginOtherUserInfo.data.get(0).avatar;
        }
        else
        {
            return loginUserData.avatar;
        }
        return "";
    }

    /**
     * 根据用户ID获取头像地址
     */
    public void getAvatarByUid(final String uid, final SimpleMsgListener simpleListener)
    {
        // A blank uid returns without calling either listener callback.
        if (TextUtils.isEmpty(uid))
        {
            return;
        }
        // Lookup order is this cache, then the local lists, then the network. Only the first
        // non-empty answer is reported.
        String avatar = avatarHashMap.get(uid);
        if (!TextUtils.isEmpty(avatar))
        {
            if (simpleListener != null)
                simpleListener.onSucc(avatar);
            avatarHashMap.put(uid, avatar);
            return;
        }
        // With no logged-in user and no cached avatar, nothing is looked up and neither callback
        // fires.
        if (loginUserData != null)
        {
            Log.d(TAG, "getAvatarByUid uid : " + loginUserData.userid);
            avatar = finaAvatarByLocal(uid);
            if (!TextUtils.isEmpty(avatar))
            {
                if (simpleListener != null)
                    simpleListener.onSucc(avatar);
                // Local hits are cached, so later calls for this uid skip the list scans.
                avatarHashMap.put(uid, avatar);
                return;
            }
            // The response text is not read. onSucc takes the avatar and nickname from the first
            // entry of getChatUserInfo(), so the chat user info must already hold the requested
            // uid's profile when the callback runs.
            HttpManager.getInstance().getChatUserInfo(new HttpManager.ResponseListener()
            {
                @Override
                public void onSucc(String _msg)
                {
                    Log.d(TAG, "getAvatarByUid");
                    avatarHashMap.put(uid, UserInfoManager.getInstance().getChatUserInfo().data.get(0).avatar);
                    nicknameHashMap.put(uid, UserInfoManager.getInstance().getChatUserInfo().data.get(0).nickname);
                    if (simpleListener != null)
                        simpleListener.onSucc(UserInfoManager.getInstance().getChatUserInfo().data.get(0).avatar);
                }

                @Override
                public void onFail(String _msg)
                {
                    // A failure reports an empty message and caches nothing, so the next call for
                    // this uid asks the network again.
                    if (simpleListener != null)
                        simpleListener.onFail("");
                }
            }, uid);
        }
    }

    /**
     * 从本地查找昵称
     *
     * @param _userId 根据此id获取昵称
     */
    private String finaNicknameByLocal(String _userId)
    {
        // Works like finaAvatarByLocal, with the same search order and precondition, but returns
        // nickname fields instead of avatars.
        String curUserId = loginUserData.userid;
        // 非当前登陆用户，检测是否在关注列表或粉丝列表中
        if (!curUserId.equals(_userId))
        {
            int attentionListSize = attentionList == null ? 0 : attentionList.size();
            for (int index = 0; index < attentionListSize; index++)
            {
                FansInfo.Data.ItemData item = attentionList.get(index); // 普通关注
                if (item.userid.equals(_userId))
                    return item.nickname;
            }
            int fansListSize = fansList == null ? 0 : fansList.size();
            for (int index = 0; index < fansListSize; index++)
            {
                FansInfo.Data.ItemData item = fansList.get(index); // 粉丝
                if (item.userid.equals(_userId))
                    return item.nickname;
            }
            if (loginOtherUserInfo == null)
                return "";
            curUserId = loginOtherUserInfo.data.get(0).userid;
            if (_userId.equals(curUserId))
                return loginOtherUserInfo.data.get(0).nickname;
        }
        else
        {
            return loginUserData.nickname;
        }
        return "";
    }

    /**
     * 根据用户ID获取昵称
     */
    public void getNicknameByUid(final String uid, final SimpleMsgListener simpleListener)
    {
        if (TextUtils.isEmpty(uid))
        {
            return;
        }
        // Same order as getAvatarByUid: cache, then local search, then network, with results
        // stored in nicknameHashMap.
        String nickname = nicknameHashMap.get(uid);
        if (!TextUtils.isEmpty(nickname))
        {
            if (simpleListener != null)
                simpleListener.onSucc(nickname);
            nicknameHashMap.put(uid, nickname);
            return;
        }
        if (loginUserData != null)
        {
            Log.d(TAG, "getNicknamerByUid uid : " + loginUserData.userid);
            nickname = finaNicknameByLocal(uid);
            if (!TextUtils.isEmpty(nickname))
            {
                if (simpleListener != null)
                    simpleListener.onSucc(nickname);
                nicknameHashMap.put(uid, nickname);
                return;
            }
            HttpManager.getInstance().getChatUserInfo(new HttpManager.ResponseListener()
            {
                @Override
                public void onSucc(String _msg)
                {
                    Log.d(TAG, "getNicknameByUid");
                    // Fills the avatar cache as well, so a later getAvatarByUid for this uid is
                    // served from the map.
                    avatarHashMap.put(uid, UserInfoManager.getInstance().getChatUserInfo().data.get(0).avatar);
                    nicknameHashMap.put(uid, UserInfoManager.getInstance().getChatUserInfo().data.get(0).nickname);
                    if (simpleListener != null)
                        simpleListener.onSucc(UserInfoManager.getInstance().getChatUserInfo().data.get(0).nickname);
                }

                @Override
                public void onFail(String _msg)
                {
                    if (simpleListener != null)
                        simpleListener.onFail("");
                }
            }, uid);
        }
    }

    /**
     * A null isClicked is stored as-is, so getAidClickStatus cannot tell it apart from an aid that
     * was never put.
     */
    public void putAidClickStatus(String aid, Boolean isClicked)
    {
        clickStatusMap.put(aid, isClicked);
    }

    public void putAidLikeNum(String aid, int likeNum)
    {
        likeNumMap.put(aid, likeNum);
    }

    /**
     * Returns a boxed Integer, which is null for an unknown aid.
     */
    public Integer getAidLikeNum(String aid)
    {
        return likeNumMap.get(aid);
    }

    public void putAidCommentNum(String aid, int commentNum)
    {
        commentNumMap.put(aid, commentNum);
    }

    public Integer getAidCommentNum(String aid)
    {
        return commentNumMap.get(aid);
    }

    public Boolean getAidClickStatus(String aid)
    {
        return clickStatusMap.get(aid);
    }
}
