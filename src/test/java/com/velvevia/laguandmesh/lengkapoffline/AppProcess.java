package com.velvevia.laguandmesh.lengkapoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services, for the start and the tests: one app process that
 * runs each service the app starts, in turn, until none is left, and records every local
 * broadcast.
 */
class AppProcess
{
    /**
     * The filter listens for every sender's every answer, for example
     * com.example.audioplayer.FileDownloader.broadcast.PROGRESS.
     */
    private static final String[] SENDERS = {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
            "AudioCacheUpdater"};
    private static final String[] BROADCASTS = ("STATUS_CHANGE DOWNLOADING PROGRESS DOWNLOADED ALREADY_IN_CACHE DELETED"
            + " LOADED SAVED CANCELLED ERROR FILE_NOT_FOUND PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED"
            + " PLAYLIST_SAVED").split(" ");

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AppProcess()
    {
        // A new process: no receivers and no caches left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.setCurrentPlaylist(null);
        // FileDeleter's work runs when it is asked, and its answer waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final IntentFilter filter = new IntentFilter();
        // The senders add CATEGORY_DEFAULT, and a filter matches only when it holds every category
        // of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(final String broadcast : BROADCASTS)
        {
            for(final String sender : SENDERS)
                filter.addAction("com.example.audioplayer." + sender + ".broadcast." + broadcast);
            filter.addAction(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The last broadcast whose action ends with the given text, or null.
     */
    Intent broadcast(final String action)
    {
        // Searches newest first and matches on the end, so one word covers every sender.
        for(int i = broadcasts.size() - 1; i >= 0; i--)
            if(broadcasts.get(i).getAction().endsWith(action))
                return broadcasts.get(i);
        return null;
    }

    /**
     * Starts the intent as the app does, then runs the services.
     */
    void start(final Intent intent) throws Exception
    {
        app.startService(intent);
        runStartedServices();
    }

    /**
     * Binds to AudioCacheService, created when it is not running, and returns what its binder hands
     * back.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() throws Exception
    {
        // The service is created without a start and stays in running, so a later start reuses the
        // bound instance.
        return ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class.getName(), new Intent())
                .get().onBind(new Intent())).getService();
    }

    /**
     * Hands each started intent to its service, created when it is not running, and lets every
     * looper finish its work; a service that stopped itself is destroyed.
     */
    void runStartedServices() throws Exception
    {
        // Idle first, so broadcasts and posts the caller left pending run and can themselves start
        // services.
        idle();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
        {
            final String className = intent.getComponent().getClassName();
            // A running service is reused, as Android does, and startId grows with each start.
            final ServiceController<? extends Service> controller = service(className, intent);
            controller.withIntent(intent).startCommand(0, ++startId);
            idle();
            // An IntentService stops itself once its queue is empty. Destroying it lets the next
            // start create it afresh and rerun onCreate.
            if(shadowOf(controller.get()).isStoppedBySelf())
            {
                controller.destroy();
                running.remove(className);
                idle();
            }
        }
    }

    private ServiceController<? extends Service> service(final String className, final Intent intent) throws Exception
    {
        ServiceController<? extends Service> controller = running.get(className);
        if(controller == null)
        {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            running.put(className, controller);
        }
        return controller;
    }

    static void idle()
    {
        // Two passes, so work that one looper posts to another during the first pass also runs.
        for(int pass = 0; pass < 2; pass++)
            for(final Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
    }
}
