/*
 * Keeps AVAMulticast.peerRecords in step with scan callbacks, keyed by peer name. An added record
 * is copied, under the shared lock, into a stored record that is kept and rewritten in place. For
 * a removed record, the stored record and state are dropped and the peer's session is released on
 * the worker, unless the peer is still connecting or mirroring. When the set of known names
 * actually changes, a fresh sorted peer list is posted to the Listener on the main thread.
 */
package com.dorrovik.libavacast.multicast;

import android.util.Log;

import java.util.List;
import java.util.concurrent.Executor;

import nss.model.BelongingsScanObserver;
import nss.translator.PMPlayer.BelongingsRecord;

public final class DiscoveryObserver implements BelongingsScanObserver {
    @Override
    public final void addDiscoverBelongingRecord(BelongingsRecord newBR) {
        if (newBR == null) {
            return;
        }
        String name = newBR.m_Name();
        // A nameless record is dropped because the name is both the map key and the id that login
        // takes.
        if (name == null || name.isEmpty()) {
            return;
        }
        boolean fresh;
        synchronized (AVAMulticast.lock) {
            BelongingsRecord cur = AVAMulticast.peerRecords.get(name);
            fresh = cur == null;
            // A repeat report of a known name reuses the stored object, and Copy overwrites its
            // fields while the lock is held; LoginTask copies it under the same lock.
            if (fresh) {
                cur = new BelongingsRecord();
                AVAMulticast.peerRecords.put(name, cur);
            }
            cur.Copy(newBR);
        }
        // Only a first sighting notifies the listener; updates to a peer that is already known
        // stay silent.
        if (!fresh) {
            return;
        }
        Log.i(AVAMulticast.TAG, "peer found: " + name);
        AVAMulticast.Listener cb = AVAMulticast.getListener();
        if (cb == null) {
            return;
        }
        // peers() builds a new sorted list, so later map changes don't reach what the main-thread
        // listener sees.
        List<AVAPeer> snapshot = AVAMulticast.peers();
        AVAMulticast.mainHandler.post(new PeersChangedTask(cb, snapshot));
    }

    @Override
    public final void delDiscoverBelongingRecord(BelongingsRecord r) {
        if (r == null) {
            return;
        }
        String name = r.m_Name();
        if (name == null || name.isEmpty()) {
            return;
        }
        Log.i(AVAMulticast.TAG, "peer lost: " + name);
        // A peer that is still being cast to keeps its record and session
        if (AVAMulticast.state(name) != AVAMulticast.STATE_IDLE) {
            Log.i(AVAMulticast.TAG, name + " stopped advertising mid-cast, keeping its session");
            return;
        }
        boolean removed;
        synchronized (AVAMulticast.lock) {
            // removed is false when the name was never recorded; the release is still queued, but
            // the listener isn't told.
            removed = AVAMulticast.peerRecords.remove(name) != null;
            AVAMulticast.states.remove(name);
        }
        Executor ex;
        synchronized (AVAMulticast.lock) {
            ex = AVAMulticast.executor;
        }
        // After stop() the executor is null, so no release is queued here.
        if (ex != null) {
            // Sessions are only touched on the worker thread, so release it there
            ex.execute(new ReleaseSessionTask(name));
        }
        if (!removed) {
            return;
        }
        AVAMulticast.Listener cb = AVAMulticast.getListener();
        if (cb == null) {
            return;
        }
        List<AVAPeer> snapshot = AVAMulticast.peers();
        AVAMulticast.mainHandler.post(new PeersChangedTask(cb, snapshot));
    }

    @Override
    public final void OnScanEvent(int arg) {
    }
};
