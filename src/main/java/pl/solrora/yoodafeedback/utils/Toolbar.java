/*
 * Custom toolbar view that inflates a layout with a back button, a title, an actions container and
 * a placeholder view. By default the back button finishes the host, so the context must be an
 * Activity when it is pressed. addAction adds at most one ActionView per ActionType, each tagged
 * with its type and wired to the shared listener, which must be set first; removeAction finds the
 * view by that tag. The placeholder is hidden while actions exist and shown again once none remain
 * or hideActions runs.
 */
package pl.solrora.yoodafeedback.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.Helpers;

public class Toolbar extends LinearLayout {

	private TextView titleView;
	private View backButtonView;
	private ViewGroup actionsContainerView;
	private View noActionsView;

	private Context context;
	private CustomToolbarActionListener listener;
	private ArrayList<ActionType> actions = new ArrayList<>();

	public enum ActionType {
		ADD, BACK, DELETE, EDIT, SAVE;

		/**
		 * Tablets, told by the isTablet boolean resource, get 32dp icons and others 24dp. BACK has
		 * no case and gets 0, so loading its icon in ActionView fails and it cannot go through
		 * addAction.
		 */
		public int getIconResId(Context context) {
			if (context.getResources().getBoolean(R.bool.isTablet)) {
				switch (this) {
					case ADD:
						return R.drawable.ic_add_white_32dp;
					case DELETE:
						return R.drawable.ic_delete_white_32dp;
					case EDIT:
						return R.drawable.ic_edit_white_32dp;
					case SAVE:
						return R.drawable.ic_done_white_32dp;
				}
			} else {
				switch (this) {
					case ADD:
						return R.drawable.ic_add_white_24dp;
					case DELETE:
						return R.drawable.ic_delete_white_24dp;
					case EDIT:
						return R.drawable.ic_edit_white_24dp;
					case SAVE:
						return R.drawable.ic_done_white_24dp;
				}
			}
			return 0;
		}
	}

	public Toolbar(Context context, String title,
	               CustomToolbarActionListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;

		// Views are looked up before createDefault uses them.
		setViews();

		createDefault(title);
	}

	public Toolbar(Context context, String title) {
		this(context, title, null);
	}

	public Toolbar(Context context, int titleResourceId) {
		this(context, context.getResources().getString(titleResourceId));
	}


	private void setViews() {
		inflate(context, R.layout.toolbar, this);

		backButtonView = findViewById(R.id.toolbar_back);
		titleView = (TextView) findViewById(R.id.toolbar_title);
		actionsContainerView = (ViewGroup) findViewById(R.id.toolbar_actions_container);
		noActionsView = findViewById(R.id.toolbar_dummy_view);
	}

	private void createDefault(String title) {
		backButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity) context).finish();
			}
		});
		// The tag lets a shared listener given through setBackListener tell the back button apart
		// from actions via getTag().
		backButtonView.setTag(ActionType.BACK);

		setTitle(title);

		// The container stays hidden until the first addAction.
		actionsContainerView.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setBackListener(CustomToolbarActionListener listener) {
		// Replaces the default finish() behaviour.
		backButtonView.setOnClickListener(listener);
	}

	public void setActionListener(CustomToolbarActionListener actionListener) {
		listener = actionListener;
	}

	private void setActions(ArrayList<ActionType> actions) {
		actionsContainerView.removeAllViews();
		for (ActionType action : actions) {
			addAction(action);
		}
	}

	public void addAction(ActionType action) {
		// A type already present returns here, before the container is made visible, so after
		// hideActions re-adding it does not show the actions again.
		if (actions.contains(action)) {
			return;
		}

		// The listener is attached when each view is created, so a later setActionListener does
		// not reach actions already added.
		if (listener == null) {
			throw new RuntimeException(toString() + " has no listener - use its: setActionListener() method first");
		}

		ActionView actionView = new ActionView(context, action);
		actionView.setOnClickListener(listener);

		actionsContainerView.addView(actionView);
		actionsContainerView.setVisibility(View.VISIBLE);
		actions.add(action);

		noActionsView.setVisibility(View.GONE);
	}

	public void removeAction(ActionType action) {
		View view = actionsContainerView.findViewWithTag(action);
		if (view != null) {
			actionsContainerView.removeView(view);
		}

		// The placeholder comes back only when the last action goes; the container keeps its
		// current visibility.
		actions.remove(action);

		if (actions.size() == 0) {
			noActionsView.setVisibility(View.VISIBLE);
		}
	}

	public void hideActions() {
		actionsContainerView.setVisibility(View.GONE);
		noActionsView.setVisibility(View.VISIBLE);
	}

	public void setStyleForFragment(Fragment fragment) {
	}

	private class ActionView extends LinearLayout {
		public ActionView(Context context, ActionType action) {
			super(context);
			inflate(context, R.layout.toolbar_action, this);

			setTag(action);

			TextView textView = (TextView) findViewById(R.id.toolbar_action_textview);
			Drawable icon = ContextCompat.getDrawable(context, action.getIconResId(context));
			int iconSize = context.getResources().getDimensionPixelSize(R.dimen.toolbar_icon_size);
			// setCompoundDrawables draws a drawable only once its bounds are set, so the icon is
			// sized here to a square of toolbar_icon_size pixels.
			icon.setBounds(0, 0, iconSize, iconSize);
			textView.setCompoundDrawables(icon, null, null, null);
		}
	}
}
