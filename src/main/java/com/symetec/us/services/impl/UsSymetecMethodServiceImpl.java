/*
 * Singleton, created in a static initializer, that holds method listeners and the Flutter caller
 * only through weak references, so it never keeps them alive. Native calls are offered to
 * listeners until one returns a non-null result; Flutter-bound results are handed to the caller if
 * it still exists.
 */
package com.symetec.us.services.impl;

import com.symetec.us.dtos.UsMethodDto;
import com.symetec.us.dtos.UsRespondedArgsDto;
import com.symetec.us.services.UsSymetecMethodService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class UsSymetecMethodServiceImpl implements UsSymetecMethodService {
    private static UsSymetecMethodServiceImpl mInstance;
    /**
     * Keyed by the listener's toString; a different listener with the same string replaces the
     * stored entry.
     */
    private ConcurrentMap<String,WeakReference<UsSymetecMethodListener>> mListeners = new ConcurrentHashMap<>();
    private WeakReference<UsSymetecFlutterCaller> mCallerRef;

    static {
        mInstance = new UsSymetecMethodServiceImpl();
    }

    public void init(){

    }
    @Override
    public void addMethodListener(UsSymetecMethodListener ml){
        String key = ml.toString();
        // Cleared entries are pruned during the scan, and a listener already present by identity
        // is not added again.
        Iterator<WeakReference<UsSymetecMethodListener>> iterator = mListeners.values().iterator();
        while (iterator.hasNext()){
            var l = iterator.next().get();
            if(l == null){ iterator.remove(); }
            if(l == ml)
                return;
        }
        mListeners.put(key,new WeakReference<>(ml));
    }

    @Override
    public void removeMethodListener(UsSymetecMethodListener ml) {
        Iterator<WeakReference<UsSymetecMethodListener>> iterator = mListeners.values().iterator();
        while (iterator.hasNext()){
            var l = iterator.next().get();
            if(l == null || ml == l)
                iterator.remove();
        }
    }

    @Override
    public UsRespondedArgsDto callNativeMethod(UsMethodDto methodDto) {
        // ConcurrentHashMap iteration order is not insertion order, so when several listeners
        // answer, which one wins is not fixed.
        for (var itRef: mListeners.values()){
            var ml =itRef.get();
            if(ml == null)
                continue;
            var result = ml.onCalled(methodDto);
            if(result != null)
                return result;
        }
        return null;
    }

    @Override
    public void callFlutterMethod(UsRespondedArgsDto resultArgsDto) {
        WeakReference<UsSymetecFlutterCaller> callerRef = mCallerRef;
        if(callerRef == null)
            return;
        UsSymetecFlutterCaller caller = callerRef.get();
        if(caller != null) {
            caller.callFlutterMethod(resultArgsDto);
        }
    }

    public static UsSymetecMethodService getInstance(){
        return mInstance;
    }

    @Override
    public void setUsSymetecFlutterCaller(UsSymetecFlutterCaller caller) {
        // Only a weak reference is kept. The caller must be held elsewhere, or callFlutterMethod
        // silently does nothing once it is collected.
        this.mCallerRef = new WeakReference<>(caller);
    }
}
