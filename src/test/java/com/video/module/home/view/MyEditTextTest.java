/*
 * Checks that MyEditText passes each text change to the listener given to setOnKeyListen, and
 * passes none once that listener is set to null.
 */
package com.video.module.home.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyEditTextTest {

    @Test
    public void passesEachTextChangeToItsListenerUntilCleared() {
        MyEditText editText = new MyEditText(RuntimeEnvironment.getApplication());
        List<String> changes = new ArrayList<>();
        editText.setOnKeyListen((s, start, before, count) -> changes.add(s + " " + start + " " + before + " " + count));

        editText.setText("ab");
        editText.append("c");
        editText.setOnKeyListen(null);
        editText.setText("xyz");

        // Starting from empty, setText("ab") reports ab with start 0, before 0, count 2, and
        // append("c") reports start 2, before 0, count 1. setText("xyz") comes after the listener
        // is cleared, so it adds nothing.
        assertEquals(List.of("ab 0 0 2", "abc 2 0 1"), changes);
    }
}
