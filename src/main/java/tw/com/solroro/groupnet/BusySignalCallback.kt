/*
 * Empty callback for the busy-signal request; any response and any failure are simply ignored.
 */
package tw.com.solroro.groupnet

import tw.com.solroro.groupnet.Common.DisposableTokenCallback

/**
 * 送出 busy signal 的簡化 callback。
 */
class BusySignalCallback : DisposableTokenCallback {
    override fun onResponse(jsonString: String) {
    }

    override fun onFailure() {
    }
}
