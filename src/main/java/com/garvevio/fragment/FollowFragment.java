/*
 * Shows a paged, pull-to-refresh list of moments from followed users, together with a bar for the
 * song that is currently playing. Each fetch reloads the entire list from MomentsManager into
 * FollowMomentsAdapter. Pull-to-refresh and RefreshMomentsEvent start again at page 1, and
 * stopping on the last row asks for the next page. Like and comment state is read first from
 * UserInfoManager overrides keyed by aid, and falls back to the item's own string fields. Playback
 * is shared through MusicManager.mediaPlayerMap and MusicManager.preparedPlayers, and each tap
 * posts a GlobalMusicEvent that this fragment also receives to show or hide its bar.
 */
package com.garvevio.fragment;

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
import com.garvevio.view.SimpleCircleImageView;
import com.garvevio.view.SquareImageView;
import com.hz52.activity.BaseActivity;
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

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment acts as the list's scroll listener, so it can load more rows, and as the click
 * listener for the views of the global music bar.
 */
public class FollowFragment extends BaseFragment implements AbsListView.OnScrollListener, View.OnClickListener {
    private static final String TAG = FollowFragment.class.getSimpleName();
    private View rootView;
    private ListView followListView;
    private FollowMomentsAdapter followMomentsAdapter;
    private Context context;
    /**
     * A 1-based page number sent with each request. refreshData sets it back to 1, stopping on the
     * last row increases it, and fetchFromNetwork reduces it again when a later page fails or adds
     * no rows.
     */
    private int currentPage = 1;
    /** True while a page is being fetched; no other page is asked for meanwhile. */
    private boolean loading;
    private PtrFrameLayout ptrFrameLayout;
    private ImageView ivNoMoments;
    private RelativeLayout rtlSongGlobal;
    private TextView tvSongAuthor;
    private TextView tvSongName;
    private SimpleCircleImageView ivAlbumGlobal;
    private ImageView ivMusicIcon;
    private ImageView ivCloseMusic;
    /**
     * The last non-null GlobalMusicEvent received. onResume applies it again, and closing the bar
     * posts it again. It is null until the first event arrives.
     */
    private GlobalMusicEvent event;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_follow, null);

        followListView = rootView.findViewById(R.id.lv_follow);
        followMomentsAdapter = new FollowMomentsAdapter();
        // The adapter reports zero rows while its list is null, so the list stays empty until the
        // first successful fetch calls updateData.
        followListView.setAdapter(followMomentsAdapter);
        followListView.setOnScrollListener(this);

        ptrFrameLayout = rootView.findViewById(R.id.ptr_frame);
        ivNoMoments = rootView.findViewById(R.id.iv_nobody);

        rtlSongGlobal = rootView.findViewById(R.id.rtl_global_song);
        rtlSongGlobal.setOnClickListener(this);
        tvSongAuthor = rootView.findViewById(R.id.tv_song_author);
        tvSongName = rootView.findViewById(R.id.tv_song_name);
        ivAlbumGlobal = rootView.findViewById(R.id.iv_album);
        ivMusicIcon = rootView.findViewById(R.id.iv_music_icon);
        ivMusicIcon.setOnClickListener(this);
        ivCloseMusic = rootView.findViewById(R.id.iv_close_music);
        ivCloseMusic.setOnClickListener(this);

        MaterialHeader header = new MaterialHeader(getContext());
        // Despite its name, this holds a resolved color int rather than a resource id, and it
        // becomes the header's only spinner color.
        int colorResId = getContext().getResources().getColor(R.color.theme_btn_black);
        header.setColorSchemeColors(new int[]{colorResId});
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        // The header needs the frame, and it must be registered as a UI handler, to draw the pull
        // progress and the refreshing state.
        header.setPtrFrameLayout(ptrFrameLayout);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        // The refresh runs 100 ms later from a posted runnable, so the PtrHandler set just below
        // is already in place when autoRefresh calls onRefreshBegin.
        autoRefreshListView();

        ptrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });

        // Registration comes after every view is found because the event handlers write to those
        // views. All three handlers run on the main thread.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the register call in onCreateView. If the view were created again while
        // the fragment was still registered, EventBus would reject a second registration of the
        // same subscriber.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Replays the stored music event so the bar matches playback that changed while the
        // fragment was paused. On the first resume the event is null, and the handler does
        // nothing.
        onMessageEvent(event);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged " + hidden);
        super.onHiddenChanged(hidden);
        // The status bar is switched back only when the fragment becomes visible and the global
        // dark-text flag is off. The cast requires the host activity to be a BaseActivity.
        if (!hidden && !BaseActivity.CURRENT_STATUS_BAR_TEXT_MODE_DRAK) {
            ((BaseActivity) context).setStatusBarMode(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two bar icons have cases, so a click on the bar itself falls through the switch
        // and does nothing here.
        switch (v.getId()) {
            case R.id.iv_music_icon:
            case R.id.iv_close_music:
                rtlSongGlobal.setVisibility(View.GONE);
                Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
                Set<Map.Entry<String, MediaPlayer>> entries = mediaPlayerMap.entrySet();
                // Only the first playing player is paused. Tapping play on a row pauses every
                // other player, so normally at most one is playing.
                for (Map.Entry<String, MediaPlayer> entry : entries) {

                    MediaPlayer mediaPlayer = entry.getValue();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        break;
                    }
                }
                // Redraws the rows so that the row whose song was paused shows the play icon
                // again.
                followMomentsAdapter.notifyDataSetChanged();
                if (event != null) {
                    // Posting the stored event again runs the GlobalMusicEvent handler in every
                    // subscriber. With the player now paused, that handler finds nothing playing
                    // and keeps the bar hidden with empty texts.
                    EventBus.getDefault().post(event);
                }

                break;
        }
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
        // The event is null when this is called from onResume before any event has arrived. In
        // that case the bar and the stored event are left as they are.
        if (event != null) {
            this.event = event;
            // The bar depends on whether any player in the shared map is playing, not on whether
            // the playing song matches this event. For example, song A playing while an event for
            // song B arrives still shows the bar with B's texts.
            boolean hasPlayingMusic = false;
            Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
            Set<Map.Entry<String, MediaPlayer>> entries = mediaPlayerMap.entrySet();
            for (Map.Entry<String, MediaPlayer> entry : entries) {
                String aid = entry.getKey();

                MediaPlayer mediaPlayer = entry.getValue();
                if (mediaPlayer.isPlaying()) {
                    hasPlayingMusic = true;
                    break;
                }
            }
            Log.d(TAG, "GlobalMusicEvent event " + hasPlayingMusic);
            if (hasPlayingMusic) {
                rtlSongGlobal.setVisibility(View.VISIBLE);
                tvSongName.setText(event.songName);
                tvSongAuthor.setText(event.songAuthor);
                // The album art is loaded 60 ms later on the main looper. The load is skipped if
                // the activity has been destroyed by then, because Glide refuses to start a load
                // for a destroyed activity.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!((Activity) context).isDestroyed()) {

                            RequestOptions requestOptions = new RequestOptions();
                            requestOptions.placeholder(R.mipmap.icon_album);
                            requestOptions.error(R.mipmap.icon_album);
                            Glide.with(context).setDefaultRequestOptions(requestOptions).load(event.albumUrl).into(ivAlbumGlobal);
                        }
                    }
                }, 60);

            } else {
                rtlSongGlobal.setVisibility(View.GONE);
                tvSongName.setText("");
                tvSongAuthor.setText("");
            }

            // The event is always non-null at this point. The adapter refresh makes each row's
            // play/pause icon match its player again.
            if (event != null && followMomentsAdapter != null) {
                followMomentsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFragmentSeleted() {
        this.autoRefreshListView();
    }

    /**
     * Builds one row per moment. It keeps its own view per position in convertViewMap and one
     * GridPhotoAdapter per position, instead of reusing the view that ListView passes in.
     * updateData clears both caches.
     */
    public class FollowMomentsAdapter extends BaseAdapter {
        private List<MomentsInfo.MomentItem> followMomentsList;
        private HashMap<Integer, GridPhotoAdapter> gridphotoAdapterMap = new HashMap<>();
        private Map<Integer, View> convertViewMap = new HashMap<>();

        public FollowMomentsAdapter() {
        }

        public void updateData() {
            // Takes the manager's current list. The caches are cleared because after a reload a
            // position may hold a different moment, and a cached view must not keep the old row's
            // setup.
            this.followMomentsList = MomentsManager.getInstance().getFollowMomentsList();
            gridphotoAdapterMap.clear();
            convertViewMap.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return followMomentsList == null ? 0 : followMomentsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the moment. Callers must read followMomentsList to
            // get the item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The convertView argument is replaced by the view cached for this position, so each
            // position keeps its own inflated view until the next updateData.
            if (convertViewMap.get(position) == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_moment, parent, false);
                convertViewMap.put(position, convertView);
            } else {
                convertView = convertViewMap.get(position);
            }
            // The holder and its one-time setup are created only once per cached view. Later calls
            // reuse the tag.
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

                // The frequency views are hidden once when the holder is created. tvHz still gets
                // its text on every bind.
                viewHolder.tvHz.setVisibility(View.INVISIBLE);
                viewHolder.ivHzBg.setVisibility(View.INVISIBLE);
                viewHolder.tvHzHint.setVisibility(View.INVISIBLE);

                int padding = MiscUtil.dip2px(10);
                // Every row gets 10 dp of side padding, but only row 0 gets top padding. Because
                // views are cached per position, row 0's padding never carries over to another
                // row.
                viewHolder.rtlSeaMoment.setPadding(padding, position == 0 ? padding : 0, padding, 0);
            }

            if (position == 0) {
                Log.d("timeline", viewHolder.ivLine.toString());
            }

            final MomentsInfo.MomentItem momentItem = followMomentsList.get(position);
            // A gender of "1" selects the male icon. Any other value, including null, selects the
            // female icon.
            viewHolder.ivGender.setImageDrawable("1".equals(momentItem.user.gender) ? convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_man_color) : convertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_woman_color));
            viewHolder.tvContent.setText(momentItem.affair.content);
            // A like state stored in UserInfoManager for this aid, set after a successful tap,
            // takes priority. Otherwise a likeRs of "1" means the moment is liked.
            Boolean likeStatus = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
            if (likeStatus != null) {
                viewHolder.ivMomeentsLike.setImageDrawable(likeStatus ? getResources().getDrawable(R.mipmap.icon_comment_like) : getResources().getDrawable(R.mipmap.icon_comment_unlike));
            } else {
                viewHolder.ivMomeentsLike.setImageDrawable("1".equals(momentItem.affair.likeRs) ? getResources().getDrawable(R.mipmap.icon_comment_like) : getResources().getDrawable(R.mipmap.icon_comment_unlike));
            }
            viewHolder.tvNickName.setText(momentItem.user.nickname);
            viewHolder.tvMomentsTime.setText(MiscUtil.getMomentFormatDateFromTime(momentItem.affair.dateline));
            viewHolder.tvLocation.setText(momentItem.user.city);

            // Resolution order: the local override, then the parsed server string, then 0. For
            // example, with no override and commentNum "12" the result is 12, while "abc" or null
            // makes parseInt throw, leaving null, which becomes 0.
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

            // Like counts are resolved the same way as comment counts. The tap handler below
            // stores its adjusted count as the override for this aid.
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

            // Any exception from the avatar load is swallowed so a bad avatar cannot stop the rest
            // of the row from binding.
            try {
                Glide.with(convertView.getContext()).load(momentItem.user.avatar).into(viewHolder.ivHead);
            } catch (Exception e) {

            }

            //tagname
            if (TextUtils.isEmpty(momentItem.affair.tagName)) {
                // INVISIBLE rather than GONE keeps the tag's space, so rows with and without a tag
                // keep the same layout.
                viewHolder.tvTagName.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tvTagName.setVisibility(View.VISIBLE);
                viewHolder.tvTagName.setText(momentItem.affair.tagName);
                viewHolder.tvTagName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TagActivity.class);
                        intent.putExtra("tagName", momentItem.affair.tagName);
                        startActivity(intent);
                    }
                });
            }

            // Tapping anywhere on the row opens the moment detail screen, with the whole item
            // passed as an extra.
            viewHolder.rtlSeaMoment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MomentDetailActivity.class);
                    intent.putExtra("moment", momentItem);
                    startActivity(intent);
                }
            });

            // A final copy is kept for the callback, which uses its context's main looper to post
            // the redraw.
            final ImageView finalIvMomeentsLike = viewHolder.ivMomeentsLike;
            viewHolder.ivMomeentsLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "ivMomeentsLike click");
                    // Each tap sends the same request. On success the client treats it as a toggle
                    // and flips the local state, so the server and client must agree that the
                    // request toggles the like.
                    HttpManager.getInstance().addLike(getActivity(), new HttpManager.ResponseListener() {
                        @Override
                        public void onSucc(String msg) {
                            // The new state is the opposite of the current one. With no override,
                            // a likeRs of "0" means the moment was unliked and is now liked. With
                            // an override of true, the new state is false.
                            Boolean likeStatus = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
                            Boolean nowStatus = false;
                            if (likeStatus == null) {
                                nowStatus = momentItem.affair.likeRs.equals("0");
                            } else {
                                nowStatus = !likeStatus;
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

                            // The count is adjusted by one toward the new state and never goes
                            // below zero. For example, "5" while liked gives 4 after unliking, and
                            // a count of 0 being unliked gives -1, which is clamped to 0.
                            if (nowStatus) {
                                likeNum++;
                            } else {
                                likeNum--;
                            }
                            if (likeNum < 0) {
                                likeNum = 0;
                            }
                            // These overrides are what getView reads on the next bind, so they
                            // replace the server values for this aid.
                            UserInfoManager.getInstance().putAidLikeNum(momentItem.affair.aid, likeNum);
                            UserInfoManager.getInstance().putAidClickStatus(momentItem.affair.aid, nowStatus);
                            // The redraw is posted to the main looper, so the list is updated on
                            // the UI thread whatever thread the response callback runs on.
                            new Handler(finalIvMomeentsLike.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    FollowMomentsAdapter.this.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onFail(String msg) {

                        }
                    }, momentItem.user.uid, momentItem.affair.aid);
                }
            });

            // Same target as a row tap, plus the enterfromComment flag.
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

            // Opens the author's profile, with the user object passed as an extra.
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
                Log.d(TAG, "position : " + position + " name " + momentItem.user.nickname + " musicContent " + momentItem.affair.musicContent.toString());
            }
            final ImageView finalIvMusicStatus = viewHolder.ivStatusMusic;
            // This is the same map the fragment's bar reads, keyed by aid, so a player created in
            // one row is visible to the whole fragment.
            final Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
            if (momentItem.affair.musicContent != null) {
                viewHolder.rtlMusic.setVisibility(View.VISIBLE);
                //根据缓存map中的播放器是否在播放来决定显示播放图标还是暂停图标
                MediaPlayer mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (mediaPlayer.isPlaying()) {
                        finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                    }
                } else {
                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                }
                // The album cover and the song texts are set on every bind. The play button
                // listener below is also replaced on every bind.
                Glide.with(convertView.getContext()).load(momentItem.affair.musicContent.imgUrl).into(viewHolder.ivAlbumMusic);

                //歌手
                viewHolder.tvSongAuthor.setText(momentItem.affair.musicContent.artists);
                viewHolder.tvSongName.setText(momentItem.affair.musicContent.musicName);
                viewHolder.ivStatusMusic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaPlayer mediaPlayer = null;
                        //设置其他音乐暂停
                        Set<Map.Entry<String, MediaPlayer>> entries = mediaPlayerMap.entrySet();
                        // Pauses every other aid's player before acting on this one, so tapping
                        // play leaves at most this row's song playing.
                        for (Map.Entry<String, MediaPlayer> entry : entries) {
                            String aid = entry.getKey();

                            MediaPlayer mediaPlayer1 = entry.getValue();
                            if (!aid.equals(momentItem.affair.aid)) {
                                if (mediaPlayer1.isPlaying()) {
                                    mediaPlayer1.pause();
                                }
                            }
                        }

                        // A new player is stored in the map before preparing starts. A second tap
                        // before preparation finishes therefore finds it, takes the toggle branch,
                        // finds it neither playing nor prepared, and changes nothing.
                        boolean isFirst = false;
                        mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                        if (mediaPlayer == null) {
                            isFirst = true;
                            mediaPlayer = new MediaPlayer();
                            mediaPlayerMap.put(momentItem.affair.aid, mediaPlayer);
                        }
                        try {
                            if (isFirst) {
                                mediaPlayer.setDataSource(momentItem.affair.musicContent.musicMp3Url);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.prepareAsync();
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        // Records that this player finished preparing, so the
                                        // toggle branch may call start on it directly later.
                                        MusicManager.preparedPlayers.add(mp);
                                        //开始播放歌曲
                                        try {
                                            // A failure to start shows a long toast, and the row's
                                            // icon is set back to play on the main looper.
                                            mp.start();
                                        } catch (Exception e) {
                                            MiscUtil.showShowToastLong("播放错误");
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                                }
                                            });
                                        }
                                        // When the song ends its player is no longer playing, so
                                        // the posted event makes the bar hide if nothing else is
                                        // playing. The player stays in preparedPlayers, so the
                                        // next tap starts it again.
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
                                        // Returning false also triggers the completion listener
                                        // above, so an error also posts an event that refreshes
                                        // the bar.
                                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                MiscUtil.showShowToastLong("播放错误");
                                                return false;
                                            }
                                        });

                                        // This event is posted after start so the bar's check
                                        // finds a playing player and shows the song.
                                        GlobalMusicEvent event = new GlobalMusicEvent();
                                        event.albumUrl = momentItem.affair.musicContent.imgUrl;
                                        event.songAuthor = momentItem.affair.musicContent.artists;
                                        event.songName = momentItem.affair.musicContent.musicName;
                                        EventBus.getDefault().post(event);
                                    }
                                });
                                // The pause icon is shown right away on the first tap, even though
                                // playback only begins once preparation completes.
                                finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));

                            } else {
                                // Toggle: a playing player is paused, and a prepared but paused
                                // player is started. A player that is still preparing is in
                                // neither state and is left alone.
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                } else if (MusicManager.preparedPlayers.contains(mediaPlayer)) {
                                    mediaPlayer.start();
                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                                }
                            }

                            // Posted after every tap. On a first tap nothing is playing yet, so
                            // the bar stays hidden until onPrepared posts its own event.
                            GlobalMusicEvent event = new GlobalMusicEvent();
                            event.albumUrl = momentItem.affair.musicContent.imgUrl;
                            event.songAuthor = momentItem.affair.musicContent.artists;
                            event.songName = momentItem.affair.musicContent.musicName;
                            EventBus.getDefault().post(event);
                        } catch (Exception e) {
                            // Failures from setDataSource or prepareAsync are logged, and the player
                            // is dropped so the next tap makes a new one.
                            mediaPlayerMap.remove(momentItem.affair.aid);
                            e.printStackTrace();
                        }


                    }
                });
            } else {
                // Moments without musicContent hide the whole song area.
                viewHolder.rtlMusic.setVisibility(View.GONE);
            }

            if (viewHolder.gridView != null) {
                // An empty or null images string gives a zero-length array, so the grid gets no
                // cells.
                String[] images = new String[0];
                if (!TextUtils.isEmpty(momentItem.affair.images)) {
                    images = momentItem.affair.images.split(",");
                }
                // One grid adapter is kept per position and cleared together with the row views in
                // updateData.
                GridPhotoAdapter gridAdapter = gridphotoAdapterMap.get(position);
                if (gridAdapter == null) {
                    gridphotoAdapterMap.put(position, gridAdapter = new GridPhotoAdapter());
                }
                // Column rule: 1 image gives 1 column, 2 gives 2, 3–4 give 2, and 5 or more give
                // 3. For example, 4 images make a 2×2 grid, and 7 make three rows of up to 3. Zero
                // images leave the column count unchanged, but the grid then has no cells.
                if (images.length == 0) {

                } else if (images.length == 1) {
                    viewHolder.gridView.setNumColumns(images.length);
                } else {
                    if (images.length <= 2) {
                        viewHolder.gridView.setNumColumns(images.length);
                    } else if (images.length <= 6) {
                        viewHolder.gridView.setNumColumns(images.length <= 4 ? 2 : 3);
                    } else {
                        viewHolder.gridView.setNumColumns(3);
                    }
                }
                gridAdapter.setImages(images);
                // The adapter is attached only once per grid. Later binds update its array and
                // notify it instead.
                if (viewHolder.gridView.getAdapter() == null) {
                    viewHolder.gridView.setAdapter(gridAdapter);
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
            }

            return convertView;
        }

    }

    /**
     * Holds the views of one row, found once and stored as the row view's tag.
     */
    public class FollowItemMomentsViewHolder {
        public TextView tvContent;
        public ImageView ivMomeentsLike;
        public ImageView ivGender;
        public SimpleCircleImageView ivHead;
        public TextView tvComentsNum;
        public TextView tvLocation;
        public TextView tvMomentsTime;
        public TextView tvNickName;
        public TextView tvHz;
        public TextView tvHzHint;
        public ImageView ivHzBg;
        public TextView tvLikeNum;
        public ImageView ivLine;
        public RelativeLayout rtlSeaMoment;
        public RelativeLayout rtlHead;
        public ImageView ivMomentComment;
        public GridView gridView;
        public RelativeLayout rtlMusic;
        public ImageView ivAlbumMusic;
        public TextView tvSongName;
        public TextView tvSongAuthor;
        public ImageView ivStatusMusic;
        public TextView tvTagName;
    }

    /**
     * Shows each image URL of a moment in a SquareImageView cell. Tapping a cell opens the preview
     * at that index.
     */
    public class GridPhotoAdapter extends BaseAdapter {

        /**
         * Set by setImages before the adapter is used. getView reads it without a null check,
         * which relies on getCount returning 0 while it is null.
         */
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
            // Unlike the row adapter, this reuses the cell view that GridView passes in.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_photo, null, false);
            }
            // A moment's single image keeps its own aspect ratio, while images in a grid of two or
            // more are each forced square.
            if (position == 0 && images.length == 1) {
                ((SquareImageView) convertView).setIsSquare(false);
            } else {
                ((SquareImageView) convertView).setIsSquare(true);
            }
            // The same loading drawable is used for both the placeholder and the error state. The
            // image is center-cropped and then given rounded corners with an 18 px radius.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.bg_img_loading);
            options.error(R.drawable.bg_img_loading);
            Glide.with(convertView.getContext()).
                    setDefaultRequestOptions(options).
                    load(images[position]).apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(18))).into((ImageView) convertView);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview receives the whole array and the tapped index, so it can page
                    // through every image of the moment.
                    Intent intent = new Intent(context, PhotoPreviewActivity.class);
                    intent.putExtra("images", images);
                    intent.putExtra("defaultIndex", position);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More rows are loaded only when scrolling has stopped, the last visible row is the last
        // item, and no fetch is in progress.
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !loading) {
            // The page number is increased before the request, and fetchFromNetwork takes it back
            // if the page fails or adds nothing.
            currentPage++;
            fetchFromNetwork();
            Log.d(TAG, "加载更多");
        }
    }

    /**
     * Fetches one page of 20 for currentPage. On success the adapter takes whatever list
     * MomentsManager holds at that moment. A later page that fails or brings no rows takes the
     * page number back, so it is asked for again at the next stop.
     */
    private void fetchFromNetwork() {
        // Set before the request and cleared in both callbacks, which blocks a second load-more
        // while this one is running.
        loading = true;
        // The row count before the request. For example, if 20 rows are shown and page 2 adds
        // nothing, the count stays 20, and currentPage goes from 2 back to 1.
        final int shown = followMomentsAdapter.getCount();
        HttpManager.getInstance().getFollowMomentList(new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String msg) {
                // The adapter and the empty-state image are changed from a runnable posted to the
                // main looper.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the whole list and clears the row caches, so every row is
                        // rebuilt from the manager's current data.
                        followMomentsAdapter.updateData();
                        // Page 1 is never taken back, so a refresh that returns no rows still
                        // leaves currentPage at 1.
                        if (currentPage > 1 && followMomentsAdapter.getCount() == shown) currentPage--;
                        loading = false;
                        List<MomentsInfo.MomentItem> seaMomentsList = MomentsManager.getInstance().getFollowMomentsList();
                        // The empty-state image is shown only when the manager's list is null or
                        // empty after the fetch.
                        if (seaMomentsList != null && seaMomentsList.size() > 0) {
                            ivNoMoments.setVisibility(View.INVISIBLE);
                        } else {
                            ivNoMoments.setVisibility(View.VISIBLE);
                        }
                    }
                });
                ptrFrameLayout.refreshComplete();
            }

            @Override
            public void onFail(String msg) {
                ptrFrameLayout.refreshComplete();
                // As on success, page 1 stays 1, so only a failed load-more is rolled back.
                if (currentPage > 1) currentPage--;
                loading = false;
            }
        }, currentPage, 20);
    }

    /**
     * Checks for null because onFragmentSeleted may run before onCreateView has created the frame.
     * After 100 ms it scrolls to the top and starts an automatic refresh, which calls
     * onRefreshBegin and then refreshData.
     */
    public void autoRefreshListView() {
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

    private void refreshData() {
        Log.d(TAG, "refreshData");
        // Returns to the first page so the following fetch starts from the top.
        currentPage = 1;
        fetchFromNetwork();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMomentsEvent event) {
        refreshData();
    }


    public class MomentPhotoViewHolder {
        public SquareImageView ivPhoto;
    }

}
