/*
 * Shows a pull-to-refresh list of moments, each row with text, author, like and comment counts, a
 * photo grid and an optional song that can play in place. A network fetch stores the list in
 * MomentsManager, and the adapter then reads it from there. The adapter lays local like and
 * comment values from UserInfoManager over the server values. Playback lives in the shared
 * MusicManager.mediaPlayerMap, keyed by moment aid: a row's music button starts or pauses its own
 * player and posts a GlobalMusicEvent. That event drives the global song bar and a redraw of every
 * row. EventBus registration in onCreateView is paired with unregistering in onDestroyView.
 */
package com.garvevio.fragment.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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
import android.widget.AdapterView;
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
import com.garvevio.activity.TagActivity;
import com.garvevio.view.SquareImageView;
import com.hz52.activity.PhotoPreviewActivity;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.MomentsManager;
import com.hz52.data.manager.MusicManager;
import com.hz52.data.manager.UserInfoManager;
import com.hz52.data.model.MomentsInfo;
import com.hz52.event.GlobalMusicEvent;
import com.hz52.event.RefreshMomentsEvent;
import com.hz52.event.RefreshStatusNumEvent;
import com.hz52.network.HttpManager;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own scroll listener for the list and its own click listener for the global song bar
 * and its two icons.
 */
public class SeaListFragment extends BaseFragment implements AbsListView.OnScrollListener,View.OnClickListener{

    private Context context;
    private View rootView;
    private ListView seaListView;
    private PtrFrameLayout ptrFrameLayout;
    private static final String TAG = SeaListFragment.class.getSimpleName();
    private SeaMomentsAdapter seaMomentsAdapter;
    private CircleImageView ivAlbumGlobal;
    private TextView tvSongName;
    private TextView tvSongAuthor;
    private ImageView ivMusicIcon;
    private ImageView ivCloseMusic;
    private RelativeLayout rtlSongGlobal;
    /**
     * Last non-null GlobalMusicEvent received. onResume replays it and the bar's icons repost it.
     * It stays null until the first event arrives.
     */
    private GlobalMusicEvent event;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container.
        rootView = inflater.inflate(R.layout.fragment_sea, null);
        seaListView = rootView.findViewById(R.id.lv_sea);
        // The new adapter holds no list yet, so getCount returns 0 until updateData runs after the
        // first successful fetch.
        seaListView.setAdapter(seaMomentsAdapter=new SeaMomentsAdapter());
        seaListView.setOnScrollListener(this);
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

        final MaterialHeader ptrHeader = new MaterialHeader(getContext());
        final int color = getContext().getResources().getColor(R.color.theme_btn_black);
        ptrHeader.setColorSchemeColors(new int[]{color});
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and is only
        // as tall as its content plus the padding below.
        ptrHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        ptrHeader.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        ptrHeader.setPtrFrameLayout(ptrFrameLayout);

        ptrFrameLayout.setHeaderView(ptrHeader);
        // The header must also be added as a UI handler, or it gets no pull-progress callbacks and
        // its animation would not follow the drag.
        ptrFrameLayout.addPtrUIHandler(ptrHeader);

        // Called before the refresh handler is set below, but autoRefreshListView posts its work
        // 100 ms later, so the handler is in place when autoRefresh fires onRefreshBegin.
        autoRefreshListView();

        ptrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });
        // EventBus throws if the same subscriber registers twice. onCreateView can run again after
        // onDestroyView, so the unregister there must stay paired with this call.
        EventBus.getDefault().register(this);

        seaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"seaListView onItemClick " + position);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onFragmentSeleted() {
    }

    /**
     * Only a redraw is needed, because getView reads like state and counts from UserInfoManager on
     * every bind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshStatusNumEvent refreshStatusNumEvent) {
        if(seaMomentsAdapter!=null) {
            seaMomentsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Both icons close the bar. The first playing player found is paused, and the loop stops there
     * because starting a player pauses the others. The rows are redrawn so their play icons
     * update. The stored event is then reposted, so onMessageEvent(GlobalMusicEvent) finds nothing
     * playing and clears the bar's texts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_music_icon:
            case R.id.iv_close_music:
                rtlSongGlobal.setVisibility(View.GONE);
                Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
                for(Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()){
                    MediaPlayer mediaPlayer = entry.getValue();
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                        break;
                    }
                }
                seaMomentsAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(event);
                break;
        }
    }

    /**
     * Both a pull and a RefreshMomentsEvent end here. The adapter reloads from MomentsManager
     * rather than from the reply string, so the list must already be stored there when onSucc
     * runs.
     */
    private void fetchFromNetwork() {
        HttpManager.getInstance().getSeaMomentsList(new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String jsonString) {
                // A reply that arrives after the fragment left its screen is dropped.
                if (getContext() == null) return;
                // The listener's thread is not assumed, so the reload and refreshComplete are
                // posted to the main looper before any view is touched.
                final Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        seaMomentsAdapter.updateData();
                        final List<MomentsInfo.MomentItem> momentItemList = MomentsManager.getInstance().getSeaMomentsList();
                        if (momentItemList == null || momentItemList.size() <= 0) {
                        } else {
                        }
                        // Stops the header's spinner once the rows are rebuilt.
                        ptrFrameLayout.refreshComplete();
                    }
                });
            }

            @Override
            public void onFail(String jsonString) {
                // The spinner is stopped on failure too, and the rows already shown stay as they
                // were.
                ptrFrameLayout.refreshComplete();
            }
        });
    }

    /**
     * After 100 ms on the frame's queue, scrolls to the first row and starts a refresh with the
     * header shown. This leads to onRefreshBegin and a network fetch.
     */
    public void autoRefreshListView(){
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(seaListView!=null){
                    seaListView.setSelection(0);
                }
                ptrFrameLayout.autoRefresh();
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the song bar with players that may have changed while the fragment was away.
        // Before any event has arrived, event is null and the handler returns at once.
        onMessageEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMomentsEvent event) {
        // Reloads from the network without a pull gesture. fetchFromNetwork still calls
        // refreshComplete when it finishes.
        refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GlobalMusicEvent event) {
        Log.d(TAG, "GlobalMusicEvent event");
        if(event == null)
            return;
        this.event = event;
        Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
        boolean find = false;
        for(Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()){
            String aid = entry.getKey();
            final MediaPlayer mediaPlayer = entry.getValue();
            if(mediaPlayer.isPlaying()){
                find = true;
                break;
            }
        }
        Log.d(TAG, "GlobalMusicEvent event "+find);
        if(find){
            rtlSongGlobal.setVisibility(View.VISIBLE);
            tvSongName.setText(event.songName);
            tvSongAuthor.setText(event.songAuthor);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!((Activity) context).isDestroyed()){
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.mipmap.icon_album);
                        options.error(R.mipmap.icon_album);
                        Glide.with(context).setDefaultRequestOptions(options).load(event.albumUrl).into(ivAlbumGlobal);
                    }
                }
            },60);
        }else{
            // With nothing playing, the bar is hidden and its texts are emptied, so a later show
            // never displays stale names.
            rtlSongGlobal.setVisibility(View.GONE);
            tvSongName.setText("");
            tvSongAuthor.setText("");
        }
        if(event!=null){
            if(seaMomentsAdapter!=null) {
                // Redraws rows so each music icon shows play or pause to match its own player.
                seaMomentsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshData(){
        Log.d(TAG, "refreshData");
        fetchFromNetwork();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //判断是否滚到最后一行
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount()-1)) {
            Log.d(TAG, "加载更多");
        }
    }

    /**
     * Keeps one inflated row per position in convertViewMap instead of reusing the ListView's
     * convertView. Each position thus keeps its own view, holder and photo-grid adapter across
     * redraws.
     */
    public class SeaMomentsAdapter extends BaseAdapter{
        private List<MomentsInfo.MomentItem> seaMomentsList;
        private Map<Integer,GridPhotoAdapter> gridphotoAdapterMap = new HashMap<>();
        private Map<Integer,View> convertViewMap = new HashMap<>();

        /**
         * Both caches are keyed by position, and a reloaded list may put a different moment at a
         * position. They are cleared so each row is rebuilt, because a grid's adapter is only set
         * while the grid has none.
         */
        public void updateData(){
            this.seaMomentsList = MomentsManager.getInstance().getSeaMomentsList();
            convertViewMap.clear();
            gridphotoAdapterMap.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return seaMomentsList == null ? 0 : seaMomentsList.size();
        }

        /**
         * Returns the position itself, not the MomentItem.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            // Only reached after updateData has set the list, because getCount reports 0 while it
            // is null.
            final MomentsInfo.MomentItem momentItem = seaMomentsList.get(position);
            Log.d("debug","position:"+position+seaMomentsList.get(position).user.nickname+" SeaMomentsAdapter");
            if(convertViewMap.get(position) == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sea_moment,parent,false);
                convertViewMap.put(position,convertView);
            }else{
                convertView = convertViewMap.get(position);
            }
            SeaItemMomentsViewHolder viewHolder = (SeaItemMomentsViewHolder)convertView.getTag();
            if(viewHolder == null){
                viewHolder = new SeaItemMomentsViewHolder();
                viewHolder.tvContent = convertView.findViewById(R.id.tv_content);
                viewHolder.ivMomeentsLike = convertView.findViewById(R.id.iv_moment_like);
                viewHolder.ivGender = convertView.findViewById(R.id.iv_gender);
                viewHolder.ivHead = convertView.findViewById(R.id.iv_head);
                viewHolder.tvComentsNum = convertView.findViewById(R.id.tv_moment_comment_num);
                viewHolder.tvLocation = convertView.findViewById(R.id.tv_location);
                viewHolder.tvMomentsTime = convertView.findViewById(R.id.tv_moments_time);
                viewHolder.tvNickName = convertView.findViewById(R.id.tv_nick_name);
                viewHolder.tvHz = convertView.findViewById(R.id.tv_moment_hz);
                viewHolder.tvLikeNum = convertView.findViewById(R.id.tv_moment_like_num);
                viewHolder.ivLine = convertView.findViewById(R.id.iv_moment_line);
                viewHolder.rtlSeaMoment = convertView.findViewById(R.id.rtl_sea_moment);
                viewHolder.rtlHead = convertView.findViewById(R.id.rtl_head);
                viewHolder.gridView = convertView.findViewById(R.id.gv_moments_photo);
                viewHolder.ivMomentComment = convertView.findViewById(R.id.iv_moment_comment);

                viewHolder.rtlMusic = convertView.findViewById(R.id.rtl_song);
                viewHolder.tvSongName = convertView.findViewById(R.id.tv_song_name);
                viewHolder.tvSongAuthor = convertView.findViewById(R.id.tv_song_author);
                viewHolder.ivStatusMusic = convertView.findViewById(R.id.iv_status_music);
                viewHolder.ivAlbumMusic = convertView.findViewById(R.id.iv_album);
                viewHolder.tvTagName = convertView.findViewById(R.id.tv_tagName);
                convertView.setTag(viewHolder);
                // Padding is set only when the holder is first built. Since rows are cached by
                // position, the first row keeps its extra dip2px(10) top padding and the others
                // get none on top.
                int horizontalPadding = MiscUtil.dip2px(10);
                viewHolder.rtlSeaMoment.setPadding(horizontalPadding,position==0?horizontalPadding:0,horizontalPadding,0);

            }
            // The man icon is used only for gender "1". Any other value, including null, gives the
            // woman icon.
            viewHolder.ivGender.setImageDrawable("1".equals(momentItem.user.gender)?convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_man_color):convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_woman_color));
            viewHolder.tvContent.setText(momentItem.affair.content);
            // A like state stored locally after a tap takes precedence over the server's likeRs,
            // where "1" means liked.
            Boolean aidClickStatus = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
            if(aidClickStatus != null){
                viewHolder.ivMomeentsLike.setImageDrawable(aidClickStatus?getResources().getDrawable(R.mipmap.icon_comment_like):getResources().getDrawable(R.mipmap.icon_comment_unlike));
            }else{
                viewHolder.ivMomeentsLike.setImageDrawable("1".equals(momentItem.affair.likeRs)?getResources().getDrawable(R.mipmap.icon_comment_like):getResources().getDrawable(R.mipmap.icon_comment_unlike));
            }
            viewHolder.tvNickName.setText(momentItem.user.nickname);

            viewHolder.tvMomentsTime.setVisibility(View.INVISIBLE);
            viewHolder.tvLocation.setText(momentItem.user.city);
            // The local count set by this screen wins. Otherwise the server string is parsed, and
            // a null or unparsable value such as "" logs a stack trace and leaves commentNum null,
            // which becomes 0 below. For example, "12" shows 12.
            Integer commentNum = UserInfoManager.getInstance().getAidCommentNum(momentItem.affair.aid);
            if(commentNum == null) {
                try{
                    commentNum = Integer.parseInt(momentItem.affair.commentNum);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(commentNum == null)
                commentNum = 0;
            viewHolder.tvComentsNum.setText(""+commentNum);
            viewHolder.tvHz.setText(momentItem.user.hertz);
            // Same precedence as the comment count: local value first, then the parsed server
            // string, then 0.
            Integer likeNum = UserInfoManager.getInstance().getAidLikeNum(momentItem.affair.aid);
            if(likeNum == null) {
                try{
                    likeNum = Integer.parseInt(momentItem.affair.likeNum);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(likeNum == null)
                likeNum = 0;
            viewHolder.tvLikeNum.setText(""+likeNum);
            // Any exception from starting the avatar load is swallowed, so one bad row does not
            // stop the bind.
            try{
                Glide.with(convertView.getContext()).load(momentItem.user.avatar).into(viewHolder.ivHead);
            }catch (Exception e){
            }

            // INVISIBLE rather than GONE keeps the tag's space, so rows with and without a tag lay
            // out alike.
            if(TextUtils.isEmpty(momentItem.affair.tagName)){
                viewHolder.tvTagName.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.tvTagName.setVisibility(View.VISIBLE);
                viewHolder.tvTagName.setText(momentItem.affair.tagName);
                viewHolder.tvTagName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TagActivity.class);
                        intent.putExtra("tagName",momentItem.affair.tagName);
                        startActivity(intent);
                    }
                });
            }

            // Listeners are reattached on every bind, so each captures this call's momentItem.
            viewHolder.rtlSeaMoment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"rtlSeaMoment onClick MomentDetailActivity");
                    Intent intent = new Intent(context, MomentDetailActivity.class);
                    intent.putExtra("moment",momentItem);
                    startActivity(intent);
                }
            });
            final ImageView finalIvMomeentsLike = viewHolder.ivMomeentsLike;
            viewHolder.ivMomeentsLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"ivMomeentsLike click");
                    // The new state is computed locally after the server call succeeds. Without a
                    // local state, likeRs "0" means the tap likes; otherwise the stored state is
                    // inverted. The count moves by one and is clamped at 0. With likeNum "5" and
                    // likeRs "0", the first tap stores true and 6, and the next stores false and
                    // 5.
                    HttpManager.getInstance().addLike(SeaListFragment.this.getActivity(), new HttpManager.ResponseListener() {
                        @Override
                        public void onSucc(String jsonString) {
                            Boolean aidClickStatus = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
                            Boolean nowStatus = false;
                            if(aidClickStatus == null)
                                nowStatus = momentItem.affair.likeRs.equals("0")?true:false;
                            else
                                nowStatus = !aidClickStatus;
                            Integer likeNum = UserInfoManager.getInstance().getAidLikeNum(momentItem.affair.aid);
                            if(likeNum == null) {
                                try{
                                    likeNum = Integer.parseInt(momentItem.affair.likeNum);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            if(likeNum == null)
                                likeNum = 0;
                            if(nowStatus)
                                likeNum += 1;
                            else
                                likeNum -= 1;
                            if(likeNum<0)
                                likeNum = 0;
                            UserInfoManager.getInstance().putAidLikeNum(momentItem.affair.aid,likeNum);
                            UserInfoManager.getInstance().putAidClickStatus(momentItem.affair.aid,nowStatus);
                            // The success callback's thread is not assumed, so the redraw is
                            // posted to the main looper.
                            final Handler handler = new Handler(finalIvMomeentsLike.getContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    seaMomentsAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onFail(String jsonString) {

                        }
                    }, momentItem.user.uid, momentItem.affair.aid);
                }
            });
            viewHolder.ivMomentComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"ivMomentComment click");
                    Intent intent = new Intent(context, MomentDetailActivity.class);
                    intent.putExtra("moment",momentItem);
                    // Differs from the row tap only by this extra flag.
                    intent.putExtra("enterfromComment",true);
                    startActivity(intent);
                }
            });
            viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"ivHead click");
                    // Sends the moment's author object to the profile screen.
                    Intent intent = new Intent(SeaListFragment.this.getContext(), PersonDetailActivity.class);
                    intent.putExtra("user",momentItem.user);
                    startActivity(intent);
                }
            });
            if(momentItem.affair.musicContent != null){
                Log.d(TAG, "position : " + position + " name " + momentItem.user.nickname + " musicContent " + momentItem.affair.musicContent.toString());
            }
            final ImageView finalIvMusicStatus = viewHolder.ivStatusMusic;
            final Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
            if(momentItem.affair.musicContent != null){
                viewHolder.rtlMusic.setVisibility(View.VISIBLE);
                MediaPlayer mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                // The pause icon is shown only when this moment already has a player and it is
                // playing. Otherwise the play icon is shown.
                if(mediaPlayer==null||!mediaPlayer.isPlaying()){
                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                }else{
                    if(mediaPlayer.isPlaying())
                        finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                }
                Glide.with(convertView.getContext()).load(momentItem.affair.musicContent.imgUrl).into(viewHolder.ivAlbumMusic);
                viewHolder.tvSongAuthor.setText(momentItem.affair.musicContent.artists);
                viewHolder.tvSongName.setText(momentItem.affair.musicContent.musicName);
                // Pauses every other player first, so only this moment's song keeps playing. On
                // the first tap, a player is created and stored under the aid, then prepared
                // asynchronously. The icon turns to pause before preparation ends, and onPrepared
                // starts playback. Later taps pause a playing player, or restart one only if it is
                // in preparedPlayers. A tap while the player is still preparing leaves it as it
                // is.
                viewHolder.ivStatusMusic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "music ivStatusMusic click");
                        for(Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()){
                            String aid = entry.getKey();
                            MediaPlayer mediaPlayer = entry.getValue();
                            if(aid.equals(momentItem.affair.aid))continue;
                            if(mediaPlayer.isPlaying())
                                mediaPlayer.pause();
                        }
                        MediaPlayer mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                        boolean isFirst = false;
                        if(mediaPlayer==null){
                            mediaPlayer = new MediaPlayer();
                            mediaPlayerMap.put(momentItem.affair.aid,mediaPlayer);
                            isFirst = true;
                        }
                        try{
                            if(isFirst){
                                mediaPlayer.setDataSource(momentItem.affair.musicContent.musicMp3Url);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.prepareAsync();
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        // Records the player as prepared, which is what later taps
                                        // check before calling start.
                                        MusicManager.preparedPlayers.add(mp);
                                        try{
                                            mp.start();
                                        }catch (Exception e){
                                            MiscUtil.showShowToastLong("播放错误");
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                                }
                                            });
                                        }
                                        // On completion an event is posted, so the bar re-checks
                                        // the players and hides when none is playing, and the rows
                                        // redraw their icons.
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
                                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                MiscUtil.showShowToastLong("播放错误");
                                                // Returning false makes MediaPlayer also call the
                                                // completion listener, so an error leads to the same
                                                // event and bar update.
                                                return false;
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
                            }else{
                                if(mediaPlayer.isPlaying()){
                                    mediaPlayer.pause();
                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                } else if (MusicManager.preparedPlayers.contains(mediaPlayer)) {
                                    mediaPlayer.start();
                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                                }
                            }
                        }catch (Exception e){
                            // A player that could not be set up is dropped, so the next tap makes a
                            // new one.
                            mediaPlayerMap.remove(momentItem.affair.aid);
                            e.printStackTrace();
                        }
                        // Posted after every tap, even after an exception. The handler decides
                        // from the players' actual state whether to show the bar.
                        GlobalMusicEvent event = new GlobalMusicEvent();
                        event.albumUrl = momentItem.affair.musicContent.imgUrl;
                        event.songAuthor = momentItem.affair.musicContent.artists;
                        event.songName = momentItem.affair.musicContent.musicName;
                        EventBus.getDefault().post(event);
                    }
                });
            }else {
                viewHolder.rtlMusic.setVisibility(View.GONE);
            }

            final View finalIVLine = viewHolder.ivLine;
            final View finalRtlSeaMoment = viewHolder.rtlSeaMoment;
            final View finalRtlHead = viewHolder.rtlHead;
            // Sizes the vertical line once the row has been laid out and real heights are known.
            // The listener removes itself on its first call. For a row at position 3 that is 300
            // px tall, with an 80 px head and dip2px(6.6f) at 13 px, the line is 233 px tall and
            // starts 80 px down. The first row instead gets no extra height and a dip2px(10)
            // larger top margin, matching its top padding.
            viewHolder.rtlSeaMoment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    finalRtlSeaMoment.removeOnLayoutChangeListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finalIVLine.getLayoutParams();
                    layoutParams.height = finalRtlSeaMoment.getHeight() - finalRtlHead.getHeight()+(position==0?0:MiscUtil.dip2px(6.6f));
                    layoutParams.topMargin = finalRtlHead.getHeight()+(position==0?MiscUtil.dip2px(10):0);
                    finalIVLine.setLayoutParams(layoutParams);
                    // The same params are applied again 10 ms later, after the current layout pass
                    // has finished.
                    finalIVLine.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalIVLine.setLayoutParams(layoutParams);
                        }
                    },10);
                }
            });

            // A null or empty images string gives an empty array, so the grid has no cells.
            // Otherwise URLs are split on commas.
            if(viewHolder.gridView != null){
                String [] images = new String[0];
                if(!TextUtils.isEmpty(momentItem.affair.images)){
                    images = momentItem.affair.images.split(",");
                }
                GridPhotoAdapter gridPhotoAdapter = gridphotoAdapterMap.get(position);
                if(gridPhotoAdapter == null){
                    gridphotoAdapterMap.put(position,(gridPhotoAdapter = new GridPhotoAdapter()));
                }

                // The adapter and column count are set only while the grid has none. A cached row
                // keeps its first images until updateData clears the caches.
                if(viewHolder.gridView.getAdapter() == null){
                    //计算行列数
                    if(images.length!=0){
                        if(images.length==1){
                            viewHolder.gridView.setNumColumns(images.length);
                        }else if(images.length<=2){
                            viewHolder.gridView.setNumColumns(images.length);
                        }else if(images.length<=6){
                            viewHolder.gridView.setNumColumns(images.length>4?3:2);
                        }else{
                            viewHolder.gridView.setNumColumns(3);
                        }
                    }
                    gridPhotoAdapter.setImages(images);
                    gridPhotoAdapter.setNickName(momentItem.user.nickname);
                    viewHolder.gridView.setAdapter(gridPhotoAdapter);
                }
            }
            return convertView;
        }
    }

    /**
     * Built once per row view and stored in its tag, so later binds skip the view lookups.
     */
    public class SeaItemMomentsViewHolder {

        public RelativeLayout rtlSeaMoment;
        public ImageView ivMomentComment;
        public RelativeLayout rtlHead;
        public TextView tvNickName;
        public ImageView ivGender;
        public TextView tvMomentsTime;
        public TextView tvLocation;
        public TextView tvContent;
        public GridView gridView;
        public TextView tvHz;
        public TextView tvLikeNum;
        public ImageView ivMomeentsLike;
        public CircleImageView ivHead;
        public TextView tvComentsNum;
        public ImageView ivLine;

        public RelativeLayout rtlMusic;
        public TextView tvSongName;
        public TextView tvSongAuthor;
        public ImageView ivStatusMusic;
        public ImageView ivAlbumMusic;
        public TextView tvTagName;
    }

    /**
     * Shows one moment's photo URLs as grid cells, and opens a preview of all of them at the
     * tapped index.
     */
    public class GridPhotoAdapter extends BaseAdapter{

        public String [] images;
        private Map<Integer,View> convertViewMap = new HashMap<>();
        private String nickName = "";

        public void setImages(String [] images){
            this.images = images;
        }

        public void setNickName(String nickName){
            this.nickName = nickName;
        }

        @Override
        public int getCount() {
            return images == null?0:images.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override

        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d("debug","position:"+position+"nick : "+nickName);
            // A fresh cell is inflated and remembered by position. When the grid passes a recycled
            // view, the view stored for this position is used instead.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_photo,null,false);
                convertViewMap.put(position,convertView);
            }else{
                convertView = convertViewMap.get(position);
            }

            // Only a lone image gets setIsSquare(false). Every cell of a multi-image grid gets
            // true.
            if(position == 0 && images.length == 1) {
                ((SquareImageView) convertView).setIsSquare(false);
            }else{
                ((SquareImageView) convertView).setIsSquare(true);
            }
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.bg_img_loading);
            options.error(R.drawable.bg_img_loading);
            // The same loading drawable is both placeholder and error image. Center-crop runs
            // before the 6 dp rounded corners, so the corners are cut on the cropped shape.
            Glide.with(convertView.getContext()).setDefaultRequestOptions(options).load(images[position]).apply(new RequestOptions().transforms(new CenterCrop(),new RoundedCorners(MiscUtil.dip2px(6)))).into((ImageView)convertView);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PhotoPreviewActivity.class);
                    // The preview gets the full URL array and the tapped index, so it can page
                    // through every photo of the moment.
                    intent.putExtra("images",images);
                    intent.putExtra("defaultIndex",position);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    public class MomentPhotoViewHolder{
        public SquareImageView ivPhoto;
    }
}
