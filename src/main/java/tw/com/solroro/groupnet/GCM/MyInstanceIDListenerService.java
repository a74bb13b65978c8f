package tw.com.solroro.groupnet.GCM;

import instanceid.InstanceIdService;

/**
 * Has no members of its own. All behaviour comes from InstanceIdService.
 */
public class MyInstanceIDListenerService extends InstanceIdService {
}
