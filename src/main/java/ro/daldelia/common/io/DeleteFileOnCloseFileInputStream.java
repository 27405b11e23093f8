/*
 * A FileInputStream that deletes the file it reads when closed: the constructor opens the file and
 * keeps a reference to it, and close deletes it after the stream is released.
 */
package ro.daldelia.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileInputStream care, la inchidere, sterge fisierul citit.
 * 
 */
public class DeleteFileOnCloseFileInputStream extends FileInputStream {

   private final File file;

   /**
    * Constructorul.
    * 
    * @param file fisierul citit, care va fi sters la inchiderea stream-ului
    * @throws FileNotFoundException in conditiile in care fisierul nu poate fi deschis
    */
   public DeleteFileOnCloseFileInputStream(final File file) throws FileNotFoundException {
      super(file);
      this.file = file;
   }

   @Override
   public void close() throws IOException {
      try {
         // The delete sits in finally, so the file is removed even when closing the underlying
         // stream throws.
         super.close();
      } finally {
         // stergem fisierul dupa inchiderea stream-ului
         this.file.delete();
      }
   }
}
