/*
 * Builds a borderless dialog in one of three layouts chosen by DialogType: one button
 * (ERROR_SIGLE, ATTENTION_SIGLE), two buttons (ATTENTION_YES_OR_NO, WEIGHT_ATTENTION_YES_OR_NOT)
 * or a text entry with OK and Cancel (ENTER_INFO). Each show method blocks its caller: it installs
 * a Handler whose message handler throws, shows the dialog and runs Looper.loop(). A button or a
 * back-press cancel calls endDialogForYN or endDialogForSetValue, which store result and name,
 * dismiss and post a message whose exception leaves the loop, so the show method returns the
 * stored answer. Show methods need a thread with a Looper, since new Handler() and Looper.loop()
 * both use the current thread's.
 */
package pl.solrora.yoodafeedback.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.noveogroup.android.log.Log;

import pl.solrora.yoodafeedback.R;

/**
 *
 * 对话框 帮助类
 *
 *
 */
public class DialogHelper extends Dialog implements View.OnClickListener {

    /**
     * Title colors per dialog type: ERROR_SIGLE and WEIGHT_ATTENTION_YES_OR_NOT share the one
     * non-black value, and the other types use black.
     */
    private static int COLOR_ERROR = 0xFFE8412A;
    private static int COLOR_ATTENTION = Color.BLACK;
    private static int COLOR_UPDATE_INFO = Color.BLACK;
    private static int COLOR_NO_PASSWORD = Color.BLACK;
    private static int COLOR_WARNING_DELETE = 0xFFE8412A;

    /**
     * Kept for the empty-input Toast and for setEditText(int).
     */
    private Context mContext;
    private TextView tv_title;
    private TextView tv_content;
    /**
     * Holds the OK button of both button layouts; it stays null for ENTER_INFO, whose buttons are
     * only locals.
     */
    private Button bt_OK_return_yn;
    /**
     * Set only by the two-button layout and null otherwise, so setCancelBtnOnClickListener needs a
     * two-button type.
     */
    private Button bt_cancel_yn;
    /**
     * Set only for ENTER_INFO; setTextType and both setEditText methods need that type.
     */
    private EditText et_name;

    /**
     * Created by each show method; the end methods post to it directly, so a dialog whose buttons
     * keep the default listener must be opened through a show method, not plain show().
     */
    private Handler handler;
    /**
     * Answer read by the show methods: true after OK, false after Cancel or a back-press cancel.
     */
    private boolean result;
    /**
     * Text of the entry field, captured each time an ENTER_INFO button is pressed.
     */
    private String name;

    /**
     * Resolves both strings from resources; the hint stays null.
     */
    public DialogHelper(Context context, DialogType type, int titleResourceId, int contentResourceId) {
        this(context, type, context.getResources().getString(titleResourceId),
                context.getResources().getString(contentResourceId));
    }

    public DialogHelper(Context context, DialogType type, int titleResourceId, int contentResourceId, int hintResourceId) {
        this(context, type, context.getResources().getString(titleResourceId),
                context.getResources().getString(contentResourceId),
                context.getResources().getString(hintResourceId));
    }

    public DialogHelper(Context context, DialogType type, String title, String content) {
        this(context, type, title, content, null);
    }

    /**
     * Every constructor ends here and the layout is built at once, so the text setters work before
     * any show call.
     */
    public DialogHelper(Context context, DialogType type, String title, String content, String hint) {
        super(context);
        mContext = context;
        initDialog(type, title, content, hint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //初始化对话框
    private void initDialog(DialogType type, String title, String content, String hint) {
        // Has to come before setContentView in the layout methods, since a window feature cannot
        // be requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An outside touch does not close the dialog. Back cancels it, and a cancel sends the
        // message that ends a blocking show call, which then returns as after Cancel.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // No handler means no show method has run, so no loop is waiting and the cancel
                // only closes the dialog.
                if (handler != null) endDialogForYN(false);
            }
        });
        switch (type) {
            case ERROR_SIGLE:
            case ATTENTION_SIGLE:
                setInfoDialog(type, title, content);
                break;
            case WEIGHT_ATTENTION_YES_OR_NOT:
            case ATTENTION_YES_OR_NO:
                setYesOrNoDialog(type, title, content);
                break;
            case ENTER_INFO:
                setEditTextDialog(title ,content ,hint);
                break;
            default:
                break;
        }
        // A fully transparent window background, so only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }


