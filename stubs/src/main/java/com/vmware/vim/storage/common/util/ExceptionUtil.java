// Stand-in for the framework's exception helpers: turns any exception into a given fault type.
package com.vmware.vim.storage.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ExceptionUtil {
   private ExceptionUtil() {
   }

   /**
    * Returns e itself if it already is of the given type (and null for null). Otherwise builds a
    * new instance of the type that keeps e's message (e.toString() when e has none) and has e as
    * its cause. A type with a public setMessage(String) is built with its public no-arg
    * constructor (else its (String) constructor) and then given the message through the setter;
    * a type without one is built with its public (String) constructor (else the no-arg one).
    * Throws IllegalArgumentException when the type can be built neither way.
    */
   public static <T> T convertToFaultType(Exception e, Class<T> type) {
      if (e == null || type.isInstance(e)) {
         return type.cast(e);
      }
      String message = e.getMessage() != null ? e.getMessage() : e.toString();
      try {
         Method setMessage = findSetMessage(type);
         T fault = newInstance(type, setMessage == null, message);
         if (setMessage != null) {
            setMessage.invoke(fault, message);
         }
         if (fault instanceof Throwable && ((Throwable) fault).getCause() == null) {
            ((Throwable) fault).initCause(e);
         }
         return fault;
      } catch (ReflectiveOperationException | RuntimeException buildFailed) {
         throw new IllegalArgumentException("Cannot convert " + e.getClass().getName() + " to "
               + type.getName(), buildFailed);
      }
   }

   private static Method findSetMessage(Class<?> type) {
      try {
         return type.getMethod("setMessage", String.class);
      } catch (NoSuchMethodException e) {
         return null;
      }
   }

   /** Builds through the preferred one of the (String) and no-arg constructors, else the other. */
   private static <T> T newInstance(Class<T> type, boolean preferMessageCtor, String message)
         throws ReflectiveOperationException {
      Constructor<T> withMessage = null;
      Constructor<T> noArg = null;
      try {
         withMessage = type.getConstructor(String.class);
      } catch (NoSuchMethodException e) {
         // try the no-arg one
      }
      try {
         noArg = type.getConstructor();
      } catch (NoSuchMethodException e) {
         // try the (String) one
      }
      if (withMessage != null && (preferMessageCtor || noArg == null)) {
         return withMessage.newInstance(message);
      }
      if (noArg != null) {
         return noArg.newInstance();
      }
      throw new NoSuchMethodException(
            type.getName() + " has neither a () nor a (String) constructor");
   }
}
