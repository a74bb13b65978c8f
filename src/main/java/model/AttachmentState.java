package model;

/**
 * Progress of one attachment's download, shared by its FileDownloadTask and the list that shows
 * it: downloading is set when a download starts and cleared to cancel it (the task clears it when
 * done); percent is 0..100 while it runs and -1 when there is nothing to show.
 */
public class AttachmentState {
    public boolean downloading = false;
    public int percent = -1;
}
