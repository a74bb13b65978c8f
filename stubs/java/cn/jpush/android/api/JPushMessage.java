// Stands in for the JPush Android client's JPushMessage (the JPush client is not served from a
// registry): the result of an alias, tag or mobile-number operation.
package cn.jpush.android.api;

public class JPushMessage {
}
