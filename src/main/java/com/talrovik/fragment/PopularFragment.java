/*
 * Shows a ranked list of popular photos with their owners. Each resume loads either the general
 * top list or one user's list, chosen by the host intent's "userId" extra, and can scroll to the
 * row whose photo id is in "photoId". Both the photo and user lists are refilled from one "photos"
 * array, then the shared adapter is notified. A help bar slides in from the top when the user
 * scrolls back up away from the first row, slides out on a downward scroll or on reaching the top,
 * and jumps to the first row when tapped.
 */
package com.talrovik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.adapter.PopularAdapter;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.MyFlurryAgent;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PopularFragment extends DateFragment {
    private ListView listView;
    private FrameLayout helpBar;
    /**
     * Photos and users are both deserialized from the same "photos" array and handed to the
     * adapter together.
     */
    private List<Photo> photos = new ArrayList<Photo>();
    private PopularAdapter adapter;

    private List<User> users = new ArrayList<User>();
    private ProgressBar progressBar;
    /**
     * Both animations are created lazily on first use and then reused.
     */
    private Animation out;
    private Animation in;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.popular_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.rating);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        initHelpBar();
        createList();

        return view;
    }

    private void initHelpBar() {
        helpBar = (FrameLayout) view.findViewById(R.id.helpBar);
        helpBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Jumps straight to the first row.
                listView.setSelection(0);
            }
        });
    }

    /**
     * With no connection, the progress bar is hidden and nothing is loaded. A userId of 0 loads
     * the general top list, and any other value loads that user's list.
     */
    public void loadPhotos(long userId, final long photoId) {
        if (!getDateActivity().checkConnection()) {
            progressBar.setVisibility(View.GONE);
        } else {
            HashMap<String, Object> requestParams = new HashMap<String, Object>();
            RequestCallback callback = new RequestCallback() {
                @Override public void onSuccess(Response response) {
                    try {
                        // Both lists are cleared only after the array is read, so a missing key
                        // leaves the old rows; the progress bar is hidden in every success case.
                        JSONArray dataJson = response.getJsonResult().getJSONArray("photos");
                        photos.clear();
                        photos.addAll(Response.deserializeArray(Photo.class, dataJson));
                        users.clear();
                        users.addAll(Response.deserializeArray(User.class, dataJson));
                        adapter.notifyDataSetChanged();
                        // A photoId of 0 means no auto-scroll.
                        if (photoId != 0) {
                            authoscrollToPhotoId(photoId);
                        }
                    } catch (JSONException exception) {
                        Log.e("Talrovik/" + getClass().getName(), exception.getMessage());
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override public void onError(MobbError error) {
                    // A 404 means the requested user is no longer in the popular list, and a toast
                    // says so. Every error hides the progress bar and is logged.
                    if (error.getErrorCode() == HttpURLConnection.HTTP_NOT_FOUND) {

                        Toast.makeText(getActivity(),
                                       getActivity().getString(R.string.user_is_no_longer_in_popular),
                                       Toast.LENGTH_SHORT).
                                show();

                    }
                    progressBar.setVisibility(View.GONE);
                    Log.e("Talrovik/" + getClass().getName(), error.getMessage());
                }
            };
            String path = "v3/top100/";
            if (userId != 0) {
                path = "v3/top100user/" + userId + "/";
            }

            Request.getResource(path, requestParams, callback);
        }
    }

    /**
     * Linear search by photo id, falling back to the top row. For ids [7, 12, 30], target 12 gives
     * position 1, and target 99 gives position 0.
     */
    private void authoscrollToPhotoId(long photoId) {
        int position = 0;
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            long currentId = photo.getPhoto_id();
            if (currentId == photoId) {
                position = i;
                break;
            }
        }
        listView.setSelection(position);
    }

    private void createList() {
        adapter = new PopularAdapter(this, R.layout.popular_item, photos, users);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(getScrollListener());
    }

    /**
     * Compares each first visible row with the previous one. Moving down hides the bar. Moving up
     * shows it unless the list is back at row 0, which hides it. Equal values change nothing.
     * isVisible keeps animations from restarting on every scroll event.
     */
    private AbsListView.OnScrollListener getScrollListener() {
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

            int lastTopItem = 0;
            boolean isVisible = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > lastTopItem) {
                    // For example, going from row 3 to row 6 hides the bar if it was shown.
                    if (isVisible) {
                        hideHelpBar();
                        isVisible = false;
                    }
                } else if (firstVisibleItem < lastTopItem) {
                    // Going from row 5 to row 4 shows the bar, and going from row 4 to row 0 hides
                    // it again.
                    if (firstVisibleItem == 0) {
                        if (isVisible) {
                            hideHelpBar();
                            isVisible = false;
                        }
                    } else {
                        if (!isVisible) {
                            showHelpBar();
                            isVisible = true;
                        }
                    }
                }

                lastTopItem = firstVisibleItem;
            }
        };
        return listener;
    }

    private void showHelpBar() {
        // VISIBLE is set when the in-animation starts, so calls made while it runs do not restart
        // it.
        if (helpBar.getVisibility() != View.VISIBLE) {
            helpBar.startAnimation(getInAnimation());
        }
    }


    private void hideHelpBar() {
        // INVISIBLE is set only when the out-animation ends.
        if (helpBar.getVisibility() != View.INVISIBLE) {
            helpBar.startAnimation(getOutAnimation());
        }
    }

    private Animation getInAnimation() {
        if (in == null) {
            in = new TranslateAnimation(0.0f, 0.0f, -100.0f, 0.0f);
            in.setDuration(300);
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    helpBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return in;
    }


    private Animation getOutAnimation() {
        if (out == null) {
            // Slides up from its place to 100 pixels above it, over 300 ms.
            out = new TranslateAnimation(0.0f, 0.0f, 0.0f, -100.0f);
            out.setDuration(300);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the bar's layout space, so the list does
                    // not shift.
                    helpBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
        return out;
    }

    @Override
    public String getAnalyticsName() {
        return "Popular Screen";
    }

    @Override
    public void onResume() {
        // Reloads on every resume using the host intent's extras, then sets the title. The
        // analytics session is started only when the host is not a MainActivity.
        super.onResume();
        Intent intent = getActivity().getIntent();
        loadPhotos(intent.getLongExtra("userId", 0), intent.getLongExtra("photoId", 0));
        if (!(getActivity() instanceof MainActivity)) {
            AnalyticsUtils.start(this);
        }
        setNavBarTitle(getActivity().getString(R.string.popular));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the analytics session under the same host condition as the start in onResume.
        if (!(getActivity() instanceof MainActivity)) {
            AnalyticsUtils.stop(this);
        }
    }

    @Override public void trackOnStart() {
        // Starts a timed event that trackOnStop ends under the same name.
        MyFlurryAgent.logEvent("Navigation - Popular", true);
    }

    @Override public void trackOnStop() {
        MyFlurryAgent.endTimedEvent("Navigation - Popular");
    }
}
