/*
 * Shows a pull-to-refresh list of suggested users plus a bar for whatever music is playing.
 * onCreateView builds the views and the refresh header, then schedules an automatic refresh. That
 * refresh runs refreshData and then fetchFromNetwork; a successful reply makes the adapter reload
 * its rows from MomentsManager and stops the spinner. Separately, GlobalMusicEvent posts and
 * onResume both run onMessageEvent. It scans MusicManager.mediaPlayerMap and shows or hides the
 * music bar, keeping the last event in a field that the click handler re-posts after pausing
 * playback.
 */
package com.garvevio.fragment.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garvevio.R;
import com.garvevio.activity.BaseFragment;
import com.garvevio.activity.PersonDetailActivity;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.MomentsManager;
import com.hz52.data.manager.MusicManager;
import com.hz52.data.model.MomentsInfo;
import com.hz52.data.model.WhalesInfo;
import com.hz52.event.GlobalMusicEvent;
import com.hz52.network.HttpManager;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页鲸鱼推荐
 */
public class WhaleListFragment extends BaseFragment implements AbsListView.OnScrollListener, View.OnClickListener {
    private static final String TAG = WhaleListFragment.class.getSimpleName();

    private ListView whaleListView;
    private PtrFrameLayout ptrFrameLayout;
    private View rootView;
    private WhalesAdapter whalesAdapter;
    private RelativeLayout rtlSongGlobal;

