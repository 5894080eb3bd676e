/*
 * Builds the launcher activity under Robolectric and gathers the text of every visible view on it.
 * It prints that text and checks that the activity did not finish while it was being set up.
 */
package com.renviro.pepito;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renviro.pepito.ui.conversation.list.ConversationListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start: the launcher screen opens and shows its texts. start.sh runs this alone and
 * prints what the screen shows.
 */
public class AppStartTest extends PepitoTest {

    @Test
    public void launcherOpensAndShowsItsScreen() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // view tree exists before the walk.
        Activity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), screen);
        System.out.println("== Pantalla ==\n" + screen);
        assertFalse(activity.isFinishing());
    }

    /**
     * Walks the tree depth-first in child order and skips a view that is not VISIBLE together with
     * its whole subtree, so text inside a GONE or INVISIBLE parent is never printed.
     */
    private static void collectTexts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