    //设置只有一个按钮的对话框
    private void setInfoDialog(DialogType type, String title, String content) {
        // Its single button reaches endDialogForYN(true) through onClick, so showYesOrNoDialog
        // returns true on it; bt_cancel_yn stays null here.
        setContentView(R.layout.dialog_checkout_info_one_button);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        bt_OK_return_yn = (Button) findViewById(R.id.bt_OK);
        bt_OK_return_yn.setOnClickListener(this);
        tv_title.setText(title);
        tv_content.setText(content);
        switch (type) {
            case ERROR_SIGLE:
                tv_title.setTextColor(COLOR_ERROR);
                break;
            case ATTENTION_SIGLE:
                tv_title.setTextColor(COLOR_ATTENTION);
                break;
            default:
                break;
        }
    }

    //设置有两个按钮的对话框
    private void setYesOrNoDialog(DialogType type, String title, String content) {

        setContentView(R.layout.dialog_checkout_yes_or_not);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        bt_OK_return_yn = (Button) findViewById(R.id.bt_OK_return_yn);
        bt_cancel_yn = (Button) findViewById(R.id.bt_cancel_yn);
        bt_OK_return_yn.setOnClickListener(this);
        bt_cancel_yn.setOnClickListener(this);
        tv_title.setText(title);
        if (type == DialogType.WEIGHT_ATTENTION_YES_OR_NOT) {
            tv_title.setTextColor(COLOR_WARNING_DELETE);
        } else {
            tv_title.setTextColor(COLOR_NO_PASSWORD);
        }
        tv_content.setText(content);
    }

    //设置yes or no 对话框的按钮文字
    public void setYesOrNoDialogButtons(String leftButtonText, String rightButtonText) {
        // The null checks let this run on any type: a one-button dialog only relabels OK, and an
        // ENTER_INFO dialog changes nothing.
        if (bt_OK_return_yn != null) {
            bt_OK_return_yn.setText(leftButtonText);
        }
        if (bt_cancel_yn != null) {
            bt_cancel_yn.setText(rightButtonText);
        }
    }

    /**
     * Its OK and Cancel reach endDialogForSetValue through onClick, leaving bt_OK_return_yn and
     * bt_cancel_yn null.
     */
    private void setEditTextDialog(String title, String content, String hint) {
        setContentView(R.layout.dialog_set_info);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        et_name = (EditText) findViewById(R.id.et_name);
        Button bt_OK_return = (Button) findViewById(R.id.bt_OK_return);
        Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_OK_return.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        tv_title.setText(title);
        tv_title.setTextColor(COLOR_UPDATE_INFO);
        // The content line is removed from the layout when there is nothing to show, so no empty
        // gap is left.
        if (content == null || content.equals("")) {
            tv_content.setVisibility(View.GONE);
        } else {
            tv_content.setText(content);
        }
        // A null hint keeps whatever hint the layout defines.
        if (hint != null) {
            et_name.setHint(hint);
        }
    }


