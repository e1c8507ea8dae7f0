package uno.intersoft.maslinapartner.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.views.adapters.CursorRecyclerAdapterRoom;

/**
 * Lists the rooms of one level with their status colour and name. A room opens RoomStatusActivity.
 * The list comes from a CursorLoader, so a status changed there shows when the user comes back.
 */
public class RoomListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String ARG_LEVEL_ITEM_URI = "levelItemUri";

    private static final int ACTIVITY_REQUEST_ROOM_STATUS = 1;
    private static final int LOADER_ROOMS = 21;

    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private ImageView toolbarActionMainIcon;
    private RelativeLayout toolbarLayoutActionMainIcon;
    private RecyclerView rvRooms;
    private CursorRecyclerAdapterRoom mAdapter;
    private Uri itemUriLevel;
    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        appController = (AppController) getApplicationContext();

        // The level's item URI, CONTENT_URI_LIST_LEVELS/<level id>.
        itemUriLevel = getIntent().getParcelableExtra(ARG_LEVEL_ITEM_URI);

        mToolbar = findViewById(R.id.mToolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarActionMainIcon = findViewById(R.id.toolbarActionMainIcon);
        toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);
        rvRooms = findViewById(R.id.rvActRoomList);

        setSupportActionBar(mToolbar);
        toolbarTitle.setText(getLevelName());
        toolbarActionMainIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, null));
        toolbarLayoutActionMainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new CursorRecyclerAdapterRoom(null, getApplicationContext(), new CursorRecyclerAdapterRoom.OnRoomItemClick() {
            @Override
            public void onItemClicked(View view, Uri roomUri) {
                onRoomItemClick(view, roomUri);
            }
        });
        rvRooms.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvRooms.setAdapter(mAdapter);

        getSupportLoaderManager().initLoader(LOADER_ROOMS, null, this);
    }

    /**
     * Returns the level's Name, or an empty title when the row is missing.
     */
    private String getLevelName() {
        String[] projection = {"_id", "Name"};
        Cursor cursor = getContentResolver().query(itemUriLevel, projection, null, null, null);
        String name = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("Name"));
            }
            cursor.close();
        }
        return name;
    }

    private void onRoomItemClick(View view, Uri roomUri) {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        // The reveal starts at the horizontal centre of the row's top edge.
        startingLocation[0] += view.getWidth() / 2;
        Intent intent = new Intent(this, RoomStatusActivity.class);
        intent.putExtra(RoomStatusActivity.ARG_ITEM_URI, roomUri);
        intent.putExtra(RoomStatusActivity.ARG_REVEAL_START_LOCATION, startingLocation);
        startActivityForResult(intent, ACTIVITY_REQUEST_ROOM_STATUS);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appController.roomListActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        appController.roomListActivity = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rooms of this level; the level id is the second path segment of the level's URI.
        String[] projection = {"_id", "Name", "RoomStatus__id", "RoomStatusName"};
        String selection = "Level__id = ?";
        String[] selectionArgs = {itemUriLevel.getPathSegments().get(1)};
        return new CursorLoader(this, MyContentProvider.CONTENT_URI_LIST_ROOMS, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
