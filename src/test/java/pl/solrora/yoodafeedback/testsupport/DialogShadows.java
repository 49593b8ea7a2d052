package pl.solrora.yoodafeedback.testsupport;

import android.app.Dialog;
import android.support.v4.util.Pair;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.device.SelectDialogHelper;
import pl.solrora.yoodafeedback.utils.DialogHelper;

/**
 * Test-only answers for the app's blocking dialogs: under Robolectric's paused looper their nested
 * Looper.loop() never returns, so each blocking show is replaced by showing the dialog, recording
 * its title and content, and returning the next scripted answer (yes/no, a text, or a list index).
 * With no answer scripted a yes/no dialog answers yes, a text dialog and a list cancel.
 */
public class DialogShadows {

    private static final Deque<Object> answers = new ArrayDeque<>();
    /** "title: content" of every blocking dialog shown, oldest first. */
    public static final List<String> shown = new ArrayList<>();

    public static void answer(Object... next) {
        for (Object o : next) answers.add(o == null ? CANCEL : o);
    }

    public static final Object CANCEL = new Object();

    public static void reset() {
        answers.clear();
        shown.clear();
    }

    public static String last() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static Object show(Dialog dialog) {
        dialog.show();
        TextView title = dialog.findViewById(R.id.tv_title);
        TextView content = dialog.findViewById(R.id.tv_content);
        shown.add((title == null ? "" : title.getText()) + ": " + (content == null ? "" : content.getText()));
        Object answer = answers.poll();
        dialog.dismiss();
        return answer;
    }

    @Implements(DialogHelper.class)
    public static class ShadowDialogHelper extends ShadowDialog {
        @RealObject DialogHelper realDialog;

        @Implementation
        protected void showNoResultDialog() {
            DialogShadows.show(realDialog);
        }

        @Implementation
        protected boolean showYesOrNoDialog() {
            Object answer = DialogShadows.show(realDialog);
            return answer == null || Boolean.TRUE.equals(answer);
        }

        @Implementation
        protected String showSetInfoDialog() {
            Object answer = DialogShadows.show(realDialog);
            return answer instanceof String ? (String) answer : null;
        }
    }

    @Implements(SelectDialogHelper.class)
    public static class ShadowSelectDialogHelper extends ShadowDialog {
        @RealObject SelectDialogHelper realDialog;

        @Implementation
        protected Object showSelectDialog() throws Exception {
            Object answer = DialogShadows.show(realDialog);
            if (!(answer instanceof Integer)) return null;
            Field itemsField = SelectDialogHelper.class.getDeclaredField("mItems");
            itemsField.setAccessible(true);
            Object item = ((List<?>) itemsField.get(realDialog)).get((Integer) answer);
            if (item instanceof Pair && ((Pair<?, ?>) item).second instanceof SelectDialogHelper.NameForObject) {
                item = ((Pair<?, ?>) item).first;
            }
            return item;
        }
    }
}
