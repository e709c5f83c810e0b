package com.galrovel.android.sdk.zplayad.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.galrovel.android.sdk.zplayad.ads.intersititial.IntersititialAD;
import com.galrovel.android.sdk.zplayad.ads.intersititial.IntersititialADListener;
import com.galrovel.android.sdk.zplayad.ads.splash.SplashAD;
import com.galrovel.android.sdk.zplayad.ads.splash.SplashADListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's screen using the library: a splash ad in a container, then an interstitial once the
 * splash has closed. Each listener event is printed.
 */
public class ExampleActivity extends Activity implements SplashADListener, IntersititialADListener {

    static final String APP_KEY = "example-app-key";

    /**
     * Package-private so the launcher can wait on it. Each listener call adds one entry, in call
     * order.
     */
    final List<String> events = new ArrayList<String>();
    private SplashAD splash;
    private IntersititialAD interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        // The splash reports back through this activity's SplashADListener methods.
        splash = new SplashAD(this, container, APP_KEY, this);
    }

    private void event(String event) {
        events.add(event);
        System.out.println("[ExampleActivity] " + event);
    }

    private void showInterstitial() {
        interstitial = new IntersititialAD(this, APP_KEY, this);
        interstitial.showIntersititial();
    }

    @Override
    protected void onDestroy() {
        // Stays null until the splash has closed or failed, so the interstitial may not exist yet.
        if (interstitial != null) {
            interstitial.destory();
        }
        // Always set in onCreate, so no null check is needed.
        splash.destory();
        super.onDestroy();
    }

    public void onSplashShow() { event("onSplashShow"); }
    public void onSplashClick() { event("onSplashClick"); }
    /**
     * Both ways the splash can end lead to the interstitial, so a failed splash still gets one.
     */
    public void onSplashClose() { event("onSplashClose"); showInterstitial(); }
    public void onSplashFailed(String msg) { event("onSplashFailed " + msg); showInterstitial(); }

    public void onIntersititialRequest(String msg) { event("onIntersititialRequest " + msg); }
    public void onIntersititialRequestFailed(String msg) { event("onIntersititialRequestFailed " + msg); }
    public void onIntersititialPrepare(String msg) { event("onIntersititialPrepare " + msg); }
    public void onIntersititialShow(String msg) { event("onIntersititialShow " + msg); }
    public void onIntersititialShowFailed(String msg) { event("onIntersititialShowFailed " + msg); }
    public void onIntersititialClick() { event("onIntersititialClick"); }
    public void onIntersititialDismiss() { event("onIntersititialDismiss"); }
}
