/*
 * Shows the user's badges as swipeable pages and lets the user share the badge on the current page
 * when it is unlocked. Badges arrive asynchronously from BadgesDao, and the pager and its adapter
 * are built only then, so viewPager and adapter stay null until that callback runs. Each page
 * shows either an unlocked badge with an image fetched over the network at a size chosen by
 * display width, or a locked placeholder with the badge's description. The share button's
 * visibility follows the selected page. Its listener is removed on each click and put back in
 * onResume or when an unlocked page is selected.
 */
package com.talrovik.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.BadgesDao;
import com.talrovik.dto.Badge;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.List;

public class AchievementActivity extends DateInstActivity {
    private ViewPager viewPager;
    private AchievementAdapter adapter;
    /**
     * Starts empty and is replaced as a whole by the list delivered to loadBadges; the adapter
     * reads this field directly rather than holding its own copy.
     */
    private List<Badge> badges=new ArrayList<Badge>();
    private Button shareButton;


    @Override
    protected void initNavBar() {
        shareButton=(Button) findViewById(R.id.share_badge);
        setUpBackButton();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so its views already exist if the base class
        // looks them up during its own creation.
        setContentView(R.layout.achievement_activity);
        super.onCreate(savedInstanceState);
        loadBadges();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the share listener back each time the screen returns, because a share click removes
        // it before sharing starts.
        shareButton.setOnClickListener(shareButtonClickListener);
    }

    private void initComponents(){
        viewPager=(ViewPager) findViewById(R.id.achievement_view_pager);
        adapter=new AchievementAdapter();
        viewPager.setAdapter(adapter);
        // The opening page comes from the launching intent and defaults to the first badge.
        // Visibility is updated by hand here because the page listener is registered only
        // afterwards, so setting the initial item does not reach it.
        int position=getIntent().getIntExtra("position",0);
        viewPager.setCurrentItem(position);
        updateShareButtonVisibility(position);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                updateShareButtonVisibility(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    /**
     * Shows the share button only for unlocked badges and puts back the listener, which an earlier
     * share click may have removed; position must index an existing entry in badges.
     */
    private void updateShareButtonVisibility(int position) {
        if(badges.get(position).getActive()){
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(shareButtonClickListener);
        }else {
            shareButton.setVisibility(View.GONE);
        }
    }

    private void loadBadges() {
        // The pager is built inside the callback, so the adapter never reads the initial empty
        // list.
        BadgesDao.getBadges(new SimpleListener() {
            @Override
            public void perform(Object... params) {
                badges = (List<Badge>) params[0];
                initComponents();
            }
        });
    }

    @Override
    public String getAnalyticsName() {
        return "Achievement Screen";
    }

    private View.OnClickListener shareButtonClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removing the listener before sharing stops repeated taps from starting several
            // shares; onResume or paging to an unlocked badge restores it.
            shareButton.setOnClickListener(null);
            // The badge is taken from the pager's current page, so it matches what the user is
            // looking at.
            Badge badge=badges.get(viewPager.getCurrentItem());
            ImageUtils.shareBadge(AchievementActivity.this,badge);
            AnalyticsUtils.shareBadge(badge.getName(),false);
        }
    };


    class AchievementAdapter extends PagerAdapter {

        public AchievementAdapter(){
        
        }

        public int getCount() {
            return badges.size();
        }

        /**
         * Each page is inflated fresh and the view itself is returned as the page key, which
         * isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = getLayoutInflater();

            View layout = inflater.inflate(R.layout.achievement_item, null);
            Badge badge=badges.get(position);
            TextView achievementDescription=(TextView)layout.findViewById(R.id.achievement_description);
            TextView achievementName=(TextView)layout.findViewById(R.id.achievement_name);
            final ImageView imageView=(ImageView)layout.findViewById(R.id.achievement_icon);
            // Unlocked badges show their name, message and a downloaded image; locked ones show a
            // generic locked title, the badge's description and a bundled image, each with its own
            // text colour and shadow.
            if (badge.getActive()){
                loadActiveBadgeImage(badge, imageView);
                achievementName.setText(badge.getName());
                achievementName.setTextColor(Color.parseColor("#ECCFA5"));
                achievementName.setShadowLayer(1,0,1,Color.parseColor("#6c2323"));
                achievementDescription.setText(badge.getMessage());
            }else {
                setInActiveBadgeImage(imageView);
                achievementName.setText(getString(R.string.locked));
                achievementName.setTextColor(Color.parseColor("#851414"));
                achievementName.setShadowLayer(1,0,1,Color.parseColor("#cd6c6c"));
                achievementDescription.setText(badge.getDescription());
            }

            collection.addView(layout);
            return layout;
        }

        private void setInActiveBadgeImage(ImageView imageView) {
            // Widths below 300 pick the 300 asset and anything else the 500 asset, so a width of
            // 299 gets the small one and 300 gets the large one.
            if(TalrovikApp.getDisplayWidth()<300){
                imageView.setImageResource(R.drawable.locked_badge_300);
            }else {
                imageView.setImageResource(R.drawable.locked_badge_500);
            }
        }

        private void loadActiveBadgeImage(Badge badge, final ImageView imageView) {
            // A bundled thumbnail is shown first so the page is not blank while the download runs.
            setBadgeThumbImage(imageView);
            String badgeImgUrl;
            // Widths above 500 use the big image, widths below 300 the small one, and 300 through
            // 500 inclusive the standard one; a width of 500, for example, still gets the standard
            // image.
            if(TalrovikApp.getDisplayWidth()>500){
                badgeImgUrl = badge.getImg_big();
            }else if(TalrovikApp.getDisplayWidth()<300){
                badgeImgUrl = badge.getImg_small();
            }else {
                badgeImgUrl= badge.getImg_standard();
            }
            // The URL is stored on the view so a late response can be checked against what the
            // view currently expects.
            imageView.setTag(badgeImgUrl);
            Request.getBinaryResource(badgeImgUrl, new RequestCallback() {
                        @Override
                        public void onSuccess(Response response) {
                            // The bitmap is applied only when the response tag equals the view's
                            // current tag and the result is not a thumbnail, so a response for a
                            // URL the view no longer carries is ignored.
                            if(response.getTag().equals(imageView.getTag()) && !response.isResultAThumb()){
                                imageView.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onError(MobbError error) {
                            // On failure the placeholder thumbnail stays in place and the error is
                            // only logged.
                            Log.e(TalrovikApp.getAppName() + "/" + AchievementAdapter.class.toString(), error.getMessage());
                        }
                    });
        }

        private void setBadgeThumbImage(ImageView imageView) {
            if(TalrovikApp.getDisplayWidth()<300){
                imageView.setImageResource(R.drawable.badge_thumb_300);
            }else {
                imageView.setImageResource(R.drawable.badge_thumb_500);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // An equality check is enough because instantiateItem returns the page view as its own
            // key.
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
