/*
 * Shows the moments of one followed theme in a pull-to-refresh ListView whose header holds a
 * title, a follow button and a horizontal strip of the user's followed themes. onStart loads the
 * followed themes, and the first one is selected by default. Selecting a theme sets tagName.
 * refreshData then finds tagId from that name through TagUtilManager and fetches page 1 through
 * fetchFromNetwork, and stopping at the list bottom fetches the next page. FollowMomentsAdapter
 * takes its rows only from MomentsManager.getTagMomentsList, so the network call and the list
 * share data only through that manager. Row music plays through MediaPlayers kept in
 * MusicManager.mediaPlayerMap, keyed by moment aid, and GlobalMusicEvent posts drive a floating
 * song bar.
 */
package com.garvevio.fragment.userprofile;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.garvevio.R;
import com.garvevio.activity.BaseFragment;
import com.garvevio.activity.MomentDetailActivity;
import com.garvevio.activity.PersonDetailActivity;
import com.garvevio.view.SimpleCircleImageView;
import com.garvevio.view.SquareImageView;
import com.hz52.activity.PhotoPreviewActivity;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.MomentsManager;
import com.hz52.data.manager.MusicManager;
import com.hz52.data.manager.TagUtilManager;
import com.hz52.data.manager.UserInfoManager;
import com.hz52.data.model.AttentionTagListInfo;
import com.hz52.data.model.MomentsInfo;
import com.hz52.data.model.TagListInfo;
import com.hz52.event.GlobalMusicEvent;
import com.hz52.event.RefreshMomentsEvent;
import com.hz52.event.RefreshStatusNumEvent;
import com.hz52.http.listener.GetAttentionTagListener;
import com.hz52.network.HttpManager;
import com.hz52.util.DialogUtil;
import com.hz52.util.HZListUtil;
import com.hz52.util.HZStringUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to list scroll state to page in more moments, and handles clicks on the floating song
 * bar and the header's follow button.
 */
public class FollowThemeFragment extends BaseFragment implements AbsListView.OnScrollListener, View.OnClickListener{
    private static final String TAG = FollowThemeFragment.class.getSimpleName();
    private View mHeaderVIew;
    private ListView followListView;
    private FollowMomentsAdapter followMomentsAdapter;

