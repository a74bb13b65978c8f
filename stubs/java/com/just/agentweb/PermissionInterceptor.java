// Stand-in for AgentWeb's PermissionInterceptor (com.just.agentweb), a library no registry here
// serves: asked before a page gets a permission it requests; true stops the request.
package com.just.agentweb;

public interface PermissionInterceptor {
    boolean intercept(String url, String[] permissions, String action);
}
