/*
 * Shows the signed-in user's profile: header fields read from UserInfoManager, three counters
 * fetched from the network, and a ViewPager whose pages are chosen by indexes 0 to 2 under a
 * tappable counter row. onCreateView sets up pull-to-refresh and one-shot layout listeners that
 * measure the title and top view, then runs initViews, fetchFromNetwork and EventBus registration
 * in that order. onResume and RefreshUserProfileEvent both call bindData, which fills views from
 * cached values and then asks the network for fresh counts. On scroll, the title fades in by a
 * ratio of scroll offset to mHeight - tittleHeight, and the counter row tv_topView moves between
 * the scrolling ll_topView and the pinned ll_fixedView when that threshold is crossed.
 */
package com.garvevio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvevio.R;
import com.garvevio.activity.BaseFragment;
import com.garvevio.activity.EditProfileActivity;
import com.garvevio.activity.SettingActivity;
import com.garvevio.activity.WhaleRankActivity;
import com.garvevio.adapter.userprofile.UserProfileFragmentAdapter;
import com.garvevio.view.ObservableScrollView;
import com.hz52.activity.BaseActivity;
import com.hz52.common.MiscUtil;
import com.hz52.data.manager.UserInfoManager;
import com.hz52.data.model.FacCountInfo;
import com.hz52.data.model.TagListInfo;
import com.hz52.event.RefreshUserProfileEvent;
import com.hz52.network.HttpManager;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserProfileFragment extends BaseFragment implements ObservableScrollView.OnObservableScrollViewScrollChanged, View.OnClickListener {
    private static final String TAG = UserProfileFragment.class.getSimpleName();
    private static final boolean DEBUG_GESTURE = false;

    /**
     * Captured in onCreateView; fetchFromNetwork returns early while it is null, and it is cast to
     * BaseActivity to switch the status bar mode.
     */
    private Context context;

    private RelativeLayout rtlProfile;

    private View rootView;
    private TextView tvTittle;
    private ImageView ivGender;
    private TextView tvNick;
    private TextView tvCity;
    private TextView tvYear;
    private TextView tvHertz;
    private TextView tvTag1;
    private TextView tvTag2;
    private TextView tvTag3;
    private TextView tvTag4;
    private TextView tvPaoLikeTags;
    private TextView tvSig;
    private CircleImageView ivHead;
    private ImageButton editProfileBtn;
    private ImageButton settingBtn;
    private ImageButton rankProfileBtn;

    /**
     * Top of ll_topView within its parent, recorded once on its first layout; with tittleHeight it
     * sets the scroll offset where the title becomes opaque and the counter row pins. Stays 0
     * until that layout.
     */
    private int mHeight = 0;
    private LinearLayout ll_fixedView;
    private LinearLayout ll_topView;
    private RelativeLayout tv_topView;
    private LinearLayout ll_contentView;
    private TextView tvMyMomentsNum;
    private TextView tvMyMoments;
    private TextView tvFollowMe;
    private TextView tvFollowMeNum;
    private TextView tvMeFollowNum;
    private TextView tvMeFollow;
    private ViewPager vpFragments;
    private UserProfileFragmentAdapter fragmentsAdapter;

    /**
     * Height of the title bar from its first layout; subtracted from mHeight so the counter row
     * pins as it reaches the bottom of the title.
     */
    private int tittleHeight = 0;

    /**
     * Pager height: scroll view height minus 100 dp, so the pager fills the screen below the
     * pinned counter row.
     */
    private int fragmentHeight = 0;

    private PtrFrameLayout ptrFrameLayout;
    private ObservableScrollView sv_contentView;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public UserProfileFragment() {

    }

    @Override
    public String getName() {
        return TAG;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        context = getContext();
        // Inflated with a null parent; the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_user_profile, null);
        // find views
        sv_contentView = rootView.findViewById(R.id.sv_contentView);
        ll_topView = rootView.findViewById(R.id.ll_topView);
        tv_topView = rootView.findViewById(R.id.tv_topView);
        ll_fixedView = rootView.findViewById(R.id.ll_fixedView);
        ll_contentView = rootView.findViewById(R.id.ll_contentView);
        rtlProfile = rootView.findViewById(R.id.rtl_profile);
        ptrFrameLayout = rootView.findViewById(R.id.ptr_frame);
        final MaterialHeader header = new MaterialHeader(getContext());
        final int theme_black = getContext().getResources().getColor(R.color.theme_btn_black);
        header.setColorSchemeColors(new int[]{theme_black});
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(ptrFrameLayout);
        ptrFrameLayout.setHeaderView(header);
        // The header is both the header view and a UI handler, so it receives pull progress
        // callbacks to draw its spinner.
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull runs the same reload as selecting this tab; refreshComplete is called
                // right away, so the header closes before the asynchronous counts arrive.
                UserProfileFragment.this.onFragmentSeleted();
                ptrFrameLayout.refreshComplete();
            }
        });
        // init text tittle
        tvTittle = rootView.findViewById(R.id.tv_user_profile_tittle);
        tvTittle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
                tittleHeight = tvTittle.getHeight();
                // Removing itself keeps tittleHeight at the first measured value and stops this
                // work on later relayouts.
                tvTittle.removeOnLayoutChangeListener(this);
            }
        });
        //bind views
        sv_contentView.setOnObservableScrollViewScrollChanged(this);
        // get the top view's height
        ll_topView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // getTop is relative to ll_topView's parent, which is the distance the content
                // must scroll before the row reaches the top.
                mHeight = ll_topView.getTop();// get LinearLayout(ll_topView) top position
                Log.d(TAG, "onLayoutChange " + mHeight);
                ll_topView.removeOnLayoutChangeListener(this);
                // Registered only after the top view has been laid out; vpFragments is already set
                // because initViews runs later in onCreateView but before any layout pass.
                vpFragments.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        vpFragments.removeOnLayoutChangeListener(this);
                        // With a 1920 px scroll view and the 100 dp offset converted to, say, 300
                        // px, the pager gets 1620 px.
                        fragmentHeight = sv_contentView.getHeight() - MiscUtil.dip2px(ll_topView.getContext(), 100);
                        Log.d(TAG, "first scrollview : " + sv_contentView.getHeight() + " child height : " + sv_contentView.getChildAt(0).getHeight());
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpFragments.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        // A zero height means the scroll view was not measured yet, so 1080 px is
                        // used instead.
                        layoutParams.height = fragmentHeight == 0 ? 1080 : fragmentHeight;
                        Log.d(TAG, "fragmentHeight addOnLayoutChangeListener " + fragmentHeight + " layoutParams.height : " + layoutParams.height);
                        vpFragments.setLayoutParams(layoutParams);
                        Log.d(TAG, "fragmentHeight scrollview : " + sv_contentView.getHeight() + " child height : " + sv_contentView.getChildAt(0).getHeight()
                                + " ll_contentView height : " + ll_contentView.getHeight() + " rtlProfile : " + rtlProfile.getHeight() + " vpFragments : " + vpFragments.getHeight());
                    }
                });
            }
        });
        // initViews must run before bindData or fetchFromNetwork touch the views, and context must
        // already be set for fetchFromNetwork's guard.
        initViews(rootView);
        fetchFromNetwork();
        // register event
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Any exception from bindData is printed and swallowed, leaving the views partly filled.
        try {
            bindData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    // event receiver
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshUserProfileEvent event) {
        // MAIN thread mode delivers the event on the UI thread, so views can be touched directly.
        Log.d(TAG, "onMessageEvent RefreshUserProfileEvent");
        try {
            bindData();
            // Runs only if bindData did not throw, since both share one try block.
            fragmentsAdapter.updateData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentSeleted() {
        // Reloads counts from the network and asks the adapter to refresh its pages; called by
        // pull-to-refresh as well as by the host.
        Log.d(TAG, "onFragmentSeleted");
        fetchFromNetwork();
        fragmentsAdapter.updateData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged " + hidden);
        // Becoming visible while the activity-wide dark-text flag is set switches the status bar
        // back with setStatusBarMode(false).
        if (!hidden && BaseActivity.CURRENT_STATUS_BAR_TEXT_MODE_DRAK) {
            ((BaseActivity) context).setStatusBarMode(false);
        }
        // Each show or hide resets the scroll position to the top.
        sv_contentView.fullScroll(ScrollView.FOCUS_UP);
        // Posted 50 ms later on the main looper, then the adapter is told about indexes 0, 1 and 2
        // in turn.
        new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    fragmentsAdapter.notifySlecred(i);
                }
            }
        }, 50);
    }

    @Override
    public void onClick(View v) {
        // Each of the three header buttons opens its own activity; any other view id is ignored.
        switch (v.getId()) {
            case R.id.btn_edit_profile: // click profile edit button
            {
                Intent intent = new Intent(context, EditProfileActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_user_setting: {
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_whale_profile: {
                Log.d(TAG, "btn_whale_profile");
                Intent intent = new Intent(context, WhaleRankActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * init all views
     */
    private void initViews(final View rootView) {
        ivGender = rootView.findViewById(R.id.iv_user_profile_gender);
        tvNick = rootView.findViewById(R.id.tv_user_profile_nick);
        tvCity = rootView.findViewById(R.id.tv_user_profile_city);
        tvYear = rootView.findViewById(R.id.tv_user_profile_year);
        tvHertz = rootView.findViewById(R.id.tv_user_profile_hz);
        tvTag1 = rootView.findViewById(R.id.tv_user_profile_tag1);
        tvTag2 = rootView.findViewById(R.id.tv_user_profile_tag2);
        tvTag3 = rootView.findViewById(R.id.tv_user_profile_tag3);
        tvTag4 = rootView.findViewById(R.id.tv_user_profile_tag4);
        tvPaoLikeTags = rootView.findViewById(R.id.tv_user_profile_like);
        tvSig = rootView.findViewById(R.id.tv_user_profile_sig);
        ivHead = rootView.findViewById(R.id.iv_user_profile_head);
        editProfileBtn = rootView.findViewById(R.id.btn_edit_profile);
        editProfileBtn.setOnClickListener(this);
        settingBtn = rootView.findViewById(R.id.btn_user_setting);
        settingBtn.setOnClickListener(this);
        rankProfileBtn = rootView.findViewById(R.id.btn_whale_profile);
        rankProfileBtn.setOnClickListener(this);
        tvMyMoments = rootView.findViewById(R.id.tv_moments);
        // Both the label and the number of a counter switch the pager: moments to page 0,
        // followers to page 1, following to page 2. The lambdas read vpFragments at click time,
        // after it is assigned below.
        tvMyMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpFragments.setCurrentItem(0);
            }
        });
        tvMyMomentsNum = rootView.findViewById(R.id.tv_moments_num);
        tvMyMomentsNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpFragments.setCurrentItem(0);
            }
        });
        tvMeFollow = rootView.findViewById(R.id.tv_me_follow);
        tvMeFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpFragments.setCurrentItem(2);
            }
        });
        tvMeFollowNum = rootView.findViewById(R.id.tv_me_follow_num);
        tvMeFollowNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpFragments.setCurrentItem(2);
            }
        });
        tvFollowMe = rootView.findViewById(R.id.tv_follow_me);
        tvFollowMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpFragments.setCurrentItem(1);
            }
        });
        tvFollowMeNum = rootView.findViewById(R.id.tv_follow_me_num);
        tvFollowMeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpFragments.setCurrentItem(1);
            }
        });
        vpFragments = rootView.findViewById(R.id.vp_content);
        // The adapter uses the child fragment manager, so its pages are nested in this fragment
        // and share its lifecycle.
        vpFragments.setAdapter(fragmentsAdapter = new UserProfileFragmentAdapter(getChildFragmentManager()));
        vpFragments.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.d(TAG, "onPageSelected " + i);
                // Selecting a page, by swipe or by tapping a counter, restyles the counter row and
                // resizes the pager.
                handleTittleFragments(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // A limit of 3 keeps every page alive when off screen.
        vpFragments.setOffscreenPageLimit(3);
    }

    private void fetchFromNetwork() {
        // Returns while context is null, since the posted result needs its main looper.
        if (context == null) {
            return;
        }
        HttpManager.getInstance().getFaccount(new HttpManager.ResponseListener() {
            @Override
            public void onSucc(String json) {
                // The result is posted to the main looper so the TextViews are updated on the UI
                // thread whichever thread runs onSucc.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The counts come from the FacCountInfo stored in UserInfoManager, not
                        // from the json argument; its data list must be non-null and non-empty or
                        // get(0) throws.
                        FacCountInfo.FacInfo facCountInfo = UserInfoManager.getInstance().getFacCountInfo().data.get(0);
                        if (facCountInfo != null) {
                            tvMyMomentsNum.setText(facCountInfo.contentNum);
                            tvFollowMeNum.setText(facCountInfo.fansNum);
                            tvMeFollowNum.setText(facCountInfo.attentionNum);
                            // The counts are also cached so bindData can show them at once on the
                            // next resume.
                            UserInfoManager.getInstance().setContentNum(facCountInfo.contentNum);
                            UserInfoManager.getInstance().setFansNum(facCountInfo.fansNum);
                            UserInfoManager.getInstance().setAttentionNum(facCountInfo.attentionNum);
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
     * set all views' value by user profile data
     */
    private void bindData() {
        // user info
        String nick = UserInfoManager.getInstance().getNick();
        // Empty or null values leave whatever text the view already had, so stale text from an
        // earlier bind persists.
        if (!TextUtils.isEmpty(nick)) {
            tvNick.setText(nick);
        }
        String city = UserInfoManager.getInstance().getCity();
        if (!TextUtils.isEmpty(city)) {
            tvCity.setText(city);
        }
        // Age is derived from the stored birth value and suffixed with the Chinese years-old
        // character.
        String year = MiscUtil.getYearOldFromBirth(UserInfoManager.getInstance().getBirth());
        Log.d(TAG, "year : " + year);
        tvYear.setText(year + "岁");
        String hertz = UserInfoManager.getInstance().getHZ();
        if (!TextUtils.isEmpty(hertz)) {
            tvHertz.setText(hertz);
        }
        String gender = UserInfoManager.getInstance().getGender();
        // Only the string "1" picks the male icon; any other value, including null, picks the
        // female icon.
        if ("1".equals(gender)) {
            ivGender.setImageDrawable(getResources().getDrawable(R.mipmap.icon_gender_man_white));
        } else {
            ivGender.setImageDrawable(getResources().getDrawable(R.mipmap.icon_gender_woman_white));
        }
        List<TagListInfo.Tag> list = UserInfoManager.getInstance().getTagList();
        // Up to four tags fill four slots. With two tags, tvTag1 and tvTag2 show them and tvTag3
        // and tvTag4 become INVISIBLE, keeping their space so the row does not shift.
        String tag1 = (list == null || list.size() == 0) ? "" : list.get(0).name;
        String tag2 = (list == null || list.size() < 2) ? "" : list.get(1).name;
        String tag3 = (list == null || list.size() < 3) ? "" : list.get(2).name;
        String tag4 = (list == null || list.size() < 4) ? "" : list.get(3).name;
        if (!TextUtils.isEmpty(tag1)) {
            tvTag1.setVisibility(View.VISIBLE);
            tvTag1.setText(tag1);
        } else {
            tvTag1.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(tag2)) {
            tvTag2.setVisibility(View.VISIBLE);
            tvTag2.setText(tag2);
        } else {
            tvTag2.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(tag3)) {
            tvTag3.setVisibility(View.VISIBLE);
            tvTag3.setText(tag3);
        } else {
            tvTag3.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(tag4)) {
            tvTag4.setVisibility(View.VISIBLE);
            tvTag4.setText(tag4);
        } else {
            tvTag4.setVisibility(View.INVISIBLE);
        }

        List<TagListInfo.Tag> paoList = UserInfoManager.getInstance().getPaoList();
        String likeText = "";
        // Joins names with "/" and strips the trailing one: ["a", "b"] gives "a/b/" and then
        // "a/b". paoList must be non-null, or size() throws and the caller's catch skips the rest
        // of the bind.
        for (int i = 0; i < paoList.size(); i++) {
            likeText += paoList.get(i).name + "/";
        }
        if (likeText.length() > 0) {
            likeText = likeText.substring(0, likeText.length() - 1);
        }
        if (!TextUtils.isEmpty(likeText)) {
            tvPaoLikeTags.setText(likeText);
        }
        String userSig = UserInfoManager.getInstance().getSig();
        if (!TextUtils.isEmpty(userSig)) {
            tvSig.setText(userSig);
        }
        String avatarUrl = UserInfoManager.getInstance().getAvatar();
        if (!TextUtils.isEmpty(avatarUrl)) {
            Glide.with(rootView.getContext()).load(avatarUrl).into(ivHead);
        }
        // Shows the cached counts first; the fetch below replaces them when the response arrives.
        tvMyMomentsNum.setText(UserInfoManager.getInstance().getContentNum());
        tvFollowMeNum.setText(UserInfoManager.getInstance().getFansNum());
        tvMeFollowNum.setText(UserInfoManager.getInstance().getAttentionNum());

        // fetch data from network for update
        fetchFromNetwork();
    }

    /**
     * handle tittle layout with selected index:
     * text color, text size and pager height
     */
    private void handleTittleFragments(int index) {
        int normalColor = getResources().getColor(R.color.gray_text_color);
        int textSizeSmall = getResources().getDimensionPixelSize(R.dimen.user_pofile_tittle_text_small);
        int numSizeSmall = getResources().getDimensionPixelSize(R.dimen.user_profile_tittle_number_small);
        // Every counter is first reset to the small gray style, and then only the selected one is
        // enlarged below.
        tvMyMoments.setTextColor(normalColor);
        tvMyMomentsNum.setTextColor(normalColor);
        tvMyMoments.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
        tvMyMomentsNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, numSizeSmall);
        tvMeFollow.setTextColor(getResources().getColor(R.color.gray_text_color));
        tvMeFollowNum.setTextColor(getResources().getColor(R.color.gray_text_color));
        tvMeFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
        tvMeFollowNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, numSizeSmall);
        tvFollowMe.setTextColor(getResources().getColor(R.color.gray_text_color));
        tvFollowMeNum.setTextColor(getResources().getColor(R.color.gray_text_color));
        tvFollowMe.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
        tvFollowMeNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, numSizeSmall);

        TextView tvTittleBigText;
        TextView tvTittleBigNumber;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpFragments.getLayoutParams();
        // Same height rule as fragmentHeight but without the 1080 fallback, so an unmeasured
        // scroll view gives a negative height.
        int height = sv_contentView.getHeight() - MiscUtil.dip2px(getContext(), 100);
        switch (index) {
            case 0:
                tvTittleBigText = tvMyMoments;
                tvTittleBigNumber = tvMyMomentsNum;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = height;
                break;
            case 1:
                tvTittleBigText = tvFollowMe;
                tvTittleBigNumber = tvFollowMeNum;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = height;
                break;
            case 2:
                tvTittleBigText = tvMeFollow;
                tvTittleBigNumber = tvMeFollowNum;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = height;
                break;
            // An index outside 0 to 2 highlights moments but leaves the pager's layout params
            // unchanged.
            default:
                tvTittleBigText = tvMyMoments;
                tvTittleBigNumber = tvMyMomentsNum;
                break;
        }
        // The adapter learns the new index before the pager is relaid out with the new height.
        fragmentsAdapter.notifySlecred(index);
        vpFragments.setLayoutParams(layoutParams);
        tvTittleBigText.setTextColor(getResources().getColor(R.color.theme_text_color));
        tvTittleBigNumber.setTextColor(getResources().getColor(R.color.theme_text_color));
        tvTittleBigText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.user_pofile_tittle_text_big));
        tvTittleBigNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.user_profile_tittle_number_big));
    }

    @Override
    public void onObservableScrollViewScrollChanged(int l, int t, int oldl, int oldt) {
        // Float division, so a zero denominator gives Infinity or NaN instead of throwing. With
        // mHeight 600 and tittleHeight 150, t = 225 gives 0.5.
        float ratio = 1.0f * t / (mHeight - tittleHeight);
        // The same ratio drives a white background and black text, so the title fades in as the
        // header scrolls away.
        tvTittle.setBackgroundColor(MiscUtil.getAlphaRatioColor(ratio, 255, 255, 255));
        tvTittle.setTextColor(MiscUtil.getAlphaRatioColor(ratio, 0, 0, 0));
        // With the example numbers the status bar switches once t passes 112.5.
        if (ratio > 0.25) {
            ((BaseActivity) context).setStatusBarMode(true);
        } else {
            ((BaseActivity) context).setStatusBarMode(false);
        }
        // In the example the row pins at t >= 450.
        if (t >= mHeight - tittleHeight) {
            // The parent check moves the row only once per crossing, not on every scroll event.
            if (tv_topView.getParent() != ll_fixedView) {
                ll_topView.removeView(tv_topView);
                // The adapter is told the header is fixed before the row is re-added to the pinned
                // container.
                fragmentsAdapter.notifyHeaderFixed(true);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_topView.getLayoutParams();
                ll_topView.setLayoutParams(layoutParams);
                ll_fixedView.addView(tv_topView);
            }
        } else {
            if (tv_topView.getParent() != ll_topView) {
                ll_fixedView.removeView(tv_topView);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_topView.getLayoutParams();
                // Unpinning clears topMargin before the row returns to its scrolling parent; the
                // adapter is notified only after the row is back.
                layoutParams.topMargin = 0;
                ll_topView.setLayoutParams(layoutParams);
                ll_topView.addView(tv_topView);
                fragmentsAdapter.notifyHeaderFixed(false);
            }
        }
    }
}
