/*
 * Converts Word, Excel and PowerPoint documents, recognised by file extension, to PDF through a
 * JODConverter OfficeDocumentConverter bound to an office process on a configured port. Callers
 * construct the object and call init before any conversion, then call destroy to stop the manager.
 * Both conversion methods first check that init ran and that the extension is supported. The path
 * variant writes the PDF beside the source file. The stream variant goes through two temporary
 * files and returns the PDF as a stream.
 */
package ro.daldelia.officeToPdf;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.ExternalOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;

import ro.daldelia.common.io.DeleteFileOnCloseFileInputStream;

/**
 * Implementare care efectueaza conversia folosind o instanta LibreOffice
 * pornita in modul server.
 * 
 */
public class LibreOfficeBasedOfficeDocumentToPdfConverter
                     implements OfficeDocumentToPdfConverter {

   /**
    * Used only to warn when a temporary file cannot be deleted.
    */
   private static final Logger LOGGER =
                      Logger.getLogger(LibreOfficeBasedOfficeDocumentToPdfConverter.class.getName());

   /**
    * Both the public getter and checkExtension read this same set, so adding a type here enables
    * it for validation and reporting at once.
    */
   private static final Set<String> EXTENSIONS_FOR_SUPPORTED_FILE_TYPES_IN_LOWER_CASE =
                                          Sets.newHashSet("doc", "docx", "xls", "xlsx", "ppt", "pptx");

   /**
    * Shared by the source and destination temporary files, which File.createTempFile places in the
    * default temporary directory.
    */
   private static final String TEMPORARY_FILES_PREFIX = "OfficeConv";

   /**
    * Only stored by the constructor and not validated; it is read in init.
    */
   private final int libreOfficeServerPort;

   /**
    * Stays null until init succeeds; checkIfInitialized treats null here as not initialized.
    */
   private OfficeManager officeManager;
   private OfficeDocumentConverter officeDocumentConverter;

   /**
    * Constructorul.
    * 
    * @param libreOfficeServerPort portul pe care porneste aplicatia LibreOffice in modul server
    */
   public LibreOfficeBasedOfficeDocumentToPdfConverter(final int libreOfficeServerPort) {
      this.libreOfficeServerPort = libreOfficeServerPort;
   }

   /**
    * Both fields are assigned only after start returns, so a failed start leaves the converter
    * uninitialized and later conversions fail with IllegalStateException.
    */
   public void init() {
      ExternalOfficeManagerConfiguration externalOfficeManagerConfiguration =
                                                 new ExternalOfficeManagerConfiguration();
      externalOfficeManagerConfiguration.setPortNumber(this.libreOfficeServerPort);
      OfficeManager officeManager = externalOfficeManagerConfiguration.buildOfficeManager();
      officeManager.start();
      OfficeDocumentConverter officeDocumentConverter = new OfficeDocumentConverter(officeManager);
      this.officeManager = officeManager;
      this.officeDocumentConverter = officeDocumentConverter;
   }

   /**
    * Calls stop on the manager that init assigned, so it must run after init.
    */
   public void destroy() {
      this.officeManager.stop();
   }

   /**
    * Only officeManager is checked, which is enough because init assigns both fields together.
    */
   private void checkIfInitialized() {
      if (this.officeManager == null) {
         throw new IllegalStateException("Nu s-a initializat convertorul.");
      }
   }

   @Override
   public Set<String> getExtensionsForSupportedFileTypesInLowerCase() {
      return EXTENSIONS_FOR_SUPPORTED_FILE_TYPES_IN_LOWER_CASE;
   }

   /**
    * Matching ignores case: "DOCX" becomes "docx" and is accepted. An empty extension, which
    * FilenameUtils gives for a name without a dot, is rejected. The error message keeps the
    * caller's spelling.
    */
   private void checkExtension(final String extension) {
      String extensionInLowerCase = extension.toLowerCase();
      if (!EXTENSIONS_FOR_SUPPORTED_FILE_TYPES_IN_LOWER_CASE.contains(extensionInLowerCase)) {
         String exceptionMessage = new StringBuilder()
                                          .append("Fisierele de tip [").append(extension)
                                          .append("] NU sunt suportate. Convertorul suporta ")
                                          .append("doar tipurile: [")
                                          .append(StringUtils.join(
                                                EXTENSIONS_FOR_SUPPORTED_FILE_TYPES_IN_LOWER_CASE, ", "))
                                          .append("].")
                                          .toString();
         throw new IllegalArgumentException(exceptionMessage);
      }
   }

   @Override
   public String convertToPdf(final String sourceOfficeDocumentFilePath) {
      // Fails with IllegalStateException before touching the file system when init has not run.
      checkIfInitialized();

      // extragem extensia fisierului sursa
      String sourceOfficeDocumentFileExtension = FilenameUtils.getExtension(sourceOfficeDocumentFilePath);
      // verificam daca tipul este suportat
      checkExtension(sourceOfficeDocumentFileExtension);

      // extragem fisierul sursa si folderul parinte aferent
      File sourceOfficeDocumentFile = new File(sourceOfficeDocumentFilePath);

      // For a bare name such as "report.docx" this is null, and the PDF "report.pdf" is then a
      // path relative to the working directory.
      File parentFolder = sourceOfficeDocumentFile.getParentFile();

      // extragem numele fisierului sursa, in cazul de fata fara extensie
      String sourceOfficeDocumentFileNameWithoutExtension =
                            FilenameUtils.getBaseName(sourceOfficeDocumentFilePath);

      // cream fisierul PDF care va fi generat in urma operatiei de conversie
      String destinationPdfFileName = new StringBuilder(sourceOfficeDocumentFileNameWithoutExtension)
                                                                        .append(".pdf").toString();
      // The output has the source's base name with a .pdf suffix in the same folder:
      // "/data/report.xlsx" yields "/data/report.pdf".
      File destinationPdfFile = new File(parentFolder, destinationPdfFileName);

      // apelam conversia
      officeDocumentConverter.convert(sourceOfficeDocumentFile, destinationPdfFile);

      // determinam path-ul catre fisierul PDF destinatie
      String destinationPdfFilePath = destinationPdfFile.getPath();

      // Returns the same path that was handed to the converter, relative if the source path was
      // relative.
      return destinationPdfFilePath;
   }

   @Override
   public InputStream convertToPdf(
                             final String officeDocumentExtension, final InputStream officeDocumentAsStream) {
      checkIfInitialized();

      checkExtension(officeDocumentExtension);

      // cream fisierul temporar pentru documentul sursa
      File temporarySourceOfficeDocumentFile;
      try {
         // The suffix keeps the caller's extension on the temporary file, so the converter
         // receives a name that shows the input type.
         temporarySourceOfficeDocumentFile =
                                           File.createTempFile(TEMPORARY_FILES_PREFIX,
                                                new StringBuilder(".").append(officeDocumentExtension).toString());
      } catch (IOException ioe) {
         throw new RuntimeException(
                             "Nu s-a putut crea fisierul temporar pentru documentul Office sursa.", ioe);
      }

      try {
         // scriem continutul documentului Office sursa in fisierul temporar
         FileOutputStream sourceOfficeDocumentFileOutputStream = null;
         try {
            sourceOfficeDocumentFileOutputStream = new FileOutputStream(temporarySourceOfficeDocumentFile);
            // The caller's stream is read to its end but not closed here; the caller keeps
            // ownership of it.
            IOUtils.copy(officeDocumentAsStream, sourceOfficeDocumentFileOutputStream);
         } catch (IOException ioe) {
            throw new RuntimeException(
                                "Nu s-a putut scrie continutul documentului Office in fisierul sursa temporar.",
                                ioe);
         } finally {
            // Closing before conversion flushes the copied bytes to disk; closeQuietly also
            // handles the null left when the FileOutputStream constructor threw.
            IOUtils.closeQuietly(sourceOfficeDocumentFileOutputStream);
         }

         // cream fisierul temporar la care sa-i facem destinatie
         File temporaryDestinationPdfFile = null;
         try {
            temporaryDestinationPdfFile =
                               File.createTempFile(TEMPORARY_FILES_PREFIX, ".pdf");
         } catch (IOException ioe) {
            // If this fails, the enclosing finally still deletes the source temporary file.
            throw new RuntimeException(
                                "Nu s-a putut crea fisierul temporar pentru documentul PDF destinatie.", ioe);
         }

         InputStream streamForTemporaryDestinationPdfFile = null;
         try {
            // efectuam conversia propriu-zisa
            try {
               officeDocumentConverter.convert(temporarySourceOfficeDocumentFile, temporaryDestinationPdfFile);
            } catch (RuntimeException re) {
               // Any failure from the converter is wrapped with a conversion message. The outer
               // catch then removes the empty destination file.
               throw new RuntimeException("Nu s-a putut converti documentul Office in PDF.", re);
            }

            // cream un stream pe baza fisierului temporar destinatie
            try {
               // On success, ownership of the destination file passes to this stream, which
               // deletes the file when closed, so the caller must close it.
               streamForTemporaryDestinationPdfFile = new DeleteFileOnCloseFileInputStream(temporaryDestinationPdfFile);
            } catch (FileNotFoundException fnfe) {
               throw new IllegalStateException(
                                     new StringBuilder()
                                                   .append("Nu s-a gasit fisierul destinatie sursa (")
                                                   .append(temporaryDestinationPdfFile.getPath()).append(").").toString(),
                                     fnfe);
            }
         } catch (RuntimeException re) {
            // inainte de a arunca excetia, trebuie sa stergem fisierul destinatie temporar
            boolean deletedTemporaryDestinationPdfFile = temporaryDestinationPdfFile.delete();
            // A failed delete is only logged, so the original exception still propagates
            // unchanged.
            if (!deletedTemporaryDestinationPdfFile) {
               LOGGER.warning(new StringBuilder("Nu s-a putut sterge fisierul destinatie temporar (")
                                                     .append(temporaryDestinationPdfFile.getPath()).append(").").toString());
            }
            throw re;
         }

         // The finally block runs before the caller receives the stream, so the source temporary
         // file is already gone.
         return streamForTemporaryDestinationPdfFile;
      } finally {
         // sterge fisierul sursa temporar
         boolean deletedTemporarySourceOfficeDocumentFile = temporarySourceOfficeDocumentFile.delete();
         if (!deletedTemporarySourceOfficeDocumentFile) {
            LOGGER.warning(new StringBuilder("Nu s-a putut sterge fisierul sursa temporar (")
                                                  .append(temporarySourceOfficeDocumentFile.getPath()).append(").").toString());
         }
      }
   }
}
