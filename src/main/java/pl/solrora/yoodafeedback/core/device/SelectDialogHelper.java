package pl.solrora.yoodafeedback.core.device;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.Helpers;

/**
 * Use to show dialog with selection list.
 */
public class SelectDialogHelper extends Dialog {

    private Context mContext;

    private TextView tv_title;
    private TextView tv_content;
    private ListView lv;
    private Button bt_cancel;

    private Handler handler;
    private boolean result;
    private Object selectedItem;

    private List mItems;
    private boolean translateItems = true;

    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // If the item is a Pair whose second element is a NameForObject, its first element is
            // the result. Any other item is returned as it is.
            selectedItem = mItems.get(position);
            if (selectedItem instanceof Pair && ((Pair) selectedItem).second instanceof NameForObject) {
                selectedItem = ((Pair) selectedItem).first;
            }
            endDialog(true);
        }
    };
    /**
     * Label order: the NameForObject name first, then Helpers.getObjectName. If that is empty,
     * toString is used.
     */
    private String getTextForObject(Object item) {
        String stringForItem;
        if (item instanceof Pair && ((Pair) item).second instanceof NameForObject) {
            stringForItem = ((Pair) item).second.toString();
        } else {
            stringForItem = Helpers.getObjectName(item);
        }
        if (stringForItem.isEmpty()) {
            stringForItem = item.toString();
        }
        return stringForItem;
    }

    /**
     *
     * @param title - title displayed at the top of the popup
     * @param content - optional additional description under the title, above the list of items
     */
    public SelectDialogHelper(Context context, String title, String content, List items) {
        super(context);
        this.mContext = context;
        this.mItems = items;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog does not close it. A pick or Cancel ends it through
        // endDialog, which also ends the nested loop; Back cancels it and ends the loop as Cancel.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                endDialog(false);
            }
        });
        setSelectDialog(title, content);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public SelectDialogHelper(Context context, String title, List items) {
        this(context, title, null, items);
    }

    private void setSelectDialog(String title, String content) {
        setContentView(R.layout.dialog_select);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        lv = (ListView) findViewById(R.id.list);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);

        tv_title.setText(title);
        // A null or empty content hides the description row.
        if (content == null || content.equals("")) {
            tv_content.setVisibility(View.GONE);
        } else {
            tv_content.setText(content);
        }

        SelectDialogArrayAdapter adapter = new SelectDialogArrayAdapter(mContext, android.R.layout.simple_list_item_1, mItems);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(mMessageClickedHandler);

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog(false);
            }
        });
    }

    public Object showSelectDialog() {
        // The Handler binds to the calling thread's looper. Any message it receives throws, which
        // unwinds the Looper.loop() below, so this method must be called on a thread that has a
        // looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                // throwing here breaks out of the nested message loop below
                super.handleMessage(mesg);
                throw new RuntimeException();
            }
        };
        show();

        // Run a nested message loop so that this call blocks until the dialog ends.
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e) {
            // endDialog dismisses before it ends the loop; a throw while the dialog still shows is
            // another message's failure and goes on to the caller.
            if (isShowing()) throw e;
            e.printStackTrace();
        }
        // Cancel leaves result false, so null is returned even if an item was chosen earlier.
        if (!result) return null;
        return selectedItem;
    }

    private void endDialog(boolean result) {
        this.result = result;
        dismiss();
        // This relies on handler having been created by showSelectDialog. Picking an item before
        // that call would find it null.
        Message m = handler.obtainMessage(); // only used to end the nested message loop
        handler.sendMessage(m);
    }

    private class SelectDialogArrayAdapter extends ArrayAdapter {
        public SelectDialogArrayAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            String value = getTextForObject(getItem(position));
            // This is reached only when both the derived name and toString are empty.
            if (value.isEmpty()) {
                value = "[unknown]";
            }
            ((TextView)view.findViewById(android.R.id.text1)).setText(value);
            ((TextView)view.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);
            return view;
        }
    }

    /*
    Display name for a list item given as a Pair whose second element is a NameForObject.
    The name is shown in the list; selecting the item returns the Pair's first element.
     */
    public static class NameForObject {
        private final String name;

        public NameForObject(String nameForObject) {
            this.name = nameForObject;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
