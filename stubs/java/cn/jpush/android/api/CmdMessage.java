// Stands in for the JPush Android client's CmdMessage (the JPush client is not served from a
// registry): the result of a client command, handed to JPushMessageReceiver.onCommandResult.
package cn.jpush.android.api;

public class CmdMessage {
}
