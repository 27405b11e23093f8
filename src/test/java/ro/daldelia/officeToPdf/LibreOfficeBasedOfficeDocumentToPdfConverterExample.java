/*
 * A command-line example that converts the Office files given after the port argument through the
 * LibreOffice server on that port. It then converts the first file again through the stream form
 * and prints the PDF size. init must come before any conversion, and destroy always runs in
 * finally.
 */
package ro.daldelia.officeToPdf;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Exemplu de utilizare: converteste in PDF fisierele date, folosind serverul LibreOffice de pe portul dat.
 * <p>
 * Argumente: portul serverului LibreOffice, urmat de caile fisierelor Office.
 * 
 */
public class LibreOfficeBasedOfficeDocumentToPdfConverterExample {

   public static void main(final String[] args) throws Exception {
      LibreOfficeBasedOfficeDocumentToPdfConverter converter =
                                new LibreOfficeBasedOfficeDocumentToPdfConverter(Integer.parseInt(args[0]));
      converter.init();
      try {
         for (int i = 1; i < args.length; i++) {
            try {
               System.out.println(args[i] + " -> " + converter.convertToPdf(args[i]));
            } catch (IllegalArgumentException iae) {
               // An unsupported file is reported and skipped instead of ending the loop.
               System.out.println(args[i] + " refuzat: " + iae.getMessage());
            }
         }

         // convertim primul fisier si prin stream
         InputStream officeDocumentAsStream = new FileInputStream(args[1]);
         try {
            // The stream form takes the extension without its dot, as FilenameUtils.getExtension
            // returns it. The PDF stream is closed before the source stream.
            InputStream pdfStream = converter.convertToPdf(FilenameUtils.getExtension(args[1]), officeDocumentAsStream);
            try {
               System.out.println(args[1] + " prin stream: " + IOUtils.toByteArray(pdfStream).length + " octeti PDF");
            } finally {
               pdfStream.close();
            }
         } finally {
            officeDocumentAsStream.close();
         }
      } finally {
         converter.destroy();
      }
   }
}