    //无返回值 当弹出框存在时 使弹出线程等待 ，点击弹出框button后 继续 弹出线程
    public void showNoResultDialog() {
        // The answer is discarded; this only waits until a button or a back press ends the dialog.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new RuntimeException();
            }
        };

        show();
        try {
            Looper.getMainLooper();
            // Runs a nested message loop so the caller blocks while the dialog still gets input.
            // The button handler's message throws out of loop() to here, and this method then
            // returns. Any other RuntimeException raised while the dialog still shows goes on to
            // the caller, since the end of the dialog dismisses it before ending the loop.
            Looper.loop();
        } catch (RuntimeException e) {
            if (isShowing()) throw e;
            Log.e(e.toString());
        }
    }


    //结束前对输入文本进行判断 为空 提示修改
    private void endDialogForSetValue(boolean result) {
        // Cancel (false) always ends the dialog, and OK ends it only for non-empty text. Example:
        // OK with "" shows the Toast and keeps the dialog and loop running, while OK with " " is
        // accepted, since only the exact empty string is refused.
        name = et_name.getText().toString();
        if (!result || !("".equals(name))) {
            this.result = result;
            // Dismissing before posting makes isShowing() false when the loop throws, so the show
            // method swallows that exception instead of rethrowing it.
            dismiss();
            Message m = handler.obtainMessage();
            handler.sendMessage(m);
        } else {
            Toast.makeText(mContext, R.string.value_cannot_be_empty, Toast.LENGTH_SHORT).show();
        }

    }

    //弹出输入框 并返回输入的内容
    public String showSetInfoDialog() {
        // Returns the entered text after OK, or null after Cancel or a back press.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new RuntimeException();
            }
        };
        show();
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e) {
            if (isShowing()) throw e;
            e.printStackTrace();
        }

        // A back-press cancel goes through endDialogForYN(false), which leaves name as it was, so
        // result alone decides.
        if (!result) {
            return null;
        }
        return name;
    }

    /**
     * Public so a listener set through setOkBtnOnClickListener or setCancelBtnOnClickListener can
     * end a blocking show; it needs a show method to have set the handler first.
     */
    public void endDialogForYN(boolean result) {
        this.result = result;
        dismiss();
        Message m = handler.obtainMessage();
        handler.sendMessage(m);
    }

    /**
     * Returns true only after an OK button; Cancel and a back press give false.
     */
    public boolean showYesOrNoDialog() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new RuntimeException();
            }
        };

        show();
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e) {
            if (isShowing()) throw e;
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // bt_OK and bt_OK_return_yn both count as yes; only the entry layout's buttons check the
        // text.
        switch (v.getId()) {
            case R.id.bt_OK://点击所有的OK
                endDialogForYN(true);
                break;
            case R.id.bt_OK_return:
                endDialogForSetValue(true);
                break;
            case R.id.bt_OK_return_yn://是或者否
                endDialogForYN(true);
                break;
            case R.id.bt_cancel:
                endDialogForSetValue(false);
                break;
            case R.id.bt_cancel_yn:
                endDialogForYN(false);
                break;
            default:
                break;
        }
    }

    //设置文本框输入类型
    public void setTextType(int type) {
        et_name.setInputType(type);
    }

    /**
     * Replaces this dialog as the listener, so OK no longer ends the dialog and the new listener
     * must call endDialogForYN to release a blocking show.
     */
    public void setOkBtnOnClickListener(View.OnClickListener listener) {
        bt_OK_return_yn.setOnClickListener(listener);
    }

    public void setCancelBtnOnClickListener(View.OnClickListener listener) {
        bt_cancel_yn.setOnClickListener(listener);
    }

    /**
     * A null argument leaves the field as it is; otherwise the cursor moves to the end of the new
     * text.
     */
    public void setEditText(String editText) {
        if (editText != null) {
            et_name.setText(editText);
            Editable etext = et_name.getText();
            Selection.setSelection(etext, etext.length());
        }
    }

    public void setEditText(int resId) {
        et_name.setText(mContext.getString(resId));
        Editable etext = et_name.getText();
        Selection.setSelection(etext, etext.length());
    }

    public void setContentText(String contentText) {
        if (contentText != null && tv_content != null) {
            tv_content.setText(contentText);
        }
    }

    public void setContentText(int resId) {
        if (tv_content != null) {
            tv_content.setText(resId);
        }
    }

    public void setTitleText(String titleText) {
        if (titleText != null && tv_title != null) {
            tv_title.setText(titleText);
        }
    }

    public void setTitleText(int resId) {
        if (tv_title != null) {
            tv_title.setText(resId);
        }
    }

    public enum DialogType {
        //错误 单按钮, 注意单按钮, 多按钮
        ERROR_SIGLE, //错误类型， 单按钮
        ATTENTION_SIGLE, //提示类型， 单按钮
        ATTENTION_YES_OR_NO, //提示类型，多按钮
        ENTER_INFO,//输入信息
        WEIGHT_ATTENTION_YES_OR_NOT//重要提示，多按钮
    }

}
