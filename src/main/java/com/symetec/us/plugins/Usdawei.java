/*
 * Defines the two message types sent over the us_symetec channels, a codec that tags them and
 * flattens them into lists, and two endpoints. UsSymetecHostApi.setUp registers a handler on a
 * background task queue. The handler decodes an incoming Method, passes it to callNativeMethod,
 * and replies with either a one-element list holding the RespondedArgs or the three-element error
 * list from wrapError. UsSymetecFlutterApi.flutterMethod goes the other way: it sends a
 * RespondedArgs to Dart and uses the length of the reply list to choose between success and a
 * FlutterError. In each message type, toList and fromList share a fixed field order that
 * PigeonCodec relies on.
 */
package com.symetec.us.plugins;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Generated class from Pigeon holding the messages, codec and APIs of the us_symetec channels. */
public class Usdawei {

    /**
     * Builds the three-element error reply that is sent instead of a result. A FlutterError keeps
     * its own code, message and details. Any other throwable is described by its toString, its
     * simple class name, and its cause plus stack trace; for example, new
     * IllegalStateException("x") gives ["java.lang.IllegalStateException: x",
     * "IllegalStateException", "Cause: null, Stacktrace: ..."].
     */
    @CanIgnoreReturnValue
    protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(exception.toString());
            errorList.add(exception.getClass().getSimpleName());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
        return errorList;
    }

    /**
     * Reported to a VoidResult when a flutterMethod reply is not a list; its details are an empty
     * string, so it still fills all three error slots.
     */
    protected static FlutterError createConnectionError(@NonNull String channelName) {
        return new FlutterError("channel-error", "Unable to establish connection on channel: " + channelName + ".", "");
    }

    
    /** Asynchronous error handling return type for API method returns. */
    public interface Result<T> {
        /** Success case callback method for handling returns. */
        void success(@Nullable T result);

        /** Failure case callback method for handling errors. */
        void error(@NonNull Throwable error);
    }
    /** Asynchronous error handling return type for nullable API method returns. */
    public interface NullableResult<T> {
        /** Success case callback method for handling returns. */
        void success(@Nullable T result);

        /** Failure case callback method for handling errors. */
        void error(@NonNull Throwable error);
    }
    /** Asynchronous error handling return type for void API method returns. */
    public interface VoidResult {
        /** Success case callback method for handling returns. */
        void success();

        /** Failure case callback method for handling errors. */
        void error(@NonNull Throwable error);
    }
    /**
     * Error class for passing custom error details to Flutter via a thrown PlatformException.
     * @see FlutterError#FlutterError(String, String, Object) for details on the constructor args.
     */
    public static class FlutterError extends RuntimeException {

        /** The error code. */
        public final String code;

        /** The error details. Must be a datatype supported by the api codec. */
        public final Object details;



    /**
     * message goes to RuntimeException, so getMessage returns it, while code and details are
     * stored as given; wrapError reads the three back in the order code, message, details.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class Method {
        /**
         * Message type for a native call request: name and className are required, while the other
         * four fields may stay null.
         */
        private String name;

        public String getName() {
            return name;
        }

        /**
         * Rejects null at runtime with IllegalStateException; this is how both fromList and build
         * enforce a required name, and setClassName does the same for className.
         */
        public void setName(@NonNull String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"name\" is null.");
            }
            this.name = setterArg;
        }
        private String className;
    
        public String getClassName() {
            return className;
        }
    
        public void setClassName(@NonNull String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"className\" is null.");
            }
            this.className = setterArg;
        }
        /**
         * Null here means the flag was not sent; UsMappersImpl then keeps the DTO default, which
         * is false for asStatic and true for asArgsJson.
         */
        private @Nullable Boolean asStatic;
    
        public @Nullable Boolean getAsStatic() {
            return asStatic;
        }
    
        public void setAsStatic(@Nullable Boolean setterArg) {
          
            this.asStatic = setterArg;
        }
        private @Nullable Boolean asArgsJson;
    
        public @Nullable Boolean getAsArgsJson() {
            return asArgsJson;
        }
    
        public void setAsArgsJson(@Nullable Boolean setterArg) {
          
            this.asArgsJson = setterArg;
        }
        private @Nullable String args;
    
        public @Nullable String getArgs() {
            return args;
        }
    
        public void setArgs(@Nullable String setterArg) {
          
            this.args = setterArg;
        }
        private @Nullable String description;
    
        public @Nullable String getDescription() {
            return description;
        }
    
        public void setDescription(@Nullable String setterArg) {
          
            this.description = setterArg;
        }
    
    /** Constructor is non-public; use Builder. */
    Method() {}
    /**
     * Compares all six fields, calling equals directly on name and className, so it assumes both
     * were set through the setters or fromList, which reject null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
        return true;
        }
        if (o == null || getClass() != o.getClass()) {
        return false;
        }
        Method that = (Method) o;
        return name.equals(that.name)
        && className.equals(that.className)
        && Objects.equals(asStatic, that.asStatic)
        && Objects.equals(asArgsJson, that.asArgsJson)
        && Objects.equals(args, that.args)
        && Objects.equals(description, that.description);
    }

    /**
     * Hashes the same six fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, className, asStatic, asArgsJson, args, description);
    }
    /**
     * Builder fields start null and are not checked as they are set, so a missing name or
     * className shows up only in build.
     */
    public static final class Builder {

    private @Nullable String name;
        public @NonNull Builder setName(@NonNull String setterArg) {
            this.name = setterArg;
            return this;
        }
    private @Nullable String className;
        public @NonNull Builder setClassName(@NonNull String setterArg) {
            this.className = setterArg;
            return this;
        }
    private @Nullable Boolean asStatic;
        public @NonNull Builder setAsStatic(@Nullable Boolean setterArg) {
            this.asStatic = setterArg;
            return this;
        }
    private @Nullable Boolean asArgsJson;
        public @NonNull Builder setAsArgsJson(@Nullable Boolean setterArg) {
            this.asArgsJson = setterArg;
            return this;
        }
    private @Nullable String args;
        public @NonNull Builder setArgs(@Nullable String setterArg) {
            this.args = setterArg;
            return this;
        }
    private @Nullable String description;
        public @NonNull Builder setDescription(@Nullable String setterArg) {
            this.description = setterArg;
            return this;
        }
    /**
     * Copies each builder field through the instance setters, so build throws
     * IllegalStateException if name or className was never set.
     */
    public @NonNull Method build() {
        Method pigeonReturn = new Method();
        pigeonReturn.setName(name);
        pigeonReturn.setClassName(className);
        pigeonReturn.setAsStatic(asStatic);
        pigeonReturn.setAsArgsJson(asArgsJson);
        pigeonReturn.setArgs(args);
        pigeonReturn.setDescription(description);
        return pigeonReturn;
    }
  }
  /**
   * Flattens the fields into a six-slot list in this order: name, className, asStatic, asArgsJson,
   * args, description. fromList reads the same indices and the Dart side must use the same order,
   * so reordering either side breaks decoding.
   */
  @NonNull
  ArrayList<Object> toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(6);
    toListResult.add(name);
    toListResult.add(className);
    toListResult.add(asStatic);
    toListResult.add(asArgsJson);
    toListResult.add(args);
    toListResult.add(description);
    return toListResult;
  }

  /**
   * Rebuilds a Method from a list in toList's order. A short list throws
   * IndexOutOfBoundsException, a wrong element type throws ClassCastException, and a null name or
   * className throws IllegalStateException from the setters.
   */
  static @NonNull Method fromList(@NonNull ArrayList<Object> list) {
    Method pigeonResult = new Method();
    Object name = list.get(0);
    pigeonResult.setName((String)name);
    Object className = list.get(1);
    pigeonResult.setClassName((String)className);
    Object asStatic = list.get(2);
    pigeonResult.setAsStatic((Boolean)asStatic);
    Object asArgsJson = list.get(3);
    pigeonResult.setAsArgsJson((Boolean)asArgsJson);
    Object args = list.get(4);
    pigeonResult.setArgs((String)args);
    Object description = list.get(5);
    pigeonResult.setDescription((String)description);
    return pigeonResult;
  }
}
  /** Generated class from Pigeon that represents data sent in messages. */
    public static final class RespondedArgs {
        /**
         * Message type for a native call's result: only type is required, and the other six fields
         * may be null.
         */
        private @Nullable String args;
    
        public @Nullable String getArgs() {
            return args;
        }
    
        public void setArgs(@Nullable String setterArg) {
          
            this.args = setterArg;
        }
        private @Nullable String description;
    
        public @Nullable String getDescription() {
            return description;
        }
    
        public void setDescription(@Nullable String setterArg) {
          
            this.description = setterArg;
        }
        private @Nullable String routerPath;
    
        public @Nullable String getRouterPath() {
            return routerPath;
        }
    
        public void setRouterPath(@Nullable String setterArg) {
          
            this.routerPath = setterArg;
        }
        private Long type;

        public Long getType() {
            return type;
        }

        /**
         * The only setter in this type that rejects null, so fromList and build both fail here
         * when type is missing.
         */
        public void setType(@NonNull Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"type\" is null.");
            }
            this.type = setterArg;
        }
        private @Nullable Boolean asArgsJson;
    
        public @Nullable Boolean getAsArgsJson() {
            return asArgsJson;
        }
    
        public void setAsArgsJson(@Nullable Boolean setterArg) {
          
            this.asArgsJson = setterArg;
        }
        private @Nullable Long action;
    
        public @Nullable Long getAction() {
            return action;
        }
    
        public void setAction(@Nullable Long setterArg) {
          
            this.action = setterArg;
        }
        private @Nullable Long code;
    
        public @Nullable Long getCode() {
            return code;
        }
    
        public void setCode(@Nullable Long setterArg) {
          
            this.code = setterArg;
        }
    
    /**
     * Compares all seven fields, calling equals directly on type, so it assumes type was set,
     * which setType and fromList enforce.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
        return true;
        }
        if (o == null || getClass() != o.getClass()) {
        return false;
        }
        RespondedArgs that = (RespondedArgs) o;
        return Objects.equals(args, that.args)
        && Objects.equals(description, that.description)
        && Objects.equals(routerPath, that.routerPath)
        && type.equals(that.type)
        && Objects.equals(asArgsJson, that.asArgsJson)
        && Objects.equals(action, that.action)
        && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(args, description, routerPath, type, asArgsJson, action, code);
    }
    /**
     * As with Method's builder, this builder accepts a null type, and only build, through setType,
     * throws when type is missing.
     */
    public static final class Builder {

    private @Nullable String args;
        public @NonNull Builder setArgs(@Nullable String setterArg) {
            this.args = setterArg;
            return this;
        }
    private @Nullable String description;
        public @NonNull Builder setDescription(@Nullable String setterArg) {
            this.description = setterArg;
            return this;
        }
    private @Nullable String routerPath;
        public @NonNull Builder setRouterPath(@Nullable String setterArg) {
            this.routerPath = setterArg;
            return this;
        }
    private @Nullable Long type;
        public @NonNull Builder setType(@Nullable Long setterArg) {
            this.type = setterArg;
            return this;
        }
    private @Nullable Boolean asArgsJson;
        public @NonNull Builder setAsArgsJson(@Nullable Boolean setterArg) {
            this.asArgsJson = setterArg;
            return this;
        }
    private @Nullable Long action;
        public @NonNull Builder setAction(@Nullable Long setterArg) {
            this.action = setterArg;
            return this;
        }
    private @Nullable Long code;
        public @NonNull Builder setCode(@Nullable Long setterArg) {
            this.code = setterArg;
            return this;
        }
    public @NonNull RespondedArgs build() {
        RespondedArgs pigeonReturn = new RespondedArgs();
        pigeonReturn.setArgs(args);
        pigeonReturn.setDescription(description);
        pigeonReturn.setRouterPath(routerPath);
        // The mapper always supplies type from a primitive long, so RespondedArgs built from a
        // UsRespondedArgsDto never hits this check.
        pigeonReturn.setType(type);
        pigeonReturn.setAsArgsJson(asArgsJson);
        pigeonReturn.setAction(action);
        pigeonReturn.setCode(code);
        return pigeonReturn;
    }
  }
  /**
   * Flattens the fields into seven slots in this order: args, description, routerPath, type,
   * asArgsJson, action, code; fromList and the Dart side depend on this exact order.
   */
  @NonNull
  ArrayList<Object> toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(7);
    toListResult.add(args);
    toListResult.add(description);
    toListResult.add(routerPath);
    toListResult.add(type);
    toListResult.add(asArgsJson);
    toListResult.add(action);
    toListResult.add(code);
    return toListResult;
  }

  /**
   * Reads the seven slots at toList's indices and casts each one; only the type slot must be
   * non-null.
   */
  static @NonNull RespondedArgs fromList(@NonNull ArrayList<Object> list) {
    RespondedArgs pigeonResult = new RespondedArgs();
    Object args = list.get(0);
    pigeonResult.setArgs((String)args);
    Object description = list.get(1);
    pigeonResult.setDescription((String)description);
    Object routerPath = list.get(2);
    pigeonResult.setRouterPath((String)routerPath);
    Object type = list.get(3);
    // Casts straight to Long, so this slot must hold a Long; a null here makes setType throw.
    pigeonResult.setType((Long)type);
    Object asArgsJson = list.get(4);
    pigeonResult.setAsArgsJson((Boolean)asArgsJson);
    Object action = list.get(5);
    pigeonResult.setAction((Long)action);
    Object code = list.get(6);
    pigeonResult.setCode((Long)code);
    return pigeonResult;
  }
}
  /**
   * Extends the standard codec with one tag per message type. writeValue writes the tag byte and
   * then the object's toList, and readValueOfType turns the list after a matching tag back into
   * the object. Both tag values must match the codec on the Dart side.
   */
  private static class PigeonCodec extends StandardMessageCodec {
    public static final PigeonCodec INSTANCE = new PigeonCodec();
    private PigeonCodec() {}
    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        // The list after the tag is decoded with readValue, so its elements use the standard
        // encodings.
        case (byte)129:   
          return Method.fromList((ArrayList<Object>) readValue(buffer));
        
        case (byte)130:   
          return RespondedArgs.fromList((ArrayList<Object>) readValue(buffer));
        
        // Any other tag is a standard type and is left to the base codec.
        default:        
          return super.readValueOfType(type, buffer);
        
      }
    }
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value)     {
      if (value instanceof Method) {
        // The tag goes before the list so that, when decoding, readValueOfType calls the right
        // fromList.
        stream.write(129);
        writeValue(stream, ((Method) value).toList());
      } else 
      if (value instanceof RespondedArgs) {
        stream.write(130);
        writeValue(stream, ((RespondedArgs) value).toList());
      } else 
{
        // Values that are neither message type fall through to the base encoding, including the
        // lists written just above by the recursive call.
        super.writeValue(stream, value);
      }
    }
  }


  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface UsSymetecHostApi {
    /** The codec used by UsSymetecHostApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      // Both APIs share the single PigeonCodec instance, so the same tags are used in each
      // direction.
      return PigeonCodec.INSTANCE;
    }
    /**
     * Sets up an instance of `UsSymetecHostApi` to handle messages through the `binaryMessenger`.
     * Will throw an exception if `binaryMessenger` is null.
     */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable UsSymetecHostApi api) {
      // An empty suffix keeps the plain channel name, with no trailing dot.
      setUp(binaryMessenger, "", api);
    }
    /**
     * Runs on the background task queue created in setUp, not on the platform main thread; an
     * exception it throws is sent back to Dart as an error reply.
     */
    @NonNull RespondedArgs callNativeMethod(@NonNull Method method);
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @NonNull String messageChannelSuffix, @Nullable UsSymetecHostApi api) {
      // A suffix "a" turns the channel name into "...callNativeMethod.a"; an empty suffix adds
      // nothing.
      messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
            // Handlers on this channel run on a background task queue from the messenger, so the
            // api must tolerate being called off the main thread.
            final BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
            BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.us_symetec.UsSymetecHostApi.callNativeMethod" + messageChannelSuffix,
              getCodec(),
              taskQueue);
      // A null api removes any handler on this channel instead of registering one.
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              // A successful reply is a one-element list holding the RespondedArgs; the catch
              // below replaces it with wrapError's three-element list, and the receiver tells the
              // two apart by length.
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              // PigeonCodec decodes the message into a list whose first element is the Method sent
              // from Dart.
              Method methodArg = (Method) args.get(0);
              try {
                RespondedArgs output = api.callNativeMethod(methodArg);
                wrapped.add(0, output);
              } catch (Throwable exception) {
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
    /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
    public static class UsSymetecFlutterApi {
        /**
         * Used to build a new channel on each flutterMethod call; the suffix is stored either
         * empty or already prefixed with a dot.
         */
        private final @NonNull BinaryMessenger binaryMessenger;
        private final @NonNull String messageChannelSuffix;

            /** Public constructor for simple case. */
    public UsSymetecFlutterApi(@NonNull BinaryMessenger argBinaryMessenger) {
        this(argBinaryMessenger, "");
    }
    

        public UsSymetecFlutterApi(@NonNull BinaryMessenger argBinaryMessenger, @NonNull String messageChannelSuffixArg) {
            this.binaryMessenger = argBinaryMessenger;
            this.messageChannelSuffix = messageChannelSuffixArg.isEmpty() ? "" : "." + messageChannelSuffixArg;
        }
        /** The codec used by UsSymetecFlutterApi. */
        static @NonNull MessageCodec<Object> getCodec() {
            return PigeonCodec.INSTANCE;
        }
        /**
         * Sends one RespondedArgs to Dart on a fresh channel and reports the outcome to result
         * later, from the reply callback.
         */
        public void flutterMethod(@NonNull RespondedArgs argsArg, @NonNull VoidResult result) {
          final String channelName = "dev.flutter.pigeon.us_symetec.UsSymetecFlutterApi.flutterMethod" + messageChannelSuffix;
          BasicMessageChannel<Object> channel =
              new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
          // The argument list mirrors the host side: one element, encoded by PigeonCodec under the
          // RespondedArgs tag.
          channel.send(
              new ArrayList<Object>(Collections.singletonList(argsArg)),
              channelReply -> {
                // A list reply with more than one element is an error, read in the order code,
                // message, details; a shorter list, empty or with one element, counts as success.
                // Any reply that is not a list becomes a channel-error.
                if (channelReply instanceof List) {
                  List<Object> listReply = (List<Object>) channelReply;
                  if (listReply.size() > 1) {
                    result.error(new FlutterError((String) listReply.get(0), (String) listReply.get(1), listReply.get(2)));
                  } else {
                    result.success();
                  }
                } else {
                  result.error(createConnectionError(channelName));
                } 
              });
        }
    }

    /**
     * Marks methods such as wrapError whose return value callers may ignore; CLASS retention
     * records it in the class file but not for runtime reflection.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.METHOD)
    @interface CanIgnoreReturnValue {}
}
