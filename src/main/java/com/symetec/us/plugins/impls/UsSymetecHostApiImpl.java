/*
 * Bridges a Flutter engine and the native method service over the Usdawei channel classes. init
 * registers this object as the handler for calls from Dart, creates the outbound API, and
 * registers itself as the service's Flutter caller; finalize detaches the handler and drops the
 * outbound API. Calls from Dart are mapped to DTOs and answered by the service. Results pushed by
 * the service are mapped back and sent to Dart on the main thread.
 */
package com.symetec.us.plugins.impls;

import android.os.Handler;
import android.os.Looper;

import com.symetec.us.dtos.UsMethodDto;
import com.symetec.us.dtos.UsRespondedArgsDto;
import com.symetec.us.mappers.UsMappers;
import com.symetec.us.modules.ILogger;
import com.symetec.us.plugins.Usdawei;
import com.symetec.us.services.UsSymetecMethodService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.mapstruct.factory.Mappers;

public final class UsSymetecHostApiImpl implements Usdawei.UsSymetecHostApi, Usdawei.VoidResult, UsSymetecMethodService.UsSymetecFlutterCaller {
    private Usdawei.UsSymetecFlutterApi mFlutterApi;
    private UsMappers mUsMappers = Mappers.getMapper(UsMappers.class);
    private UsSymetecMethodService mUsSymetecMethodService = UsSymetecMethodService.instance;
    private Handler mHandler;
    public void init(FlutterPlugin.FlutterPluginBinding flutterPluginBinding){
        Usdawei.UsSymetecHostApi.setUp(flutterPluginBinding.getBinaryMessenger(),this);
        mFlutterApi = new Usdawei.UsSymetecFlutterApi(flutterPluginBinding.getBinaryMessenger());
        mUsSymetecMethodService.setUsSymetecFlutterCaller(this);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void finalize(FlutterPlugin.FlutterPluginBinding flutterPluginBinding){
        Usdawei.UsSymetecHostApi.setUp(flutterPluginBinding.getBinaryMessenger(),null);
        mFlutterApi = null;
    }

    @Override
    public void error(Throwable error) {
        ILogger.e(error,"UsSymetecHostApiImpl error");
    }

    @Override
    public void success() {
    }

    @Override
    public void callFlutterMethod(UsRespondedArgsDto resultDto) {
        // Reads the field once so a concurrent finalize cannot null it between the check and the
        // call. After finalize, results are dropped.
        Usdawei.UsSymetecFlutterApi flutterApi = mFlutterApi;
        if(flutterApi == null)
            return;
        Usdawei.RespondedArgs respondedArgs = mUsMappers.usRespondedArgsDtoToRespondedArgs(resultDto);
        // Flutter platform messages are sent from the main looper. From other threads the call is
        // posted through the handler that init created.
        if(Looper.getMainLooper().isCurrentThread()){
            flutterApi.flutterMethod(respondedArgs,this);
        }
        else{
            mHandler.post(()->flutterApi.flutterMethod(respondedArgs,this));
        }
    }
    @Override
    public Usdawei.RespondedArgs callNativeMethod(Usdawei.Method method) {
        UsMethodDto methodDto = mUsMappers.methodToUsMethodDto(method);
        UsRespondedArgsDto returnArgs = mUsSymetecMethodService.callNativeMethod(methodDto);
        return mUsMappers.usRespondedArgsDtoToRespondedArgs(returnArgs);

    }
}
