/*
 * Routes every log call through one static LogRepository, which starts as a
 * SimpleLogRepositoryImpl and is replaced by setLogRepository. Each of the five levels has the
 * same six overloads, which differ only in the Android Log priority they pass and in how they fill
 * the repository's throwable, message and argument slots. Java picks the overload from the call's
 * arguments: e("text") resolves to the String form, e("n=%d", 3) to the format form, and
 * e(someList) to the Object form.
 */
package com.symetec.us.modules;

import android.util.Log;

import com.symetec.us.repositories.LogRepository;
import com.symetec.us.repositories.SimpleLogRepositoryImpl;

public final class ILogger {

   /**
    * Static and shared by every caller, so replacing it changes where all later log calls from any
    * class go.
    */
   private static LogRepository mLogRepo = new SimpleLogRepositoryImpl();

   /**
    * Expects a non-null repository, since every logging method calls it without a check.
    */
   public static void setLogRepository(LogRepository logRepo) {
      mLogRepo = logRepo;
   }

   /**
    * Object forms pass null for both the throwable and the message, and hand msg over as the
    * remaining argument.
    */
   public static void v(Object msg) {
      mLogRepo.log(Log.VERBOSE, null, null, msg);
   }

   public static void v(Object[] msg) {
      mLogRepo.log(Log.VERBOSE, null, null, msg);
   }

   /**
    * Format forms pass format as the message and args unchanged; with no extra arguments, args is
    * an empty array, not null.
    */
   public static void v(String format, Object... args) {
      mLogRepo.log(Log.VERBOSE, null, format, args);
   }

   /**
    * String forms use the three-argument log call, with msg as the message and no format
    * arguments.
    */
   public static void v(String msg) {
      mLogRepo.log(Log.VERBOSE, null, msg);
   }

   /**
    * Throwable forms pass t along with the message, so the repository receives the exception
    * together with the text.
    */
   public static void v(Throwable t, String msg) {
      mLogRepo.log(Log.VERBOSE, t, msg);
   }

   public static void v(Throwable t, String format, Object... args) {
      mLogRepo.log(Log.VERBOSE, t, format, args);
   }

   public static void d(Object msg) {
      mLogRepo.log(Log.DEBUG, null, null, msg);
   }

   public static void d(Object[] msg) {
      mLogRepo.log(Log.DEBUG, null, null, msg);
   }

   public static void d(String format, Object... args) {
      mLogRepo.log(Log.DEBUG, null, format, args);
   }

   public static void d(String msg) {
      mLogRepo.log(Log.DEBUG, null, msg);
   }

   public static void d(Throwable t, String msg) {
      mLogRepo.log(Log.DEBUG, t, msg);
   }

   public static void d(Throwable t, String format, Object... args) {
      mLogRepo.log(Log.DEBUG, t, format, args);
   }

   public static void i(Object msg) {
      mLogRepo.log(Log.INFO, null, null, msg);
   }

   public static void i(Object[] msg) {
      mLogRepo.log(Log.INFO, null, null, msg);
   }

   public static void i(String format, Object... args) {
      mLogRepo.log(Log.INFO, null, format, args);
   }

   public static void i(String msg) {
      mLogRepo.log(Log.INFO, null, msg);
   }

   public static void i(Throwable t, String msg) {
      mLogRepo.log(Log.INFO, t, msg);
   }

   public static void i(Throwable t, String format, Object... args) {
      mLogRepo.log(Log.INFO, t, format, args);
   }

   public static void w(Object msg) {
      mLogRepo.log(Log.WARN, null, null, msg);
   }

   public static void w(Object[] msg) {
      mLogRepo.log(Log.WARN, null, null, msg);
   }

   public static void w(String format, Object... args) {
      mLogRepo.log(Log.WARN, null, format, args);
   }

   public static void w(String msg) {
      mLogRepo.log(Log.WARN, null, msg);
   }

   public static void w(Throwable t, String msg) {
      mLogRepo.log(Log.WARN, t, msg);
   }

   public static void w(Throwable t, String format, Object... args) {
      mLogRepo.log(Log.WARN, t, format, args);
   }

   public static void e(Object msg) {
      mLogRepo.log(Log.ERROR, null, null, msg);
   }

   public static void e(Object[] msg) {
      mLogRepo.log(Log.ERROR, null, null, msg);
   }

   public static void e(String format, Object... args) {
      mLogRepo.log(Log.ERROR, null, format, args);
   }

   public static void e(String msg) {
      mLogRepo.log(Log.ERROR, null, msg);
   }

   public static void e(Throwable t, String msg) {
      mLogRepo.log(Log.ERROR, t, msg);
   }

   public static void e(Throwable t, String format, Object... args) {
      mLogRepo.log(Log.ERROR, t, format, args);
   }
}
