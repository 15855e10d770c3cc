/*
 * Compound view that inflates a state icon and a delete icon into itself and redraws them from a
 * BLEModelState, a BLEModel and an integer mode. setState stores the state and model and then
 * calls updateState. updateState picks the same icon for modes 0 to 3 in every branch. The state,
 * and whether the model reports isHasModel, only decide the fallback image for other modes and
 * whether the delete icon shows. The owner wires the delete icon's click through
 * setOnDeleteListener.
 */
package com.norletia.tggble.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norletia.tggble.R;
import com.norletia.tggble.model.BLEModel;
import com.norletia.tggble.model.BLEModelState;

/**
 * ble btn
 */
public class IBLEButton extends RelativeLayout {

    private ImageView mStateView;
    private ImageView mDeleteView;
    /**
     * Starts as NORMAL and is replaced only by setState.
     */
    private BLEModelState mState = BLEModelState.NORMAL;
    private BLEModel mModel;
    private Context context;

    public IBLEButton(Context context) {
        super(context);
    }

    /**
     * Inflating with attachToRoot true adds the layout's children to this RelativeLayout, so
     * findViewById on the returned root searches this view.
     */
    public IBLEButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.layout_ble_btn,this,true);

        mStateView = (ImageView) root.findViewById(R.id.iv_state);
        mDeleteView = (ImageView) root.findViewById(R.id.iv_delete);

    }

    // mode: 0 锁, 1 解锁, 2 车, 3 寻车
    private void updateState(BLEModelState state,int mode) {

        // A null model counts the same as one whose isHasModel is false.
        boolean hasAuth = mModel != null && mModel.isHasModel();
        // Only EDITABLE with hasAuth shows the delete icon; every other combination hides it. For
        // modes outside 0 to 3, EDITABLE with a model gets the gray border and EDITABLE without
        // one gets the editable border.
        if(state == BLEModelState.EDITABLE){

            if(hasAuth){

                switch (mode){
                    case 0:
                        mStateView.setImageResource(R.drawable.icon_lock);
                        break;
                    case 1:
                        mStateView.setImageResource(R.drawable.icon_unlock);
                        break;
                    case 2:
                        mStateView.setImageResource(R.drawable.icon_car);
                        break;
                    case 3:
                        mStateView.setImageResource(R.drawable.search_car);
                        break;
                    default:
                        mStateView.setImageResource(R.drawable.border_square_gray);
                        break;
                }

                mDeleteView.setVisibility(VISIBLE);

            } else {

                switch (mode){
                    case 0:
                        mStateView.setImageResource(R.drawable.icon_lock);
                        break;
                    case 1:
                        mStateView.setImageResource(R.drawable.icon_unlock);
                        break;
                    case 2:
                        mStateView.setImageResource(R.drawable.icon_car);
                        break;
                    case 3:
                        mStateView.setImageResource(R.drawable.search_car);
                        break;
                    default:
                        mStateView.setImageResource(R.drawable.border_square_editble);
                        break;
                }
                mDeleteView.setVisibility(GONE);

            }

        } else {

            // There is no default case here. A non-editable button with a model and a mode outside
            // 0 to 3 keeps whatever image it showed before.
            if(hasAuth){
                switch (mode){
                    case 0:
                        mStateView.setImageResource(R.drawable.icon_lock);
                        break;
                    case 1:
                        mStateView.setImageResource(R.drawable.icon_unlock);
                        break;
                    case 2:
                        mStateView.setImageResource(R.drawable.icon_car);
                        break;
                    case 3:
                        mStateView.setImageResource(R.drawable.search_car);
                        break;
                }

            } else {
                switch (mode){
                    case 0:
                        mStateView.setImageResource(R.drawable.icon_lock);
                        break;
                    case 1:
                        mStateView.setImageResource(R.drawable.icon_unlock);
                        break;
                    case 2:
                        mStateView.setImageResource(R.drawable.icon_car);
                        break;
                    case 3:
                        mStateView.setImageResource(R.drawable.search_car);
                        break;
                    default:
                        // A transparent colour resource is passed to setImageResource, so the icon
                        // area shows nothing.
                        mStateView.setImageResource(R.color.transparent);
                        break;
                }
            }
            mDeleteView.setVisibility(GONE);

        }

    }

    /**
     * This is the only public method that repaints. For example, EDITABLE with a model whose
     * isHasModel is true and type 1 shows the unlock icon plus the delete icon.
     */
    public void setState(BLEModelState state,BLEModel model,int type) {
        mState = state;
        mModel = model;
        updateState(mState,type);
    }

    public BLEModel getmModel() {
        return mModel;
    }

    /**
     * Changes the model without repainting, so both icons keep reflecting the previous model until
     * the next setState.
     */
    public void setmModel(BLEModel mModel) {
        this.mModel = mModel;
    }

    /**
     * A null listener is ignored and leaves any earlier one attached.
     */
    public void setOnDeleteListener(OnClickListener listener){
        if(listener != null && mDeleteView != null){
            mDeleteView.setOnClickListener(listener);
        }
    }
}
