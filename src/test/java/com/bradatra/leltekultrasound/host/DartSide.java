/*
 * Simulates the Dart side by exchanging Pigeon messages on two BasicMessageChannels over the
 * engine cached under "engine_id_symetec". The constructor registers a handler on the PUSH channel
 * that records every RespondedArgs the host sends. call sends a Method on the CALL channel and
 * pumps the main looper until the reply arrives. awaitPush pumps the looper until a matching push
 * has been recorded. Both loops idle the main looper in 10 ms steps, because that is where replies
 * and pushes get delivered.
 */
package com.bradatra.leltekultrasound.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.symetec.us.plugins.Usdawei;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MessageCodec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Plays the Dart side of the Flutter UI, which is not in this project: it calls the host through
 * the Pigeon channel callNativeMethod and takes the host's flutterMethod pushes, through the
 * engine that the app cached.
 */
public final class DartSide {
    public static final String CALL = "dev.flutter.pigeon.us_symetec.UsSymetecHostApi.callNativeMethod";
    public static final String PUSH = "dev.flutter.pigeon.us_symetec.UsSymetecFlutterApi.flutterMethod";

    /**
     * Never cleared, so it grows over a test. Iterating it requires holding its lock, as awaitPush
     * and ConnectionScreenTest.progress do.
     */
    public final List<Usdawei.RespondedArgs> pushes = Collections.synchronizedList(new ArrayList<>());
    private final FlutterEngine engine;
    private final BasicMessageChannel<Object> call;
    private final Consumer<String> log;

    public DartSide(Consumer<String> log) {
        this.log = log;
        engine = FlutterEngineCache.getInstance().get("engine_id_symetec");
        if (engine == null) throw new IllegalStateException("the app has not cached its Flutter engine");
        MessageCodec<Object> codec = Usdawei.UsSymetecHostApi.getCodec();
        call = new BasicMessageChannel<>(engine.getDartExecutor(), CALL, codec);
        // Each push message is a list whose first element is the RespondedArgs; the handler
        // acknowledges it with an empty list.
        new BasicMessageChannel<>(engine.getDartExecutor(), PUSH, codec).setMessageHandler((message, reply) -> {
            Usdawei.RespondedArgs args = (Usdawei.RespondedArgs) ((List<?>) message).get(0);
            log.accept("host -> dart: type=" + args.getType() + " action=" + args.getAction() + " code=" + args.getCode()
                    + " route=" + args.getRouterPath() + " args=" + args.getArgs() + " " + nullToEmpty(args.getDescription()));
            pushes.add(args);
            reply.reply(new ArrayList<>());
        });
    }

    /** Calls a host method as the Dart side would and waits for the reply (null when none answers). */
    public Usdawei.RespondedArgs call(String className, String name, String args) {
        Usdawei.Method method = new Usdawei.Method.Builder()
                .setClassName(className).setName(name).setArgs(args).setAsArgsJson(false).setAsStatic(false).build();
        log.accept("dart -> host: " + className + " " + name + (args == null ? "" : " " + args));
        AtomicReference<Object> reply = new AtomicReference<>();
        ArrayList<Object> message = new ArrayList<>();
        message.add(method);
        // A null reply is stored as an empty list, so the loop can tell "answered with nothing"
        // apart from "not answered yet", which is the reference's own null.
        call.send(message, r -> reply.set(r == null ? new ArrayList<>() : r));
        // After 20 s without a reply, the call fails with an AssertionError.
        long end = System.currentTimeMillis() + 20_000;
        while (reply.get() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply to " + name);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(5);
        }
        List<?> list = (List<?>) reply.get();
        // An empty reply list gives a null answer and a single element is the RespondedArgs. A
        // list of more than one element is treated as an error reply.
        if (list.size() > 1) throw new AssertionError("host error for " + name + ": " + list);
        Usdawei.RespondedArgs answer = list.isEmpty() ? null : (Usdawei.RespondedArgs) list.get(0);
        log.accept("host reply: " + (answer == null ? "null" : "code=" + answer.getCode() + " args=" + answer.getArgs()));
        return answer;
    }

    /** Embeds a platform view of the given type, as the Flutter UI does: the engine makes it. */
    public View embed(int id, String viewType) {
        // Creates the view with null creation params, through the engine's own controller, so the
        // app's registered factory builds it.
        return engine.getPlatformViewsController().createPlatformView(id, viewType, null).getView();
    }

    /** Runs the main looper until a push of the given type and action arrives. */
    public Usdawei.RespondedArgs awaitPush(long type, Long action, long timeoutMs) {
        // A null action matches any action. The first matching push in arrival order is returned,
        // so a push recorded earlier satisfies a later wait at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (pushes) {
                for (Usdawei.RespondedArgs a : pushes) {
                    if (a.getType() == type && (action == null || action.equals(a.getAction()))) return a;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
        throw new AssertionError("no push of type " + type + " action " + action);
    }

    /**
     * An interrupt stops this sleep early without throwing, and the thread's interrupt flag is set
     * again.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
