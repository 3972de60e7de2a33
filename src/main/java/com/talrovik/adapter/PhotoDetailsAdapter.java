/*
 * Pages through a user's photos, each page showing a square image, a download progress bar, a
 * retry button and a gauge driven by the photo's likeability. With more than one photo the pager
 * reports FAKE_COUNT pages and reduces every page index modulo the photo count, so swiping appears
 * endless. The gauge animates only on the current page and only after its photo has loaded or
 * failed. Lists of loaded ids and played ids let each animation run once, with later visits
 * showing the final state at once. Recently built pages are kept so the page-change listener can
 * find a page's view by its real index.
 */
package com.talrovik.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.util.HotometerCommentGenerator;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoDetailsAdapter extends PagerAdapter {
	/**
	 * Page count used when there are at least two photos. With 3 photos, page 7 shows photos.get(7
	 * % 3), that is photos.get(1).
	 */
	public static final int FAKE_COUNT = 1000;

	/**
	 * Set once in the constructor to FAKE_COUNT or 1 from the initial list size.
	 */
	private int fakeCount = 0;
	List<Photo> photos = new ArrayList<Photo>();
	
	ViewPager.OnPageChangeListener listener;
	
	Context context;
	Handler uiHandler;

    /**
     * Ids of photos whose gauge has already animated; later visits draw the final values without
     * animation.
     */
    List<Long> alreadyPlayedAnimations = new ArrayList<Long>();
    /**
     * Ids of photos whose image request has finished, with success or error; animateHotOMeter does
     * nothing until an id is here.
     */
    List<Long> loadedPhotosIds = new ArrayList<Long>();
    boolean isFemale;
    /**
     * Keeps the randomly chosen comment per photo id so it stays the same when the page is
     * revisited.
     */
    HashMap<Long, Pair<String, String>> commentCache = new HashMap<Long, Pair<String, String>>();

	/**
	 * The constructor installs its own page-change listener on the pager. Outside code registers
	 * through setOnPageChangeListener, and that listener is called from here with the fake
	 * position.
	 */
	public PhotoDetailsAdapter(Context context, final ViewPager pager, List<Photo> photos, boolean isFemale) {
		this.context = context;
		this.photos = photos;
        this.isFemale = isFemale;
		
	    // Created on the constructing thread and used to post animation starts.
	    uiHandler = new Handler();
	    
	    if (photos.size() > 1) {
	    	fakeCount = FAKE_COUNT;
	    } else {
	    	fakeCount = 1;
    	}
	    
	    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				// The fake index is reduced to a photo index, and the gauge is animated on the
				// cached view for that index when it matches the pager's current item.
				int realPosition = position % getRealCount();
				if (realPosition == pager.getCurrentItem() % getRealCount()) {
					animateHotOMeter(findViewByTag(realPosition), PhotoDetailsAdapter.this.photos.get(realPosition));
				}

				if (listener != null) {
					listener.onPageSelected(position);
				}	
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	@Override
	public int getCount() {
		return fakeCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

    public int getRealCount() {
        return photos.size();
    }

	@Override
	public Object instantiateItem(final ViewGroup container, int fakePosition) {
        // With no photos no page is created and null is returned.
        if (photos.size() == 0)
            return null;

		final int position = fakePosition % photos.size();
		
		// Inflation needs the context to be a DateInstActivity.
		LayoutInflater inflater = ((DateInstActivity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.photo_details, null);

		final View reloadLayout = view.findViewById(R.id.reloadImageLayout);
		final View reloadButton = view.findViewById(R.id.reloadImageButton);
    	final View progressLayout = view.findViewById(R.id.progressLayout);
        final ProgressBar progressImage = (ProgressBar) view.findViewById(R.id.progressImage);
        // Makes the image frame a square as wide as the display.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((FrameLayout)view.findViewById(R.id.mainLayout)).getLayoutParams();
		params.width = TalrovikApp.getDisplayWidth();
        params.height = params.width;
        ((FrameLayout)view.findViewById(R.id.mainLayout)).setLayoutParams(params);

		((ViewPager)container).addView(view, 0);

		final Photo currentPhoto = photos.get(position);
		final ImageView imageView = (ImageView) view.findViewById(R.id.photo);

        // A likeability of zero hides the gauge entirely.
        if (currentPhoto.getLikeability() == 0) {
            view.findViewById(R.id.hotometr).setVisibility(View.GONE);
        }

        // The standard-resolution URL becomes the tag, so callbacks ignore replies that no longer
        // match the image.
        imageView.setTag(currentPhoto.getStandard_resolution());

        final View rootView = view;

        // Shared by the first load and by retries from the reload button. A thumbnail reply shows
        // the bitmap but keeps the progress overlay until the full image arrives. Success and
        // error both mark the photo as loaded and start the gauge if this page is still current.
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if (response.getTag().equals(imageView.getTag())) {
                    imageView.setImageBitmap(response.getBitmap());
                    if (!response.isResultAThumb()) {
                        progressLayout.setVisibility(View.GONE);
                    }

                    markPhotoAsLoaded(currentPhoto.getPhoto_id());
                    if (fakePosition == ((ViewPager) container).getCurrentItem()) {
                        animateHotOMeter(rootView, currentPhoto);
                    }
                }
            }

            @Override
            public void onError(com.sydaro.connect.MobbError error) {
                Log.e(TalrovikApp.getAppName() + AbstractPhotoListAdapter.class.getName(), error.getMessage());

                // Error code 3 reports the photo to the corrupted-photo path without a callback;
                // every error then shows the reload layout.
                if (error.getErrorCode() == 3) {
                    String url = "v3/photos/corrupted/<user_id>/<photo_id>/";
                    url = url.replace("<photo_id>", "" + currentPhoto.getPhoto_id());
                    url = url.replace("<user_id>", "" + currentPhoto.getUser_id());
                    Request.postResource(url, null, null);
                }

                markPhotoAsLoaded(currentPhoto.getPhoto_id());
                if (fakePosition == ((ViewPager) container).getCurrentItem()) {
                    animateHotOMeter(rootView, currentPhoto);
                }
                reloadLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        };

        progressLayout.setVisibility(View.VISIBLE);
        // The progress listener reads its second argument as the download progress.
        Request.getBinaryResource(currentPhoto.getStandard_resolution(), callback,
                new SimpleListener() {
                    @Override
                    public void perform(Object... objects) {
                        progressImage.setProgress((Integer)objects[1]);
                    }
                });

        // Also tried at once; it only runs if the photo was marked loaded earlier, as when a page
        // is rebuilt.
        if (fakePosition == ((ViewPager) container).getCurrentItem()) {
            animateHotOMeter(view, currentPhoto);
        }


        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLayout.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                Request.getBinaryResource(currentPhoto.getStandard_resolution(), callback,
                        new SimpleListener() {
                            @Override
                            public void perform(Object... objects) {
                                progressImage.setProgress((Integer)objects[1]);
                            }
                        });
            }
        });

        // The tag is the real photo index, which addView and findViewByTag compare against.
        view.setTag(position);

        addView(view);

        return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View) object);
	}

    List<View> views = new ArrayList<View>();

    /**
     * Keeps a short list of recent pages. When it holds more than 3 views the oldest is dropped
     * first. Then any cached view with the same tag is removed, so each real index keeps only its
     * newest view and the list never exceeds 4.
     */
    private void addView(View view) {
        if (views.size() > 3)
            views.remove(0);

        View viewToRemove = null;

        for (View viewToCheck : views) {
            if (viewToCheck.getTag().equals(view.getTag())) {
                viewToRemove = viewToCheck;
            }
        }

        if (viewToRemove != null) {
            views.remove(viewToRemove);
        }

        views.add(view);
    }

    /**
     * Returns the first cached view whose tag equals the boxed index, or null when none matches;
     * animateHotOMeter returns early on null.
     */
    private View findViewByTag(int tag) {
        for (View view : views) {
            if (view.getTag().equals(tag)) {
                return view;
            }
        }

        return null;
    }

    private void markPhotoAsLoaded(long id) {
        if (! loadedPhotosIds.contains(id))
            loadedPhotosIds.add(id);
    }

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Counts from 0 up to percent on a background thread, one step every 15 ms, and publishes each
	 * step to the UI thread. It calls the end callback when done; likeability 70 takes about 70 ×
	 * 15 = 1050 ms.
	 */
	private class HotometerAnimator extends AsyncTask<Void, Void, Void> {
		int progress = 0;
		int percent = 0;
		SimpleListener progressListener;
		Animation.AnimationListener animationListener;

        public HotometerAnimator(int percent, SimpleListener progressListener, Animation.AnimationListener animationListener) {
			this.percent = percent;
			this.progressListener = progressListener;
			this.animationListener = animationListener;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The end callback gets null for the animation, and the listener passed here does not
			// read it.
			animationListener.onAnimationEnd(null);
		}

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (progress < percent){
                    // An exception is logged and the loop ends, but onPostExecute still runs the
                    // end callback.
                    Thread.sleep(15, 0);
                    progress ++;
                    publishProgress();
                }
            } catch (Exception e) {
                Log.e("PhotoDetailsAdapter", e.getMessage());
            }

            return null;
        }
		
		@Override
        protected void onProgressUpdate(Void... values) {
            if (progressListener != null) {
            	progressListener.perform(progress);
            }
        }
	}

    /**
     * Returns at once for a null view or a photo not yet loaded. The first call for a photo
     * animates the bar through HotometerAnimator, then shows the percent and an animated comment.
     * Later calls set the final values directly and show the comment without animation.
     */
    public void animateHotOMeter(final View view, final Photo photo) {
        if (view == null || ! loadedPhotosIds.contains(photo.getPhoto_id()))
            return;

        final ProgressBar hotometerProgressImage = (ProgressBar) view.findViewById(R.id.hotometerProgressImage);
        final ImageView firstHeart = (ImageView) view.findViewById(R.id.heart);

        // The heart icon is set before either path runs.
        preSetProgressIcon(firstHeart, photo.getLikeability());

        if (alreadyPlayedAnimations.contains(photo.getPhoto_id())) {
            setProgress(hotometerProgressImage, photo.getLikeability());
            showProgress(view, photo.getLikeability());
            showComment(view, photo.getLikeability(), false, photo.getPhoto_id());
        } else {
        	// The id is recorded before the task starts, so a second call while it runs takes the
        	// direct path.
        	alreadyPlayedAnimations.add(photo.getPhoto_id());
	        // Posted with zero delay, so the task is started on the handler's thread on its next
	        // pass.
	        uiHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
			        new HotometerAnimator(photo.getLikeability(),
	                        		new SimpleListener() {
			                            @Override
			                            public void perform(Object... values) {
			                                setProgress(hotometerProgressImage, (Integer)values[0]);
			                            }
			    					},
					    		new Animation.AnimationListener() {
			                            @Override
			                            public void onAnimationStart(Animation animation) {
			                            }

			                            @Override
			                            public void onAnimationEnd(Animation animation) {
			                                showProgress(view, photo.getLikeability());
			                                showComment(view, photo.getLikeability(), true, photo.getPhoto_id());
			                            }

			                            @Override
			                            public void onAnimationRepeat(Animation animation) {
			                            }
			                        }).execute();
			        }
			    }, 0);
        }
    }

    /**
     * A progress of zero shows no comment. The first call for a photo picks a random comment from
     * the category for this value and the adapter's female flag, then caches it. Later calls reuse
     * the cached pair.
     */
    private void showComment(View view, int progress, boolean isAnimate, long photo_id) {
        if (progress == 0)
            return;

        FrameLayout commentLayout = (FrameLayout) view.findViewById(R.id.commentLayout);
        TextView commentTitle = (TextView) view.findViewById(R.id.commentTitle);
        TextView commentBody = (TextView) view.findViewById(R.id.commentBody);

        if (commentCache.containsKey(photo_id)) {
            commentTitle.setText(commentCache.get(photo_id).first);
            commentBody.setText(commentCache.get(photo_id).second);
        } else {
            Pair<String, String> comment = HotometerCommentGenerator.getCategory(progress).getRandomComment(isFemale);
            commentTitle.setText(comment.first);
            commentBody.setText(comment.second);
            commentCache.put(photo_id, comment);
        }
        if (isAnimate) {
            playCommentAnimation(commentLayout);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fades the comment in, making the layout visible when the animation starts.
     */
    private void playCommentAnimation(final FrameLayout commentLayout) {
        Animation fadeInAnimation =
                AnimationUtils.loadAnimation(context, R.anim.fade_in_from_bottom);

        fadeInAnimation.reset();

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                commentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        commentLayout.startAnimation(fadeInAnimation);
    }

    /**
     * Writes the percent and places the text: centered at 50, right-aligned at 100. Other values
     * get left padding at progress percent of the text layout's measured width, less half of 17
     * dp; a 300 px width at 30 gives a 90 px margin before that shift. The half mark is hidden for
     * 40 to 60 and the full mark for 90 and above.
     */
    private void showProgress(View view, int progress) {
        FrameLayout textLayout = (FrameLayout) view.findViewById(R.id.textLayout);
        TextView textView = (TextView) view.findViewById(R.id.progressText);

        textView.setText(String.valueOf(progress) + "%");

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();

        if (progress == 50) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (progress == 100) {
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            textView.setGravity(Gravity.RIGHT);
        } else {
            int margin = Math.round(textLayout.getMeasuredWidth() / 100.0f * progress);

            textView.setGravity(Gravity.LEFT);

            // shift back by half the text width so the text is centered on the progress point
            textView.setPadding(margin - ((DateInstActivity) context).dp2px(17) / 2, 0, 0, 0);
        }

        if (progress >= 40 && progress <= 60) {
            view.findViewById(R.id.progressHalfMark).setVisibility(View.INVISIBLE);
        }

        if (progress >= 90) {
            view.findViewById(R.id.progressFullMark).setVisibility(View.INVISIBLE);
        }

        textView.setLayoutParams(layoutParams);

        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the blow animation on the text, showing it when the animation starts and hiding it
     * when it ends.
     */
    private void playTextAnimation(final TextView textView) {
		Animation blowAnimation =
				AnimationUtils.loadAnimation(context, R.anim.blow);

		blowAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				textView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				textView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		textView.startAnimation(blowAnimation);
    }
    
    /**
     * Values outside 0 to 100 are ignored rather than passed to the bar.
     */
    private void setProgress(ProgressBar progressBar, int progress) {
        if (progress > 100 || progress < 0)
            return;

        progressBar.setProgress(progress);
    }

    /**
     * Only exact multiples of ten from 0 to 100 change the icon, with 0 and 10 sharing one image;
     * any other value leaves the current icon.
     */
    private void preSetProgressIcon(ImageView firstImageView, int progress) {
        switch (progress) {
            case 0: firstImageView.setImageResource(R.drawable.hotometr_icon_10); break;
            case 10: firstImageView.setImageResource(R.drawable.hotometr_icon_10); break;
            case 20: firstImageView.setImageResource(R.drawable.hotometr_icon_20); break;
            case 30: firstImageView.setImageResource(R.drawable.hotometr_icon_30); break;
            case 40: firstImageView.setImageResource(R.drawable.hotometr_icon_40); break;
            case 50: firstImageView.setImageResource(R.drawable.hotometr_icon_50); break;
            case 60: firstImageView.setImageResource(R.drawable.hotometr_icon_60); break;
            case 70: firstImageView.setImageResource(R.drawable.hotometr_icon_70); break;
            case 80: firstImageView.setImageResource(R.drawable.hotometr_icon_80); break;
            case 90: firstImageView.setImageResource(R.drawable.hotometr_icon_90); break;
            case 100: firstImageView.setImageResource(R.drawable.hotometr_icon_100); break;
        }
    }
}
