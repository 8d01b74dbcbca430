/*
 * Shows one filtered view of the app's film roll, either all photos or starred photos as picked by
 * the "filterMode" argument, as a grid of thumbnails. onCreateView inflates the layout, onResume
 * builds a fresh adaptor, attaches it to the grid, registers the fragment as a roll listener and
 * scrolls to the roll's shared position, and onPause unregisters and recycles images. The shared
 * position is synced both ways: a click or a scroll coming to rest writes it, and
 * onSharedPositionUpdated reads it. skipOnSharedPositionUpdate suppresses the callbacks that the
 * fragment's own writes set off. The grid and adaptor arrays are indexed by filter mode, so only
 * modes 0 and 1 have a slot.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.GridImageHolderView;
import com.ixrozo.android.shotcontrol.data.RollUpdateListener;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;
import com.ixrozo.android.shotcontrol.listadaptors.FilmRollListAdaptor;
import com.ixrozo.android.shotcontrol.listadaptors.LightBoxFilmRollListAdaptor;
import com.ixrozo.android.shotcontrol.listadaptors.SmallFilmRollListAdaptor;
import com.ixrozo.android.shotcontrol.touch.Touch;

import java.io.File;

public class SwipeyTabFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, RollUpdateListener {
    
    ShotControlApplication app = null;
    Context context = null;
    SwipeyTabFragment[] views = new SwipeyTabFragment[2];
    
    /**
     * The array's runtime type is SmallFilmRollListAdaptor[], so any adaptor stored in it must be
     * of that type or Java throws ArrayStoreException; each fragment fills only the slot for its
     * own filter mode.
     */
    FilmRollListAdaptor[] lists = new SmallFilmRollListAdaptor[2];
    
    /**
     * Filled in onResume for this fragment's own mode; recycleImages detaches the adapters of both
     * slots.
     */
    GridView[] grid = new GridView[2];
    
    /**
     * Set by newInstance; a fragment rebuilt through the empty constructor gets it back from the
     * "filterMode" argument in onCreateView.
     */
    int filterMode = -1;
    /**
     * True only between onResume and onPause; the roll listener callbacks check it before touching
     * the grid.
     */
    boolean isActive = false;
    
    /**
     * Set in onCreateView; onResume looks up the grid inside it, so the view must already be
     * created.
     */
    ViewGroup root = null;
    
    int scrollState = -1;
    
    /**
     * Held true while this fragment itself writes the shared roll position, so callbacks that
     * arrive during that write do not scroll or refresh the grid back.
     */
    boolean skipOnSharedPositionUpdate = false;

    public SwipeyTabFragment() {
        super();
    }
    
    /**
     * Keeps the filter mode both in the field and in the arguments Bundle, because the system
     * recreates fragments through the empty constructor and only the arguments survive that.
     */
    public static Fragment newInstance(ShotControlApplication app, int filterMode) {
        Log.d("ManualCamera", "New Fragment " + filterMode);
        SwipeyTabFragment f = new SwipeyTabFragment();
        f.app = app;
        f.filterMode = filterMode;
        Bundle args = new Bundle();
        args.putInt("filterMode", filterMode);
        f.setArguments(args);
        return f;
    }
    
    public void invalidateViews(){
        try {
            // Before onResume has filled this slot, the grid is null and the NullPointerException
            // is swallowed, so the call does nothing.
            grid[getArguments().getInt("filterMode")].invalidateViews();
        } catch (NullPointerException e) {
        }
    }
    
    @Override
    public void onPause() {
        isActive = false;
        super.onPause();
        app.getFilmRoll().removeFilmRollListener(this);
        recycleImages();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE); 
        Display display = wm.getDefaultDisplay();
        
        // Detaches and purges the previous adaptors before a new one replaces this mode's slot.
        recycleImages();
        
        lists[getArguments().getInt("filterMode")] = new LightBoxFilmRollListAdaptor();
        // The width is divided by 6 in integer arithmetic and then scaled by 0.75, e.g. a width of
        // 1080 gives 180, then 135.0, rounded to 135.
        lists[getArguments().getInt("filterMode")].setImageHeight((int)Math.round( ((display.getWidth()/6)) * 0.75));
        
        grid[getArguments().getInt("filterMode")] = (GridView) root.findViewById(R.id.gridView);
        
        lists[getArguments().getInt("filterMode")].setContext(getActivity().getBaseContext());
        lists[getArguments().getInt("filterMode")].setRoll(app.getFilmRoll());
        // Registers on every resume and unregisters on pause; the listener callbacks below also
        // check isActive so a paused fragment ignores them.
        app.getFilmRoll().addFilmRollListener(this);
        
        lists[getArguments().getInt("filterMode")].setFilter(getArguments().getInt("filterMode"));
        grid[getArguments().getInt("filterMode")].setAdapter(lists[getArguments().getInt("filterMode")]);
        grid[getArguments().getInt("filterMode")].setOnItemClickListener(this);
        grid[getArguments().getInt("filterMode")].setOnScrollListener(this);
        
        // Landscape (width greater than height) gets 5 columns; portrait or square gets 3.
        if (display.getWidth() > display.getHeight()) {
            grid[getArguments().getInt("filterMode")].setNumColumns(5);
        } else {
            grid[getArguments().getInt("filterMode")].setNumColumns(3);
        }
        
        grid[getArguments().getInt("filterMode")].setHorizontalSpacing(15);
        grid[getArguments().getInt("filterMode")].setVerticalSpacing(15);
        
        // In "all" mode the shared position is used as the grid index directly; in star mode the
        // grid only holds starred photos, so it scrolls to the starred file closest to the shared
        // file.
        if (getArguments().getInt("filterMode") == FilmRollInterface.FILTER_MODE_ALL) {
            grid[getArguments().getInt("filterMode")].setSelection(app.getFilmRoll().getSharedRollPosition());
        } else if (getArguments().getInt("filterMode") == FilmRollInterface.FILTER_MODE_STARS) {
            selectStarPhotoClosestTo(app.getFilmRoll().getSharedRollPositionFile());
        }
        System.gc();
    }
    
    public void onRotate() {
        recycleImages();
    }
    
    public void clearImages() {
        int firstView = grid[getArguments().getInt("filterMode")].getFirstVisiblePosition();
        int lastView = grid[filterMode].getLastVisiblePosition();
        // The range is inclusive of the last visible position.
        for(int i=firstView; i<=lastView; i++) {
            Log.d("ManualCamera", "Recycling image at position: " + i);
            // child views are indexed from the first visible position
            GridImageHolderView view = (GridImageHolderView) grid[getArguments().getInt("filterMode")].getChildAt(i - firstView);
            if(view != null){
                view.recycle();
            }
        }
    }
    
    public void notifyOfUpdate() {
        lists[getArguments().getInt("filterMode")].notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ManualCamera", "Fragment onCreateView for filter: " + getArguments().getInt("filterMode"));
        context = container.getContext();
        // A fragment recreated through the empty constructor has no app yet, so it is taken from
        // the hosting activity.
        if (this.app == null) {
            this.app = (ShotControlApplication) getActivity().getApplication();
        }
        filterMode = getArguments().getInt("filterMode");
        
        // Inflated without a parent; the container is only used for its context.
        this.root = (ViewGroup) inflater.inflate(R.layout.fragment_swipeytab, null);
        
        return root;
    }
    
    /**
     * Selects the starred photo the roll reports as closest to f, or scrolls to the top when the
     * roll returns null.
     */
    private void selectStarPhotoClosestTo(File f) {
        File closestFile = app.getFilmRoll().getStarFileClosestTo(f);
        if(closestFile != null ) {
            grid[getArguments().getInt("filterMode")].setSelection(app.getFilmRoll().getStarPositionOf(closestFile));
        } else {
            grid[getArguments().getInt("filterMode")].setSelection(0);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.d("ManualCamera", "Click on object type: " + v.getClass().getName());
        if(v instanceof GridImageHolderView) {
            GridImageHolderView ih = (GridImageHolderView) v;
            Log.d("ManualCamera", "Selected: " + ih.baseFile.getPath());
            // For grid items, the grid position is replaced by the position the roll reports for
            // the item's file before it is written as the shared position.
            position = app.getFilmRoll().getFilePosition(ih.baseFile);
        }
        // The roll's filter mode is set before the position, and the skip flag covers the write so
        // this fragment does not react to its own update.
        app.getFilmRoll().setFilterMode(getArguments().getInt("filterMode"));
        skipOnSharedPositionUpdate = true;
        app.getFilmRoll().setSharedRollPosition(position);
        // Every clicked view must be a ThumbnailHolderView or this cast throws; when its own
        // onClick returns false, the Touch activity is opened instead.
        ThumbnailHolderView thv = (ThumbnailHolderView) v;
        if (!thv.onClick(v)) {
            Intent intent = new Intent(getActivity(), Touch.class);
            getActivity().startActivity(intent);
        }
        skipOnSharedPositionUpdate = false;
    }
    
    public void recycleImages() {
        Log.d("ManualCamera", "recycleImages");
        if(grid[0]!=null){
            grid[0].setAdapter(null);
        }
        if(grid[1]!=null){
            grid[1].setAdapter(null);
        }
        // Detaching adapters happens on the calling thread, while the costly purge runs on a
        // background thread over a copy of the array, so a later onResume that replaces a slot
        // does not change which adaptors get purged.
        final FilmRollListAdaptor[] purged = lists.clone();
        new Thread(new Runnable() {
            public void run() {
                if(purged[0]!=null){
                    purged[0].purgeViews();
                }
                if(purged[1]!=null){
                    purged[1].purgeViews();
                }
            }
        }).start();
    }

    @Override
    public void onRollLoaded() {
        try {
            // A grid that is not built yet returns early; a filter mode outside 0..1 (such as the
            // initial -1) throws, which is logged and also returns early.
            if (grid[filterMode] == null) return;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("ManualCamera", "SwipeyTabFragment onRollLoaded() grid[filterMode] array out of bounds.");
            return;
        }
        // Posting runs the refresh on the grid's UI thread whatever thread reported the load.
        grid[filterMode].post(new Runnable() {
            public void run() {
                lists[getArguments().getInt("filterMode")].notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRollUpdate() {
        if(!skipOnSharedPositionUpdate){
            try {
                // getView() can be null once the view is destroyed; the resulting exception is
                // caught and printed, not thrown.
                if(isActive) getView().post(new Runnable() {
                    public void run() {
                        lists[getArguments().getInt("filterMode")].notifyDataSetChanged();
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewPhotoTaken(Bitmap image, File path) {        
        // Handled the same as a general roll update.
        onRollUpdate();
    }

    @Override
    public void setSharedRollPosition(int position) {
    }

    @Override
    public void onStarModified(File f) {        
        // Grid items are found by their file tag, so only a currently shown item is updated in
        // place; off-screen items are skipped.
        GridImageHolderView dirtyView = (GridImageHolderView) grid[getArguments().getInt("filterMode")].findViewWithTag(f);
        if (dirtyView != null) {
            dirtyView.checkForStarChange();
        }
        // In star mode the adapter is set again on the UI thread so the grid rebuilds against the
        // changed set of starred photos; in "all" mode nothing more is done.
        new Thread( new Runnable() {
            public void run() {
                try {
                    getView().post(new Runnable() {
                        public void run() {
                            if(getArguments().getInt("filterMode")==FilmRollInterface.FILTER_MODE_STARS){                    
                                grid[getArguments().getInt("filterMode")].setAdapter(lists[getArguments().getInt("filterMode")]);
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the idle state triggers work, so the shared position is written once per scroll
        // rather than on every frame.
        this.scrollState = scrollState;
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            onScrollFinished();            
        }
    }

    @Override
    public void onSharedPositionUpdated(int position, File f) {
        if(isActive && !skipOnSharedPositionUpdate){
            GridView view;
            try {
                // A filter mode outside the array's range makes the lookup throw, and the update
                // is ignored.
                view = grid[filterMode];
            } catch (Exception e) {
                return;
            }
            try {
            // The grid is moved only when its first visible item differs from the new position,
            // which avoids re-selecting the spot it is already on.
            if(view != null && grid[filterMode].getFirstVisiblePosition() != position) {
                if (getArguments().getInt("filterMode")==FilmRollInterface.FILTER_MODE_ALL) {
                    grid[getArguments().getInt("filterMode")].setSelection(app.getFilmRoll().getSharedRollPosition());                    
                } else if(getArguments().getInt("filterMode")==FilmRollInterface.FILTER_MODE_STARS) {
                    selectStarPhotoClosestTo(f);
                }
            }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the first visible item as the shared roll position, with the skip flag set around the
     * write. In star mode the grid index is first mapped to the starred image at that index and
     * then to that file's position in the roll. Afterwards the adaptor recycles its hidden views.
     */
    private void onScrollFinished() {
        skipOnSharedPositionUpdate = true;
        if (filterMode == FilmRollInterface.FILTER_MODE_ALL) {
            app.getFilmRoll().setSharedRollPosition( grid[filterMode].getFirstVisiblePosition() );
        } else if (filterMode == FilmRollInterface.FILTER_MODE_STARS) {
            app.getFilmRoll().setSharedRollPosition( 
                app.getFilmRoll().getFilePosition( 
                    app.getFilmRoll().getStarImageAt(grid[filterMode].getFirstVisiblePosition() )));
        }

        lists[getArguments().getInt("filterMode")].recycleHiddenViews(null);
        skipOnSharedPositionUpdate = false;
        System.gc();
    }
}
