/*
 * Displays a full message passed in the "message" intent extra, in the heading text size, with web
 * URLs turned into blue links. The menu's copy item puts the whole text on the clipboard as plain
 * text labelled "Data".
 */
package tw.com.solroro.groupnet;

import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.solroro.groupnet.Common.TextSizes;

public class FullTextContentActivity extends AppCompatActivity {
    public TextView contentView;
    public String content = "";
    public Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fullTextContentLayout);

        setTitle("訊息內容");

        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        content = getIntent().getExtras().getString("message");

        contentView = (TextView) findViewById(ViewIds.content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
        contentView.setText(content);
        // Linkify scans the text already set on the view, so it has to run after setText.
        Linkify.addLinks(contentView, Linkify.WEB_URLS);
        // Overrides the theme's link colour with pure blue for the spans Linkify just added.
        contentView.setLinkTextColor(Color.parseColor("#0000FF"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.fullTextContentMenu, menu);
        optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.copyItem) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the stored string rather than the view's linked text, so the clipboard gets
            // the raw message without link spans.
            ClipData clip = ClipData.newPlainText("Data", content);
            clipboard.setPrimaryClip(clip);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
