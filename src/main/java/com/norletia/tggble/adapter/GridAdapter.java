package com.norletia.tggble.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.norletia.tggble.R;
import com.norletia.tggble.model.BLEModel;
import com.norletia.tggble.model.BLEModelState;
import com.norletia.tggble.widget.IBLEButton;
import com.norletia.tggble.widget.WeatherView;

import java.util.List;

/**
 * Builds the cells of a button grid from a list of BLEModel. The cell at position 4 is a weather
 * panel, and every other cell is an IBLEButton bound to the model at its index, so the model at
 * index 4 is never displayed. The adapter holds a mode, NORMAL or EDITABLE, which each button
 * receives on bind. Delete clicks from a button come back as positions through OnDeleteListener.
 * Outside edit mode, presses and releases on buttons that have a model go to OnTouchedListener.
 * setItemHeight gives every cell the same height and redraws the grid.
 */
public class GridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BLEModel> mModelList;
    private Context mContext;
    /**
     * Height in pixels given to every cell through AbsListView.LayoutParams; it stays 0 until
     * setItemHeight is called.
     */
    private int mGridViewHeight;
    private BLEModelState mState = BLEModelState.NORMAL;
    private OnDeleteListener listener;
    private OnTouchedListener onTouchedListener;

    public GridAdapter(Context ctx, List<BLEModel> list) {
        mModelList = list;
        this.mContext = ctx;
        inflater = LayoutInflater.from(mContext);
    }

    public void toggleState() {
        if(mState == BLEModelState.NORMAL) {
            mState = BLEModelState.EDITABLE;
        } else {
            mState = BLEModelState.NORMAL;
        }
        // Redrawing is what pushes the new mode into each button, because getView passes mState to
        // setState.
        notifyDataSetChanged();
    }

    public void setItemHeight(int height) {
        this.mGridViewHeight = height;
        Log.d("", "GridView Height = " + height);
        notifyDataSetChanged();
    }

    
    @Override
    public int getCount() {
        return mModelList.size();
    }

    @Override
    public Object getItem(int i) {
        return mModelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public BLEModelState getState() {
        return mState;
    }

    public void setState(BLEModelState state) {
        // Unlike toggleState, this does not redraw, so visible buttons keep the old mode until the
        // grid next calls getView.
        this.mState = state;
    }
    
    /**
     * In edit mode the touch handler below lets touches through to the grid's item clicks.
     */
    public boolean isEditModel() {
    	return mState == BLEModelState.EDITABLE;
    }
    
	@Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
    	// The fifth cell shows the weather instead of a button
    	if (position == 4) {
    		// The weather cell is inflated fresh and a new WeatherView is initialised on every
    		// call for position 4, because its view carries no holder tag and cannot be recycled
    		// through the path below.
    		View view  = inflater.inflate(R.layout.layout_weather, viewGroup, false);
    		AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mGridViewHeight);
    		view.setLayoutParams(param);
    		new WeatherView(view, (Activity)mContext).init();
    		
    		return view;
    	}
    	
        ViewHolder holder = null;
        // The weather cell's view has no holder; the grid may hand it back here for reuse.
        if(convertView == null || convertView.getTag() == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_gridview, viewGroup, false);
            holder.mBLEBtn = convertView.findViewById(R.id.btn_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        BLEModel model = mModelList.get(position);
        // The button receives the mode, its model and its index together, so the same view can
        // render either mode for whichever model it is now bound to.
        holder.mBLEBtn.setState(mState, model, position);
        // A new listener is attached on each bind, so the position it captures always matches the
        // model the recycled view now shows.
        holder.mBLEBtn.setOnDeleteListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onDelete(position);
                }
            }
        });
        
        holder.mBLEBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When this returns true the touch is consumed; in edit mode, or with no listener
				// set, returning false leaves it to the grid.
				if (onTouchedListener != null && !isEditModel()) {
					
					// The model is read again at touch time rather than reusing the one from bind,
					// so a change to the list since binding is seen.
					BLEModel model = mModelList.get(position);
					
					if (model.isHasModel()) {
						// A press reports released=false and a lift reports released=true; other
						// actions such as move or cancel are consumed without a callback.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							onTouchedListener.onTouched(false, position);
							break;
						case MotionEvent.ACTION_UP:
							onTouchedListener.onTouched(true, position);
							break;
						}
					}
					// Cells without a model also return true, so they swallow touches in normal
					// mode even though nothing is reported.
					return true;
				}
				return false;
			}
		});
        // Height is reapplied on every bind because a recycled view may have been laid out before
        // setItemHeight changed the value.
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mGridViewHeight);
        convertView.setLayoutParams(param);
        return convertView;
    }

    class ViewHolder {
        IBLEButton mBLEBtn;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }
    
    public void setOnTouchedListener(OnTouchedListener listener) {
        this.onTouchedListener = listener;
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }
    
    public interface OnTouchedListener {
        void onTouched(boolean released, int position);
    }
}
