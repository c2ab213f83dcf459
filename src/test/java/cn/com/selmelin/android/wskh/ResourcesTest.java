package cn.com.selmelin.android.wskh;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void stepNamesFollowTheFlowOrder() {
        assertArrayEquals(new String[] {"sjyz", "yxcj", "jbzl", "spjz", "zsgl", "zqzh", "mmsz", "cgzd", "fxpc", "hfwj", "sqjg"},
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.step_names_en));
    }
}
