package app.core;

/**
 * File, dialog, upload and formatting helpers shared by the screens.
 */
public abstract class FileUtils {
    // --- core (ChatClient, login, application) ---
    /** Added to the local clock for the time of a message that is still being sent. */
    public static long timeThreshold = 0L;

    /** Lower-case hex of the bytes, two digits each. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The bytes of a hex string (two digits a byte, either case). */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** The list cell of a message: its type, on the right side (odd) when the user sent it. */
    public static int getCellType(int aid, int type) {
        return type * 2 + (aid == ChatClient.myAid ? 1 : 0);
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteRecursive(java.io.File fileOrDirectory) {
        java.io.File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /** Asks the server for the call service's account info of the user; done is called either way. */
    public static void fetchQuickbloxInfo(callbacks.Callback done) {
        tw.com.solroro.groupnet.Common.DisposableTokenRequester.requestDisposableToken(
                ChatClient.currentServerUrl + ChatClient.apiPath + "getQuickbloxInfo", new String[0],
                new tw.com.solroro.groupnet.Common.DisposableTokenCallback() {
                    @Override
                    public void onResponse(String response) {
                        done.onDone();
                    }

                    @Override
                    public void onFailure() {
                        done.onDone();
                    }
                });
    }


    // --- main screen ---

    /**
     * Opens the app's download page (webDownloadAppURL, which getAllSetting keeps in
     * ChatClient.sessionToken) in the browser; while none is known, says so in a dialog.
     */
    public static void openUrlOrShowDialog(android.app.Activity activity) {
        if (ChatClient.sessionToken.equals("")) {
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setMessage(R.string.main_no_download_url)
                    .setPositiveButton(AppResourceIds.ok, null)
                    .show();
            return;
        }
        activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(ChatClient.sessionToken)));
    }

