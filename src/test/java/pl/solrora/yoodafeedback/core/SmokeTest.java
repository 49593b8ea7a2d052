package pl.solrora.yoodafeedback.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.TestSupport;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void demoModeShowsDemoHome() {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        TestSupport.idleFor(2000);
        StringBuilder sb = new StringBuilder();
        dump(main.getWindow().getDecorView(), sb);
        System.out.println(sb);
        assertTrue(sb.toString(), sb.toString().contains(main.getString(R.string.demo_living_room)));
    }

    static void dump(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }
}
