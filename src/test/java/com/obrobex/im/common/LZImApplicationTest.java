package com.obrobex.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LZImApplicationTest {

    @Test
    public void emojiTextAndIndexConvertBothWays() {
        LZImApplication app = (LZImApplication) RuntimeEnvironment.getApplication();
        assertSame(app, LZImApplication.getInstance());

        assertEquals("你好[/1][/0]", app.ChangeTextToIndex("你好[/撇嘴][/笑]"));
        assertEquals("你好[/撇嘴][/笑]", app.ChangeIndexToText("你好[/1][/0]"));
        // an index outside the face list and a name that is no face stay as they are
        assertEquals("[/999][/Byebye]", app.ChangeIndexToText("[/999][/Byebye]"));
    }
}
