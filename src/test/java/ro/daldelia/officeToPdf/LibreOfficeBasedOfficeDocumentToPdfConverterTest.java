/*
 * Integration tests that start a headless LibreOffice process on a free port once per class and
 * share one initialized converter across all tests. Afterwards they stop the process and delete
 * its profile folder. The tests cover converting a file on disk to a PDF beside it, stream
 * conversion, cleanup after a failure, extension filtering, and refusal to work before a
 * successful init. The cleanup checks compare the OfficeConv-prefixed names in java.io.tmpdir
 * before and after a conversion.
 */
package ro.daldelia.officeToPdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Teste pe un server LibreOffice real, pornit de teste pe un port liber.
 * 
 */
public class LibreOfficeBasedOfficeDocumentToPdfConverterTest {

   private static File libreOfficeProfileFolder;
   private static Process libreOfficeProcess;
   private static LibreOfficeBasedOfficeDocumentToPdfConverter converter;

   @Rule
   public TemporaryFolder temporaryFolder = new TemporaryFolder();

   @BeforeClass
   public static void startLibreOfficeServer() throws Exception {
      int port = freePort();
      // createTempFile only reserves a unique name; the file is deleted so that LibreOffice can
      // create its user profile as a folder at that path.
      libreOfficeProfileFolder = File.createTempFile("profilLibreOffice", "");
      libreOfficeProfileFolder.delete();
      // The process's output is merged and sent to the test console, so server messages appear
      // with the test log.
      libreOfficeProcess = new ProcessBuilder("soffice", "--headless", "--norestore",
                                 "-env:UserInstallation=" + libreOfficeProfileFolder.toURI(),
                                 "--accept=socket,host=127.0.0.1,port=" + port + ";urp;")
                                 .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
      // asteptam pana cand serverul accepta conexiunea
      long deadline = System.currentTimeMillis() + 120000;
      converter = new LibreOfficeBasedOfficeDocumentToPdfConverter(port);
      while (true) {
         try {
            converter.init();
            return;
         } catch (RuntimeException re) {
            if (System.currentTimeMillis() > deadline) {
               throw re;
            }
            Thread.sleep(500);
         }
      }
   }

   @AfterClass
   public static void stopLibreOfficeServer() throws Exception {
      converter.destroy();
      // Descendants are destroyed before the process itself, because destroying a process does not
      // stop its children.
      libreOfficeProcess.descendants().forEach(ProcessHandle::destroy);
      libreOfficeProcess.destroy();
      // Waiting for the exit before deleting the profile keeps the folder from being removed while
      // the process still uses it.
      libreOfficeProcess.waitFor();
      FileUtils.deleteQuietly(libreOfficeProfileFolder);
   }

   private static int freePort() throws IOException {
      // Port 0 asks the system for any free port; closing the socket releases the port so the
      // server can bind it.
      ServerSocket serverSocket = new ServerSocket(0);
      try {
         return serverSocket.getLocalPort();
      } finally {
         serverSocket.close();
      }
   }

   private static Set<String> temporaryFilesOfConverter() {
      Set<String> fileNames = new HashSet<String>();
      for (String fileName : new File(System.getProperty("java.io.tmpdir")).list()) {
         // Only names with this prefix are collected, so the cleanup tests compare just these sets
         // before and after a conversion.
         if (fileName.startsWith("OfficeConv")) {
            fileNames.add(fileName);
         }
      }
      return fileNames;
   }

   @Test
   public void convertsFileOnDiskToPdfBesideIt() throws Exception {
      File documentFile = new File(temporaryFolder.getRoot(), "document.docx");
      FileUtils.copyURLToFile(getClass().getResource("/document.docx"), documentFile);

      String pdfFilePath = converter.convertToPdf(documentFile.getPath());

      // The PDF is expected in the same folder with the extension replaced: document.docx gives
      // document.pdf.
      assertEquals(new File(temporaryFolder.getRoot(), "document.pdf").getPath(), pdfFilePath);
      // ISO-8859-1 maps each byte to one char, so the binary PDF header can be checked as text.
      assertTrue(FileUtils.readFileToString(new File(pdfFilePath), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
      Process pdfToText = new ProcessBuilder("pdftotext", pdfFilePath, "-").start();
      // The output is read fully before waitFor, so pdftotext is not left blocked on a full pipe.
      String text = IOUtils.toString(pdfToText.getInputStream(), StandardCharsets.UTF_8);
      assertEquals(0, pdfToText.waitFor());
      assertTrue(text, text.contains("Document Word de test"));
   }

   @Test
   public void convertsStreamToPdfStreamAndLeavesNoTemporaryFile() throws Exception {
      Set<String> temporaryFilesBefore = temporaryFilesOfConverter();

      // The upper-case XLSX checks that the stream form accepts an extension regardless of case.
      InputStream pdfStream = converter.convertToPdf("XLSX", getClass().getResourceAsStream("/foaie.xlsx"));
      try {
         byte[] start = new byte[5];
         IOUtils.readFully(pdfStream, start);
         assertEquals("%PDF-", new String(start, StandardCharsets.ISO_8859_1));
      } finally {
         pdfStream.close();
      }

      // The comparison runs only after close, so files removed at close count as cleaned up.
      assertEquals(temporaryFilesBefore, temporaryFilesOfConverter());
   }

   @Test
   public void failedConversionThrowsAndLeavesNoTemporaryFile() {
      Set<String> temporaryFilesBefore = temporaryFilesOfConverter();
      try {
         // A short byte array that is not a loadable document must make the conversion throw, and
         // no temporary file may be left behind.
         converter.convertToPdf("docx", new ByteArrayInputStream(new byte[] {'P', 'K', 3, 4, 1, 2, 3}));
         fail();
      } catch (RuntimeException expected) {
         // LibreOffice nu poate incarca documentul
      }
      assertEquals(temporaryFilesBefore, temporaryFilesOfConverter());
   }

   @Test
   public void refusesUnsupportedExtensions() {
      // Exactly these six lower-case extensions are expected as supported.
      assertEquals(Sets.newHashSet("doc", "docx", "xls", "xlsx", "ppt", "pptx"),
                   converter.getExtensionsForSupportedFileTypesInLowerCase());
      // A path with an unlisted extension and a path with no extension must both be refused with
      // IllegalArgumentException.
      for (String filePath : new String[] {"document.txt", "document"}) {
         try {
            converter.convertToPdf(filePath);
            fail(filePath);
         } catch (IllegalArgumentException expected) {
            // extensia nu este suportata
         }
      }
   }

   @Test
   public void refusesWorkWhenNotInitialized() throws Exception {
      LibreOfficeBasedOfficeDocumentToPdfConverter failedConverter =
                                                 new LibreOfficeBasedOfficeDocumentToPdfConverter(freePort());
      try {
         // No server listens on a fresh free port, so init must fail here.
         failedConverter.init();
         fail();
      } catch (RuntimeException expected) {
         // niciun server nu asculta pe port
      }
      // A converter that was never initialized and one whose init failed must both refuse
      // convertToPdf with IllegalStateException.
      for (LibreOfficeBasedOfficeDocumentToPdfConverter notInitializedConverter : Arrays.asList(
                    new LibreOfficeBasedOfficeDocumentToPdfConverter(freePort()), failedConverter)) {
         try {
            notInitializedConverter.convertToPdf("document.docx");
            fail();
         } catch (IllegalStateException expected) {
            // convertorul nu a fost initializat
         }
      }
   }
}
