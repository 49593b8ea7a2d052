/*
 * Shows one scene timer as a row with its time, its repeat days and an on/off button. Tapping the
 * text or the row opens SetTimerActivity with the scene and the timer id. The button asks the
 * hosting EditSceneActivity to toggle the timer through setTimer, which sends it to the SDK. With
 * a null scene or timer, the view stays empty.
 */
package pl.solrora.yoodafeedback.core.scene;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmeno.data.Scene;
import com.solmeno.data.Timer;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.Helpers;

public class SceneTimerView extends RelativeLayout {
	
	private Context mContext;
	private Timer mTimer;

    private TextView timerTextView;
	private Button timerOnOffButton;

	public SceneTimerView(Context context, final Scene scene, Timer timer) {
		super(context);

		// Returning before inflating leaves an empty layout with no listeners.
		if (scene == null || timer == null) {
			return;
		}
		mContext = context;
		mTimer = timer;

		inflate(context, R.layout.scene_timer, this);

		timerTextView = (TextView) findViewById(R.id.timer_textview);
		timerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SetTimerActivity.class);
				intent.putExtra("scene", scene);
				intent.putExtra("timer_id", mTimer.getTimerId());
				mContext.startActivity(intent);
			}
		});
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SetTimerActivity.class);
				intent.putExtra("scene", scene);
				intent.putExtra("timer_id", mTimer.getTimerId());
				mContext.startActivity(intent);
			}
		});

		// Set DaysTextView
		int loopMark = mTimer.getTimerLoopMark();
		// Bit i of the loop mark becomes selDays[i]. For example, loopMark 5 (binary 101) gives
		// {1,0,1,0,0,0,0}.
		byte[] selDays = new byte[7];
		for (byte i = 0; i < 7; i += 1) {
			selDays[i] = (byte) ((loopMark >> i) & 0x01);
		}
		String dayNames = Helpers.daysSelectedToString(selDays, true);
		// Day names go on a second line only when at least one is selected. Hour 7, minute 5 with
		// no days shows just "07:05".
		String daysString = dayNames.length() > 0? "\n" + dayNames : dayNames ;
		timerTextView.setText(String.format("%02d:%02d%s",
				mTimer.getHour(), mTimer.getMinute(), daysString));

		timerOnOffButton = (Button) findViewById(R.id.timer_on_off_button);
		// Text, color and background all follow isOn, so an on timer shows a blue button with
		// white text and an off timer a gray one.
		timerOnOffButton.setText(context
				.getString(mTimer.isOn() ? R.string.timer_on : R.string.timer_off));
		timerOnOffButton.setTextColor(getResources().getColor(
				mTimer.isOn() ? R.color.white : R.color.mediumGray));
		timerOnOffButton
				.setBackgroundResource(mTimer.isOn() ? R.drawable.button_round_blue
						: R.drawable.button_round_gray);
		timerOnOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle works only inside EditSceneActivity. It sends the opposite of the
				// current on state.
				if (mContext instanceof EditSceneActivity) {
					((EditSceneActivity) mContext).setTimer(mTimer, !mTimer.isOn());
				}
			}
		});

	}
	
}