    /**
     * 1-based page of the current theme last asked for. refreshData resets it to 1 and each stop
     * at the list bottom adds one. fetchFromNetwork takes it back after a later page that fails or
     * adds no rows.
     */
    private int currentPage = 1;
    /** True while a page is being fetched; no other page is asked for meanwhile. */
    private boolean loading;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Host activity captured in onCreateView and used for main-thread handlers, Glide and intents,
     * so it is null before the view exists.
     */
    private Context context;
    private RelativeLayout rtlSongGlobal;
    private ImageView ivMusicIcon;
    private SimpleCircleImageView ivAlbumGlobal;
    private TextView tvSongName, tvSongAuthor,tvTittle;
    private View mTitleContainer;
    private RecyclerView mTopRecyclerView;
    private ImageView ivCloseMusic;
    private FollowThemeAdapter mTopThmeeAdapter;
    /**
     * The same list object is handed to FollowThemeAdapter, so getAtteintionList refills it in
     * place with clear and addAll instead of replacing it. The strip picks up the new contents on
     * its next notifyDataSetChanged.
     */
    private List<AttentionTagListInfo.TAG> mAttemtionThmemList = new ArrayList<>();
    private View rootView;
    /**
     * Last GlobalMusicEvent received. onResume passes it back through onMessageEvent so the song
     * bar matches players that changed meanwhile. It stays null until the first event, and then
     * the replay does nothing.
     */
    private GlobalMusicEvent event;
    private TextView tvAttention;
    /**
     * Whether the shown theme counts as followed; only refreshAttentioTv sets it. The follow
     * button follows when it is false and asks to unfollow when it is true.
     */
    private boolean mIsAttention;
    private boolean isFirst;
    private ImageView ivNoTheme;
    /**
     * When true, the next followed-list reply selects the first theme again. It starts true so the
     * first load picks a theme, and cancelAttention sets it again after an unfollow.
     */
    private boolean isReGetList = true;
    /**
     * Server id of the shown theme. refreshData fills it by matching tagName against
     * TagUtilManager's publish tag lists, and requests go out with whatever value it holds at the
     * time, empty included.
     */
    private String tagId = "";
    /**
     * Name of the selected theme, set by setTagList and used by refreshData to look up tagId.
     */
    private String tagName;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // The list layout and its header are inflated without a parent, and the header is added to
        // the ListView below.
        rootView = inflater.inflate(R.layout.fragment_attention_theme, null);
        mHeaderVIew = inflater.inflate(R.layout.fragment_theme_header, null);
        tvTittle = mHeaderVIew.findViewById(R.id.tv_tag_tittle);
        // The title is made bold through the paint's fake-bold flag, not through a bold typeface.
        TextPaint tp = tvTittle.getPaint();
        tp.setFakeBoldText(true);
        mTopRecyclerView = mHeaderVIew.findViewById(R.id.horizon_list);
        mTitleContainer = mHeaderVIew.findViewById(R.id.title_container);
        tvAttention = mHeaderVIew.findViewById(R.id.tv_tag_attention);
        tvAttention.setOnClickListener(this);
        followListView = rootView.findViewById(R.id.lv_follow);
        followListView.setAdapter(followMomentsAdapter = new FollowMomentsAdapter());
        followListView.setOnScrollListener(this);
        // The header scrolls with the moments and counts as one row in the ListView's own count,
        // which the paging test in onScrollStateChanged depends on.
        followListView.addHeaderView(mHeaderVIew);
        ptrFrameLayout = rootView.findViewById(R.id.ptr_frame);
        ivNoTheme = rootView.findViewById(R.id.iv_nobody);
        rtlSongGlobal = rootView.findViewById(R.id.rtl_global_song);
        rtlSongGlobal.setOnClickListener(this);
        tvSongAuthor = rootView.findViewById(R.id.tv_song_author);
        tvSongName = rootView.findViewById(R.id.tv_song_name);
        ivAlbumGlobal = rootView.findViewById(R.id.iv_album);
        ivMusicIcon = rootView.findViewById(R.id.iv_music_icon);
        ivMusicIcon.setOnClickListener(this);
        ivCloseMusic = rootView.findViewById(R.id.iv_close_music);
        ivCloseMusic.setOnClickListener(this);
        // The strip adapter shares mAttemtionThmemList, and a tap on a theme in it makes that
        // theme the shown one through setTagList.
        mTopThmeeAdapter = new FollowThemeAdapter(getActivity(), mAttemtionThmemList);
        mTopThmeeAdapter
                .setOnItemClickListener(new FollowThemeAdapter.OnTAGItemClickListener() {
                    @Override
                    public void onItemClick(AttentionTagListInfo.TAG tag) {
                        setTagList(tag);
                    }
                });
        mTopRecyclerView.setAdapter(mTopThmeeAdapter);
        // Lays the followed-theme strip out horizontally.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mTopRecyclerView.setLayoutManager(linearLayoutManager);
        MaterialHeader materialHeader = new MaterialHeader(context);
        // getResources fails on a fragment that is not attached, so the refresh header then keeps
        // its default colors.
        if (isAdded()) {
            int themeBlack = getResources().getColor(R.color.theme_btn_black);
            materialHeader.setColorSchemeColors(new int[]{themeBlack});
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        materialHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        materialHeader.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        materialHeader.setPtrFrameLayout(ptrFrameLayout);
        ptrFrameLayout.setHeaderView(materialHeader);
        ptrFrameLayout.addPtrUIHandler(materialHeader);
        // A pull, or autoRefreshListView, starts refreshData; the spinner stops when
        // fetchFromNetwork's reply calls refreshComplete.
        ptrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });
        // Registration here pairs with unregister in onDestroy. The three @Subscribe methods are
        // called on the main thread.
        EventBus.getDefault().register(this);
        return rootView;
    }

    /**
     * Makes tag the shown theme: sets the title, highlights the theme in the strip by name, sets
     * the follow button, then reloads. The follow check here uses the tagId held before
     * refreshData looks up the id for the new name, and refreshData checks again once the name
     * matches.
     */
    private void setTagList(AttentionTagListInfo.TAG tag) {
        tvTittle.setText(tag.tagName);
        tagName=tag.tagName;
        if (mTopThmeeAdapter != null) {
            mTopThmeeAdapter.updateSelectPosition(tag.tagName);
        }
        refreshAttentioTv(isTagAttention());
        refreshData();
    }

    @Override
    public void onFragmentSeleted() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the followed themes on each start, so follows changed elsewhere appear. Whether
        // the shown theme changes is decided by isReGetList and the current row count.
        getAtteintionList();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Replays the stored music event, which may be null, so the song bar matches the players'
        // current state.
        onMessageEvent(event);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_music:
            case R.id.iv_music_icon: {
                // Hides the floating bar and pauses the first playing player found; the loop stops
                // after that one. The adapter then redraws so row icons show play again.
                rtlSongGlobal.setVisibility(View.GONE);
                Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
                for (Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
                    MediaPlayer mediaPlayer = entry.getValue();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        break;
                    }
                }
                followMomentsAdapter.notifyDataSetChanged();
                break;
            }
            case R.id.tv_tag_attention:
                if (!mIsAttention) {
                    // Not yet followed: asks the server to follow tagId.
                    HttpManager.getInstance().handAttentionTag(tagId,new HttpManager.ResponseListener() {
                        @Override
                        public void onSucc(String msg) {
                            // The listener may run off the main thread, so the button update is
                            // posted to it and dropped if the fragment has left its activity.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        refreshAttentioTv(true);
                                    }
                                }
                            });
                        }
                        @Override
                        public void onFail(String msg) {
                            // A failure whose message says the theme is already followed is
                            // treated like success, and the button switches to followed.
                            if("已关注该主题".equals(msg) && getActivity() != null){
                                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshAttentioTv(true);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Already followed: unfollowing needs confirmation. Only the confirm button
                    // runs cancelAttention, and the other button has no listener.
                    DialogUtil.showCommonDialog(getActivity(), "提示",
                            "取消关注主题，只能随机遇到该主题，无法及时查看动态噢~", "点错了，不取消", null, "确认取消关注", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelAttention();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Unfollows tagId. On success it sets isReGetList so the reloaded list selects its first theme
     * again. On failure the button stays as it was.
     */
    private void cancelAttention() {
        HttpManager.getInstance().cancelAttentionTag(tagId, new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String msg) {
                isReGetList = true;
                getAtteintionList();
            }

            @Override
            public void onFail(String msg) {}
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshStatusNumEvent refreshStatusNumEvent) {
        if (followMomentsAdapter != null) {
            followMomentsAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final GlobalMusicEvent event) {
        Log.d(TAG, "GlobalMusicEvent event ");
        if (event != null) {
            this.event = event;
            boolean isPlay = false;
            Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
            for (Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
                String aid = entry.getKey();
                MediaPlayer mediaPlayer = entry.getValue();
                if (mediaPlayer.isPlaying()) {
                    isPlay = true;
                    break;
                }
            }
            Log.d(TAG, "GlobalMusicEvent event " + isPlay);
            if (isPlay) {
                rtlSongGlobal.setVisibility(View.VISIBLE);
                tvSongName.setText(event.songName);
                tvSongAuthor.setText(event.songAuthor);
                // The album image loads 60 ms later on the main thread, with the album icon used
                // as placeholder and as error image.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.mipmap.icon_album);
                        options.error(R.mipmap.icon_album);
                        Glide.with(context).setDefaultRequestOptions(options).load(event.albumUrl).into(ivAlbumGlobal);
                    }
                }, 60);

            } else {
                rtlSongGlobal.setVisibility(View.GONE);
                tvSongName.setText("");
                tvSongAuthor.setText("");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the @Subscribe methods from being called once the fragment is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Requests page currentPage of the current tag, 20 items per page. On success the adapter
     * reloads the whole list from MomentsManager.getTagMomentsList. Both success and failure end
     * the pull-to-refresh animation on the main thread. A later page that fails or brings no rows
     * takes the page number back, so it is asked for again at the next stop.
     */
    private void fetchFromNetwork() {
        loading = true;
        // Row count before this request, compared after updateData. Example: 40 rows are shown and
        // page 3 comes back empty, so the count stays 40 and currentPage goes from 3 back to 2.
        final int shown = followMomentsAdapter.getCount();
        HttpManager.getInstance().getMomentListByTag(new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String msg) {
                // The reply may arrive off the main thread, and the adapter and refresh header
                // must be changed on it.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        followMomentsAdapter.updateData();
                        ptrFrameLayout.refreshComplete();
                        // Page 1 is never taken back, so a refresh that brings no rows still
                        // leaves currentPage at 1.
                        if (currentPage > 1 && followMomentsAdapter.getCount() == shown) currentPage--;
                        loading = false;
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrameLayout.refreshComplete();
                        // A failed later page is taken back so the same page is asked for again; a
                        // failed page 1 stays at 1.
                        if (currentPage > 1) currentPage--;
                        loading = false;
                    }
                });
            }
        }, tagId,currentPage, 20);
    }




    /**
     * Package-visible. After 100 ms it scrolls to the first row and starts the pull-to-refresh
     * header, whose onRefreshBegin runs refreshData. Nothing happens before the view has been
     * created.
     */
    void autoRefreshListView() {
        if (ptrFrameLayout != null) {
            ptrFrameLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (followListView != null) {
                        followListView.setSelection(0);
                    }
                    ptrFrameLayout.autoRefresh();
                }
            }, 100);
        }
    }


    /**
     * True when tagId equals the string form of some followed theme's tagId. False when the
     * followed list is empty or tagId fails HZStringUtils.isNotNull.
     */
    private boolean isTagAttention() {
        Log.d(TAG,"tagId:"+tagId);
        if (!HZListUtil.isNotEmpty(mAttemtionThmemList) || !HZStringUtils.isNotNull(tagId)) {
            return false;
        }
        for (AttentionTagListInfo.TAG attentionTag : mAttemtionThmemList) {
            if (tagId.equals(attentionTag.tagId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts at page 1. A non-empty tagId is fetched at once. Then, if TagUtilManager holds no
     * publish tag pages, it asks the server for them and runs refreshData again 3 seconds after
     * success. Otherwise it matches tagName to set tagId and the follow button. Both paths end
     * with a fetch using whatever tagId is then held.
     */
    private void refreshData() {
        Log.d(TAG,"refreshData");
        currentPage = 1;
        if(!TextUtils.isEmpty(tagId)){
            fetchFromNetwork();
        }
        int size= TagUtilManager.getInstance().getTagPageSizePublish();
        if(size==0){
        // A failed request for publish tags is not retried here, so tagId stays as it was until
        // the next refresh.
        HttpManager.getInstance().getPublishTag(new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String msg) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                },3000);
            }
            @Override
            public void onFail(String msg) {

            }
        });
        }else{
            // break leaves only the inner loop, so every page is scanned, and a match on a later
            // page replaces tagId set from an earlier one.
            for (int i=0;i<size;i++){
                List<TagListInfo.Tag> list = TagUtilManager.getInstance().getTagListPublish(i);
                for (int j=0;j<list.size();j++){
                    if(list.get(j).name.equals(tagName)){
                        tagId=list.get(j).tagid;
                        refreshAttentioTv(isTagAttention());
                        break;
                    }
                }
            }
        }
        fetchFromNetwork();
    }

    private void getAtteintionList() {
        HttpManager.getInstance().handleGetAttentionList( new GetAttentionTagListener() {
            @Override
            public void getAttentionTagListSuccess(AttentionTagListInfo tagListInfo) {
                // A reply that arrives after the fragment left its screen is dropped.
                if (getActivity() == null) return;
                // Fills the list on the listener's thread; the strip adapter reads it on the main
                // thread after the post below.
                mAttemtionThmemList.clear();
                mAttemtionThmemList.addAll(tagListInfo.data);
                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTopView();
                        // With followed themes, the title, strip and moments are shown; with none,
                        // only the empty-state image.
                        if (HZListUtil.isNotEmpty(mAttemtionThmemList)) {
                            mTitleContainer.setVisibility(View.VISIBLE);
                            ivNoTheme.setVisibility(View.GONE);
                            followListView.setVisibility(View.VISIBLE);
                            // Later reloads keep the shown theme unless isReGetList is set or no
                            // rows are shown. In those cases the first followed theme is selected
                            // and loaded.
                            if (isReGetList || followMomentsAdapter == null || followMomentsAdapter.getCount() == 0) {
                                isReGetList = false;
                                showDefaultData();
                            }
                        } else {
                            mTitleContainer.setVisibility(View.GONE);
                            followListView.setVisibility(View.GONE);
                            ivNoTheme.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    /**
     * Selects the first followed theme, if any, as the shown one.
     */
    private void showDefaultData() {
        if (HZListUtil.isNotEmpty(mAttemtionThmemList)) {
            AttentionTagListInfo.TAG firstTag = mAttemtionThmemList.get(0);
            setTagList(firstTag);
        }
    }

    /**
     * 刷新topview 显示
     */
    private void refreshTopView() {
        // The strip is hidden when nothing is followed, and otherwise redrawn from the refilled
        // shared list.
        if (HZListUtil.isNotEmpty(mAttemtionThmemList)) {
            mTopRecyclerView.setVisibility(View.VISIBLE);
            mTopThmeeAdapter.notifyDataSetChanged();
        } else {
            mTopRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets mIsAttention and restyles the follow button. The whole update is skipped while not
     * attached, because getResources needs an attached fragment, and mIsAttention then keeps its
     * old value.
     */
    private void refreshAttentioTv(boolean modeAttentioned) {
        if (isAdded()) {
            mIsAttention = modeAttentioned;
            tvAttention.setVisibility(View.VISIBLE);
            if (modeAttentioned) {
                tvAttention.setText("已关注");
                tvAttention.setBackground(getResources().getDrawable(R.drawable.hz_shape_stroke_corner_black_selected));
                tvAttention.setTextColor(getResources().getColor(R.color.hz_gray_text));
            } else {
                tvAttention.setText("关注");
                tvAttention.setBackground(getResources().getDrawable(R.drawable.hz_shape_stroke_corner_black));
                tvAttention.setTextColor(getResources().getColor(R.color.hz_light_black));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMomentsEvent event) {
        refreshData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops with the last row visible and no request open.
        // getCount includes the header, so with 20 moments the count is 21 and position 20 must be
        // visible. With no moments the header alone meets the test (position 0 of count 1), and
        // fetchFromNetwork then takes back the empty page 2.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !loading) {
            currentPage++;
            fetchFromNetwork();
            Log.d(TAG, "加载更多");
        }
    }

    public class MomentPhotoViewHolder {
        public SquareImageView ivPhoto;

    }

    /**
     * Photo cells of one moment. images comes from setImages, and a null array gives zero cells.
     */
    public class GridPhotoAdapter extends BaseAdapter {
        public String[] images;

        public void setImages(String[] images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_moment_photo, null, false);
            }
            // A lone image is told not to keep a square shape, and cells in a grid of two or more
            // are square. Example: one photo gives a free-height cell, and four photos give four
            // square cells.
            if (position == 0 && images.length == 1) {
                ((SquareImageView) convertView).setIsSquare(false);
            } else {
                ((SquareImageView) convertView).setIsSquare(true);
            }
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.bg_img_loading);
            requestOptions.error(R.drawable.bg_img_loading);
            // Loading image while fetching or on error, then the photo is center-cropped and given
            // rounded corners of radius 18.
            Glide.with(convertView.getContext()).setDefaultRequestOptions(requestOptions)
                    .load(images[position])
                    .apply(new RequestOptions().transforms(new CenterCrop(),
                            new RoundedCorners(18)))
                    .into((ImageView) convertView);
            // Opens the preview with the whole array and the tapped index, so it can start on that
            // photo and move through the rest.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context,
                            PhotoPreviewActivity.class);
                    intent.putExtra("images", images);
                    intent.putExtra("defaultIndex", position);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Rows are the moments MomentsManager held at the last updateData. Each position keeps its own
     * inflated row and its own photo adapter in maps until updateData clears them.
     */
    public class FollowMomentsAdapter extends BaseAdapter {
        private List<MomentsInfo.MomentItem> followMomentsList;
        private HashMap<Integer, GridPhotoAdapter> gridphotoAdapterMap = new HashMap<Integer, GridPhotoAdapter>();
        private Map<Integer, View> convertViewMap = new HashMap<Integer, View>();

        public void updateData() {
            // Takes the manager's current list, then drops cached rows and photo adapters so every
            // row is built again for the new data.
            followMomentsList = MomentsManager.getInstance().getTagMomentsList();
            Log.d(TAG,"updateData "+(followMomentsList==null?0:followMomentsList.size()));
            gridphotoAdapterMap.clear();
            convertViewMap.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return followMomentsList == null ? 0 : followMomentsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the moment.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The recycled convertView passed in is not used. Each position gets its own view,
            // inflated on first use and taken from convertViewMap after that, so a row never shows
            // another position's state.
            if (convertViewMap.get(position) == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_person_moment, parent, false);
                convertViewMap.put(position, convertView);
            } else {
                convertView = convertViewMap.get(position);
            }
            // The holder lives in the view's tag, so the view lookups and one-time setup below run
            // once per cached row.
            FollowItemMomentsViewHolder viewHolder = (FollowItemMomentsViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new FollowItemMomentsViewHolder();
                viewHolder.tvContent = convertView.findViewById(R.id.tv_content);
                viewHolder.ivMomeentsLike = convertView.findViewById(R.id.iv_moment_like);
                viewHolder.ivGender = convertView.findViewById(R.id.iv_gender);
                viewHolder.ivHead = convertView.findViewById(R.id.iv_head);
                viewHolder.tvComentsNum = convertView.findViewById(R.id.tv_moment_comment_num);
                viewHolder.tvLocation = convertView.findViewById(R.id.tv_location);
                viewHolder.tvMomentsTime = convertView.findViewById(R.id.tv_moments_time);
                viewHolder.tvNickName = convertView.findViewById(R.id.tv_nick_name);
                viewHolder.tvHz = convertView.findViewById(R.id.tv_moment_hz);
                viewHolder.tvHzHint = convertView.findViewById(R.id.tv_hz_hint);
                viewHolder.ivHzBg = convertView.findViewById(R.id.iv_hz_bg);
                viewHolder.tvLikeNum = convertView.findViewById(R.id.tv_moment_like_num);
                viewHolder.ivLine = convertView.findViewById(R.id.iv_moment_line);
                viewHolder.rtlSeaMoment = convertView.findViewById(R.id.rtl_sea_moment);
                viewHolder.rtlHead = convertView.findViewById(R.id.rtl_head);
                viewHolder.ivMomentComment = convertView.findViewById(R.id.iv_moment_comment);
                viewHolder.gridView = convertView.findViewById(R.id.gv_moments_photo);
                viewHolder.rtlMusic = convertView.findViewById(R.id.rtl_song);
                viewHolder.tvSongName = convertView.findViewById(R.id.tv_song_name);
                viewHolder.tvSongAuthor = convertView.findViewById(R.id.tv_song_author);
                viewHolder.ivStatusMusic = convertView.findViewById(R.id.iv_status_music);
                viewHolder.ivAlbumMusic = convertView.findViewById(R.id.iv_album);
                viewHolder.tvTagName = convertView.findViewById(R.id.tv_tagName);
                convertView.setTag(viewHolder);
                viewHolder.tvHz.setVisibility(View.INVISIBLE);
                viewHolder.ivHzBg.setVisibility(View.INVISIBLE);
                viewHolder.tvHzHint.setVisibility(View.INVISIBLE);
                int padding10 = MiscUtil.dip2px(10);
                // Only the first row gets top padding. Setup runs once per view and each view
                // belongs to one position, so the padding stays right.
                viewHolder.rtlSeaMoment.setPadding(padding10, position == 0 ? padding10 : 0, padding10, 0);
            }

            if (position == 0) {
                Log.d("timeline", viewHolder.ivLine.toString());
            }
            final MomentsInfo.MomentItem  momentItem = followMomentsList.get(position);
            // All binding is skipped while the fragment is not attached, because getResources and
            // startActivity need it; the unbound row is still returned.
            if (isAdded()) {
                // A gender of "1" gets the man icon, and any other value, null included, gets the
                // woman icon.
                viewHolder.ivGender.setImageDrawable("1".equals(momentItem.user.gender) ? convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_man_color) : convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_woman_color));
                viewHolder.tvContent.setText(momentItem.affair.content);
                // A like state recorded locally for this aid wins over the server's likeRs, which
                // counts as liked only when it is "1".
                Boolean clickStatus = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
                if (clickStatus != null) {
                    viewHolder.ivMomeentsLike.setImageDrawable(clickStatus ? getResources().getDrawable(R.mipmap.icon_comment_like) : getResources().getDrawable(R.mipmap.icon_comment_unlike));
                } else {
                    viewHolder.ivMomeentsLike.setImageDrawable("1".equals(momentItem.affair.likeRs) ? getResources().getDrawable(R.mipmap.icon_comment_like) : getResources().getDrawable(R.mipmap.icon_comment_unlike));
                }
                viewHolder.tvNickName.setText(momentItem.user.nickname);
                viewHolder.tvMomentsTime.setText(MiscUtil.getMomentFormatDateFromTime(momentItem.affair.dateline));
                viewHolder.tvLocation.setText(momentItem.user.city);
                // The comment count shown is the locally recorded number for this aid if there is
                // one. Otherwise it is the server string parsed, or 0 when that string is null or
                // not a number, because parseInt throws and the exception is caught.
                Integer commentNum = UserInfoManager.getInstance().getAidCommentNum(momentItem.affair.aid);
                if (commentNum == null) {
                    try {
                        commentNum = Integer.parseInt(momentItem.affair.commentNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (commentNum == null) {
                    commentNum = 0;
                }
                viewHolder.tvComentsNum.setText(commentNum + "");
                viewHolder.tvHz.setText(momentItem.user.hertz);
                // The like count follows the same order: local value, then parsed server string,
                // then 0.
                Integer likeNum = UserInfoManager.getInstance().getAidLikeNum(momentItem.affair.aid);
                if (likeNum == null) {
                    try {
                        likeNum = Integer.parseInt(momentItem.affair.likeNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (likeNum == null) {
                    likeNum = 0;
                }
                viewHolder.tvLikeNum.setText(likeNum + "");
                Glide.with( convertView.getContext()).load(momentItem.user.avatar).into(viewHolder.ivHead);
                if (TextUtils.isEmpty(momentItem.affair.tagName)) {
                    viewHolder.tvTagName.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.tvTagName.setVisibility(View.INVISIBLE);
                }

                // Tapping anywhere on the moment opens its detail screen with the moment passed
                // along.
                viewHolder.rtlSeaMoment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MomentDetailActivity.class);
                        intent.putExtra("moment", momentItem);
                        startActivity(intent);
                    }
                });
                final ImageView finalIvMomeentsLike = viewHolder.ivMomeentsLike;
                // After a successful like call on the server, the new state and count are stored
                // locally per aid, and the rows redraw from them.
                viewHolder.ivMomeentsLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "ivMomeentsLike click");
                        HttpManager.getInstance().addLike(getActivity(), new HttpManager.ResponseListener() {
                            @Override
                            public void onSucc(String msg) {
                                Boolean nowStatus = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
                                // A local status is toggled if there is one. Without one, the
                                // moment counts as liked now when the server said it was not
                                // (likeRs "0"). Example: likeNum "5", likeRs "0" and no local
                                // values give liked with a count of 6. The count never drops below
                                // 0.
                                Boolean  isLiked = false;
                                if (nowStatus == null) {
                                    isLiked = momentItem.affair.likeRs.equals("0");
                                } else {
                                    isLiked = !nowStatus;
                                }
                                Integer likeNum = UserInfoManager.getInstance().getAidLikeNum(momentItem.affair.aid);
                                if (likeNum == null) {
                                    try {
                                        likeNum = Integer.parseInt(momentItem.affair.likeNum);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (likeNum == null) {
                                    likeNum = 0;
                                }
                                if (isLiked) {
                                    likeNum += 1;
                                } else {
                                    likeNum -= 1;
                                }
                                if (likeNum < 0) {
                                    likeNum = 0;
                                }
                                UserInfoManager.getInstance().putAidLikeNum(momentItem.affair.aid, likeNum);
                                UserInfoManager.getInstance().putAidClickStatus(momentItem.affair.aid, isLiked);
                                // The reply may come off the main thread, so the redraw is posted
                                // to the like icon's main looper.
                                new Handler(finalIvMomeentsLike.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFail(String msg) {
                            }
                        }, momentItem.user.uid, momentItem.affair.aid);
                    }
                });
                // The comment icon opens the same detail screen with enterfromComment set.
                viewHolder.ivMomentComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "ivMomentComment click");
                        Intent intent = new Intent(context, MomentDetailActivity.class);
                        intent.putExtra("moment", momentItem);
                        intent.putExtra("enterfromComment", true);
                        startActivity(intent);
                    }
                });
                // The avatar opens the author's profile with the user passed along.
                viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "ivHead click");
                        Intent intent = new Intent(context, PersonDetailActivity.class);
                        intent.putExtra("user", momentItem.user);
                        startActivity(intent);
                    }
                });
                if (momentItem.affair.musicContent != null) {
                    Log.d(TAG, "position : " + position +
                            " name " + momentItem.user.nickname + " musicContent " +
                            momentItem.affair.musicContent.toString());
                }

                final ImageView finalIvMusicStatus = viewHolder.ivStatusMusic;
                final Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;

                // The music row shows the pause icon only when this aid's player exists and is
                // playing; otherwise it shows play.
                if (momentItem.affair.musicContent != null) {
                    viewHolder.rtlMusic.setVisibility(View.VISIBLE);
                    MediaPlayer mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                    if (mediaPlayer == null || mediaPlayer.isPlaying() == false) {
                        finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                        }
                    }
                    Glide.with(convertView.getContext()).load(momentItem.affair.musicContent.imgUrl)
                            .into(viewHolder.ivAlbumMusic);
                    viewHolder.tvSongAuthor.setText(momentItem.affair.musicContent.artists);
                    viewHolder.tvSongName.setText(momentItem.affair.musicContent.musicName);
                    viewHolder.ivStatusMusic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Players of other moments are paused first so only one plays; this
                            // moment's own player is left for the toggle below.
                            for (Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
                                String aid = entry.getKey();
                                MediaPlayer mediaPlayer = entry.getValue();
                                if (!aid.equals(momentItem.affair.aid) && mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                }
                            }
                            boolean isFirst = false;
                            // One player per aid. It is created on the first tap and kept in the
                            // shared static map for later taps and for the floating bar check.
                            MediaPlayer mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                            if (mediaPlayer == null) {
                                isFirst = true;
                                mediaPlayer = new MediaPlayer();
                                mediaPlayerMap.put(momentItem.affair.aid, mediaPlayer);
                            }
                            try {
                                // First tap: playback starts asynchronously. onPrepared records
                                // the player in preparedPlayers, starts it and posts a
                                // GlobalMusicEvent to show the bar. On completion another event is
                                // posted, which hides the bar when nothing else plays. The pause
                                // icon is set at once.
                                if (isFirst) {
                                    mediaPlayer.setDataSource(momentItem.affair.musicContent.musicMp3Url);
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mediaPlayer.prepareAsync();
                                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            MusicManager.preparedPlayers.add(mp);
                                            mp.start();
                                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    GlobalMusicEvent event = new GlobalMusicEvent();
                                                    event.albumUrl = momentItem.affair.musicContent.imgUrl;
                                                    event.songAuthor = momentItem.affair.musicContent.artists;
                                                    event.songName = momentItem.affair.musicContent.musicName;
                                                    EventBus.getDefault().post(event);
                                                }
                                            });
                                            GlobalMusicEvent event = new GlobalMusicEvent();
                                            event.albumUrl = momentItem.affair.musicContent.imgUrl;
                                            event.songAuthor = momentItem.affair.musicContent.artists;
                                            event.songName = momentItem.affair.musicContent.musicName;
                                            EventBus.getDefault().post(event);
                                        }
                                    });
                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                                } else {
                                    // Later taps toggle: a playing player pauses, and a stopped
                                    // one restarts only after it has been prepared. A tap while
                                    // preparation is still running changes nothing.
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                        finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                    } else if (MusicManager.preparedPlayers.contains(mediaPlayer)) {
                                        mediaPlayer.start();
                                        finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                                    }
                                }
                                // An event is posted after every tap; onMessageEvent decides from
                                // the map whether the floating bar shows.
                                GlobalMusicEvent event = new GlobalMusicEvent();
                                event.albumUrl = momentItem.affair.musicContent.imgUrl;
                                event.songAuthor = momentItem.affair.musicContent.artists;
                                event.songName = momentItem.affair.musicContent.musicName;
                                EventBus.getDefault().post(event);
                            } catch (Exception e) {
                                // A player that could not be set up is dropped, so the next tap makes a
                                // new one.
                                mediaPlayerMap.remove(momentItem.affair.aid);
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    viewHolder.rtlMusic.setVisibility(View.GONE);
                }
                if (viewHolder.gridView != null) {
                    // The images field is a comma-separated list; an empty or null value gives no
                    // photos.
                    String[] images = new String[0];
                    if (!TextUtils.isEmpty(momentItem.affair.images)) {
                        images = momentItem.affair.images.split(",");
                    }

                    // One photo adapter per position, kept until updateData clears the map.
                    GridPhotoAdapter gridAdapter = gridphotoAdapterMap.get(position);
                    if (gridAdapter == null) {
                        gridAdapter = new GridPhotoAdapter();
                        gridphotoAdapterMap.put(position, gridAdapter);
                    }

                    // Columns by photo count: 1 gives 1, 2 gives 2, 3 or 4 give 2 (four make a 2
                    // by 2 grid), and 5 or more give 3. With no photos the column count is left as
                    // it was.
                    if(images.length!=0) {
                        if (images.length == 1) {
                            viewHolder.gridView.setNumColumns(images.length);
                        } else if (images.length <= 2) {
                            viewHolder.gridView.setNumColumns(images.length);
                        } else if (images.length <= 6) {
                            viewHolder.gridView.setNumColumns(images.length > 4 ? 3 : 2);
                        } else {
                            viewHolder.gridView.setNumColumns(3);
                        }
                    }
                    gridAdapter.setImages(images);
                    // The first bind of this cached row attaches its adapter. Later binds only
                    // notify, because the row's grid already holds this position's adapter.
                    if (viewHolder.gridView.getAdapter() == null) {
                        viewHolder.gridView.setAdapter(gridAdapter);
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }


                }
            }
            return convertView;
        }
    }

    /**
     * Views of one moment row, looked up once when the row's view is first bound and kept in its
     * tag.
     */
    public class FollowItemMomentsViewHolder {
        public RelativeLayout rtlHead, rtlMusic, rtlSeaMoment;
        public GridView gridView;
        public SimpleCircleImageView ivHead;
        public ImageView ivHzBg, ivGender, ivMomeentsLike, ivMomentComment, ivStatusMusic, ivAlbumMusic, ivLine;
        public TextView tvNickName, tvMomentsTime, tvLocation, tvComentsNum, tvContent, tvHz, tvHzHint, tvLikeNum, tvSongName, tvSongAuthor, tvTagName;
    }

}
