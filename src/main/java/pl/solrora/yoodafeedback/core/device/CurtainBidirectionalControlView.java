/*
 * Shows a two-curtain preview for a motor whose position runs from 0 (open, per animateFullOpen)
 * to 100 (closed). It lets the user drag a control to send a new position, and drag a favourite
 * marker to store a favourite. Sizes are read once in the first onMeasure pass, which then calls
 * updateDeviceView and places the marker. percentBeforeChange, set by each device update, is the
 * baseline for the dead bands, animation threshold, response timeout and fallback. A sent move
 * animates the curtains and starts a response wait, and deviceNotResponding snaps the view back to
 * that baseline.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.utils.DialogHelper;

public class CurtainBidirectionalControlView extends BidirectionalDeviceControlView {

    private View controlOverlay;
    private TextView infoTextView;
    private View leftCurtainPreviewOverlay;
    private View rightCurtainPreviewOverlay;
    private View leftCurtainPosIndicator;
    private View rightCurtainPosIndicator;
    private View favouriteControl;
    private View favouriteLine;
    private View syncImageView;

    private Handler handler;

    /**
     * True until the first measure pass or the first touch; after that, measure passes leave
     * dragged positions alone.
     */
    private boolean shouldMeasure;
    private boolean updateDevicePara;
    private boolean isSettingFavCtrl;

    /**
     * Last position reported by the device; touches within 1 point of it send nothing.
     */
    private int percentBeforeChange;
    private int newFavPercent;
    private int deviceViewWidth;
    private int deviceViewHeight;
    /**
     * Height of the arrow image, subtracted from every Y given to the control overlay.
     */
    private int controlOverlayOffsetY;

    /**
     * Default favourite, used while the SDK reports no saved favourite.
     */
    private int favPercent;
    /**
     * Marker Y at touch down, restored if the user declines the new favourite.
     */
    private float favCtrlY;
    /**
     * Offset from the finger's raw Y to the marker's Y, so the marker keeps its grip point during
     * a drag instead of jumping to the finger.
     */
    private float favCtrlDeltaY;

    private enum Side {
        LEFT, RIGHT;
    }

    private Context mContext;

    public CurtainBidirectionalControlView(Context context, Device device) {
        super(context, device);
        shouldMeasure = true;
        updateDevicePara = false;
        isSettingFavCtrl = false;
        favPercent = 50;
        handler = new Handler();
        mContext = context;
        inflate(context, R.layout.curtain_bidirectional_control, this);
        setControlViews();
        setVisibility(View.INVISIBLE);
    }

    private void setControlViews() {
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        leftCurtainPreviewOverlay = findViewById(R.id.left_curtain_preview_overlay);
        rightCurtainPreviewOverlay = findViewById(R.id.right_curtain_preview_overlay);
        leftCurtainPosIndicator = findViewById(R.id.left_curtain_indicator);
        rightCurtainPosIndicator = findViewById(R.id.right_curtain_indicator);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        infoTextView = (TextView) findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        // A long press arms favourite editing and vibrates for 300 ms.
        favouriteControl.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                isSettingFavCtrl = true;
                ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                return false;
            }
        });

        // While editing is armed, a drag moves the marker and line, and the release asks whether
        // to save. Otherwise a release on the marker sends the curtains to the favourite position.
        favouriteControl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps any later measure pass from re-running setup and overwriting the marker's
                // position.
                shouldMeasure = false;
                int percent = 0;
                int halfHeight = v.getHeight() / 2;
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        favCtrlY = v.getY();
                        favCtrlDeltaY = v.getY() - event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (isSettingFavCtrl) {
                            // The marker's centre, where the line goes: its top plus half its height.
                            float y = event.getRawY() + favCtrlDeltaY + halfHeight;
                            // deviceViewHeight is set only by onMeasure. Example: height 400 and
                            // marker centre 300 give 75.
                            percent = (int) ((100 * y) / deviceViewHeight);

                            // Outside 0..100 the marker stays put and only the percent is clamped,
                            // so a drag past an edge saves 0 or 100.
                            if (percent >= 0 && percent <= 100) {
                                v.setTranslationY(y - halfHeight);
                                favouriteLine.setTranslationY(y);
                            } else {
                                if (percent >= 0) {
                                    percent = 100;
                                } else {
                                    percent = 0;
                                }
                            }
                        }
                        // When editing is not armed, percent is still 0 here.
                        newFavPercent = percent;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isSettingFavCtrl) {
                            isSettingFavCtrl = false;
                            // The 100 ms delay shows the dialog after this touch event has
                            // finished.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    askToSetNewFav(newFavPercent);
                                }
                            }, 100);

                            // Consuming the release in editing mode keeps the view's own click
                            // handling from acting on it.
                            return true;
                        }
                        // Example: with baseline 40, a favourite of 41 sends nothing and a
                        // favourite of 42 is sent.
                        if (favPercent > (percentBeforeChange - 2) && favPercent < (percentBeforeChange + 2)) {
                            break;
                        } else {
                            infoTextView.setVisibility(View.GONE);
                            syncImageView.setVisibility(View.VISIBLE);
                            moveToPercent(favPercent);
                        }
                        break;

                    default:
                        break;
                }
                // Returning false lets the view's own touch handling run, and that handling is
                // what detects the long press.
                return false;
            }

        });

        View previewView = findViewById(R.id.motor_precise_control_preview);

        // Only motor device types get drag handling on the preview.
        if (Constants.DeviceType.isMotor(mDevice.getDeviceType())) {
            previewView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    shouldMeasure = false;
                    updateDevicePara = true;
                    // Touch Y in pixels, clamped to 0..view height.
                    int y = event.getY() < 0 ? 0 : event.getY() > v.getHeight() ? v.getHeight() : (int) event.getY();

                    // The overlay follows the finger on every event, including inside the dead
                    // band.
                    controlOverlay.setTranslationY(y - controlOverlayOffsetY);
                    // Example: height 400 and y 100 give 25.
                    int percent = (y * 100) / v.getHeight();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // Within 1 point of the baseline (baseline 40, percent 39..41) the
                            // text and indicators are left unchanged.
                            if (percent > (percentBeforeChange - 2) && percent < (percentBeforeChange + 2))
                                break;
                            else {
                                infoTextView.setText("- " + String.valueOf(percent) + "% -");
                                infoTextView.setVisibility(View.VISIBLE);
                                syncImageView.setVisibility(View.GONE);
                                leftCurtainPosIndicator.setTranslationX(deviceViewWidth + calcTransX(percent, Side.LEFT));
                                rightCurtainPosIndicator.setTranslationX(calcTransX(percent, Side.RIGHT));
                                break;
                            }

                        // The release sends a command only outside the same dead band.
                        case MotionEvent.ACTION_UP:
                            if (percent > (percentBeforeChange - 2) && percent < (percentBeforeChange + 2))
                                break;
                            else {
                                infoTextView.setVisibility(View.GONE);
                                syncImageView.setVisibility(View.VISIBLE);
                                moveToPercent(percent);
                                break;
                            }

                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Waits for the yes/no result. On yes, it stores the favourite locally and in the SDK. On no,
     * it puts the marker back at its touch-down Y and the line at the marker's centre.
     */
    private void askToSetNewFav(int pos) {
        DialogHelper dialogHelper = new DialogHelper(mContext, DialogHelper.DialogType.ATTENTION_YES_OR_NO,
                getResources().getString(R.string.favourite_position),
                getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));

        if (dialogHelper.showYesOrNoDialog()) {
            favPercent = newFavPercent;
            id2SDK.setDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice, newFavPercent);
        } else {
            favouriteControl.setY(favCtrlY);
            favouriteLine.setY(favCtrlY + favouriteControl.getHeight() / 2);
        }
    }

    @Override
    public void setFavouriteControlVisibility(boolean isVisible) {
        favouriteLine.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        favouriteControl.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void moveToPercent(int pos) {

        // Hands the target to the SDK as a percent-run command, then marks the device as working
        // toward it in DevicesSynchroniser before animating.
        Cmd cmd = Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                Helpers.getPercentRunningLightDimmerData(true, false, (short) pos, (short) 0));
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, cmd);
        DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, pos);
        animateToPercent(pos);
    }

    /**
     * posY is in pixels. Multiplying by 100 before dividing by the height turns it back into a
     * percent: 200 of 400 gives 50. Both curtains share a duration based on the left curtain's
     * travel.
     */
    private void animateCurtains(int posY) {
        controlOverlay.setTranslationY(posY - controlOverlayOffsetY);
        int scaledPosY = posY * 100;
        int translationValue = calcTransX(scaledPosY / deviceViewHeight, Side.LEFT);
        int animationDuration = getAnimationDuration(translationValue);
        leftCurtainPreviewOverlay.animate().translationX(translationValue).setDuration(animationDuration);
        rightCurtainPreviewOverlay.animate().translationX(calcTransX(scaledPosY / deviceViewHeight, Side.RIGHT)).setDuration(animationDuration);
    }

    private void animateToPercent(int posPercent) {
        // Animates only for a change of 3 points or more: from baseline 40, a target of 42 is not
        // animated and 43 is.
        if (posPercent <= (percentBeforeChange - 3) || posPercent >= (percentBeforeChange + 3)) {
            animateCurtains((deviceViewHeight * posPercent) / 100);
            startWaitForResponse(posPercent);
        }
    }

    @Override
    public void animateFullOpen() {
        animateToPercent(0);
    }

    @Override
    public void animateFullClose() {
        animateToPercent(100);
    }

    @Override
    public void updateDeviceView(Device device, boolean isComingFromApp) {
        super.updateDeviceView(device, isComingFromApp);
        setVisibility(View.VISIBLE);

        // updateDevicePara becomes true after the first preview touch and is passed on from then
        // on.
        int curtainPos = Helpers.getDeviceMotorPercent(device, updateDevicePara);

        percentBeforeChange = curtainPos;

        leftCurtainPreviewOverlay.setTranslationX(calcTransX(curtainPos, Side.LEFT));
        rightCurtainPreviewOverlay.setTranslationX(calcTransX(curtainPos, Side.RIGHT));
        // The left indicator adds the full width to the left value. With width 400 and percent 50,
        // the left indicator is at 100 and the right at 300.
        leftCurtainPosIndicator.setTranslationX(deviceViewWidth + calcTransX(curtainPos, Side.LEFT));
        rightCurtainPosIndicator.setTranslationX(calcTransX(curtainPos, Side.RIGHT));
        controlOverlay.setTranslationY(((deviceViewHeight * curtainPos) / 100) - controlOverlayOffsetY);
        infoTextView.setText(curtainPos + "%");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
    }

    @Override
    public void cancelAnimation() {
        leftCurtainPreviewOverlay.animate().cancel();
        rightCurtainPreviewOverlay.animate().cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!shouldMeasure) {
            return;
        }
        shouldMeasure = false;
        // Child sizes are valid only after super.onMeasure, so these reads must follow it.
        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();

        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();
        deviceViewWidth = findViewById(R.id.motor_precise_control_preview).getMeasuredWidth();

        // Redraws with real sizes, since before this pass width and height are still 0.
        updateDeviceView(mDevice, false);
        setFavouriteControlViews();
    }

    /**
     * When width exceeds 80% of height, sets the top and bottom margins to half the excess,
     * floored: 1000x1000 gives 800 and margins of 100.
     */
    private void setCustomMargins(int width, int height) {
        double widthD = width;
        double heightD = height;
        double heightForced = heightD * 0.80d;

        if (widthD > heightForced) {
            double margin = (widthD - heightForced) / 2;
            int marginFloor = (int) Math.floor(margin);

            View bottomMargin = findViewById(R.id.margin_bottom);
            ViewGroup.LayoutParams bottomParams = bottomMargin.getLayoutParams();
            bottomParams.height = marginFloor;
            bottomMargin.setLayoutParams(bottomParams);

            View topMargin = findViewById(R.id.margin_top);
            ViewGroup.LayoutParams topParams = topMargin.getLayoutParams();
            topParams.height = marginFloor;
            topMargin.setLayoutParams(topParams);
        }
    }

    private void setFavouriteControlViews() {
        int favoritePercent = id2SDK.getDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice);
        // The SDK's 0 is treated as no saved favourite, and favPercent is kept.
        if (favoritePercent == 0) {
            favoritePercent = favPercent;
        } else {
            favPercent = favoritePercent;
        }
        favouriteLine.setTranslationY(deviceViewHeight * favoritePercent / 100);
        // Centres the marker on the line: height 400 and favourite 50 put the line at 200 and the
        // marker top at 200 minus half its height.
        favouriteControl.setTranslationY(((deviceViewHeight * favoritePercent) / 100) - favouriteControl.getMeasuredHeight() / 2);
    }

    private int calcTransX(int pos, Side side) {
        // A value of 100 becomes 98 and anything below 5 becomes 5; other values pass unchanged.
        if (pos == 100) {
            pos = 98;
        } else if (pos < 5) {
            pos = 5;
        }

        if (side == Side.LEFT) {
            // Integer arithmetic, evaluated left to right. With width 400: pos 50 gives
            // 200*(-50)/100-200 = -300, pos 5 gives -390, pos 98 gives -204.
            return deviceViewWidth / 2 * (pos - 100) / 100 - deviceViewWidth / 2;
        } else {
            // Mirror of the left side: with width 400, pos 50 gives 300 and pos 5 gives 390.
            return deviceViewWidth - deviceViewWidth / 2 * pos / 100;
        }
    }

    private int getAnimationDuration(int translationValue) {
        // The duration scales with the left curtain's remaining travel: width 400 and 100 px to go
        // give 40000*100/400/2 = 5000 ms.
        return (int) ((40000f * Math.abs(leftCurtainPreviewOverlay.getTranslationX() - translationValue)) / deviceViewWidth / 2f);
    }

    @Override
    public void startWaitForResponse(int posPercent) {
        // Allows 10 s plus 200 ms per point of travel: a move from 40 to 90 waits 20000 ms.
        super.startWaitForResponse(10000 + Math.abs(posPercent - percentBeforeChange) * 200);
    }

    @Override
    protected void deviceNotResponding() {
        // Restores the last reported position, not the requested one. Animations are cancelled
        // first so they cannot overwrite it.
        int curtainPos = percentBeforeChange;

        infoTextView.setText(curtainPos + "%");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);

        cancelAnimation();

        leftCurtainPreviewOverlay.setTranslationX(calcTransX(curtainPos, Side.LEFT));
        rightCurtainPreviewOverlay.setTranslationX(calcTransX(curtainPos, Side.RIGHT));
        controlOverlay.setTranslationY(((deviceViewHeight * curtainPos) / 100) - controlOverlayOffsetY);

        super.deviceNotResponding();
    }
}
