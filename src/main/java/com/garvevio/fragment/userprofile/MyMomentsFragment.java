/*
 * Shows the signed-in user's own moments as a paged list, ten per request, with HttpManager
 * fetching each page and MomentsManager holding the whole list the adapter reads. onCreateView
 * builds the list and adapter, asks for page one and registers with EventBus, and onDestroyView
 * unregisters. MomentsAdapter builds each row from a MomentItem, lays like state and counts cached
 * in UserInfoManager over the server values, and nests a GridPhotoAdapter for the photos. Rows
 * open detail, tag, profile and photo-preview screens, offer a delete that reloads from page one,
 * and play music through players shared in MusicManager.mediaPlayerMap. currentPage and loading
 * are shared between the scroll listener and the fetch callbacks.
 */
package com.garvevio.fragment.userprofile;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.garvevio.view.ScrollNestedListView;
import com.garvevio.view.SquareImageView;
import com.hz52.activity.PhotoPreviewActivity;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.MomentsManager;
import com.hz52.data.manager.MusicManager;
import com.hz52.data.manager.UserInfoManager;
import com.hz52.data.model.MomentsInfo;
import com.hz52.event.GlobalMusicEvent;
import com.hz52.event.RefreshStatusNumEvent;
import com.hz52.network.HttpManager;
import com.tencent.qcloud.uikit.common.utils.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人消息
 */
public class MyMomentsFragment extends BaseFragment implements AbsListView.OnScrollListener {
    /**
     * Used as the log tag and also returned by getName.
     */
    private static final String TAG = MyMomentsFragment.class.getSimpleName();

    private View rootView;
    /**
     * Set in onCreateView; until then fetchFromNetwork sends nothing, and every click handler
     * builds its intents from it.
     */
    private Context context;
    /**
     * One-based page sent with each request: the scroll listener raises it, refreshData resets it
     * to 1, and the fetch callbacks lower it again when a later page fails or adds no rows.
     */
    private int currentPage = 1;
    /** True while a page is being fetched; no other page is asked for meanwhile. */
    private boolean loading;

    /**
     * Last value given to headerFixed; while true, onChangeSelected keeps the list where it is
     * instead of jumping to the top.
     */
    private boolean isHeaderFixed;

