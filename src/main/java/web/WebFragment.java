/*
 * Hosts an AgentWeb page inside a plain FrameLayout made in onCreateView. onViewCreated sets the
 * activity title from "titlename" when present and loads "url_key". The pause, resume and
 * destroy-view callbacks are passed on to the WebView, and onFragmentKeyDown forwards key presses
 * to AgentWeb.
 */
package web;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.just.agentweb.AgentWeb;

import app.core.WebChromeUiController;

/**
 * Shows the page at the "url_key" argument in an AgentWeb, with the "titlename" argument as the
 * screen's title when there is one.
 */
public class WebFragment extends Fragment {
    public AgentWeb agentWeb;

    /**
     * The bundle is required: onViewCreated reads the arguments without checking for null.
     */
    public static WebFragment newInstance(Bundle bundle) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This empty FrameLayout is the parent that AgentWeb attaches its view to in
        // onViewCreated.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getArguments().getString("titlename");
        if (title != null) {
            getActivity().setTitle(title);
        }
        agentWeb = AgentWeb.with(getActivity())
                .setAgentWebParent((ViewGroup) view)
                .setAgentWebUIController(new WebChromeUiController(getActivity()))
                .go(getArguments().getString("url_key"));
    }

    @Override
    public void onPause() {
        // agentWeb is null before onViewCreated and after onDestroyView, hence this check and the
        // ones below.
        if (agentWeb != null) {
            agentWeb.getWebCreator().getWebView().onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (agentWeb != null) {
            agentWeb.getWebCreator().getWebView().onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (agentWeb != null) {
            agentWeb.getWebCreator().getWebView().destroy();
            // Nulling the field makes any later pause, resume or key call skip the destroyed
            // WebView.
            agentWeb = null;
        }
        super.onDestroyView();
    }

    /**
     * The back key goes back in the page history first; false when there is none.
     */
    public boolean onFragmentKeyDown(int keyCode, KeyEvent event) {
        // Returns false while no AgentWeb exists; otherwise it returns whatever handleKeyEvent
        // answers.
        return agentWeb != null && agentWeb.handleKeyEvent(keyCode, event);
    }
}
