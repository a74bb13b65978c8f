/*
 * An empty activity that adds nothing to the platform Activity.
 */
package tw.com.solroro.groupnet;

import android.app.Activity;

public class PhoneCallActivity extends Activity
{
}