    private ScrollNestedListView momentsListView;
    /**
     * Made visible when the self-moments list is null or empty after a successful fetch and hidden
     * otherwise; a failed fetch leaves it as it is.
     */
    private ImageView ivNoMoments;//没有数据的标志
    /**
     * The adapter must exist before fetchFromNetwork runs, because the fetch reads its row count
     * to judge whether a page added anything.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        context = getContext();
        rootView = inflater.inflate(R.layout.fragment_my_moments, null);
        momentsListView = rootView.findViewById(R.id.lv_moments);
        momentsAdapter = new MomentsAdapter();
        momentsListView.setAdapter(momentsAdapter);
        momentsListView.setOnScrollListener(this);
        ivNoMoments = rootView.findViewById(R.id.iv_no_moments);
        fetchFromNetwork();
        EventBus.getDefault().register(this);
        return rootView;
    }

    /**
     * Pairs with the registration in onCreateView, so each new view registers once and events stop
     * reaching the adapter after its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Redraws every visible row so like and comment numbers changed in UserInfoManager show up; it
     * runs on the main thread because it touches the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshStatusNumEvent refreshStatusNumEvent) {
        if (momentsAdapter != null) {
            momentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFragmentSeleted() {

    }

    /**
     * Returns the class's simple name, the same value as TAG.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Does nothing until onCreateView has set context. On success the adapter takes
     * MomentsManager's whole self-moments list again, so the page number only picks what the
     * request asks for. Failures are dropped without feedback. A later page that fails or brings
     * no rows takes the page number back, so it is asked for again at the next stop.
     */
    private void fetchFromNetwork() {
        // Nothing is requested and loading is left unchanged while context is null.
        if (context != null) {
            loading = true;
            // Row count before the request, taken to tell afterwards whether this page brought new
            // rows.
            final int shown = momentsAdapter.getCount();
            HttpManager.getInstance().getMomentsList(new HttpManager.ResponseListener() {
                @Override
                public void onSucc(String msg) {
                    // The response is handled on the main looper, so the adapter and views change
                    // on the UI thread whatever thread the listener calls from.
                    final Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // Re-reads the manager's list and drops all cached row views, so every
                            // row is built again.
                            momentsAdapter.updateData();
                            // Example: 10 rows shown and page 2 adds nothing, so the count stays
                            // 10 and currentPage goes back to 1; if page 2 brings 7 rows, the
                            // count becomes 17 and the page stays at 2. Page 1 is never lowered.
                            if (currentPage > 1 && momentsAdapter.getCount() == shown) currentPage--;
                            loading = false;
                            // The empty marker is judged from the manager's list directly rather
                            // than from the adapter.
                            List<MomentsInfo.MomentItem> attentionList = MomentsManager.getInstance().getSelfMomentsList();
                            if (attentionList != null && attentionList.size() > 0) {
                                ivNoMoments.setVisibility(View.INVISIBLE);
                            }else{
                                ivNoMoments.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void onFail(String msg) {
                    // Unlike onSucc this is not posted to the main looper; it only resets the two
                    // fields. Example: page 3 fails, currentPage returns to 2, and the next stop
                    // at the bottom asks for page 3 again.
                    if (currentPage > 1) currentPage--;
                    loading = false;
                }
            }, currentPage, 10, UserInfoManager.getInstance().getUserId());
        }
    }

    /**
     * Called after a delete succeeds as well; it asks for page one whatever loading holds.
     */
    public void refreshData() {
        currentPage = 1;
        fetchFromNetwork();
    }

    /**
     * Reads momentsListView without a null check, so it needs onCreateView to have run first.
     */
    public void headerFixed(boolean isFixed) {
        isHeaderFixed = isFixed;
        momentsListView.notifyHeaderFixed(isFixed);
    }

    /**
     * Does nothing before onCreateView has set the list.
     */
    public void onChangeSelected() {
        if (momentsListView != null) {
            if (!isHeaderFixed) {
                momentsListView.setSelection(0);
            }
            momentsListView.notifyFragmentSelected();
        }
    }

    /**
     * Created in onCreateView; the fetch callbacks and the event handler reach rows through it.
     */
    private MomentsAdapter momentsAdapter;
    public class MomentPhotoViewHolder {
        public SquareImageView ivPhoto;
    }

    /**
     * One instance per moment row feeds that row's GridView with image URLs, and tapping a cell
     * opens the preview at that index.
     */
    public class GridPhotoAdapter extends BaseAdapter {
        /**
         * Cells kept by position and never cleared, so each position gets back the view made for
         * it on its first call.
         */
        private Map<Integer, View> convertViewMap = new HashMap<>();
        private String nickName = "";
        /**
         * Null until setImages, and getCount gives 0 then.
         */
        public String[] images;

        public void setImages(String[] images) {
            this.images = images;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View rtnConvertView;
            // A recycled view handed in is not reused as it is; the cell stored for this position
            // is returned instead.
            if (convertView == null || !convertViewMap.containsKey(position)) {
                rtnConvertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_moment_photo, null, false);
                // The first call for a position, with or without a recycled cell, creates its
                // cell and stores it for reuse.
                convertViewMap.put(position, rtnConvertView);
            } else {
                rtnConvertView = convertViewMap.get(position);
            }

            // Only the lone image of a one-photo moment gets setIsSquare(false); every other cell
            // gets true.
            if (position == 0 && images.length == 1) {
                ((SquareImageView) rtnConvertView).setIsSquare(false);
            } else {
                ((SquareImageView) rtnConvertView).setIsSquare(true);
            }

            // Placeholder and error use the same drawable, so a failed load looks like one still
            // in progress.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.bg_img_loading);
            requestOptions.error(R.drawable.bg_img_loading);

            // Each photo is center-cropped, then its corners are rounded with Glide's radius of 18
            // pixels.
            Glide.with(rtnConvertView.getContext()).setDefaultRequestOptions(requestOptions).load(images[position]).apply(new RequestOptions()
                    .transforms(new CenterCrop(), new RoundedCorners(18))).into((ImageView) rtnConvertView);
            // position is captured per cell, while images is read when the tap happens. Example:
            // tapping the third photo starts the preview with the whole array and defaultIndex 2.
            rtnConvertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PhotoPreviewActivity.class);
                    intent.putExtra("images", images);
                    intent.putExtra("defaultIndex", position);
                    startActivity(intent);
                }
            });
            return rtnConvertView;
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag so the findViewById lookups run
     * once per row view.
     */
    public class ItemMomentsViewHolder {
        public RelativeLayout rtlMoment;
        public TextView tvContent;
        public ImageView ivMomeentsLike;
        public ImageView ivGender;
        public CircleImageView ivHead;
        public TextView tvMomentsTime;
        public TextView tvLocation;
        public TextView tvComentsNum;
        public TextView tvNickName;
        public TextView tvLikeNum;
        public GridView gridView;
        public ImageView ivMomentComment;
        public TextView tvTagName;

        public ImageView ivDropDown;
        public RelativeLayout rtlMusic;
        public TextView tvSongName;
        public TextView tvSongAuthor;
        public ImageView ivStatusMusic;
        public ImageView ivAlbumMusic;
    }

    /**
     * Rows come from the list taken from MomentsManager in updateData; getCount is 0 until the
     * first update.
     */
    public class MomentsAdapter extends BaseAdapter {
        /**
         * One GridPhotoAdapter per row position, cleared with the row views in updateData so new
         * data never lands in adapters built for old rows.
         */
        private HashMap<Integer, GridPhotoAdapter> gridphotoAdapterMap = new HashMap<>();
        private List<MomentsInfo.MomentItem> momentItemList;
        /**
         * Row views kept by position, so each position always gets its own view rather than the
         * one the list recycles.
         */
        private Map<Integer, View> convertViewMap = new HashMap<>();

        @Override
        public int getCount() {
            return momentItemList == null ? 0 : momentItemList.size();
        }

        /**
         * Clearing both maps before notifying makes every row inflate anew, since after a refresh
         * or delete a position may hold a different moment.
         */
        public void updateData() {
            Log.d(TAG, "updateData");
            momentItemList = MomentsManager.getInstance().getSelfMomentsList();
            gridphotoAdapterMap.clear();
            convertViewMap.clear();
            this.notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View rtnConvertView;
            // The recycled convertView is ignored; the view is looked up by position only.
            if (convertViewMap.get(position) == null) {
                rtnConvertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_profile_moment, viewGroup, false);
                convertViewMap.put(position, rtnConvertView);
            } else {
                rtnConvertView = convertViewMap.get(position);
            }
            // The tag is null only the first time a newly inflated row view is bound.
            ItemMomentsViewHolder holder = (ItemMomentsViewHolder) rtnConvertView.getTag();
            if (holder == null) {
                holder = new ItemMomentsViewHolder();
                holder.rtlMoment = rtnConvertView.findViewById(R.id.rtl_moment);
                holder.tvContent = rtnConvertView.findViewById(R.id.tv_content);
                holder.ivMomeentsLike = rtnConvertView.findViewById(R.id.iv_moment_like);
                holder.ivGender = rtnConvertView.findViewById(R.id.iv_gender);
                holder.ivHead = rtnConvertView.findViewById(R.id.iv_head);
                holder.tvComentsNum = rtnConvertView.findViewById(R.id.tv_moment_comment_num);
                holder.tvLocation = rtnConvertView.findViewById(R.id.tv_location);
                holder.tvMomentsTime = rtnConvertView.findViewById(R.id.tv_moments_time);
                holder.tvNickName = rtnConvertView.findViewById(R.id.tv_nick_name);
                holder.tvLikeNum = rtnConvertView.findViewById(R.id.tv_moment_like_num);
                holder.gridView = rtnConvertView.findViewById(R.id.gv_moments_photo);
                holder.ivMomentComment = rtnConvertView.findViewById(R.id.iv_moment_comment);

                holder.rtlMusic = rtnConvertView.findViewById(R.id.rtl_song);
                holder.tvSongName = rtnConvertView.findViewById(R.id.tv_song_name);
                holder.tvSongAuthor = rtnConvertView.findViewById(R.id.tv_song_author);
                holder.ivStatusMusic = rtnConvertView.findViewById(R.id.iv_status_music);
                holder.ivAlbumMusic = rtnConvertView.findViewById(R.id.iv_album);
                holder.tvTagName = rtnConvertView.findViewById(R.id.tv_tagName);
                holder.ivDropDown = rtnConvertView.findViewById(R.id.iv_drop_down);
                rtnConvertView.setTag(holder);
            }
            final ItemMomentsViewHolder finalHolder = holder;
            // Positions index the same list that getCount measures, so they stay in range.
            final MomentsInfo.MomentItem momentItem = momentItemList.get(position);
            final ImageView finalIVDropDown = finalHolder.ivDropDown;
            // A gender of "1" gets the man icon; any other value, null included, gets the woman
            // icon.
            finalHolder.ivGender.setImageDrawable("1".equals(momentItem.user.gender) ? rtnConvertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_man_color) : rtnConvertView.getContext().getResources().getDrawable(R.mipmap.icon_gender_woman_color));
            finalHolder.tvContent.setText(momentItem.affair.content);
            // A tap recorded in UserInfoManager wins over the server's likeRs; null means no tap
            // yet, and then likeRs "1" shows the liked icon.
            Boolean status = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
            if (status != null) {
                finalHolder.ivMomeentsLike.setImageDrawable(status == true ? getResources().getDrawable(R.mipmap.icon_comment_like) : getResources().getDrawable(R.mipmap.icon_comment_unlike));
            } else {
                finalHolder.ivMomeentsLike.setImageDrawable("1".equals(momentItem.affair.likeRs) ? getResources().getDrawable(R.mipmap.icon_comment_like) : getResources().getDrawable(R.mipmap.icon_comment_unlike));
            }
            finalHolder.tvNickName.setText(momentItem.user.nickname);
            finalHolder.tvMomentsTime.setText(MiscUtil.getMomentFormatDateFromTime(momentItem.affair.dateline));
            finalHolder.tvLocation.setText(momentItem.user.city);
            // Count order: the number cached in UserInfoManager, else the server string parsed,
            // else 0. Example: commentNum "abc" makes the parse throw, and 0 is shown.
            Integer comentNum = UserInfoManager.getInstance().getAidCommentNum(momentItem.affair.aid);
            if (comentNum == null) {
                try {
                    comentNum = Integer.parseInt(momentItem.affair.commentNum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (comentNum == null) {
                comentNum = 0;
            }
            finalHolder.tvComentsNum.setText(comentNum + "");
            // Same order as the comment count: cached number, then parsed server string, then 0.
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
            finalHolder.tvLikeNum.setText(likeNum + "");

            // Any exception from starting the avatar load is caught and ignored, leaving the head
            // image as it was.
            try {
                Glide.with(rtnConvertView.getContext()).load(momentItem.user.avatar).into(finalHolder.ivHead);
            } catch (Exception e) {
            }
            // INVISIBLE keeps the label's space in the row while hiding it.
            if (TextUtils.isEmpty(momentItem.affair.tagName)) {
                finalHolder.tvTagName.setVisibility(View.INVISIBLE);
            } else {
                finalHolder.tvTagName.setVisibility(View.VISIBLE);
                finalHolder.tvTagName.setText(momentItem.affair.tagName);
                finalHolder.tvTagName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, TagActivity.class);
                        intent.putExtra("tagName", momentItem.affair.tagName);
                        startActivity(intent);
                    }
                });
            }
            // The whole row opens the detail screen with the moment as an extra; the comment icon
            // below does the same and adds enterfromComment true.
            finalHolder.rtlMoment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "rtlSeaMoment onClick MomentDetailActivity");
                    Intent intent = new Intent(context, MomentDetailActivity.class);
                    intent.putExtra("moment", momentItem);
                    startActivity(intent);
                }
            });

            // Opens a popup holding a delete view, placed 150 left of and 50 below the icon's
            // window position; tapping it dismisses the popup and asks for confirmation.
            finalHolder.ivDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View pop = View.inflate(finalIVDropDown.getContext(), R.layout.item_delete, null);
                    Log.d(TAG, "finalIVDropDown X " + finalIVDropDown.getX() + " " + finalIVDropDown.getY());
                    int[] location = new int[2];
                    finalIVDropDown.getLocationInWindow(location);
                    Log.d(TAG, "finalIVDropDown location X " + location[0] + " " + location[1]);
                    PopupWindow popupWindow = PopWindowUtil.popupWindow(pop, finalIVDropDown, location[0] - 150, location[1] + 50);
                    pop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "删除");
                            popupWindow.dismiss();
                            PopWindowUtil.buildEnsureDialog(getContext(), "确认删除", "", "取消", "确认", new PopWindowUtil.EnsureListener() {
                                @Override
                                public void sure(Object object) {
                                    Log.d(TAG, "sure delete");
                                    // Deletes by the moment's aid; success reloads from page one
                                    // through refreshData, and failure shows a toast and keeps the
                                    // list as it is.
                                    HttpManager.getInstance().delContent(new HttpManager.ResponseListener() {
                                        @Override
                                        public void onSucc(String msg) {
                                            Log.d(TAG, "delete succ");
                                            refreshData();
                                        }

                                        @Override
                                        public void onFail(String msg) {
                                            Log.d(TAG, "delete error " + msg);
                                            MiscUtil.showToast("删除失败");
                                        }
                                    }, momentItem.affair.aid);
                                }

                                @Override
                                public void cancel() {
                                }
                            });

                        }
                    });
                }
            });
            final ImageView finalIvMomeentsLike = finalHolder.ivMomeentsLike;
            // Changes only local caches; this handler sends no request. Example: no tap recorded,
            // likeRs "0" and likeNum "5" give liked and 6; the next tap flips to not liked and 5.
            // The count never goes below 0.
            finalHolder.ivMomeentsLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "ivMomeentsLike click");
                    Boolean status = UserInfoManager.getInstance().getAidClickStatus(momentItem.affair.aid);
                    Boolean nowStatus = false;
                    if (status == null) {
                        // Any likeRs other than "0" counts as liked, so the tap turns the like
                        // off.
                        nowStatus = momentItem.affair.likeRs.equals("0");
                    } else {
                        nowStatus = !status;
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
                    if (nowStatus == true) {
                        likeNum = likeNum + 1;
                    } else {
                        likeNum = likeNum - 1;
                    }
                    if (likeNum < 0) {
                        likeNum = 0;
                    }
                    UserInfoManager.getInstance().putAidLikeNum(momentItem.affair.aid, likeNum);
                    UserInfoManager.getInstance().putAidClickStatus(momentItem.affair.aid, nowStatus);
                    // Redraws all rows so they reread the caches just written.
                    final Handler handler = new Handler(finalIvMomeentsLike.getContext().getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            finalHolder.ivMomentComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "ivMomentComment click");
                    Intent intent = new Intent(context, MomentDetailActivity.class);
                    intent.putExtra("moment", momentItem);
                    intent.putExtra("enterfromComment", true);
                    startActivity(intent);
                }
            });

            finalHolder.ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "ivHead click");
                    Intent intent = new Intent(context, PersonDetailActivity.class);
                    intent.putExtra("user", momentItem.user);
                    startActivity(intent);
                }
            });

            if (momentItem.affair.musicContent != null) {
                Log.d(TAG, "position : " + position + " name " + momentItem.user.nickname + " musicContent " + momentItem.affair.musicContent.toString());
            }
            final ImageView finalIvMusicStatus = finalHolder.ivStatusMusic;
            // Players are keyed by moment aid in a static map in MusicManager, so they are shared
            // with other code and outlive this fragment.
            final Map<String, MediaPlayer> mediaPlayerMap = MusicManager.mediaPlayerMap;
            if (momentItem.affair.musicContent != null) {
                finalHolder.rtlMusic.setVisibility(View.VISIBLE);
                final MediaPlayer mediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                // Shows the pause icon only when this moment's player exists and is playing;
                // otherwise the play icon.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (mediaPlayer.isPlaying()) {
                        finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                    }
                } else {
                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                }
                final ImageView finalIvAlbumMusic = finalHolder.ivAlbumMusic;
                Glide.with(rtnConvertView.getContext()).load(momentItem.affair.musicContent.imgUrl).into(finalIvAlbumMusic);
                finalHolder.tvSongAuthor.setText(momentItem.affair.musicContent.artists);
                finalHolder.tvSongName.setText(momentItem.affair.musicContent.musicName);
                finalIvMusicStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 关闭其他mediaPlayer的播放
                        for (Map.Entry<String, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
                            String key = entry.getKey();
                            MediaPlayer value = entry.getValue();
                            if (!key.equals(momentItem.affair.aid) && value.isPlaying()) {
                                value.pause();
                            }
                        }
                        // True only when no player existed for this aid; that player is then
                        // created, stored and set up below.
                        boolean firstClick = false;
                        MediaPlayer localMediaPlayer = mediaPlayerMap.get(momentItem.affair.aid);
                        if (localMediaPlayer == null) {
                            localMediaPlayer = new MediaPlayer();
                            firstClick = true;
                            mediaPlayerMap.put(momentItem.affair.aid, localMediaPlayer);
                        }
                        try {
                            if (firstClick) {
                                localMediaPlayer.setDataSource(momentItem.affair.musicContent.musicMp3Url);
                                localMediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                                // prepareAsync returns at once and playback begins in onPrepared,
                                // while the icon switches to pause straight away.
                                localMediaPlayer.prepareAsync();
                                localMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        try {
                                            mp.start();
                                        } catch (Exception e) {
                                            // If start throws, a toast shows and the icon goes
                                            // back to play on the main looper.
                                            MiscUtil.showShowToastLong("播放错误");
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                                }
                                            });
                                        }
                                        // When the song ends, an event with its album, author and
                                        // name is posted again.
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                GlobalMusicEvent globalMusicEvent = new GlobalMusicEvent();
                                                globalMusicEvent.albumUrl = momentItem.affair.musicContent.imgUrl;
                                                globalMusicEvent.songAuthor = momentItem.affair.musicContent.artists;
                                                globalMusicEvent.songName = momentItem.affair.musicContent.musicName;
                                                EventBus.getDefault().post(globalMusicEvent);
                                            }
                                        });
                                        // Returning false makes MediaPlayer call the completion
                                        // listener after an error as well.
                                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                MiscUtil.showShowToastLong("播放错误");
                                                return false;
                                            }
                                        });
                                        // Posted once playback has started.
                                        GlobalMusicEvent globalMusicEvent = new GlobalMusicEvent();
                                        globalMusicEvent.albumUrl = momentItem.affair.musicContent.imgUrl;
                                        globalMusicEvent.songAuthor = momentItem.affair.musicContent.artists;
                                        globalMusicEvent.songName = momentItem.affair.musicContent.musicName;
                                        EventBus.getDefault().post(globalMusicEvent);
                                    }
                                });
                                finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));
                            } else {
                                // On later taps the same player toggles: playing pauses with the
                                // play icon, otherwise it starts with the pause icon.
                                if (localMediaPlayer.isPlaying()) {
                                    localMediaPlayer.pause();

                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_play));
                                } else {
                                    localMediaPlayer.start();
                                    finalIvMusicStatus.setImageDrawable(getResources().getDrawable(R.mipmap.icon_music_pause));

                                }
                            }

                        } catch (Exception e) {
                            // A failure while setting up or toggling is only printed; a player
                            // created on this tap stays in the map.
                            e.printStackTrace();
                        }
                        // Posted on every tap, whether it paused or started playback, carrying
                        // this song's album, author and name.
                        GlobalMusicEvent globalMusicEvent = new GlobalMusicEvent();
                        globalMusicEvent.albumUrl = momentItem.affair.musicContent.imgUrl;
                        globalMusicEvent.songAuthor = momentItem.affair.musicContent.artists;
                        globalMusicEvent.songName = momentItem.affair.musicContent.musicName;
                        EventBus.getDefault().post(globalMusicEvent);
                    }
                });
            } else {
                // GONE removes the music block from the row's layout entirely.
                finalHolder.rtlMusic.setVisibility(View.GONE);
            }

            GridPhotoAdapter gridPhotoAdapter;
            if (finalHolder.gridView != null) {
                // A missing or empty images string gives an empty array; otherwise it is split on
                // commas. Example: "a.jpg,b.jpg,c.jpg" gives 3 URLs.
                String[] images = new String[0];
                if (!TextUtils.isEmpty(momentItem.affair.images)) {
                    images = momentItem.affair.images.split(",");
                }
                // Reused for this position until updateData clears the map.
                gridPhotoAdapter = gridphotoAdapterMap.get(position);
                if (gridPhotoAdapter == null) {
                    gridPhotoAdapter = new GridPhotoAdapter();
                    gridphotoAdapterMap.put(position, gridPhotoAdapter);
                }

                // Columns: 1 image gives 1, 2 give 2, 3 to 4 give 2, 5 to 6 give 3, and 7 or more
                // give 3. With no images the column count is left as it was. Example: 5 images
                // give 3 columns.
                if (images.length != 0) {
                    if (images.length == 1) {
                        finalHolder.gridView.setNumColumns(images.length);
                    } else if (images.length <= 2) {
                        finalHolder.gridView.setNumColumns(images.length);
                    } else if (images.length <= 6) {
                        finalHolder.gridView.setNumColumns(images.length > 4 ? 3 : 2);
                    } else {
                        finalHolder.gridView.setNumColumns(3);
                    }
                }

                gridPhotoAdapter.setImages(images);
                gridPhotoAdapter.setNickName(momentItem.user.nickname);
                // Row views and grid adapters are both stored by position and cleared together, so
                // an adapter already set on the grid is this position's, and only needs notifying.
                if (finalHolder.gridView.getAdapter() == null) {
                    finalHolder.gridView.setAdapter(gridPhotoAdapter);
                } else {
                    gridPhotoAdapter.notifyDataSetChanged();
                }
            }

            return rtnConvertView;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Paging is driven only by this callback; onScroll above does nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Asks for the next page only when scrolling stops with the last row showing and no page
        // is loading. A page that brought nothing new is asked for again, not skipped past.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1 && !loading) {
            Log.d(TAG, "加载更多");
            // Raised before the fetch, which lowers it again if the page fails or adds no rows.
            // Example: rows 0 to 19 loaded with row 19 visible, so page 2 becomes 3.
            currentPage++;
            fetchFromNetwork();
        }
    }
}
