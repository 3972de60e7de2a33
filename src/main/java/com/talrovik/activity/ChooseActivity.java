/*
 * Lets the user pick photos from the account's recent Instagram media in one of three modes taken
 * from the launching intent: a single photo for a profile category, several looks, or an avatar.
 * onCreate runs readIntent, initControls and loadFeed in that order, because the controls depend
 * on the mode and category read from the intent, and the feed request depends on the adapter and
 * grid that initControls creates. The adapter shares the photos list and initiallySelected with
 * this class, so additions to them appear after notifyDataSetChanged. The save button dispatches
 * on the mode and either posts to v3/profile/ or returns the choice to the caller through
 * setResult(1, ...). Feed pages of LOAD_PORTION items are fetched as the grid scrolls, with a
 * "loader" placeholder photo kept at the end while more pages may follow.
 */
package com.talrovik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.AbstractPhotoprofileEditActivity;
import com.talrovik.adapter.ChoosePhotoAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.EditLooksHelper;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ChooseActivity extends AbstractPhotoprofileEditActivity {

	private static final String TAG = TalrovikApp.getAppName() + "/"
			+ ChooseActivity.class.getName();
	/**
	 * Sent as the "count" parameter of each feed request, so it is the page size for lazy loading.
	 */
	public static int LOAD_PORTION = 10;
	/**
	 * Category whose name the user types: it shows the name editor, and savePhotoprofile reads the
	 * name from that editor instead of the intent.
	 */
	private static final int OTHER_CATEGORY_ID = 1;

	private ChoosePhotoAdapter adapter;
	private GridView grid;
	private EditText nameEdit;
	private ProgressBar progress;
	private Button saveButton;

	private Photo initiallySelectedPhoto;
	/**
	 * Passed to the adapter as its starting selection; in AVATAR mode loadFeed appends the look
	 * whose thumbnail matches the current avatar.
	 */
	private List<Photo> initiallySelected = new ArrayList<Photo>();
	private int categoryId;
	private String categoryName;
	private String intentAvatar;
	/**
	 * Set while a feed request is in flight so that scroll events cannot start a second one; in
	 * AVATAR mode success never clears it, so only one request is made there.
	 */
	private boolean isLoading;
	/**
	 * Stays true until the first page arrives, which keeps the scroll listener from firing a load
	 * on the initial layout pass.
	 */
	private boolean firstTime = true;
	private boolean saveAfterChoose;

	private Mode mode;
	private ImageButton useInstagramAvatarButton;

	/**
	 * Read from the "mode" extra; the intent must carry it, since switching on a null enum throws
	 * NullPointerException.
	 */
	public enum Mode {
		PHOTOPROFILE,
		LOOKS,
		AVATAR
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoprofile_choose_activity);
		readIntent();
		initControls();
		loadFeed();
	}

	@Override
	protected void initNavBar() {
		setUpBackButton();
		setNavBarTitle(getString(R.string.choose_photo));
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mode) {
				case PHOTOPROFILE:
					savePhotoprofile();
					break;
				case LOOKS:
					saveLooks();
					break;
				case AVATAR:
					saveAvatar();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Takes the Instagram avatar when its toggle is on, otherwise the selected photo's thumbnail.
	 * If that equals the avatar passed in, it just goes back without a request; a failed post
	 * leaves the screen open.
	 */
	private void saveAvatar() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String avatar = "";
		if (useInstagramAvatarButton.isSelected()) {
			avatar = instagramAvatar;
		} else {
			Photo photo = getSelectedPhoto();
			if (photo == null) {
				// getSelectedPhoto has already shown a toast, so nothing more is done here.
				return;
			}
			avatar = photo.getThumbnail();
		}

		if (!avatar.equals(intentAvatar)) {
			AnalyticsUtils.changeAvatar(useInstagramAvatarButton.isSelected());
			params.put("avatar", avatar);
			Request.postResource("v3/profile/", params, new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					onBackPressed();
				}

				@Override
				public void onError(MobbError error) {
					Log.e("Talrovik/" + getClass().getName(),
							error.getMessage());
					TalrovikApp.showSomeError();
				}
			});
		} else {
			onBackPressed();
		}

	}

	/**
	 * With nothing selected, getSelectedPhoto shows its own toast and nothing else happens. With
	 * saveAfterChoose the choice goes through onChoose and save; otherwise photo, category id and
	 * name are returned to the caller with result code 1.
	 */
	private void savePhotoprofile() {
		Photo photo = getSelectedPhoto();
		if (categoryId == OTHER_CATEGORY_ID) {
			categoryName = nameEdit.getText().toString();
		}
		if (categoryName.equals("")) {
			Toast.makeText(this,
					getString(R.string.please_specify_category_name), 1000)
					.show();
		} else if (photo != null) {
			if (saveAfterChoose) {
				onChoose(photo, categoryId, categoryName);
				save();
			} else {
				Intent data = new Intent();
				data.putExtra("choosen_photo", photo);
				data.putExtra("category_id", categoryId);
				data.putExtra("category_name", categoryName);
				setResult(1, data);
				finish();
				overridePendingTransition(R.anim.stay,
						R.anim.disappear_to_right);
			}
		}
	}

	/**
	 * saveAfterChoose decides between posting the looks now and handing them back to the caller.
	 */
	private void saveLooks() {
		if (saveAfterChoose) {
			doSaveLooks();
		} else {
			returnLooksToWizard();
		}
	}

	/**
	 * Accepts between 1 and 20 selected looks; for example 21 selected shows the validation toast
	 * and sends nothing. The progress dialog is hidden in both callbacks, and only success leaves
	 * the screen.
	 */
	private void doSaveLooks() {
		List<Photo> selectedLooks = getSelectedLooks();

		if (selectedLooks.size() == 0 || selectedLooks.size() > 20) {
			MobbApp.showToast(getString(R.string.looks_validation));
			return;
		}
		showProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The posted JSON is built from the new selection together with the existing looks, and
		// the same JSON feeds the diff analytics.
		JSONObject looksJson = EditLooksHelper.prepareLooksJSON(selectedLooks, looks);
		params.put("photos", looksJson);
		EditLooksHelper.trackDiffAnalytics(looksJson);

		Request.postResource("v3/profile/", params, new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
				hideProgressDialog();
				onBackPressed();
			}

			@Override
			public void onError(MobbError error) {
				hideProgressDialog();
				Log.e("Talrovik/" + getClass().getName(), error.getMessage());
				TalrovikApp.showSomeError();
			}
		});
	}

	/**
	 * Applies the same 1 to 20 bound, then returns the selection and the adapter's deleted photos
	 * with result code 1.
	 */
	private void returnLooksToWizard() {
		ArrayList<Photo> selectedLooks = getSelectedLooks();
		if (selectedLooks.size() == 0 || selectedLooks.size() > 20) {
			MobbApp.showToast(getString(R.string.looks_validation));
			return;
		}
		Intent data = new Intent();
		data.putExtra("looks", selectedLooks);
		data.putExtra("deletedMediaThumbnails", adapter.getDeletedPhotos());
		setResult(1, data);
		finish();
	}

	private void readIntent() {
		saveAfterChoose = getIntent().getBooleanExtra("saveAfterChoose", false);
		mode = (Mode) getIntent().getSerializableExtra("mode");
		switch (mode) {
		case PHOTOPROFILE:
			initiallySelectedPhoto = (Photo) getIntent().getParcelableExtra(
					"initially_selected");
			if (initiallySelectedPhoto != null) {
				initiallySelected.add(initiallySelectedPhoto);
			}
			// categoryId stays 0 in the other modes, so the OTHER_CATEGORY_ID checks only apply to
			// PHOTOPROFILE.
			categoryId = getIntent().getIntExtra("category_id", 0);
			categoryName = getIntent().getStringExtra("category_name");
			break;
		case LOOKS:
			ArrayList<Photo> intentSelected = getIntent()
					.getParcelableArrayListExtra("initially_selected");
			if (intentSelected != null) {
				initiallySelected.addAll(intentSelected);
			}
			break;
		case AVATAR:
			intentAvatar = getIntent().getStringExtra("avatar");
			break;
		default:
			break;
		}
	}

	/**
	 * Must run after readIntent, since it reads mode and, in PHOTOPROFILE, upper-cases
	 * categoryName for the title.
	 */
	private void initControls() {
		progress = (ProgressBar) findViewById(R.id.progress);
		adapter = new ChoosePhotoAdapter(this, R.layout.best_photos_item,
				photos, initiallySelected);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		grid = (GridView) findViewById(R.id.photoprofile_choose_grid);
		grid.setAdapter(adapter);

		switch (mode) {
		case PHOTOPROFILE:
			adapter.setMultiSelection(false);
			setNavBarTitle(categoryName.toUpperCase());
			break;
		case LOOKS:
			adapter.setMultiSelection(true);
			setNavBarTitle(getString(R.string.choose_looks));
			break;
		case AVATAR:
			adapter.setMultiSelection(false);
			setNavBarTitle(getString(R.string.choose_avatar));
			findViewById(R.id.useInstagramAvatarLayout).setVisibility(
					View.VISIBLE);
			useInstagramAvatarButton = (ImageButton) findViewById(R.id.useInstagramAvatar);
			useInstagramAvatarButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The new toggle state is the opposite of the current one; switching
							// the Instagram avatar off is refused when the grid is empty, as no
							// other photo could then be chosen.
							boolean useInstagramAvatar = false;
							if (useInstagramAvatarButton.isSelected() == false) {
								useInstagramAvatar = true;
							}
							if (useInstagramAvatar == false
									&& adapter.getCount() == 0) {
								TalrovikApp
										.showToast(getString(R.string.no_looks_to_choose_avatar));
							} else {
								useInstagramAvatarButton
										.setSelected(useInstagramAvatar);
								adapter.switchVisibleChecks(useInstagramAvatar);
							}
						}
					});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Tapping a grid photo means the user picked that photo, so the Instagram
					// avatar choice is dropped.
					useInstagramAvatarButton.setSelected(false);
				}
			});
			// No current avatar in the intent makes the Instagram avatar the preselected choice.
			if (TextUtils.isEmpty(intentAvatar)) {
				useInstagramAvatarButton.setSelected(true);
			}
			// Stay disabled until the feed request ends; the Instagram
			// avatar button until the feed has loaded
			useInstagramAvatarButton.setEnabled(false);
			saveButton.setEnabled(false);
			break;
		default:
			break;
		}

		if (categoryId == OTHER_CATEGORY_ID) {
			findViewById(R.id.editNameLayout).setVisibility(View.VISIBLE);
			nameEdit = (EditText) findViewById(R.id.nameEdit);
			initNameEdit(nameEdit);
			nameEdit.setText(categoryName);
			// Keeps the keyboard closed even though the editor is now shown with text in it.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

			ImageButton deleteIcon = (ImageButton) findViewById(R.id.deleteIcon);
			deleteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					nameEdit.setText("");
				}
			});

			nameEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The title mirrors the typed category name in upper case as the user edits
					// it.
					setNavBarTitle(nameEdit.getText().toString().toUpperCase());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		initLazyLoading();
	}

	/**
	 * Limits names to 15 characters and trims text that begins with a space or is only blank: "
	 * ab" becomes "ab", "   " becomes "", while "ab " stays as is. setText fires the watcher
	 * again, but on that pass the text already equals the result, so it stops.
	 */
	private void initNameEdit(final EditText edit) {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(15);
		edit.setFilters(filters);
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trim text that starts with a space or is blank
				String result = s.toString();
				if (result.length() > 0
						&& (result.charAt(0) == ' ' || TextUtils.isEmpty(result
								.trim()))) {
					result = result.trim();
				}

				if (!s.toString().equals(result)) {
					edit.setText(result);
				}
			}
		});
	}

	/**
	 * Loads the next page once the last item is visible: with firstVisibleItem 6, visibleItemCount
	 * 4 and totalItemCount 10, 6 + 4 >= 10 triggers loadFeed. Skipped in AVATAR mode, on an empty
	 * grid, before the first page and once all data is loaded.
	 */
	private void initLazyLoading() {
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mode != Mode.AVATAR && totalItemCount != 0
						&& !isAllDataLoaded) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount
							&& !firstTime) {
						loadFeed();
					}
				}
			}
		});
	}

	private void loadFeed() {
		// No connection or a request already running makes this a no-op.
		if (checkConnection() && !isLoading) {
			// In AVATAR mode existing looks are shown first and the one whose thumbnail equals the
			// current avatar is preselected; the grid stays invisible until the response arrives.
			if (mode == Mode.AVATAR) {
				for (Photo p : looks) {
					photos.add(p);
					if (p.getThumbnail().equals(intentAvatar)) {
						initiallySelected.add(p);
						adapter.selectPhoto(p);
					}
				}
				adapter.notifyDataSetChanged();
				grid.setVisibility(View.INVISIBLE);
			}

			isLoading = true;
			adapter.notifyDataSetChanged();
			HashMap<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("count", LOAD_PORTION);
			// A non-empty next_max_id asks for the page after the last one read; without it the
			// newest media are requested.
			if (next_max_id != null && !next_max_id.equals("")) {
				requestParams.put("max_id", next_max_id);
			}
			RequestCallback callback = new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					// The boolean returned by readFeed decides whether a loader placeholder is
					// appended after filtering.
					boolean addLoader = readFeed(response.getJsonResult(), mode == Mode.AVATAR);

					if (mode == Mode.AVATAR) {
						grid.setVisibility(View.VISIBLE);
						useInstagramAvatarButton.setEnabled(true);
						saveButton.setEnabled(true);
						// Preselects the Instagram toggle when the current avatar is the Instagram
						// avatar.
						if (instagramAvatar.equals(intentAvatar)) {
							useInstagramAvatarButton.setSelected(true);
						}
					} else {
						isLoading = false;
						switch (mode) {
						// Drops photos used by other profile categories and by looks, but keeps
						// the one this category already had so it stays selectable.
						case PHOTOPROFILE:
							List<Photo> otherPhotoprofilePhotos = new ArrayList<Photo>();
							otherPhotoprofilePhotos.addAll(photoprofile);
							otherPhotoprofilePhotos.remove(initiallySelectedPhoto);
							photos.removeAll(otherPhotoprofilePhotos);
							photos.removeAll(looks);
							break;
						case LOOKS:
						case AVATAR:
							photos.removeAll(photoprofile);
							break;
						default:
							break;
						}
						
						handleLoaderStub(addLoader);
						
						adapter.notifyDataSetChanged();
						// From here on, scrolling to the end may load more pages.
						firstTime = false;
					}
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onError(MobbError error) {
					// Clearing isLoading lets a later scroll retry; the grid and save button are
					// shown again so the screen stays usable.
					isLoading = false;
					adapter.notifyDataSetChanged();
					grid.setVisibility(View.VISIBLE);
					saveButton.setEnabled(true);
					progress.setVisibility(View.GONE);
					Log.e(TAG, error.getMessage());
				}
			};
			String recentImagesPath = "v1/users/"
					+ TalrovikApp.getAccount().getInstagramUserId()
					+ "/media/recent/";
			Request.getInstResource(recentImagesPath, requestParams, callback);
		}
	}

	/**
	 * Removes every entry whose media id is "loader" and then appends at most one at the end, so
	 * repeated pages never leave a placeholder in the middle of the list.
	 */
	private void handleLoaderStub(boolean addLoader) {
		// Remove any existing loader entries, then append one if requested
		Iterator<Photo> iterator = photos.iterator();
		while (iterator.hasNext()) {
			Photo p = iterator.next();
			if (p.getMedia_id().equals("loader")) {
				iterator.remove();
			}
		}
		if (addLoader) {
			Photo loader = new Photo();
			loader.setMedia_id("loader");
			photos.add(loader);
		}
	}

	/**
	 * Returns the first selected photo, or null after a toast when the selection is empty; callers
	 * return early on null.
	 */
	private Photo getSelectedPhoto() {
		Photo photo = null;
		if (adapter.getSelected().size() == 0) {
			Toast.makeText(this, "Please select a photo", 1000).show();
			return photo;
		} else {
			photo = adapter.getSelected().get(0);
		}
		return photo;
	}

	private ArrayList<Photo> getSelectedLooks() {
		return adapter.getSelected();
	}

	/**
	 * Any other mode falls back to the profile photo screen name.
	 */
	@Override
	public String getAnalyticsName() {
		String screen = "";
		switch (mode) {
		case PHOTOPROFILE:
			screen = "Photoprofile Choose Photo Screen";
			break;
		case LOOKS:
			screen = "Looks Choose Photo Screen";
			break;
		case AVATAR:
			screen = "Avatar Choose Photo Screen";
			break;
		default:
			screen = "Photoprofile Choose Photo Screen";
			break;
		}
		return screen;
	}

	/**
	 * Also reached after successful saves, so every exit uses the slide-out animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay, R.anim.disappear_to_right);
	}
}
