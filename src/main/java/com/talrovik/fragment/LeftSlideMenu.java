/*
 * The sliding side menu: a list header shows the account's name, avatar and new-like and
 * new-mutual badges above a news list, and buttons open top-level screens or ask to confirm
 * logout. onCreateView runs the setup steps in a fixed order. The adapter exists before the list
 * is bound to it, the header views are found before user info and listeners use them, and the news
 * callback is built before any refresh click can use it. Stored news is copied from
 * NewsDao.getNews into one list shared with the adapter. A reload through NewsDao.loadNews rebinds
 * that list and hides the loader. A broadcast receiver registered at creation and unregistered in
 * onDestroy keeps the badges current.
 */
package com.talrovik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.MainActivity.TopLevelScreen;
import com.talrovik.activity.stub.PopularActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.adapter.NewsAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dao.NewsDao;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.NewsEntity;
import com.talrovik.dto.User;
import com.talrovik.push.MyPushRegister;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.ImageUtils;
import com.talrovik.view.CustomFontTextView;
import com.talrovik.view.SimpleDialog;
import com.sydaro.activity.InstActivity;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.List;

public class LeftSlideMenu extends DateFragment {

    private ListView newsListView;

    private CustomFontTextView fansCount;
    private CustomFontTextView mutualsCount;

    private NewsAdapter newsAdapter;
    private RequestCallback newsCallback;
    private List<NewsEntity> news;
    private TextView userName;
    private ImageView avatar;


    private View slidingMenuNewsTop;
    private FrameLayout refreshNewsButton;

    private ImageButton logoutButton;

    private BroadcastReceiver likesReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited view field is set first because initControls and setListeners look up
        // their views through it.
        view = inflater.inflate(R.layout.left_sliding_menu, container, false);
        // This must run before initControls, which hands newsAdapter to the list view and would
        // pass null otherwise.
        initLeftData();
        initControls();
        initLoadNewsCallback();
        bindUserInfo();
        setListeners();
        bindNews();
        // The stored news is shown at once, while the loader stays visible until a later loadNews
        // call reaches newsCallback.
        newsAdapter.setShowLoader(true);

