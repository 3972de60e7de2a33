/*
 * Lets the user edit their photo profile: a drag-sortable list of photo slots, with a save button
 * in the navigation bar. When the launch intent carries a "preload" extra, the list is fetched
 * from the server first and read back through ProfilePhotosDao, and the screen is built only after
 * that. Otherwise it is built at once from the inherited photoprofile list. Each edit (choose,
 * delete, reorder) changes that shared list in place and then notifies the adapter. Choosing hands
 * the slot and the whole list to ChooseActivity, and its result comes back through
 * onActivityResult into the inherited onChoose.
 */
package com.talrovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.AbstractPhotoprofileEditActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.adapter.EditPhotoprofileAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.Photo;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.PreloadUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class PhotoprofileEditActivity extends AbstractPhotoprofileEditActivity {
    /**
     * Used as the request code in choosePhoto, and checked against requestCode (not resultCode) in
     * onActivityResult.
     */
    public static final int CHOOSE_IMAGE_RESULT_CODE = 1;
    private DragSortListView listView;
    private EditPhotoprofileAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_photoprofile_activity);

        // With a preload extra the layout stays in its loading state until the callback fires:
        // init runs only on success, and on error the screen shows a toast and closes.
        if (getIntent().hasExtra("preload")) {
            PreloadUtils.preloadProfile(TalrovikApp.getAccount().getUserId(), new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    photoprofile = ProfilePhotosDao.getPhotos(true);
                    init();
                }

                @Override
                public void onError(MobbError error) {
                    Toast.makeText(PhotoprofileEditActivity.this, "Cannot load photoprofile", Toast.LENGTH_SHORT).show();
                    PhotoprofileEditActivity.this.finish();
                }
            });
            // Returning here keeps init from building the list before photoprofile has been
            // reloaded.
            return;
        }

        init();
    }

    /**
     * Needs photoprofile to be set already, because initControls hands it to the adapter. It then
     * swaps the progress spinner for the preview button.
     */
    private void init() {
        initControls();
        findViewById(R.id.preview_my_profile).setVisibility(View.VISIBLE);
        findViewById(R.id.progressSpinner).setVisibility(View.GONE);
        findViewById(R.id.preview_my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewMyProfile();
            }
        });
    }

    /**
     * Opens ProfileActivity for the signed-in account, filled only from the account's cached
     * fields.
     */
    private void previewMyProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("userId", TalrovikApp.getAccount().getUserId());
        intent.putExtra("userName", TalrovikApp.getAccount().getUserName());
        intent.putExtra("userAge", TalrovikApp.getAccount().getAge());
        intent.putExtra("userCity", TalrovikApp.getAccount().getCityName());
        intent.putExtra("userAva", TalrovikApp.getAccount().getAvatar());
        startActivity(intent);
    }

    /**
     * The slot's category id and name go with the request. The existing photo is sent as
     * "initially_selected" only when it has a standard_resolution, so an empty slot sends none.
     * The full list also goes along, together with PHOTOPROFILE mode.
     */
    public void choosePhoto(int position) {
        Intent chooseImageIntent = new Intent(this, ChooseActivity.class);
        Photo initiallySelectedPhoto = photoprofile.get(position);
        AnalyticsUtils.addPhotoToPhotoProfile(false, initiallySelectedPhoto.getCategory_name());
        chooseImageIntent.putExtra("category_id", initiallySelectedPhoto.getCategory_id());
        chooseImageIntent.putExtra("category_name", initiallySelectedPhoto.getCategory_name());
        if (initiallySelectedPhoto.getStandard_resolution() != null) {
            chooseImageIntent.putExtra("initially_selected", initiallySelectedPhoto);
        }
        chooseImageIntent.putExtra("photoprofile", photoprofile);
        chooseImageIntent.putExtra("mode", ChooseActivity.Mode.PHOTOPROFILE);
        startActivityForResult(chooseImageIntent, CHOOSE_IMAGE_RESULT_CODE);
        overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    /**
     * Deleting never shrinks the list. The photo is swapped for an empty Photo carrying only the
     * same category id and name, so the slot keeps its position and can be filled again through
     * choosePhoto.
     */
    public void deletePhoto(int position) {
        Photo old = photoprofile.get(position);
        photoprofile.remove(position);
        Photo stub = new Photo();
        stub.setCategory_id(old.getCategory_id());
        stub.setCategory_name(old.getCategory_name());
        photoprofile.add(position, stub);
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Wires the adapter to the inherited photoprofile list, then makes the list reorderable
     * through DragSortController.
     */
    private void initControls() {
        listView = (DragSortListView) findViewById(R.id.photoprofile_listview);
        adapter = new EditPhotoprofileAdapter(this, photoprofile);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Taps on rows do nothing here.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop onto the same position is skipped, so the list and adapter stay
                // untouched.
                if (from != to) {
                    move(from, to);
                }
            }
        };
        listView.setDropListener(onDrop);

        // The controller acts as both float-view manager and touch listener. Dragging starts from
        // the view with the drag handle id, while the item layout id is set as the fling handle.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.photoprofile_edit_drag);
        controller.setFlingHandleId(R.id.photoprofile_edit_item_layout);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
    }

    /**
     * The removal happens before the insert, so "to" indexes the shortened list. For [A,B,C],
     * move(0,2) leaves [B,C] and then gives [B,C,A]; move(2,0) leaves [A,B] and then gives
     * [C,A,B].
     */
    private void move(int from, int to) {
        Photo photo = photoprofile.get(from);
        photoprofile.remove(from);
        photoprofile.add(to, photo);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. Any returned data holding a Photo under "choosen_photo"
        // is applied.
        if (requestCode == CHOOSE_IMAGE_RESULT_CODE && data != null) {
            Parcelable parcelablePhoto = data.getParcelableExtra("choosen_photo");
            if (parcelablePhoto != null && parcelablePhoto instanceof Photo) {
                // If the result has no "category_id", 0 is passed.
                onChoose((Photo) parcelablePhoto, data.getIntExtra("category_id", 0), data.getStringExtra("category_name"));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The save button is hidden by default in the layout, and this screen reveals it and routes it
     * to the inherited save().
     */
    @Override
    protected void initNavBar() {
        setUpDownButton();
        setNavBarTitle(getString(R.string.edit_photoprofile));
        Button save = (Button) findViewById(R.id.save);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public String getAnalyticsName() {
        return "Photoprofile Edit Screen";
    }

}
