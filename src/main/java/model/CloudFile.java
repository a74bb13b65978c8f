package model;

/** A file of the user's cloud storage, as listed by upload/app/getFileList2. */
public class CloudFile {
    public int fid;
    public String fileName = "";
    public String path = "";
    public int size;
    public long uploadTimestamp;
    public String uuid = "";
    public String imageWidth = "";
    public String imageHeight = "";
    /** Download progress of this file, shared with its FileDownloadTask and the list. */
    public AttachmentState attachmentState = new AttachmentState();
}