        startListenLikes();
        return view;
    }

    private void startListenLikes() {
        // The badges are filled right away, and the receiver then refreshes them on each like
        // broadcast.
        updateNewLikesCount();
        registerLikesReceiver();
    }

    private void registerLikesReceiver() {
        likesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.talrovik.ON_NEW_LIKE_ACTION")) {
                    updateNewLikesCount();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talrovik.ON_NEW_LIKE_ACTION");
        // The receiver is registered on the activity, so the matching unregisterReceiver in
        // onDestroy is needed to keep it from outliving this fragment.
        getActivity().registerReceiver(likesReceiver, intentFilter);
    }

    private void updateNewLikesCount() {
        // The badges are drawn twice: right after this call from the stored counts, and again when
        // the sync reports onFinish with fresh counts.
        UserDao.syncLikes(new UserDao.Callback() {
            @Override
            public void onFinish() {
                updateLikes();
            }
        });
        updateLikes();
    }

    /**
     * A badge is hidden with GONE, taking no space, when its count is zero or negative. For
     * example, fans = 3 and mutuals = 0 show "3" on the fans badge and hide the mutuals badge.
     */
    public void updateLikes() {
        int fans = UserDao.getNewLikesCount();
        int mutuals = UserDao.getNewMutualsCount();

        if (fans > 0) {
            // Concatenating with "" passes a String, since TextView.setText(int) would treat the
            // number as a string resource id.
            fansCount.setText("" + fans);
            fansCount.setVisibility(View.VISIBLE);
        } else fansCount.setVisibility(View.GONE);
        if (mutuals > 0) {
            mutualsCount.setText("" + mutuals);
            mutualsCount.setVisibility(View.VISIBLE);
        } else mutualsCount.setVisibility(View.GONE);
    }

    private void initLeftData() {
        news = new ArrayList<NewsEntity>();
        // The adapter wraps this exact list instance, so bindNews must change its contents in
        // place rather than assign a new list.
        newsAdapter = new NewsAdapter(getActivity(), news);
    }

    public void updateNews() {
        NewsDao.loadNews(newsCallback);
    }

    private void bindNews() {
        NewsDao.getNews(new SimpleListener() {

            @Override
            public void perform(Object... objects) {
                // Clearing before addAll replaces the old items instead of appending duplicates.
                // The first argument is cast to List<NewsEntity> unchecked.
                news.clear();
                news.addAll((List<NewsEntity>) objects[0]);
                newsAdapter.notifyDataSetChanged();
            }
        });
    }

    public void bindUserInfo() {
        userName.setText(TalrovikApp.getAccount().getFullName());
        Request.getBinaryResource(TalrovikApp.getAccount().getAvatar(), new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // The default rounded avatar, chosen by the account's sex, is used when no bitmap
                // arrived or the response tag matches either anonymous-avatar string.
                if (response.getBitmap() == null || response.getTag().equals(getString(R.string.anonymous_avatar)) || response.getTag().equals(getString(R.string.anonymous_avatar_2))) {
                    avatar.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(TalrovikApp.getAccount().getSex() == User.FEMALE));
                } else {
                    // A real photo is drawn with a corner radius of 180 through ImageUtils.
                    avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 180));
                }
            }

            @Override
            public void onError(MobbError error) {
                avatar.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(TalrovikApp.getAccount().getSex() == User.FEMALE));
            }
        });
    }

    private void initLoadNewsCallback() {
        newsCallback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // Success and error both rebind from NewsDao.getNews and hide the loader, so a
                // failed load still shows whatever news is stored.
                bindNews();
                newsAdapter.setShowLoader(false);
            }

            @Override
            public void onError(MobbError error) {
                Log.e("Talrovik, loading news", error.getMessage());
                bindNews();
                newsAdapter.setShowLoader(false);
            }
        };
    }

    private void initControls() {
        // The header is inflated without a parent because the ListView attaches it as header row 0
        // through addHeaderView.
        View listHeader = getActivity().getLayoutInflater().inflate(
                R.layout.left_slide_menu_header, null, false);
        logoutButton = (ImageButton) listHeader.findViewById(R.id.btn_logout);
        avatar = (ImageView) listHeader.findViewById(R.id.sliding_avatar);
        userName = (TextView) listHeader.findViewById(R.id.sliding_name);
        fansCount = (CustomFontTextView) listHeader.findViewById(R.id.fansCount);
        mutualsCount = (CustomFontTextView) listHeader.findViewById(R.id.mutualsCount);

        slidingMenuNewsTop = view.findViewById(R.id.slidingMenuNewsTop);
        refreshNewsButton = (FrameLayout) view.findViewById(R.id.news_refresh_layout);
        newsListView = (ListView) view.findViewById(R.id.news_list);
        // The header is added before setAdapter, which older Android versions require.
        newsListView.addHeaderView(listHeader);
        newsListView.setAdapter(newsAdapter);

        // resize counters on mdpi screens
        if (getActivity().getResources().getString(R.string.screen_config).equals("mdpi")) {
            // On the mdpi configuration both badges get a fixed width of 30dp, converted with
            // dp2px, and requestLayout applies the new width.
            fansCount.getLayoutParams().width = ((InstActivity)getActivity()).dp2px(30);
            fansCount.requestLayout();
            mutualsCount.getLayoutParams().width = ((InstActivity)getActivity()).dp2px(30);
            mutualsCount.requestLayout();
        }
    }

    /**
     * onScroll fires many times during a fling, so the view's visibility is only changed when the
     * requested value differs.
     */
    private void setNewsTopVisibility(int v) {
        if (slidingMenuNewsTop.getVisibility() != v)
            slidingMenuNewsTop.setVisibility(v);
    }

    private void setListeners() {
        view.findViewById(R.id.home_btn).setOnClickListener(
                new OpenTopLevelClickListener(TopLevelScreen.FIND_MATCH));
        view.findViewById(R.id.leader_btn).setOnClickListener(
                new OpenTopLevelClickListener(TopLevelScreen.POPULAR));
        view.findViewById(R.id.likes_btn).setOnClickListener(
                new OpenTopLevelClickListener(TopLevelScreen.HOTBOOK));
        view.findViewById(R.id.badges_btn).setOnClickListener(
                new OpenTopLevelClickListener(TopLevelScreen.BADGES));
        view.findViewById(R.id.profile_btn).setOnClickListener(
                new OpenTopLevelClickListener(TopLevelScreen.MY_PROFILE));
        view.findViewById(R.id.wishes_btn).setOnClickListener(
                new OpenTopLevelClickListener(TopLevelScreen.WISHES));

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogoutPressed();
            }
        });

        View.OnClickListener refreshClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                newsAdapter.setShowLoader(true);
                NewsDao.loadNews(newsCallback);
            }
        };
        newsAdapter.setRefreshClickListener(refreshClickListener);
        refreshNewsButton.setOnClickListener(refreshClickListener);

        newsListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView listView, int firstVisible,
                                 int visibleCount, int totalCount) {

                // The news top bar appears once the list has scrolled past row 0, the header, and
                // is hidden again when the header is back in view.
                if (firstVisible > 0) {
                    setNewsTopVisibility(View.VISIBLE);
                } else {
                    setNewsTopVisibility(View.INVISIBLE);
                }
            }
        });

        newsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                onNewsPressed(position);
            }
        });
    }

    private void onNewsPressed(int position) {
        // Rows 0 and 1 are ignored. Row 2 reads adapter item 0, so for example row 5 reads item 3.
        if (position >= 2) {
            ((MainActivity) getActivity()).getDrawer().closeDrawers();
            NewsEntity lastNews = newsAdapter.getItem(position - 2);
            // A null type is treated as 0 before any comparison, so it never throws on unboxing.
            int type = lastNews.getType() != null ? lastNews.getType() : 0;
            AnalyticsUtils.tapOnNews(type);
            AnalyticsUtils.openSidebar("NEWS");
            // The flag is put on the activity's own intent so the wishes screen can read it after
            // openTopLevelScreen.
            if (type == NewsEntity.YOUR_WISH_ANSWERED) {
                // open my wishes
                getActivity().getIntent().putExtra("shouldOpenAnswers", true);
                ((MainActivity) getActivity())
                        .openTopLevelScreen(TopLevelScreen.WISHES);
            } else if (type == NewsEntity.YOU_IN_TOP_100
                    || type == NewsEntity.YOUR_MUTUAL_IN_TOP_100) {
                // Top-100 news opens PopularActivity with the user and photo ids and the fromNews
                // marker.
                Intent intent = new Intent(getActivity(),
                        PopularActivity.class);
                intent.putExtra("userId", lastNews.getUser_id());
                intent.putExtra("photoId", lastNews.getPhoto_id());
                intent.putExtra("fromNews", true);
                startActivity(intent);
            } else {
                // Every other type, including 0, opens the related user's profile with the photo
                // id.
                Intent intent = new Intent(getActivity(),
                        ProfileActivity.class);
                intent.putExtra("userId", lastNews.getUser_id());
                intent.putExtra("from", "News");
                intent.putExtra("photoId", lastNews.getPhoto_id());
                // Profile creation and edit news also ask ProfileActivity to open the photo
                // profile.
                if (type == NewsEntity.CREATE_PROFILE
                        || type == NewsEntity.EDIT_PROFILE
                        || type == NewsEntity.EDIT_PROFILE_MANY) {
                    intent.putExtra("shouldOpenPhotoprofile", true);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * One instance is made per navigation button. Each click logs the screen name to analytics,
     * then asks MainActivity to switch screens.
     */
    private class OpenTopLevelClickListener implements OnClickListener {

        private TopLevelScreen screen;

        public OpenTopLevelClickListener(TopLevelScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View view) {
            AnalyticsUtils.openSidebar(this.screen.toString());
            ((MainActivity) getActivity()).openTopLevelScreen(screen);
        }

    }

    private void onLogoutPressed() {
        SimpleDialog dlg = new SimpleDialog(getActivity());
        dlg.setText(getActivity().getString(R.string.logout_message));
        // The No button does nothing in its handler, and closing the dialog is left to
        // SimpleDialog.
        dlg.tuneNoButton(getActivity().getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });
        dlg.tuneYesButton(getActivity().getString(R.string.yes),new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming logs the logout and starts push unregistration in the background on
                // the hosting InstActivity.
                AnalyticsUtils.logout();
                MyPushRegister.unregisterInBackground((InstActivity)getActivity());
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the dialog re-enables the logout button.
                logoutButton.setEnabled(true);
            }
        });
        dlg.show();
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getActivity() must still be attached here. The receiver is assumed set, which holds once
        // onCreateView has run.
        getActivity().unregisterReceiver(likesReceiver);
    }
}
