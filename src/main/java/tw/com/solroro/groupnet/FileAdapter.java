/*
 * Shows CloudFile entries in a RecyclerView with the file name plus transfer percentage, size,
 * upload time and a thumbnail chosen by file extension. Image, gif and mp4 files get server
 * thumbnails fetched through the shared image loader. Other recognized types get a fixed icon, and
 * anything else a generic file icon. Each row is tagged with its CloudFile, and a tap passes that
 * file to the registered listener.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.ImageLoaderHolder;
import app.core.LayoutIds;
import app.core.ViewIds;

import model.CloudFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    //interface for onclick
    public static interface OnItemClickListener {
        void onItemClick(View view, Object item);
    }
    public Context context;
    public LayoutInflater inflater;
    public OnItemClickListener listener = null;
    /**
     * The empty list here is replaced by the constructor's argument.
     */
    public ArrayList items = new ArrayList();

    public FileAdapter(Context ctx, ArrayList items) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        // Keeps the caller's list itself, so the caller owns its contents and change
        // notifications. A null argument makes getItemCount throw.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(LayoutIds.itemFile, viewGroup, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindView((ViewHolder) viewHolder, position);
    }

    // viewholder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView nameView;
        public TextView dateView;
        public TextView sizeView;

        public ViewHolder(View view) {
            super(view);
            thumbnailView = (ImageView) view.findViewById(ViewIds.fileThumbnail);
            nameView = (TextView) view.findViewById(ViewIds.fileName);
            dateView = (TextView) view.findViewById(ViewIds.fileDate);
            sizeView = (TextView) view.findViewById(ViewIds.fileSize);
        }

    }

    public void bindView(ViewHolder viewHolder, int position) {
        CloudFile cloudFile = (CloudFile) items.get(position);

        viewHolder.sizeView.setText(FileUtils.formatFileSize(cloudFile.size));
        viewHolder.dateView.setText(FileUtils.formatDate(cloudFile.uploadTimestamp, "MM/dd HH:mm"));

        // A negative percent adds nothing; zero and above is appended, so percent 42 turns
        // report.pdf into report.pdf 42%.
        String progressStr = "";
        if (cloudFile.attachmentState.percent >= 0)
            progressStr = " " + String.valueOf(cloudFile.attachmentState.percent) + "%";

        viewHolder.nameView.setText(cloudFile.fileName + progressStr);

        // Branches are checked in order, and the first exact string match on the extension wins.
        // Whether upper-case names such as PHOTO.JPG match therefore depends on what
        // getFileExtension returns.
        if (FileUtils.getFileExtension(cloudFile.fileName).equals("jpg")
                || FileUtils.getFileExtension(cloudFile.fileName).equals("jpeg")
                || FileUtils.getFileExtension(cloudFile.fileName).equals("bmp")
                || FileUtils.getFileExtension(cloudFile.fileName).equals("png")) {

            // Image thumbnails are loaded from thumbnails/<path>/<uuid> under the upload
            // path.
            ImageLoaderHolder.getImageLoader(context).load(ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + cloudFile.path + "/" + cloudFile.uuid)
                    .into(viewHolder.thumbnailView);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("gif")) {

            // A trailing gif in uuid is swapped for jpg, so abc.gif requests abc.jpg; a uuid that
            // does not end in gif is used unchanged.
            String tempPath = cloudFile.uuid.replaceAll("gif$", "jpg");

            ImageLoaderHolder.getImageLoader(context).load(ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + cloudFile.path + "/" + tempPath)
                    .into(viewHolder.thumbnailView);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("mp4")) {

            // Video thumbnails add .jpg to the uuid, so uuid abc requests abc.jpg from the same
            // thumbnails folder.
            ImageLoaderHolder.getImageLoader(context).load(ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + cloudFile.path + "/" + cloudFile.uuid + ".jpg")
                    .into(viewHolder.thumbnailView);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("mp3")) {

            // From here on, types need no network request and use a bundled drawable.
            viewHolder.thumbnailView.setImageResource(DrawableIds.audioIcon);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("doc") || FileUtils.getFileExtension(cloudFile.fileName).equals("docx") || FileUtils.getFileExtension(cloudFile.fileName).equals("docm")) {

            viewHolder.thumbnailView.setImageResource(DrawableIds.wordIcon);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("xls") || FileUtils.getFileExtension(cloudFile.fileName).equals("xlsx") || FileUtils.getFileExtension(cloudFile.fileName).equals("xlsm")) {

            viewHolder.thumbnailView.setImageResource(DrawableIds.excelIcon);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("ppt") || FileUtils.getFileExtension(cloudFile.fileName).equals("pptx") || FileUtils.getFileExtension(cloudFile.fileName).equals("pptm")) {

            viewHolder.thumbnailView.setImageResource(DrawableIds.powerPointIcon);

        } else if (FileUtils.getFileExtension(cloudFile.fileName).equals("pdf")) {

            viewHolder.thumbnailView.setImageResource(DrawableIds.pdfIcon);

        } else {

            // Fallback for any extension not matched by the branches above.
            viewHolder.thumbnailView.setImageResource(DrawableIds.fileIcon);

        }

        // onClick passes this tag to the listener as the item.
        viewHolder.itemView.setTag(cloudFile);
    }
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until setOnItemClickListener supplies a listener.
        if (listener != null)
            listener.onItemClick(view, view.getTag());
    }
}
