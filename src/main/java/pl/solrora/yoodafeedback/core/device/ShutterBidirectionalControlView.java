/*
 * A shutter or rolled-gate position control: touches on the preview area or on the favourite
 * marker are turned into a percentage of the preview height (0 at the top for fully open, 100 at
 * the bottom for fully closed). A percentage then either becomes a percent command or a new
 * favourite position. The first onMeasure pass records the layout heights that every later
 * conversion divides or multiplies by, then draws the current device state and the favourite
 * marker. updateDeviceView stores the last known percent as the baseline that small touches are
 * compared against, and deviceNotResponding snaps the view back to that baseline.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.utils.DialogHelper;

public class ShutterBidirectionalControlView extends BidirectionalDeviceControlView {

    /**
     * Lets onMeasure run its setup only once; the touch handlers also clear it so later layout
     * passes do not reset positions mid-gesture.
     */
    private boolean shouldMeasure = true;
    /**
     * Becomes true once the preview is touched and is passed to Helpers.getDeviceMotorPercent on
     * every later update.
     */
    private boolean updateDevicePara = false;
    /**
     * Set by the long click on the favourite marker; only while it is true does dragging move the
     * marker.
     */
    private boolean isSettingFavCtrl = false;
    private View controlOverlay;
    private View previewOverlay;
    private View favouriteControl;
    private View favouriteLine;
    private TextView infoTextView;
    private View syncImageView;

    private int controlOverlayOffsetY;
    private int deviceViewHeight;
    private float favCtrlY;
    private float favCtrlDeltaY;
    /**
     * Used until the host returns a non-zero favourite percent.
     */
    private int favPercent = 50;
    private int newFavPercent;
    /**
     * Last percent shown by updateDeviceView; touches within a small band of it are ignored.
     */
    private int percentBeforeChange;

    private Handler handler = new Handler();
    private Context mContext;

    public ShutterBidirectionalControlView(Context context, Device device) {
        super(context, device);
        mContext = context;

        // Rolled gates get their own layout; every other device uses the shutter layout with the
        // same view ids.
        if (GeneralDeviceType.fromInt(mDevice.getPicNo()) == GeneralDeviceType.GATE_ROLLED) {
            inflate(context, R.layout.gate_bidirectional_control, this);
        } else {
            inflate(context, R.layout.shutter_precise_control, this);
        }

        setControlViews();
        // Stays hidden until updateDeviceView has placed the overlays for the first time.
        setVisibility(INVISIBLE);
    }

    private void setPreviewOverlayBackground() {
        GeneralDeviceType type = GeneralDeviceType.fromInt(mDevice.getPicNo());
        int overlayResId = 0;
        // Only these three types get the shutter background; others keep whatever the layout sets.
        switch (type) {
            case ROLLER_SHUTTER:
            case RADIO_RECEIVER:
            case GATE_ROLLED:
                overlayResId = R.drawable.shutter_outer_background;
                break;
        }

        if (overlayResId > 0) {
            ((ImageView) previewOverlay).setImageResource(overlayResId);
        }
    }

    private void setControlViews() {
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        previewOverlay = findViewById(R.id.device_precise_control_preview_overlay);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        infoTextView = findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        setPreviewOverlayBackground();

        favouriteControl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isSettingFavCtrl = true;
                Vibrator vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(300);
                // Returning false means the gesture is not consumed.
                return false;
            }
        });

        favouriteControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops a layout pass during the gesture from rerunning the first-measure setup.
                shouldMeasure = false;

                float y;
                int halfHeight = v.getHeight()/2;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        favCtrlY = v.getY();
                        // Offset between the marker's top and the finger, so the marker keeps its
                        // grab point while dragged.
                        favCtrlDeltaY = v.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isSettingFavCtrl) {
                            isSettingFavCtrl = false;
                            // The dialog is posted slightly later instead of being shown inside
                            // the touch event.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    askToSetNewFav(newFavPercent);
                                }
                            }, 100);
                            return true;
                        }

                        // A plain tap moves the device to the favourite position unless the
                        // favourite is within 1% of the current position.
                        if (favPercent > percentBeforeChange - 2 &&
                                favPercent < percentBeforeChange + 2) {
                            break;
                        }

                        infoTextView.setVisibility(GONE);
                        syncImageView.setVisibility(VISIBLE);

                        moveToPercent(favPercent);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging the favourite marker only counts after a long click
                        int percent = 0;
                        if (isSettingFavCtrl) {
                            // The marker's centre, where the line goes: its top plus half its height.
                            y = event.getRawY() + favCtrlDeltaY + halfHeight;
                            // Example: with a 400 px preview and a centre at y 100, percent is 25.
                            percent = (int) ((100 * y) / deviceViewHeight);
                            if (percent >= 0 && percent <= 100) {
                                favouriteControl.setTranslationY(y - halfHeight);
                                favouriteLine.setTranslationY(y);
                            } else if (percent >= 0) {
                                percent = 100;
                            } else {
                                percent = 0;
                            }
                        }
                        newFavPercent = percent;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        View previewView = findViewById(R.id.motor_precise_control_preview);

        if(Constants.DeviceType.isMotor(mDevice.getDeviceType())) {
            previewView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    shouldMeasure = false;
                    updateDevicePara = true;

                    int y;
                    // Touches above or below the preview are clamped to its edges.
                    if (event.getY() < 0) {
                        y = 0;
                    } else if (event.getY() > v.getHeight()) {
                        y = v.getHeight();
                    } else {
                        y = (int) event.getY();
                    }

                    // The control overlay is shifted up by the measured height of its up-arrow
                    // image.
                    controlOverlay.setTranslationY(y - controlOverlayOffsetY);

                    // Integer division truncates: y 99 in a 400 px preview gives 24.
                    int percent = (100 * y) / v.getHeight();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // The bounds are exclusive, so a release within 1% of the baseline
                            // (for example 24 to 26 when the baseline is 25) sends no command.
                            if (percent > percentBeforeChange - 2 &&
                                    percent < percentBeforeChange + 2) {
                                break;
                            }
                            infoTextView.setVisibility(GONE);
                            syncImageView.setVisibility(VISIBLE);

                            moveToPercent(percent);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (percent > percentBeforeChange - 2 &&
                                    percent < percentBeforeChange + 2) {
                                break;
                            }
                            // While dragging, the target percent replaces the sync icon.
                            infoTextView.setText("- " + String.valueOf(percent) + "% -");
                            infoTextView.setVisibility(VISIBLE);
                            syncImageView.setVisibility(GONE);
                            break;
                        default:
                            break;
                    }

                    // Consuming every event keeps the following move and up events coming to this
                    // listener.
                    return true;
                }
            });
        }
    }

    private void askToSetNewFav(final int newFav) {
        DialogHelper verifyDialog = new DialogHelper(mContext, DialogHelper.DialogType.ATTENTION_YES_OR_NO,
                getResources().getString(R.string.favourite_position), getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));
        // On confirmation the marker stays where it was dropped; on refusal it goes back to where
        // the drag started.
        if (verifyDialog.showYesOrNoDialog()) {
            favPercent = newFavPercent;
            id2SDK.setDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice, newFavPercent);
        } else {
            favouriteControl.setY(favCtrlY);
            // The line sits at the marker's vertical centre.
            favouriteLine.setY(favCtrlY + (favouriteControl.getHeight() / 2));
        }
    }

    @Override
    public void setFavouriteControlVisibility(boolean visible) {
        favouriteLine.setVisibility(visible ? VISIBLE : GONE);
        favouriteControl.setVisibility(visible ? VISIBLE : GONE);
    }

    private void moveToPercent(int percent) {
        // Sends the percent as a short in the percent command, marks the device as working in the
        // synchroniser and then animates the preview.
        Cmd cmd = Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(Helpers.getPercentRunningLightDimmerData(true, false, (short) percent, (short) 0));
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, cmd);
        DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, percent);
        animateToPercent(percent);
    }

    private void animateToPositionY(int y) {
        controlOverlay.setTranslationY(y - controlOverlayOffsetY);
        previewOverlay.animate()
                .translationY(y - deviceViewHeight)
                .setDuration(getAnimationDuration(y - deviceViewHeight));
    }

    private void animateToPercent(final int percent) {
        // A looser band than the touch handlers: a change of up to 2% is sent as a command, but it
        // is neither animated nor timed.
        if (percent > percentBeforeChange - 3 &&
                percent < percentBeforeChange + 3) {
            return;
        }

        // Example: a 400 px preview at 50% goes to y 200.
        animateToPositionY((deviceViewHeight * percent) / 100);

        startWaitForResponse(percent);
    }

    @Override
    public void animateFullOpen() {
        // 0% is fully open and 100% is fully closed.
        animateToPercent(0);
    }

    @Override
    public void animateFullClose() {
        animateToPercent(100);
    }

    @Override
    public void updateDeviceView(Device device, boolean isComingFromApp) {
        super.updateDeviceView(device, isComingFromApp);
        setVisibility(VISIBLE);
        // The returned percent becomes the baseline used by the touch thresholds and by the
        // response timeout.
        int percent = Helpers.getDeviceMotorPercent(device, updateDevicePara);
        percentBeforeChange = percent;

        // At 0% the preview overlay is moved up by the full preview height, and at 100% it sits at
        // 0.
        previewOverlay.setTranslationY((deviceViewHeight * (percent - 100)) / 100);
        controlOverlay.setTranslationY(((deviceViewHeight * percent) / 100) - controlOverlayOffsetY);

        infoTextView.setText(String.valueOf(percent) + "%");
        infoTextView.setVisibility(VISIBLE);
        syncImageView.setVisibility(GONE);
    }

    @Override
    public void cancelAnimation() {
        previewOverlay.animate().cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // deviceViewHeight and controlOverlayOffsetY are read only on the first measure after
        // shouldMeasure was set.
        if (!shouldMeasure) {
            return;
        } else {
            shouldMeasure = false;
        }

        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();
        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();

        // The overlays can only be placed once the heights are known, so the first update happens
        // here.
        updateDeviceView(mDevice, false);
        setFavouriteControlViews();
    }

    private void setCustomMargins(int width, int height) {
        // When the width exceeds 0.8 of the height, half the excess goes into the top and bottom
        // margins. Example: 500 by 500 gives floor((500 - 400) / 2) = 50 px each.
        if (width > height * 0.8) {
            int margin = (int) Math.floor((width - height * 0.8) / 2);
            View marginBottom = findViewById(R.id.margin_bottom);
            ViewGroup.LayoutParams params = marginBottom.getLayoutParams();
            params.height = margin;
            marginBottom.setLayoutParams(params);
            View marginTop = findViewById(R.id.margin_top);
            params = marginTop.getLayoutParams();
            params.height = margin;
            marginTop.setLayoutParams(params);
        }
    }

    private void setFavouriteControlViews() {
        int favouritePercent = id2SDK.getDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice);
        // A stored favourite of 0 counts as unset, so the local value, 50 by default, is shown
        // instead.
        if (favouritePercent == 0) {
            favouritePercent = favPercent;
        } else {
            favPercent = favouritePercent;
        }

        favouriteLine.setTranslationY((deviceViewHeight * favouritePercent) / 100);
        // The marker is centred on its line; at 50% of a 400 px preview the line is at 200.
        favouriteControl.setTranslationY(((deviceViewHeight * favouritePercent) / 100) - (favouriteControl.getMeasuredHeight() / 2));
    }

    private int getAnimationDuration(float destinationY) {
        // A move over the full preview height takes 20000 ms. Example: going from 0% (translation
        // -400) to 50% (translation -200) in a 400 px preview takes 200 * 20000 / 400 = 10000 ms.
        return (int) ((Math.abs(previewOverlay.getTranslationY() - destinationY) * 20000) / deviceViewHeight);
    }

    @Override
    public void startWaitForResponse(int percent) {
        // The timeout is 10 s plus 200 ms per percent of travel, so a move from 0% to 50% waits
        // 20000 ms.
        super.startWaitForResponse(10000 + (Math.abs(percent - percentBeforeChange) * 200));
    }

    @Override
    protected void deviceNotResponding() {
        int percent = percentBeforeChange;
        infoTextView.setText(String.valueOf(percent) + "%");
        infoTextView.setVisibility(VISIBLE);
        syncImageView.setVisibility(GONE);

        // Stops the animation and puts both overlays back at the last reported percent before the
        // base class handles the timeout.
        previewOverlay.animate().cancel();
        previewOverlay.setTranslationY((deviceViewHeight * (percent - 100)) / 100);
        controlOverlay.setTranslationY(((deviceViewHeight * percent) / 100) - controlOverlayOffsetY);
        super.deviceNotResponding();
    }
}
