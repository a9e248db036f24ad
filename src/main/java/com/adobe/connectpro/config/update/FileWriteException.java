/*
 * Unchecked exception that FileRewriter.write declares, so callers need not catch it; its
 * constructors mirror RuntimeException's.
 */
package com.adobe.connectpro.config.update;

/**
 * Exception thrown by FileRewriter classes
 * 
 */
public class FileWriteException extends RuntimeException {

   public FileWriteException() {
      super();
   }

   public FileWriteException(String msg) {
      super(msg);
   }

   public FileWriteException(Throwable t) {
      super(t);
   }

   public FileWriteException(String msg, Throwable t) {
      super(msg, t);
   }
}