    /**
     * Set to the hosting activity in onCreateView; the delayed album loader casts it to Activity
     * to check whether that activity is destroyed.
     */
    private Context context;
    //全局音乐相关控件
    private TextView tvSongAuthor;
    private TextView tvSongName;
    private CircleImageView ivAlbumGlobal;
    private ImageView ivMusicIcon;
    private ImageView ivCloseMusic;
    /**
     * Last GlobalMusicEvent received, shared by onMessageEvent, onResume and onClick; it stays
     * null until the first post arrives.
     */
    private GlobalMusicEvent event;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container ,@Nullable Bundle savedInstanceState) {
        context = getActivity();
        // Holds the root plus every child view looked up below; all later methods assume these
        // lookups succeeded.
        rootView =inflater.inflate(R.layout.fragment_whale, null);
        whaleListView = rootView.findViewById(R.id.lv_whales);
        // The adapter is kept in a field so the network callback can call updateData on it; it
        // starts with no rows because its list is null.
        whaleListView.setAdapter(whalesAdapter = new WhalesAdapter());
        whaleListView.setOnScrollListener(this);
        ptrFrameLayout = rootView.findViewById(R.id.ptr_frame);
        rtlSongGlobal = rootView.findViewById(R.id.rtl_global_song);
        rtlSongGlobal.setOnClickListener(this);
        tvSongAuthor = rootView.findViewById(R.id.tv_song_author);
        tvSongName = rootView.findViewById(R.id.tv_song_name);
        ivAlbumGlobal = rootView.findViewById(R.id.iv_album);
        ivMusicIcon = rootView.findViewById(R.id.iv_music_icon);
        ivMusicIcon.setOnClickListener(this);

        ivCloseMusic = rootView.findViewById(R.id.iv_close_music);
        ivCloseMusic.setOnClickListener(this);

        // header
        final MaterialHeader header =  new MaterialHeader(getContext());
        int colorBlack = getContext().getResources().getColor(R.color.theme_btn_black);
        header.setColorSchemeColors(new int[]{colorBlack});
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and is only
        // as tall as its spinner plus 15dp top and 10dp bottom padding.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(ptrFrameLayout);

        ptrFrameLayout.setHeaderView(header);
        // Registering the header as a UI handler lets it animate with the pull, in addition to
        // being shown as the header view.
        ptrFrameLayout.addPtrUIHandler(header);

        // The refresh itself runs 100 ms later, so the PtrHandler installed just below is already
        // in place when autoRefresh triggers onRefreshBegin.
        autoRefreshListView();
        ptrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });
        // Paired with the unregister in onDestroyView, so a recreated view registers again on the
        // fresh instance.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFragmentSeleted() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the stored event so the bar matches current playback after returning to this
        // screen; on the first resume the event is null, so the bar is hidden.
        onMessageEvent(event);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close_music:
            case R.id.iv_music_icon:
                // Both the close and music icons hide the bar and pause only the first playing
                // player found, because the loop breaks after one pause.
                rtlSongGlobal.setVisibility(View.GONE);
                Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
                for (Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
                    MediaPlayer value = entry.getValue();
                    if (value.isPlaying()) {
                        value.pause();
                        break;
                    }
                }
                // Re-posting the stored event makes subscribers, this fragment included, re-check
                // playback; the bar stays hidden here unless another player is still playing.
                EventBus.getDefault().post(event);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GlobalMusicEvent event) {
        Log.d(TAG, "GlobalMusicEvent event");
        this.event = event;
        // The bar is shown only when at least one player in the shared map is playing and an event
        // with song details exists; otherwise it is hidden and its texts cleared.
        boolean isPlaying = false;
        Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
        for (Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
            String key = entry.getKey();
            MediaPlayer mediaPlayer = entry.getValue();
            if (mediaPlayer.isPlaying()) {
                isPlaying = true;
                break;
            }
        }
        Log.d(TAG, "GlobalMusicEvent event "+isPlaying);
        if (isPlaying && event != null ) {
            rtlSongGlobal.setVisibility(View.VISIBLE);
            tvSongName.setText(event.songName);
            tvSongAuthor.setText(event.songAuthor);
            final RequestOptions requestOptions = new RequestOptions();
            Handler handler = new Handler(Looper.getMainLooper());
            // The album image loads 60 ms later on the main thread, and only if the activity is
            // not destroyed, since Glide refuses to start a load for a destroyed activity.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!((Activity)context).isDestroyed()) {
                        Glide.with(context).setDefaultRequestOptions(requestOptions)
                                .load(event.albumUrl)
                                .into(ivAlbumGlobal);
                    }
                }
            }, 60);
        } else {
            rtlSongGlobal.setVisibility(View.GONE);
            tvSongName.setText("");
            tvSongAuthor.setText("");
        }
    }
    /**
     * Scrolls back to the first row and then shows the spinner and starts a refresh, as if the
     * user had pulled; posting on the frame delays this 100 ms.
     */
    public void autoRefreshListView() {
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                whaleListView.setSelection(0);
                ptrFrameLayout.autoRefresh();
            }
        }, 100);
    }

    private void refreshData() {
        Log.d(TAG, "refreshData");
        fetchFromNetwork();
    }

    private void fetchFromNetwork() {
        // Either outcome ends with refreshComplete, so the pull header always closes whether the
        // request succeeds or fails.
        HttpManager.getInstance().getWhales(new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String result) {
                // A reply that arrives after the fragment left its screen is dropped.
                if (getContext() == null) return;
                // Posting to the main looper keeps the adapter and list updates on the UI thread,
                // whichever thread delivers the callback.
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reply string is not read here; the rows come from whatever
                        // MomentsManager holds when this runs.
                        whalesAdapter.updateData();
                        List<WhalesInfo.UserItem> similarWhales = MomentsManager.getInstance().getSimilarWhales();
                        if (similarWhales == null || similarWhales.size() <= 0) {
                        } else {
                        }
                        ptrFrameLayout.refreshComplete();
                    }
                });
            }

            @Override
            public void onFail(String result) {
                // Only stops the spinner; the list keeps its previous rows.
                ptrFrameLayout.refreshComplete();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            //变为静止状态
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                //上拉到底部 加载更多
                Log.d(TAG, "加载更多");
            }
        }
    }

    /**
     * Rows come from the list MomentsManager returns on each updateData call; until the first call
     * the count is 0, so the list shows nothing.
     */
    public class WhalesAdapter extends BaseAdapter {

        private List<WhalesInfo.UserItem> whaleList;
        @Override
        public int getCount() {
            return  whaleList == null ? 0 : whaleList.size();
        }
        public void updateData() {
            // Replaces the reference rather than copying entries, so the adapter shows exactly
            // what MomentsManager returned, including null, which getCount treats as empty.
            whaleList = MomentsManager.getInstance().getSimilarWhales();
            //notify view refresh
            notifyDataSetChanged();
        }
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row inflates the layout once and caches its children in a holder stored as the
            // view's tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView =  LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_whale_suggest, parent, false);
                WhaleItemMomentsViewHolder holder = new WhaleItemMomentsViewHolder();
                holder.ivGender = convertView.findViewById(R.id.iv_gender);
                holder.ivHead = convertView.findViewById(R.id.iv_head);

                holder.tvLocation = convertView.findViewById(R.id.tv_location);
                holder.tvYear = convertView.findViewById(R.id.tv_year);
                holder.tvNickName = convertView.findViewById(R.id.tv_nick_name);
                holder.tvWhaleHz = convertView.findViewById(R.id.tv_whale_hz);
                holder.tvWhaleLike = convertView.findViewById(R.id.tv_whale_like);
                holder.tvWhaleLikeHint = convertView.findViewById(R.id.tv_whale_like_hint);
                holder.tvWhaleSig = convertView.findViewById(R.id.tv_whale_sig);

                holder.tvTag1 = convertView.findViewById(R.id.tv_tag1);
                holder.tvTag2 = convertView.findViewById(R.id.tv_tag2);
                holder.tvTag3 = convertView.findViewById(R.id.tv_tag3);
                holder.tvTag4 = convertView.findViewById(R.id.tv_tag4);

                convertView.setTag(holder);
            }

            WhaleItemMomentsViewHolder holder = (WhaleItemMomentsViewHolder)convertView.getTag();
            if (holder == null) {
                holder = new WhaleItemMomentsViewHolder();
                convertView.setTag(holder);
            }

            final WhalesInfo.UserItem whaleItem = whaleList.get(position);

            // Only the string "1" selects the male icon; any other value, null included, selects
            // the female icon.
            holder.ivGender.setImageDrawable("1".equals(whaleItem.gender)
                    ? convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_man_color)
                    : convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_woman_color));
            holder.tvNickName.setText(whaleItem.nickname);
            holder.tvLocation.setText(whaleItem.city);
            holder.tvWhaleHz.setText(whaleItem.hertz);
            holder.tvWhaleSig.setText(whaleItem.signature);

            String whaleLike = whaleItem.user_like_tag;
            // Both the hint and the value are set visible or gone explicitly, because a recycled
            // row may still carry the other state from an earlier item.
            if (!TextUtils.isEmpty(whaleLike)) {
                holder.tvWhaleLikeHint.setVisibility(View.VISIBLE);
                holder.tvWhaleLike.setVisibility(View.VISIBLE);
                holder.tvWhaleLike.setText(whaleLike);
            } else {
                holder.tvWhaleLikeHint.setVisibility(View.GONE);
                holder.tvWhaleLike.setVisibility(View.GONE);
            }

            holder.tvYear.setText(MiscUtil.getYearOldFromBirth(whaleItem.birth));

            // Each of the four tag views gets the matching comma-separated piece or an empty
            // string, so stale text from a recycled row never stays. For example, "music,film"
            // fills tags 1 and 2 and clears 3 and 4, while an empty user_tag splits into one empty
            // piece.
            String[] tags = whaleItem.user_tag.split(",");
            if(tags.length >= 1){
                holder.tvTag1.setText(tags[0]);
            } else {
                holder.tvTag1.setText("");
            }
            if(tags.length >= 2){
                holder.tvTag2.setText(tags[1]);
            } else {
                holder.tvTag2.setText("");
            }
            if(tags.length >= 3){
                holder.tvTag3.setText(tags[2]);
            } else {
                holder.tvTag3.setText("");
            }
            if(tags.length >= 4){
                holder.tvTag4.setText(tags[3]);
            } else {
                holder.tvTag4.setText("");
            }

            // 255 is fully opaque under the int overload of ImageView.setAlpha.
            holder.ivHead.setAlpha(255);
            try{
                // Any exception from the avatar load is caught and ignored, leaving the head image
                // as it was.
                Glide.with(convertView.getContext()).load(whaleItem.avatar).into(holder.ivHead);
            }catch (Exception e){

            }

            // Listeners are set again on every bind so a recycled row opens the user now bound to
            // it, captured in the final whaleItem.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "convertView click");
                    Intent intent = new Intent(getContext(), PersonDetailActivity.class);
                    // The detail screen receives a subset of the row's fields under the extra
                    // "user", with userid copied into uid.
                    MomentsInfo.MomentUserItem momentUserInfo = new MomentsInfo.MomentUserItem();
                    momentUserInfo.nickname = whaleItem.nickname;
                    momentUserInfo.avatar = whaleItem.avatar;
                    momentUserInfo.city = whaleItem.city;
                    momentUserInfo.gender = whaleItem.gender;
                    momentUserInfo.hertz = whaleItem.hertz;
                    momentUserInfo.uid = whaleItem.userid;
                    intent.putExtra("user", momentUserInfo);
                    startActivity(intent);
                }
            });

            // The avatar opens the same detail screen as the row itself, with the same extras.
            holder.ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "ivHead click");
                    Intent intent = new Intent(getContext(), PersonDetailActivity.class);
                    MomentsInfo.MomentUserItem momentUserInfo = new MomentsInfo.MomentUserItem();
                    momentUserInfo.nickname = whaleItem.nickname;
                    momentUserInfo.avatar = whaleItem.avatar;
                    momentUserInfo.city = whaleItem.city;
                    momentUserInfo.gender = whaleItem.gender;
                    momentUserInfo.hertz = whaleItem.hertz;
                    momentUserInfo.uid = whaleItem.userid;
                    intent.putExtra("user", momentUserInfo);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the row's child views so a recycled row does not need to search its layout again.
     */
    public class WhaleItemMomentsViewHolder {
        public ImageView ivHead;
        public TextView tvNickName;
        public TextView tvLocation;
        public TextView tvWhaleHz;
        public TextView tvWhaleSig;
        public TextView tvWhaleLike;
        public TextView tvYear;
        public ImageView ivGender;
        public TextView tvWhaleLikeHint;
        public TextView tvTag1;
        public TextView tvTag2;
        public TextView tvTag3;
        public TextView tvTag4;
    }
}
