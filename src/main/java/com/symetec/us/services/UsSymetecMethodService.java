/*
 * Contract for a two-way method bridge: registered listeners answer calls coming from Flutter, and
 * one registered caller sends results back. The shared instance is the implementation's singleton.
 */
package com.symetec.us.services;

import com.symetec.us.dtos.UsMethodDto;
import com.symetec.us.dtos.UsRespondedArgsDto;
import com.symetec.us.services.impl.UsSymetecMethodServiceImpl;

public interface UsSymetecMethodService {
    public static UsSymetecMethodService instance =  UsSymetecMethodServiceImpl.getInstance();
    void init();

    void addMethodListener(UsSymetecMethodListener methodListener);
    void removeMethodListener(UsSymetecMethodListener methodListener);
    UsRespondedArgsDto callNativeMethod(UsMethodDto methodDto);
    void callFlutterMethod(UsRespondedArgsDto resultArgsDto);
    void setUsSymetecFlutterCaller(UsSymetecFlutterCaller caller);

    interface UsSymetecMethodListener {
        /**
         * Returning null lets the next listener try.
         */
        UsRespondedArgsDto onCalled(UsMethodDto methodDto);
    }
    interface UsSymetecFlutterCaller {
        void callFlutterMethod(UsRespondedArgsDto resultArgsDto);
    }

}
