package tw.com.solroro.groupnet.GCM;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Has no members of its own. All behaviour comes from FirebaseInstanceIdService.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
}
