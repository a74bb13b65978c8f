package callbacks;

/** Completion of a background fetch such as FileUtils.fetchQuickbloxInfo. */
public interface Callback {
    void onDone();
}
