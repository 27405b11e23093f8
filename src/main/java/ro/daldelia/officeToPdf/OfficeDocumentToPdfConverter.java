package ro.daldelia.officeToPdf;

import java.io.InputStream;
import java.util.Set;

/**
 * Abstractizare peste mecanismul de generare PDF pentru documentele
 * Word, Excel sau PowerPoint.
 * 
 */
public interface OfficeDocumentToPdfConverter {

   /**
    * @return extensiile de fisiere suportate pentru conversie, in forma string,
    *         in lower case (litere mici)
    */
   Set<String> getExtensionsForSupportedFileTypesInLowerCase();

   /**
    * @param sourceOfficeDocumentFilePath calea catre fisierul care contine
    *                                     documentul Office sursa, necesar a fi convertit
    * @return calea fisierului PDF destinatie
    * @throws IllegalArgumentException in conditiile in care extensia nu este suportata
    * @throws IllegalStateException in conditiile in care convertorul nu a fost initializat
    */
   String convertToPdf(String sourceOfficeDocumentFilePath);

   /**
    * @param officeDocumentExtension extensia documentului sursa
    * @param officeDocumentAsStream stream-ul documentului sursa
    * @return InputStream pentru varianta PDF, care, la <b>close</b>,
    * <b>sterge</b> fisierul PDF, conform conventiei implementarii lui.
    * 
    * @throws IllegalArgumentException in conditiile in care extensia nu este suportata
    * @throws IllegalStateException in conditiile in care convertorul nu a fost initializat
    */
   InputStream convertToPdf(String officeDocumentExtension, InputStream officeDocumentAsStream);

}
