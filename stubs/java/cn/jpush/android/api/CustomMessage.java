// Stands in for the JPush Android client's CustomMessage (the JPush client is not served from a
// registry): a custom (non-notification) push, handed to JPushMessageReceiver.onMessage.
package cn.jpush.android.api;

public class CustomMessage {
}
