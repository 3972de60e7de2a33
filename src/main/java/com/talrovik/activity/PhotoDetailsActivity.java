/*
 * Shows the profile photos from ProfilePhotosDao in a looping ViewPager, starting at the photo
 * index passed as the "position" extra. The "gender" extra, which defaults to MALE, only tells the
 * adapter whether the user is female.
 */
package com.talrovik.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.adapter.PhotoDetailsAdapter;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;

import java.util.List;

public class PhotoDetailsActivity extends DateInstActivity {

	private List<Photo> photos;
	private long userId;
	private int position;
	private int gender;
	
	@Override
	protected void initNavBar() {
		setUpBackButton();
		setNavBarTitle(getString(R.string.hot_o_meter));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_details_activity);
		
		userId=getIntent().getLongExtra("userId", 0l);
		position=getIntent().getIntExtra("position", 0);
		gender=getIntent().getIntExtra("gender",User.MALE);
		
		this.photos = ProfilePhotosDao.getPhotos(false);
		ViewPager viewPager =(ViewPager) findViewById(R.id.photosViewPager);
		final PhotoDetailsAdapter adapter = new PhotoDetailsAdapter(this,viewPager,photos, gender == User.FEMALE);
		viewPager.setAdapter(adapter);
		adapter.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
	
		});	
		
		setupHeaderText(position);
		// start in the middle of the looping pager, aligned to the first photo
		int firstSelectedItem = PhotoDetailsAdapter.FAKE_COUNT/2;
		// Rounding down to a multiple of the real count makes the start index map to photo 0. With
		// a FAKE_COUNT of 1000 and 3 photos, 500 becomes 498, and position 1 opens item 499. This
		// needs a non-zero real count, since an integer remainder by zero throws.
		firstSelectedItem=firstSelectedItem- firstSelectedItem%adapter.getRealCount();
		viewPager.setCurrentItem(position + firstSelectedItem);
	}

	private void setupHeaderText(int position) {
	}

	@Override
	public String getAnalyticsName() {
		return "Photo Details Screen";
	}

}
