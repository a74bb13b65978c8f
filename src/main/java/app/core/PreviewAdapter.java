/*
 * Shows the link previews of one chat message in a RecyclerView, counting and binding only
 * previews marked valid. The constructor reuses previews from SharedCache by URL and asks the
 * server's ogData endpoint for the rest; if the server asks for a retry, MetadataTask scrapes the
 * page with Jsoup in the background and posts the fields back through requestPreviewData. Valid
 * results are cached by URL for later adapters, and each completed fetch refreshes the list.
 * getItemCount and bindPreview must agree on the valid-only rule, since adapter positions count
 * valid previews only.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.squareup.picasso.Picasso;

import model.ChatMessage2;
import model.LinkPreview;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;
import tw.com.solroro.groupnet.Common.OGData;
import tw.com.solroro.groupnet.Common.SharedCache;

public class PreviewAdapter extends RecyclerView.Adapter
{
    public int previewLimit = 5;
    public Context context;
    public ChatMessage2 feed;
    
    /**
     * Only Text messages start fetches; a null feed stops here and getItemCount then returns 0.
     */
    public PreviewAdapter(Context context, ChatMessage2 feed)
    {
        this.context = context;
        this.feed = feed;
        if (feed == null) return;
        if (feed.type == ChatMessage2.MessageType.Text.getCode()) {
            for(int i = 0; i < feed.linkPreviews.size(); ++i) {
                final LinkPreview linkPreview = feed.linkPreviews.get(i);
                if (SharedCache.entries.containsKey(linkPreview.url)) {
                    // The cached object replaces the list entry, so messages with the same URL
                    // share one LinkPreview.
                    feed.linkPreviews.set(i, (LinkPreview) SharedCache.entries.get(linkPreview.url));
                }
                else {
                    // fetching marks a request in flight, so building another adapter for the same
                    // message doesn't send a second one.
                    if (linkPreview.fetching) continue;
                    linkPreview.fetching = true;
                    String url = ChatClient.currentServerUrl + ChatClient.apiPath + "ogData";
                    DisposableTokenRequester.requestDisposableToken(url, new String[] {"url", linkPreview.url}, new DisposableTokenCallback() {
                        @Override
                        public void onResponse(String token) {
                            Gson gson = new Gson();
                            // The response text is parsed as OGData; any result other than SUCCESS
                            // leaves the preview as it was.
                            OGData result = gson.fromJson(token, OGData.class);
                            if (!result.result.equals("SUCCESS")) {
                                return;
                            }
                            linkPreview.title = result.data.title;
                            linkPreview.description = result.data.description;
                            linkPreview.imageUrl = result.data.imageURL;
                            // A preview counts as valid with a title plus a description, or a
                            // title plus an image URL; MetadataTask applies the same rule.
                            if (linkPreview.title != null && !linkPreview.title.equals("")
                                && linkPreview.description != null && !linkPreview.description.equals(""))
                                linkPreview.valid = true;
                            else if (linkPreview.title != null && !linkPreview.title.equals("")
                                && linkPreview.imageUrl != null && !linkPreview.imageUrl.equals(""))
                                linkPreview.valid = true;
                            // The first valid object for a URL stays cached; later ones don't
                            // replace it.
                            if (linkPreview.valid && !SharedCache.entries.containsKey(linkPreview.url)) {
                                SharedCache.entries.put(linkPreview.url, linkPreview);
                            }
                            // When resultStatus is true the refresh is posted to the UI thread,
                            // which needs the context to be an Activity for the cast.
                            if (result.data.resultStatus) {
                                ((Activity)getContext(PreviewAdapter.this)).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                            // server asked the client to fetch the page metadata itself
                            else if (result.data.retry) {
                                // execute() runs on AsyncTask's default serial executor, so
                                // scrapes from all adapters run one after another.
                                new MetadataTask(linkPreview).execute();
                            }
                        }
                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the preview's url, title, description and image URL to ogData; the response and any
     * failure are ignored.
     */
    public final void requestPreviewData(LinkPreview item){
        String url = ChatClient.currentServerUrl + ChatClient.apiPath + "ogData";
        DisposableTokenRequester.requestDisposableToken(url, new String[] {
            "url", item.url, "title", item.title, "description", item.description, "imageURL", item.imageUrl}, new DisposableTokenCallback() {
            @Override
            public void onResponse(String token) {
            }
            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Holds the four views of list_item_link_preview, looked up once per created row.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleView;
        public final TextView descriptionView;
        public final ImageView imageView;
        public final LinearLayout container;
        
        public PreviewViewHolder(View itemView)
        {
            super(itemView);
            container = (LinearLayout)itemView.findViewById(R.id.previewContainer);
            titleView = (TextView)itemView.findViewById(R.id.previewTitle);
            descriptionView = (TextView)itemView.findViewById(R.id.previewDescription);
            imageView = (ImageView)itemView.findViewById(R.id.previewImage);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PreviewViewHolder holder2 = (PreviewViewHolder) holder;
        bindPreview(holder2, position);
    }

    public void bindPreview(final PreviewViewHolder holder, int position)
    {
        if(position >= feed.linkPreviews.size())
            return;
        // map the adapter position to the index of the matching valid preview
        int p = -1;
        // Example: valid flags [false, true, true] and position 1: p stays -1 at i=0, becomes 0 at
        // i=1, becomes 1 at i=2, matches, and is replaced by the index 2.
        for (int i = 0; i < feed.linkPreviews.size(); ++i) {
            final LinkPreview item = feed.linkPreviews.get(i);
            if (item.valid) {
                ++p;
            }
            if (p != position)
                continue;
            p = i;
            break;
        }

        // p stays -1 when no valid preview has been met, so the row is left as it was.
        if (p < 0 || p >= feed.linkPreviews.size()) {
            return;
        }

        final LinkPreview item = feed.linkPreviews.get(p);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // A null or empty imageUrl clears the image.
        if (item.imageUrl != null && !item.imageUrl.equals("")) {
			// Uses Picasso's default instance, so these requests carry no accesstoken header;
			// images are cropped to fill 512 by 512 pixels.
			Picasso.get().load(item.imageUrl).resize(512, 512).centerCrop().into(holder.imageView);
        }
        else {
            // Cancelling stops an earlier load for a recycled row from filling the image after it
            // is cleared.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

        holder.container.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String url = item.url.replace("HTTPS://", "https://").replace("HTTP://", "http://");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
                catch(ActivityNotFoundException ex) {
                    Toast.makeText(context, "Can not open URL", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
        
    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_link_preview, parent, false);
        return new PreviewViewHolder(view);
    }
    
    @Override
    public int getItemCount()
    {
        // Entries turn valid as fetches finish, after which notifyDataSetChanged picks up the new
        // count.
        int count = 0;
        if (feed == null) return count;
        for(int i = 0; i < feed.linkPreviews.size(); ++i) {
            LinkPreview item = feed.linkPreviews.get(i);
            if (!item.valid) continue;
            ++count;
        }
        return count;
    }

    /**
     * Being an inner class, it refreshes the enclosing adapter when done.
     */
    public class MetadataTask extends AsyncTask<Void, Void, String>
    {
        public LinkPreview item = new LinkPreview();

        public MetadataTask(LinkPreview item) {
            this.item = item;
        }

        @Override    
        public String doInBackground(Void... args) 
        {
            try
            {
                this.item.fetching = true;
                if (this.item.url == null)
                    return "";
                // A browser-like user agent is sent; HTTP errors and timeouts throw and land in
                // the catch below.
                final Document doc = Jsoup.connect(this.item.url).userAgent("Mozilla/5.0").get();
                if (doc == null) {
                    return "";
                }
                if (doc.title() != null) {
                    this.item.title = doc.title();
                }
                //get description
                Element description = doc.select("meta[property=og:description]").first();
                Element description2 = doc.select("meta[name=description]").first();
                // og:description is preferred over the plain description meta tag.
                if (description != null && description.attr("content") != null) {
                    this.item.description = description.attr("content");
                }
                else if (description2 != null && description2.attr("content") != null) {
                    this.item.description = description2.attr("content");
                }
                //get first available image
                Element image = doc.select("meta[property=og:image]").first();
                Element image2 = doc.select("link[rel*=icon]").first();
                if (image != null && image.attr("content") != null && image.attr("content").toLowerCase().startsWith("http")) {
                    this.item.imageUrl = image.attr("content");
                }
                else if (image2 != null && image2.attr("href") != null) {
                    String imageUrl = image2.attr("href");
                    if (!imageUrl.toLowerCase().startsWith("http")) {
                        if (imageUrl.startsWith("/")) {
                            imageUrl = imageUrl.replaceFirst("^/", "");
                        }
                        // This trims item.url itself, so the trailing slash is also gone from the
                        // SharedCache key below.
                        if (this.item.url.endsWith("/")) {
                            this.item.url = this.item.url.replaceFirst("/$", "");
                        }
                        imageUrl = this.item.url + "/" + imageUrl;
                        imageUrl = imageUrl.replace("HTTPS://", "https://").replace("HTTP://", "http://");
                    }
                    this.item.imageUrl = imageUrl;
                }

                if (this.item.title != null && !this.item.title.equals("")
                    && this.item.description != null && !this.item.description.equals(""))
                    this.item.valid = true;
                else if (this.item.title != null && !this.item.title.equals("")
                    && this.item.imageUrl != null && !this.item.imageUrl.equals(""))
                    this.item.valid = true;

                // The scraped fields go back to the server whether or not the preview became
                // valid, and also after an exception.
                saveMetadata(PreviewAdapter.this, this.item);

                if (this.item.valid && !SharedCache.entries.containsKey(item.url)) {
                    SharedCache.entries.put(this.item.url, this.item);
                }

                // onMetadataLoaded ignores this value and refreshes the whole list.
                return this.item.title;
            }
            catch (Exception ex){
                saveMetadata(PreviewAdapter.this, this.item);
                ex.printStackTrace();
            }
            return "";
        }
        
        @Override    
        public void onPostExecute(String result) {
           onMetadataLoaded(result);
        }
        
        public void onMetadataLoaded(String result) {
            notifyDataSetChanged();
        }
    }

    /**
     * Static bridges through which inner classes reach requestPreviewData and the adapter's
     * context.
     */
    public static void saveMetadata(PreviewAdapter mainAdapter, LinkPreview preview){
        mainAdapter.requestPreviewData(preview);
    }
    
    public static Context getContext(PreviewAdapter previewAdapter){
        return previewAdapter.context;
    }
}
