package tw.com.solroro.FPCDynamicForm.Model;

import tw.com.solroro.groupnet.Common.DisposableToken;

/**
 * The answer of the one-time token request: {data: {accessTokenSHA256}}.
 */
public class DisposableTokenMainMenu {
    public DisposableToken data = new DisposableToken();
}
