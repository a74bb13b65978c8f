/*
 * Robolectric test of the chat screen's sticker panel, from opening it to previewing and sending a
 * sticker chosen from a category grid, then previewing one suggested from typed text.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;
import app.core.ViewIds;

import model.ChatMessage2.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The chat screen's sticker panel: categories, keyword suggestions, preview, send. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StickerTest {

    /**
     * Measures and lays out the list at 1080 by 600 so RecyclerView binds view holders on screen.
     * A position that is not laid out has no holder, and itemView then throws.
     */
    static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aStickerPickedFromACategoryOrAKeywordIsPreviewedThenSent() throws Exception {
        ChatActivity chat = AppDriver.openChat(AppDriver.login("alice", "alice123"), "Sales team");
        assertTrue(AppDriver.waitFor(() -> ChatClient.instance.stickerCategoryList.size() == 2));
        chat.findViewById(ViewIds.stickerButton).performClick();
        // waitWithClock is used, not waitFor, to wait until the sticker panel is visible.
        assertTrue(AppDriver.waitWithClock(() -> chat.findViewById(ViewIds.stickerPanel).getVisibility() == View.VISIBLE));

        RecyclerView categories = chat.findViewById(ViewIds.categoryList), grid = chat.findViewById(ViewIds.stickerGrid);
        item(categories, 2).findViewById(ViewIds.categoryIcon).performClick();
        assertEquals(2, grid.getAdapter().getItemCount());
        // A first tap on a sticker only shows the preview; tapping the same sticker again sends
        // it.
        item(grid, 1).findViewById(ViewIds.stickerIcon).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.stickerPreview).getVisibility());
        item(grid, 1).findViewById(ViewIds.stickerIcon).performClick();
        // The sent sticker counts once the server gives it an id above zero, with the Sticker type
        // code and a message starting with "dog".
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> m.mid > 0 && m.type == MessageType.Sticker.getCode()
                && m.message.startsWith("dog")) >= 0));

        ((EditText) chat.findViewById(ViewIds.inputText)).setText("sad");
        RecyclerView strip = chat.findViewById(ViewIds.stickerSearchList);
        // Typing "sad" into the input gives exactly one suggestion in the search strip, and
        // tapping it shows the preview.
        assertEquals(1, strip.getAdapter().getItemCount());
        item(strip, 0).findViewById(ViewIds.searchStickerIcon).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.stickerPreview).getVisibility());
    }
}
