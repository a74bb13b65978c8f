package tw.com.solroro.groupnet.JPush;

import cn.jpush.android.service.JCommonService;

/**
 * 此类繼承於JCommonService，是JPush平台的常駐Service。
 */
public class PushService extends JCommonService {
}