    /**
     * Reads the image at uri, scales it down so that its longer side is at most maxSize pixels
     * (smaller images keep their size) and writes it as a JPEG (quality 90) into the temp folder.
     * Returns that file, or null when the image cannot be read.
     */
    public static model.FileInfo compressImageFromUri(android.net.Uri uri, int maxSize) {
        try (java.io.InputStream input = tw.com.solroro.groupnet.MyApplication.instance.getContentResolver().openInputStream(uri)) {
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                return null;
            }
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > maxSize) {
                bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, bitmap.getWidth() * maxSize / longer),
                        Math.max(1, bitmap.getHeight() * maxSize / longer), true);
            }
            java.io.File file = createImageFile(tw.com.solroro.groupnet.MyApplication.cachePath);
            try (java.io.OutputStream output = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, output);
            }
            model.FileInfo fileInfo = new model.FileInfo();
            fileInfo.path = file.getAbsolutePath();
            return fileInfo;
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** A new empty JPEG file with a time-stamped name in the given folder, which is created if missing. */
    public static java.io.File createImageFile(String folderPath) throws java.io.IOException {
        java.io.File folder = new java.io.File(folderPath);
        folder.mkdirs();
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());
        return java.io.File.createTempFile("JPEG_" + stamp + "_", ".jpg", folder);
    }

    /** A dialog with the message, a button with okText that runs okListener, and Cancel. */
    public static void showConfirmDialogWithCancel(android.content.Context context, String message, String okText,
                                                   android.content.DialogInterface.OnClickListener okListener) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(AppResourceIds.cancel, null)
                .show();
    }

    /**
     * A dialog with the message, a button with okText that runs okListener, a second button with
     * extraText that runs extraListener, and Cancel.
     */
    public static void showDialogWithExtraButton(android.content.Context context, String message,
                                                 String okText, android.content.DialogInterface.OnClickListener okListener,
                                                 String extraText, android.content.DialogInterface.OnClickListener extraListener) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNeutralButton(extraText, extraListener)
                .setNegativeButton(AppResourceIds.cancel, null)
                .show();
    }

    /**
     * Posts the image file to upload/uploadavatar with the access token and the cid whose avatar
     * it becomes (0 for the user's own avatar). When the server answers with the stored
     * "filename", the callback gets the URL the avatar is now served at; a failure reports nothing.
     */
    public static void uploadAvatarFile(String filePath, boolean isMyAvatar, int cid, listener.UploadCallback callback) {
        java.io.File file = new java.io.File(filePath);
        postFile("uploadavatar", file, file.getName(), "image/jpeg", new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                String responseData = response.body().string();
                response.body().close();
                try {
                    org.json.JSONObject object = new org.json.JSONObject(responseData);
                    if (!object.isNull("filename")) {
                        callback.onUploaded(ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + object.getString("filename"));
                    }
                } catch (org.json.JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, "cid", String.valueOf(isMyAvatar ? 0 : cid));
    }

    /**
     * Posts file as fileName, with the access token and the given form fields (name and value
     * pairs), to upload/ + endpoint on the current server.
     */
    private static void postFile(String endpoint, java.io.File file, String fileName, String mimeType, okhttp3.Callback callback, String... fields) {
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("accessToken", ChatClient.accessToken);
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        body.addFormDataPart("file", fileName, okhttp3.RequestBody.create(okhttp3.MediaType.parse(mimeType), file));
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(ChatClient.currentServerUrl + ChatClient.uploadPath + endpoint)
                .post(body.build())
                .build();
        new okhttp3.OkHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Points message at the stored file the server's upload answer describes: the file's name in
     * message, the server folder in extra, the stored name in extra2, width and height in extra3
     * and extra4.
     */
    private static void pointAtStoredFile(model.ChatMessage2 message, org.json.JSONObject stored) throws org.json.JSONException {
        message.message = stored.getString("filename");
        message.extra = stored.getString("path");
        message.extra2 = stored.getString("uuid");
        message.extra3 = stored.optString("imageWidth");
        message.extra4 = stored.optString("imageHeight");
    }

    /**
     * "HH:mm"-style text (todayFormat) for a time today, otherFormat for another day of this year
     * and yearFormat for an earlier year; "" for a time of 0 or less (no message yet).
     */
    public static String formatDateRelative(long time, String todayFormat, String yearFormat, String otherFormat) {
        if (time <= 0) {
            return "";
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(time);
        String format = yearFormat;
        if (then.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)) {
            format = then.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR) ? todayFormat : otherFormat;
        }
        return new java.text.SimpleDateFormat(format, java.util.Locale.getDefault()).format(then.getTime());
    }

    // --- chat ---

    /** dp converted to pixels on this device's screen. */
    public static int dpToPx(int dp) {
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /** The app's string with this resource id. */
    public static String getStringById(int id) {
        return tw.com.solroro.groupnet.MyApplication.instance.getString(id);
    }

    /** A new empty MP4 file with a time-stamped name in the given folder, which is created if missing. */
    public static java.io.File createVideoFile(String folderPath) throws java.io.IOException {
        java.io.File folder = new java.io.File(folderPath);
        folder.mkdirs();
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());
        return java.io.File.createTempFile("VID_" + stamp + "_", ".mp4", folder);
    }

    /**
     * Queues a message for the file at path in chat (or note, when encrypted) cid, so it shows at
     * once while the file uploads. reply carries the quote and mentions to send with it, or is null.
     * Returns the queued message that uploadChatFile fills in and sends.
     */
    public static model.ChatMessage2 buildMessage(int cid, String path, model.ChatMessage2 reply, boolean encrypted) {
        model.ChatMessage2 message = reply != null ? reply : new model.ChatMessage2();
        String name = new java.io.File(String.valueOf(path)).getName();
        message.type = getFileType(name);
        message.message = name;
        message.localData = path;
        model.ChatMessage2 queued = encrypted ? ChatClient.instance.addPendingNoteComment(cid, message) : ChatClient.instance.addPendingMessage(cid, message);
        queued.uploadFlag = message.uploadFlag;
        return queued;
    }

    /** Queues a message for the file at path (see buildMessage) and uploads it (see uploadChatFile). */
    public static void prepareAndUploadFile(int cid, String path, model.ChatMessage2 reply, boolean encrypted, boolean uploadOriginal) {
        if (reply != null) {
            reply.uploadFlag = uploadOriginal;
        }
        model.ChatMessage2 queued = buildMessage(cid, path, reply, encrypted);
        queued.uploadFlag = uploadOriginal;
        uploadChatFile(new java.io.File(path).getName(), path, cid, queued, encrypted, uploadOriginal);
    }

    /**
     * Uploads the file at path as fileName to upload/file for chat cid, then sends message (queued
     * by buildMessage) pointing at it: the file's name in message, the server folder in extra, the
     * stored name in extra2, width and height in extra3 and extra4. A photo is sent scaled down
     * unless uploadOriginal. A video keeps its local path in extra2 until the upload is done, so a
     * failed one can be sent again. When the upload fails the message is marked isSendFailed.
     */
    public static void uploadChatFile(String fileName, String path, int cid, model.ChatMessage2 message, boolean encrypted, Boolean uploadOriginal) {
        model.ChatMessage2 queued = message != null ? message : buildMessage(cid, path, null, encrypted);
        queued.isSendFailed = false;
        if (queued.type == model.ChatMessage2.MessageType.Video.getCode()) {
            queued.extra2 = path;
        }
        java.io.File file = new java.io.File(path);
        if (queued.type == model.ChatMessage2.MessageType.Photo.getCode() && !Boolean.TRUE.equals(uploadOriginal)
                && !getFileExtension(fileName).equals("gif")) {
            model.FileInfo scaled = compressImageFromUri(android.net.Uri.fromFile(file), 1920);
            if (scaled != null) {
                file = new java.io.File(scaled.path);
            }
        }
        android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());
        postFile("file", file, fileName, "application/octet-stream", new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                e.printStackTrace();
                mainThread.post(() -> markSendFailed(cid, queued));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                String responseData = response.body().string();
                response.body().close();
                try {
                    if (!response.isSuccessful()) {
                        mainThread.post(() -> markSendFailed(cid, queued));
                        return;
                    }
                    pointAtStoredFile(queued, new org.json.JSONObject(responseData));
                    mainThread.post(() -> {
                        if (encrypted) {
                            ChatClient.instance.sendNoteComment(cid, queued);
                        } else {
                            ChatClient.instance.sendMessage(cid, queued);
                        }
                    });
                } catch (org.json.JSONException ex) {
                    ex.printStackTrace();
                    mainThread.post(() -> markSendFailed(cid, queued));
                }
            }
        }, "cid", String.valueOf(cid));
    }

    /** Marks a queued message whose file could not be uploaded, and redraws the open chat. */
    public static void markSendFailed(int cid, model.ChatMessage2 message) {
        message.isSendFailed = true;
        if (ChatClient.messageListener != null) {
            ChatClient.messageListener.onMessagesUpdated(cid, false, true);
        }
    }

    /** Shows message with one button that only closes the dialog. */
    public static void showAlertDialog(android.content.Context context, String message, String buttonText) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }

    /** Runs task on the main thread after delayMillis. */
    public static void postDelayed(Runnable task, long delayMillis) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /**
     * The lists a chat screen shows, in row order: search results (expandMode) are noteMessages;
     * a note (encrypted) shows its messages, then its comments, then the comments not yet sent; a
     * chat shows its messages, then the ones not yet sent. A missing list counts as empty.
     */
    public static java.util.List<java.util.ArrayList<model.ChatMessage2>> getMessageLists(int cid, boolean expandMode, boolean encrypted) {
        ChatClient client = ChatClient.instance;
        java.util.List<java.util.ArrayList<model.ChatMessage2>> lists = new java.util.ArrayList<>();
        if (expandMode) {
            lists.add(client.noteMessages.get(cid));
        } else if (encrypted) {
            lists.add(client.groupMessages.get(cid));
            lists.add(client.groupComments.get(cid));
            lists.add(client.noteComments.get(cid));
        } else {
            lists.add(client.channelMessages.get(cid));
            lists.add(client.pendingMessages.get(cid));
        }
        while (lists.remove(null)) {
        }
        return lists;
    }

    /** Number of rows getMessage serves for this chat screen. */
    public static int getMessageCount(int cid, boolean expandMode, boolean encrypted) {
        int count = 0;
        for (java.util.ArrayList<model.ChatMessage2> list : getMessageLists(cid, expandMode, encrypted)) {
            count += list.size();
        }
        return count;
    }

    /** The message in row position of this chat screen (see getMessageLists), or null past the end. */
    public static model.ChatMessage2 getMessage(int cid, int position, boolean expandMode, boolean encrypted) {
        if (position < 0) {
            return null;
        }
        for (java.util.ArrayList<model.ChatMessage2> list : getMessageLists(cid, expandMode, encrypted)) {
            if (position < list.size()) {
                return list.get(position);
            }
            position -= list.size();
        }
        return null;
    }

    // --- notes, galleries, cloud files, sharing ---

    /** Shows message with one button; listener runs when the button is tapped. */
    public static void showConfirmDialog(android.content.Context context, String message, String buttonText, android.content.DialogInterface.OnClickListener listener) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .show();
    }

    /** The display name the provider gives for uri, else the last segment of its path. */
    public static String getFileName(android.net.Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (android.database.Cursor cursor = tw.com.solroro.groupnet.MyApplication.instance.getContentResolver()
                    .query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /** Copies the content of uri into file; returns false when it cannot be read or written. */
    public static boolean copyUriToFile(android.content.Context context, android.net.Uri uri, java.io.File file) {
        try (java.io.InputStream input = context.getContentResolver().openInputStream(uri);
             java.io.OutputStream output = new java.io.FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            return true;
        } catch (java.io.IOException | RuntimeException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** Copies uri into the app's temp folder under its own file name and returns that path. */
    public static String copyUriToTempFile(android.net.Uri uri, android.content.Context context) throws java.io.IOException {
        java.io.File folder = new java.io.File(tw.com.solroro.groupnet.MyApplication.cachePath);
        folder.mkdirs();
        java.io.File file = new java.io.File(folder, new java.io.File(String.valueOf(getFileName(uri))).getName());
        if (!copyUriToFile(context, uri, file)) {
            throw new java.io.IOException("cannot copy " + uri);
        }
        return file.getAbsolutePath();
    }

    /** Reads uri's stream into a temp file and returns its path; null when it cannot be read. */
    public static String getPathFromInputStreamUri(android.content.Context context, android.net.Uri uri) {
        try {
            return copyUriToTempFile(uri, context);
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** The message type a file is sent as, by its extension. */
    public static int getFileType(String fileName) {
        String ext = getFileExtension(fileName);
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("bmp") || ext.equals("gif")) {
            return model.ChatMessage2.MessageType.Photo.getCode();
        } else if (ext.equals("mp4")) {
            return model.ChatMessage2.MessageType.Video.getCode();
        } else if (ext.equals("mp3") || ext.equals("m4a") || ext.equals("aac")) {
            return model.ChatMessage2.MessageType.Audio.getCode();
        }
        return model.ChatMessage2.MessageType.File.getCode();
    }

    /** timestamp (milliseconds) in the given SimpleDateFormat pattern. */
    public static String formatDate(long timestamp, String pattern) {
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(new java.util.Date(timestamp));
    }

    /** size in bytes as B, KB or MB with one decimal, e.g. 1536 gives "1.5 KB". */
    public static String formatFileSize(int size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f KB", size / 1024.0);
        }
        return String.format(java.util.Locale.ROOT, "%.1f MB", size / (1024.0 * 1024.0));
    }

    /**
     * Posts the file at path to upload/app/uploadFile with the access token. The server keeps it
     * in the user's cloud files and answers with its record (filename, path, uuid, imageWidth,
     * imageHeight); the callback gets a message pointing at that file as uploadChatFile fills one,
     * ready to send, or null and true on failure. The callback runs on the main thread.
     */
    public static void uploadFileWithCallback(String fileName, String path, callback.ImportCallback callback) {
        android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());
        postFile("app/uploadFile", new java.io.File(path), fileName, "application/octet-stream", new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                e.printStackTrace();
                mainThread.post(() -> callback.onImported(null, true));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                String responseData = response.body().string();
                response.body().close();
                model.ChatMessage2 message = null;
                try {
                    if (response.isSuccessful()) {
                        org.json.JSONObject object = new org.json.JSONObject(responseData);
                        message = new model.ChatMessage2();
                        message.type = getFileType(object.getString("filename"));
                        pointAtStoredFile(message, object);
                    }
                } catch (org.json.JSONException ex) {
                    ex.printStackTrace();
                    message = null;
                }
                model.ChatMessage2 result = message;
                mainThread.post(() -> callback.onImported(result, result == null));
            }
        });
    }

    /**
     * Uploads paths[index] and the ones after it, one at a time, into gallery gid
     * (upload/app/uploadGalleryPhoto). After each upload the server has accepted, the callback
     * gets that path's index (on a background thread); a failed upload stops the run.
     */
    public static void uploadFilesSequentially(int gid, java.util.ArrayList paths, int index, listener.UploadCallback callback) {
        if (index >= paths.size()) {
            return;
        }
        java.io.File file = new java.io.File((String) paths.get(index));
        postFile("app/uploadGalleryPhoto", file, file.getName(), "application/octet-stream", new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                boolean uploaded = response.isSuccessful();
                response.close();
                if (uploaded) {
                    callback.onProgress(index);
                    uploadFilesSequentially(gid, paths, index + 1, callback);
                }
            }
        }, "gid", String.valueOf(gid));
    }

    // --- groups ---

    // --- media and downloads ---

    /**
     * The part of the name after its last ".", in lower case; "" when the name has no ".".
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Re-encodes the image at uri as a JPEG (quality 80) of the same width and height in the temp
     * folder, and returns that file; null when the image cannot be read.
     */
    public static model.FileInfo compressImageUriKeepSize(android.net.Uri uri) {
        try (java.io.InputStream input = tw.com.solroro.groupnet.MyApplication.instance.getContentResolver().openInputStream(uri)) {
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                return null;
            }
            java.io.File folder = new java.io.File(tw.com.solroro.groupnet.MyApplication.cachePath);
            folder.mkdirs();
            java.io.File file = new java.io.File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (java.io.OutputStream output = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, output);
            }
            model.FileInfo fileInfo = new model.FileInfo();
            fileInfo.path = file.getAbsolutePath();
            return fileInfo;
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // --- push and calls ---
}
